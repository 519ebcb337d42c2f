/*
 * Implements ServiceConverter by copying twelve fields between the model Service and dto.Service.
 * The model is filled through setters and the DTO through its builder. Both directions carry the
 * same fields, among them the three KPI values, the image and back-office URLs and the heritable
 * flag.
 */
package com.qualadex.onesait.segittur.converter;

import com.qualadex.onesait.segittur.model.Service;

import org.springframework.stereotype.Component;

@Component
public class ServiceConverterImpl implements ServiceConverter {

    @Override
    public Service serviceToService(com.qualadex.onesait.segittur.dto.Service serviceDto) {
        // Null input returns null, and null fields in the DTO overwrite as null; nothing here
        // merges into an existing object.
        if ( serviceDto == null ) {
            return null;
        }

        Service service = new Service();

        service.setId( serviceDto.getId() );
        service.setIdentifier( serviceDto.getIdentifier() );
        service.setCode( serviceDto.getCode() );
        service.setDescription( serviceDto.getDescription() );
        service.setUrlBackoffice( serviceDto.getUrlBackoffice() );
        service.setActive( serviceDto.isActive() );
        // The value from getAdditionalProperties is handed on as the same reference, with no
        // conversion of its contents.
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
        // As in the other direction, null returns null and each field is taken as it is, whatever
        // its value.
        if ( service == null ) {
            return null;
        }

        com.qualadex.onesait.segittur.dto.Service.ServiceBuilder<?, ?> serviceDtoBuilder = com.qualadex.onesait.segittur.dto.Service.builder();

        serviceDtoBuilder.id( service.getId() );
        serviceDtoBuilder.identifier( service.getIdentifier() );
        serviceDtoBuilder.code( service.getCode() );
        serviceDtoBuilder.description( service.getDescription() );
        serviceDtoBuilder.urlBackoffice( service.getUrlBackoffice() );
        serviceDtoBuilder.active( service.isActive() );
        serviceDtoBuilder.kpi1( service.getKpi1() );
        serviceDtoBuilder.kpi2( service.getKpi2() );
        serviceDtoBuilder.kpi3( service.getKpi3() );
        serviceDtoBuilder.urlImage( service.getUrlImage() );
        serviceDtoBuilder.additionalProperties( service.getAdditionalProperties() );
        serviceDtoBuilder.heritable( service.isHeritable() );

        return serviceDtoBuilder.build();
    }
}
