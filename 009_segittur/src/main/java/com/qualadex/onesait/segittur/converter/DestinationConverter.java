/*
 * MapStruct generates the implementation: entity and DTO copies in both directions, an in-place
 * update of an existing entity from a DTO, and a reduced DestinationDTO view.
 */
package com.qualadex.onesait.segittur.converter;

import com.qualadex.onesait.segittur.dto.DestinationDTO;
import com.qualadex.onesait.segittur.model.Destination;

import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.factory.Mappers;

@Mapper(componentModel = "spring")
public interface DestinationConverter {
	 /**
	  * Gives the generated mapper outside Spring; with componentModel spring the same
	  * implementation is also an injectable bean.
	  */
	 DestinationConverter INSTANCE = Mappers.getMapper(DestinationConverter.class);
	 Destination destinationToDestination(com.qualadex.onesait.segittur.dto.Destination destinationDto);
	 com.qualadex.onesait.segittur.dto.Destination destinationToDestinationDto(Destination destination);
	 void updateDestinationFromDto(com.qualadex.onesait.segittur.dto.Destination destinationDto, @MappingTarget Destination destination);
	 DestinationDTO lightInfoDestination(Destination destination);
}
