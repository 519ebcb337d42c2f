/*
 * Reads MongoDB documents into entities through the standard mapping and then, for device and
 * backend notifications, copies each document field the entity does not map into its additional
 * properties. read delegates to the parent converter first, then walks the raw document and asks
 * isMappedProperty, which consults the shared mapping context, whether each key belongs to the
 * entity. Values are kept as their toString text.
 */
package com.qualadex.onesait.notification.converter.mongodb;

import com.qualadex.onesait.notification.model.mongodb.BackendNotification;
import com.qualadex.onesait.notification.model.mongodb.DeviceNotification;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.data.mongodb.core.mapping.MongoPersistentEntity;

public class CustomMappingMongoConverter extends MappingMongoConverter {
	public CustomMappingMongoConverter(MongoDatabaseFactory mongoDbFactory, MongoMappingContext context) {
		super(mongoDbFactory, context);
	}

	@Override
	public <S> S read(Class<S> clazz, final Bson source) {

		// The entity is built first so its concrete class is known for the mapped-property check.
		final S entity = super.read(clazz, source);
		// Document fields not mapped to the entity are kept as additional properties
		if (entity instanceof DeviceNotification) {
			final DeviceNotification myEntity = (DeviceNotification) entity;

			Map<String, String> additionalProperties = new HashMap<>();
			// For a source that is not a Document the map stays empty, yet it still replaces the
			// entity's additional properties.
			if (source instanceof Document) {
				final Document doc = (Document) source;
				for (Map.Entry<String, Object> entry : doc.entrySet()) {
					final String key = entry.getKey();
					// Example: {_id, _class, title: "a", count: 3} with only title mapped yields
					// {count: "3"}.
					if (!"_id".equals(key) && !"_class".equals(key) && !isMappedProperty(entity.getClass(), key)) {
						additionalProperties.put(key, entry.getValue().toString());
					}
				}
			}

			myEntity.setAdditionalProperties(additionalProperties);
		}
		if (entity instanceof BackendNotification) {
			final BackendNotification myEntity = (BackendNotification) entity;

			Map<String, String> additionalProperties = new HashMap<>();
			if (source instanceof Document) {
				final Document doc = (Document) source;
				for (Map.Entry<String, Object> entry : doc.entrySet()) {
					final String key = entry.getKey();
					if (!"_id".equals(key) && !"_class".equals(key) && !isMappedProperty(entity.getClass(), key)) {
						additionalProperties.put(key, entry.getValue().toString());
					}
				}
			}

			myEntity.setAdditionalProperties(additionalProperties);
		}

		return entity;
	}

	private boolean isMappedProperty(final Class<?> clazz, final String key) {
		// With no persistent entity for the class every key counts as unmapped; the lookup is by
		// property name.
		final MongoPersistentEntity<?> entity = this.getMappingContext().getPersistentEntity(clazz);
		return entity != null && entity.getPersistentProperty(key) != null;
	}

}
