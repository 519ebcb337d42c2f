/*
 * MapStruct mapper between the Communication entity and CommunicationDTO, matching properties by
 * name; INSTANCE gives the generated implementation without Spring.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.dto.CommunicationDTO;
import com.qualadex.onesait.notification.model.Communication;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface CommunicationConverter {

	CommunicationConverter INSTANCE = Mappers.getMapper(CommunicationConverter.class);

	Communication toEntity(CommunicationDTO communicationDTO);

	CommunicationDTO toDTO(Communication communication);
}
