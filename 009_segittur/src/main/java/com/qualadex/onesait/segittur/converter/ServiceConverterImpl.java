package com.qualadex.onesait.segittur.converter;

import com.qualadex.onesait.segittur.model.Service;

import org.springframework.stereotype.Component;

/**
 * Copies every service field in both directions, so a round trip keeps identifier, code, KPIs,
 * flags and additional properties; null input gives null.
 */
@Component
public class ServiceConverterImpl implements ServiceConverter {

    @Override
    public Service serviceToService(com.qualadex.onesait.segittur.dto.Service serviceDto) {
        if ( serviceDto == null ) {
            return null;
        }

        Service service = new Service();

        // The id is taken from the DTO as is, so the caller decides which service the entity
        // stands for.
        service.setId( serviceDto.getId() );
        service.setIdentifier( serviceDto.getIdentifier() );
        service.setCode( serviceDto.getCode() );
        service.setDescription( serviceDto.getDescription() );
        service.setUrlBackoffice( serviceDto.getUrlBackoffice() );
        service.setActive( serviceDto.isActive() );
        service.setAdditionalProperties( serviceDto.getAdditionalProperties() );
        service.setKpi1( serviceDto.getKpi1() );
        service.setKpi2( serviceDto.getKpi2() );
        service.setKpi3( serviceDto.getKpi3() );
        service.setUrlImage( serviceDto.getUrlImage() );
        service.setHeritable( serviceDto.isHeritable() );

        return service;
    }

    @Override
    public com.qualadex.onesait.segittur.dto.Service serviceToServiceDto(Service service) {
        if ( service == null ) {
            return null;
        }

        com.qualadex.onesait.segittur.dto.Service.ServiceBuilder<?, ?> service1 = com.qualadex.onesait.segittur.dto.Service.builder();

        service1.id( service.getId() );
        service1.identifier( service.getIdentifier() );
        service1.code( service.getCode() );
        service1.description( service.getDescription() );
        service1.urlBackoffice( service.getUrlBackoffice() );
        service1.active( service.isActive() );
        service1.kpi1( service.getKpi1() );
        service1.kpi2( service.getKpi2() );
        service1.kpi3( service.getKpi3() );
        service1.urlImage( service.getUrlImage() );
        service1.additionalProperties( service.getAdditionalProperties() );
        service1.heritable( service.isHeritable() );

        return service1.build();
    }
}
