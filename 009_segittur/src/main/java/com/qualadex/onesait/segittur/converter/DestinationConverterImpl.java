/*
 * Maps destinations both ways between the model class and dto.Destination. It also merges a DTO
 * into an existing model object and builds a reduced DestinationDTO with only identifier and name.
 * Both full conversions follow the parentManager link recursively, converting the whole chain of
 * parents. They translate the State enum through the two protected switch helpers.
 */
package com.qualadex.onesait.segittur.converter;

import com.qualadex.onesait.segittur.dto.DestinationDTO;
import com.qualadex.onesait.segittur.model.Destination;

import org.springframework.stereotype.Component;

@Component
public class DestinationConverterImpl implements DestinationConverter {

    /**
     * Returns null for null input, which also ends the recursion on parentManager. createdAt and
     * updatedAt are not set from the DTO.
     */
    @Override
    public Destination destinationToDestination(com.qualadex.onesait.segittur.dto.Destination destinationDto) {
        if ( destinationDto == null ) {
            return null;
        }

        Destination destination = new Destination();

        destination.setId( destinationDto.getId() );
        destination.setIdentifier( destinationDto.getIdentifier() );
        destination.setName( destinationDto.getName() );
        destination.setSelfManagement( destinationDto.isSelfManagement() );
        destination.setTypeDestination( destinationDto.getTypeDestination() );
        destination.setAutonomousCommunity( destinationDto.getAutonomousCommunity() );
        destination.setProvince( destinationDto.getProvince() );
        destination.setSupraregional( destinationDto.isSupraregional() );
        destination.setState( stateToState( destinationDto.getState() ) );
        destination.setDtiNetwork( destinationDto.isDtiNetwork() );
        destination.setFormState( destinationDto.getFormState() );
        // Each level of the parent chain becomes a new model object, down to the level where
        // getParentManager returns null.
        destination.setParentManager( destinationToDestination( destinationDto.getParentManager() ) );

        return destination;
    }

    @Override
    public com.qualadex.onesait.segittur.dto.Destination destinationToDestinationDto(Destination destination) {
        if ( destination == null ) {
            return null;
        }

        com.qualadex.onesait.segittur.dto.Destination destinationDto = new com.qualadex.onesait.segittur.dto.Destination();

        destinationDto.setId( destination.getId() );
        destinationDto.setIdentifier( destination.getIdentifier() );
        destinationDto.setName( destination.getName() );
        destinationDto.setTypeDestination( destination.getTypeDestination() );
        destinationDto.setSelfManagement( destination.isSelfManagement() );
        destinationDto.setAutonomousCommunity( destination.getAutonomousCommunity() );
        destinationDto.setProvince( destination.getProvince() );
        destinationDto.setSupraregional( destination.isSupraregional() );
        destinationDto.setState( stateToState1( destination.getState() ) );
        destinationDto.setDtiNetwork( destination.isDtiNetwork() );
        destinationDto.setFormState( destination.getFormState() );
        // Timestamps go only from model to DTO; the opposite conversion leaves them out.
        destinationDto.setCreatedAt( destination.getCreatedAt() );
        destinationDto.setUpdatedAt( destination.getUpdatedAt() );
        destinationDto.setParentManager( destinationToDestinationDto( destination.getParentManager() ) );

        return destinationDto;
    }

    /**
     * Merges into the given destination in place. A null reference field in the DTO leaves the
     * current value untouched, while the three boolean flags are always overwritten. Identifier,
     * parentManager and the timestamps are never changed here. The target must be non-null
     * whenever the DTO is, or a setter call throws NullPointerException.
     */
    @Override
    public void updateDestinationFromDto(com.qualadex.onesait.segittur.dto.Destination destinationDto, Destination destination) {
        if ( destinationDto == null ) {
            return;
        }

        if ( destinationDto.getId() != null ) {
            destination.setId( destinationDto.getId() );
        }
        if ( destinationDto.getName() != null ) {
            destination.setName( destinationDto.getName() );
        }
        destination.setSelfManagement( destinationDto.isSelfManagement() );
        if ( destinationDto.getTypeDestination() != null ) {
            destination.setTypeDestination( destinationDto.getTypeDestination() );
        }
        if ( destinationDto.getAutonomousCommunity() != null ) {
            destination.setAutonomousCommunity( destinationDto.getAutonomousCommunity() );
        }
        if ( destinationDto.getProvince() != null ) {
            destination.setProvince( destinationDto.getProvince() );
        }
        destination.setSupraregional( destinationDto.isSupraregional() );
        if ( destinationDto.getState() != null ) {
            destination.setState( stateToState( destinationDto.getState() ) );
        }
        destination.setDtiNetwork( destinationDto.isDtiNetwork() );
        if ( destinationDto.getFormState() != null ) {
            destination.setFormState( destinationDto.getFormState() );
        }
    }

    /**
     * Builds a summary with just identifier and name; state, flags and parent are dropped.
     */
    @Override
    public DestinationDTO lightInfoDestination(Destination destination) {
        if (destination == null) {
            return null;
        }
        DestinationDTO destinationDTO = new DestinationDTO();
        destinationDTO.setIdentifier(destination.getIdentifier());
        destinationDTO.setName(destination.getName());
        return destinationDTO;
    }

    /**
     * Maps between the two State enums by constant name, and null maps to null. The default branch
     * throws IllegalArgumentException for any constant other than PUBLICADO or NO_PUBLICADO, so a
     * constant added to either enum needs a new case here.
     */
    protected Destination.State stateToState(com.qualadex.onesait.segittur.dto.Destination.State state) {
        if ( state == null ) {
            return null;
        }

        Destination.State modelState;

        switch ( state ) {
            case PUBLICADO: modelState = Destination.State.PUBLICADO;
            break;
            case NO_PUBLICADO: modelState = Destination.State.NO_PUBLICADO;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + state );
        }

        return modelState;
    }

    /**
     * Mirror of stateToState for the model-to-DTO direction, with the same null handling and the
     * same default branch.
     */
    protected com.qualadex.onesait.segittur.dto.Destination.State stateToState1(Destination.State state) {
        if ( state == null ) {
            return null;
        }

        com.qualadex.onesait.segittur.dto.Destination.State dtoState;

        switch ( state ) {
            case PUBLICADO: dtoState = com.qualadex.onesait.segittur.dto.Destination.State.PUBLICADO;
            break;
            case NO_PUBLICADO: dtoState = com.qualadex.onesait.segittur.dto.Destination.State.NO_PUBLICADO;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + state );
        }

        return dtoState;
    }
}
