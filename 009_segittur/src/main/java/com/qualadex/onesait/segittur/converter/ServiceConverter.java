/*
 * Declares the MapStruct mapper between the model Service and dto.Service, with INSTANCE loaded by
 * Mappers.getMapper from ServiceConverterImpl.
 */
package com.qualadex.onesait.segittur.converter;

import com.qualadex.onesait.segittur.model.Service;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(componentModel = "spring")
public interface ServiceConverter {
	 ServiceConverter INSTANCE = Mappers.getMapper(ServiceConverter.class);
	 Service serviceToService(com.qualadex.onesait.segittur.dto.Service serviceDto);
	 com.qualadex.onesait.segittur.dto.Service serviceToServiceDto(Service service);

}
