/*
 * Turns configured field lists into filtered copies of the audit sources. checkAndMergeConfig
 * resolves the params, request and response lists for an entity and sub-entity. getFields applies
 * one list to one JSON source. Each kept value is stored as text under the last segment of its
 * path, and arrays are followed through checkNestedAndArrays.
 */
package com.qualadex.onesait.audit.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.qualadex.onesait.audit.configuration.AuditEventConfiguration;
import com.qualadex.onesait.audit.configuration.AuditEventConfiguration.EntityConfig;
import com.qualadex.onesait.audit.configuration.AuditEventConfiguration.EntityFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class OtherNodeService {

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Returns null, not an empty node, for a null or empty source, an empty field list, or when
     * nothing matched.
     */
    public ObjectNode getFields(JsonNode source, List<String> fieldConfig) {
    	if(source == null || source.isEmpty()) {
    		return null;
    	} else {
    	if(fieldConfig == null || fieldConfig.isEmpty()) {
    		return null;
    	}
        ObjectNode fieldsNode = objectMapper.createObjectNode();

        Map<String, List<String>> entityGroup = new HashMap<>();

        // 1. Group the fields by their parent entity (text before first '.')
        for (String field : fieldConfig) {
            // ["order.id", "order.user.name", "status"] groups as order, holding both order paths,
            // and status, holding ["status"]. Groups live in a HashMap, so output keys need not
            // follow the configured order.
            int dotIndex = field.indexOf('.');
            String entityKey = dotIndex > 0 ? field.substring(0, dotIndex) : field;
            entityGroup.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(field);
        }

        // 2. Process each group
        for (Map.Entry<String, List<String>> entry : entityGroup.entrySet()) {
            String parentKey = entry.getKey();
            List<String> fullPaths = entry.getValue();

            // Strip the parent prefix (e.g., "order.user.name" -> "user.name")
            List<String> childPaths = fullPaths.stream()
                    .map(f -> f.equals(parentKey) ? null : f.substring(parentKey.length() + 1))
                    .filter(Objects::nonNull)
                    .toList();

            // Find the corresponding node in the source
            JsonNode parentNode = source.get(parentKey);
            if (parentNode == null || parentNode.isMissingNode())
                continue;

            if (parentNode.isArray()) {
                ArrayNode array = getChildFields(parentNode, childPaths);
                if (array != null && !array.isEmpty())
                    fieldsNode.set(parentKey, array);
            } else if (parentNode.isObject()) {
                // An object listed only by its bare name has no child paths, so getChild returns
                // an empty node and nothing is recorded.
                ObjectNode childObj = getChild(parentNode, childPaths);
                if (childObj != null && !childObj.isEmpty())
                    fieldsNode.set(parentKey, childObj);
            } else {
            	// A scalar is kept only when the bare key alone was configured. "status" over
            	// "status": 3 gives "3", but also listing "status.x" creates a child path and
            	// drops the value.
            	if(childPaths != null && childPaths.isEmpty()) {
                fieldsNode.put(parentKey, parentNode.asText());
            	}
            }
        }

        if (fieldsNode != null && !fieldsNode.isEmpty()) {
            return fieldsNode;
        } else {
            return null;
        }
    	}
    }


    /**
     * Each element is filtered on its own, and elements with no match are left out. Values are
     * keyed by the last path segment, so "user.name" and "customer.name" collide within one
     * element, and the later path wins.
     */
    private ArrayNode getChildFields(JsonNode arrayNode, List<String> childPaths) {
        ArrayNode mainChildNode = objectMapper.createArrayNode();
        // Iterate items in array
        for (JsonNode element : arrayNode) {
            ObjectNode node = objectMapper.createObjectNode();
            for (String path : childPaths) {
                String value = checkNestedAndArrays(element, path);
                if (value != null) {
                    String fieldName = path.contains(".")
                            ? path.substring(path.lastIndexOf('.') + 1)
                            : path;
                    node.put(fieldName, value);
                }
            }if (node != null && !node.isEmpty()) {
            mainChildNode.add(node);
            }
        }
        return mainChildNode;
    }

    /**
     * Uses the same keying and overwrite rule as getChildFields, applied to a single object.
     */
    private ObjectNode getChild(JsonNode node, List<String> childPaths) {

        ObjectNode mainChildNode = objectMapper.createObjectNode();
        for (String path : childPaths) {
            String value = checkNestedAndArrays(node, path);
            if (value != null) {
                String field = path.contains(".")
                        ? path.substring(path.lastIndexOf('.') + 1)
                        : path;
                mainChildNode.put(field, value);
            }
        }
        return mainChildNode;
    }

    // MUST RETURN A STRING
    private String checkNestedAndArrays(JsonNode node, String fieldPath) {

        String[] path = fieldPath.split("\\.");
        JsonNode mainNode = node;

        for (int i = 0; i < path.length; i++) {
            if (mainNode == null || mainNode.isMissingNode())
                return null;

            if (mainNode.isArray()) {
                List<String> values = new ArrayList<>();
                for (JsonNode item : mainNode) {
                    String rest = String.join(".", Arrays.copyOfRange(path, i, path.length));
                    String val = checkNestedAndArrays(item, rest);
                    if (val != null)
                        values.add(val);
                }
                if (values != null) {
                    return values.isEmpty() ? null : String.join(",", values);
                }
            }
            mainNode = mainNode.get(path[i]);
        }
        return (mainNode == null || mainNode.isMissingNode()) ? null : mainNode.asText();
    }
    
/**
 * Without an entry for the entity, the global fields are returned as they are, and sub-entity
 * settings are ignored. A missing global section gives a new empty EntityFields.
 */
public EntityFields checkAndMergeConfig(String entity, String subEntity, AuditEventConfiguration config) {

    EntityFields global = 
        config.getGlobal() != null 
            ? config.getGlobal() 
            : new EntityFields();

    EntityConfig entityConfig =
        (config.getEntities() != null)
            ? config.getEntities().get(entity)
            : null;

    if (entityConfig == null) {
        return global;
    }

    EntityFields subEntityFields = null;
    if (entityConfig.getSubEntities() != null && subEntity != null) {
        subEntityFields = entityConfig.getSubEntities().get(subEntity);
    }
System.out.println("Entity: "+entity+", entityConfig: "+entityConfig+", Global: "+global+", SubEntity: "+subEntity+", SubEntityConfig: "+subEntityFields);
    return mergeConfig(global, entityConfig, subEntityFields);
}

/**
 * Each list holds global entries, then entity, then sub-entity, with duplicates dropped after
 * their first place. Global params ["id"] and entity params ["id", "status"] give ["id",
 * "status"]. Lists only grow, so a lower level cannot remove a field.
 */
public EntityFields mergeConfig(
        EntityFields globalFields,
        EntityConfig entityConfig,
        EntityFields subentity) {

    EntityFields merged = new EntityFields();

    merged.setParams(
        mergeList(
            globalFields != null ? globalFields.getParams() : null,
            entityConfig != null ? entityConfig.getParams() : null,
            subentity != null ? subentity.getParams() : null
        )
    );

    merged.setRequest(
        mergeList(
            globalFields != null ? globalFields.getRequest() : null,
            entityConfig != null ? entityConfig.getRequest() : null,
            subentity != null ? subentity.getRequest() : null
        )
    );

    merged.setResponse(
        mergeList(
            globalFields != null ? globalFields.getResponse() : null,
            entityConfig != null ? entityConfig.getResponse() : null,
            subentity != null ? subentity.getResponse() : null
        )
    );
	System.out.println(merged.toString());
    return merged;
}

/**
 * Null lists are skipped, so all-null input gives an empty list, never null. The list that
 * Stream.toList returns cannot be modified.
 */
@SafeVarargs
private List<String> mergeList(List<String>... lists) {
    return Arrays.stream(lists)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .distinct()
            .toList();
}


}
