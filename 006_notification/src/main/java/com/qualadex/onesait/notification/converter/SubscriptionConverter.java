/*
 * Declares the MapStruct mapping between SubscriptionDTO and Subscription. The DTO's name-to-value
 * subscriptionFields map becomes the entity's list of SubscriptionTag, and back again. toEntity
 * never sets createdAt or updatedAt from the DTO.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.dto.SubscriptionDTO;
import com.qualadex.onesait.notification.model.Subscription;
import com.qualadex.onesait.notification.model.SubscriptionTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

/**
 * Implemented by SubscriptionConverterImpl, kept in the sources like the other converters; the two
 * default methods map the tags.
 */
@Mapper
public interface SubscriptionConverter {

    /**
     * Shared instance obtained from MapStruct's Mappers factory, usable without dependency
     * injection.
     */
    SubscriptionConverter INSTANCE = Mappers.getMapper( SubscriptionConverter.class );

    @Mappings({
            @Mapping(target = "createdAt", ignore = true),
            @Mapping(target = "updatedAt", ignore = true),
            @Mapping(target = "tags", source = "subscriptionDTO.subscriptionFields", qualifiedByName="mapSubscriptionFields")
    })
    Subscription toEntity(SubscriptionDTO subscriptionDTO);

    @Mapping(target = "subscriptionFields", source = "subscription.tags", qualifiedByName="mapTags")
    SubscriptionDTO toDTO(Subscription subscription);

    /**
     * Each map entry becomes one tag, in the map's iteration order, and a value of exactly "*"
     * marks the tag as a wildcard. A null map throws NullPointerException at forEach.
     */
    @Named("mapSubscriptionFields")
    default List<SubscriptionTag> mapSubscriptionFields(Map<String, String> subscriptionFields) {
        List<SubscriptionTag> subscriptionTags = new ArrayList<>();
        subscriptionFields.forEach((key, value) -> {
            SubscriptionTag st = new SubscriptionTag();
            st.setName(key);
            st.setValue(value);
            st.setWildcard("*".equals(value));
            subscriptionTags.add(st);
        });
        return subscriptionTags;
    }

    @Named("mapTags")
    default Map<String, String> mapTags(List<SubscriptionTag> tags) {
        Map<String, String> subscriptionFields = new TreeMap<>();
        // TreeMap orders the fields by name, and a repeated name keeps the last tag's value. The
        // wildcard flag is not carried over, since it is re-derived from "*" on the way back.
        tags.forEach(st -> subscriptionFields.put(st.getName(), st.getValue()));
        return subscriptionFields;
    }
}
