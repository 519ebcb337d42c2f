/*
 * Writes a Notification as a BSON Document: Jackson turns the object into a map, additional
 * properties are lifted to top-level keys, the id becomes an ObjectId and the type name is stored
 * under _class.
 */
package com.qualadex.onesait.notification.converter.mongodb;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualadex.onesait.notification.model.mongodb.Notification;

import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.mongodb.core.mapping.FieldName;

public class MapToMongoConverter implements Converter<Notification, Document> {

	private static final String ADDITIONAL_PROPERTIES = "additionalProperties";

	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public Document convert(final Notification object) {

		final Map<String, Object> map = mapper.convertValue(object, new TypeReference<Map<String, Object>>() {
		});

		// Additional properties are flattened into the top level of the document
		if (map.containsKey(ADDITIONAL_PROPERTIES) && map.get(ADDITIONAL_PROPERTIES) != null
				&& map.get(ADDITIONAL_PROPERTIES) instanceof Map) {
			final Map<String, Object> additionalProperties = (Map<String, Object>) map.get(ADDITIONAL_PROPERTIES);
			// Entries overwrite entity fields of the same name; because _class is set afterwards
			// and id is removed, additional properties with those keys do not survive.
			additionalProperties.forEach((key, value) -> {
				map.put(key, value);
			});

			map.remove(ADDITIONAL_PROPERTIES);
		}

		if (object.getId() != null) {
			// new ObjectId throws IllegalArgumentException if the id is not a valid hex ObjectId
			// string.
			map.put(FieldName.ID.name(), new ObjectId(object.getId()));
		}

		map.put("_class", object.getClass().getTypeName());
		map.remove("id");

		return new Document(map);
	}

}
