/*
 * Reads annotations on the intercepted controller class and method by reflection to name the parts
 * of an audit record. The entity comes from the class-level @RequestMapping, the sub-entity from
 * the last literal segment of the method's path, and the summary from the OpenAPI @Operation.
 * getOperationType builds a phrase from the HTTP verb, the sub-entity and the @RequestParam names,
 * unless the configuration gives a custom operation. Its entity argument is the key into the
 * configured entities, so it should be the value that getEntity returned.
 */
package com.qualadex.onesait.audit.utils;

import com.qualadex.onesait.audit.configuration.AuditEventConfiguration;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@Lazy
public class MainNodeService {

    public String getEntity(JoinPoint joinPoint) {
        Class<?> targetClass = joinPoint.getTarget().getClass();
        RequestMapping requestMapping = targetClass.getAnnotation(RequestMapping.class);

        if (requestMapping != null && requestMapping.value().length > 0) {
            String[] pathParts = requestMapping.value()[0].split("/");
            if (pathParts.length > 0) {
                return pathParts[pathParts.length - 1].toLowerCase();
            }
        }

        return "Unknown";
    }

    public String getSummary(Method method) {
        Operation op = method.getAnnotation(Operation.class);
        if (op != null) {
        	if(op.summary()!=null && !op.summary().isEmpty()) {
        		return op.summary();
        	} else {
        		return "Unknown";
        	}
        } else {
            return "Unknown";
        }
    }
    
    public static String getApiMethod(Method method) {
        // Handle direct HTTP method annotations first
        if (method.isAnnotationPresent(GetMapping.class))
            return "GET";
        if (method.isAnnotationPresent(PostMapping.class))
            return "POST";
        if (method.isAnnotationPresent(PutMapping.class))
            return "PUT";
        if (method.isAnnotationPresent(PatchMapping.class))
            return "PATCH";
        if (method.isAnnotationPresent(DeleteMapping.class))
            return "DELETE";

        // Handle generic RequestMapping
        if (method.isAnnotationPresent(RequestMapping.class)
                && method.getAnnotation(RequestMapping.class).method().length > 0) {
            return method.getAnnotation(RequestMapping.class).method()[0].name();
        }

        return "Unknown";
    }

    public String getOperationType(JoinPoint joinPoint, AuditEventConfiguration config, String entity) {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method method = signature.getMethod();

		List<String> variables = new ArrayList<>();

		// Get HTTP method from annotations
		String apiMethod = getApiMethod(method);
		String subEntity = getSubEntity(method);
		AuditEventConfiguration.EntityConfig entityConfig = config.getEntities() != null
				? config.getEntities().get(entity) : null;

		// Custom operation check
		if (entityConfig != null && entityConfig.getSubEntities() != null) {
			AuditEventConfiguration.EntityFields subConfig = entityConfig.getSubEntities().get(subEntity);
			if (subConfig != null && subConfig.getCustomOperation() != null) {
				System.out.println("SubConfig " + subConfig.toString());
				String customOp = subConfig.getCustomOperation().get(apiMethod.toLowerCase());
				if (customOp != null && !customOp.isEmpty()) {
					System.out.println("CustomOp " + customOp);
					return customOp;
				}
			}
		}

		// Variable KEYS
		variables.addAll(getQueryParams(method));

		String action;
		switch (apiMethod) {
		case "GET":
			action = "Get";
			break;
		case "POST":
			// The read-like checks run first. A POST named like a query, returning a collection or
			// wrapper, or taking a Map body gives "List" even if isPost would also match.
			// Otherwise it gives "Create" when isPost matches, else "Call".
			action = isGet(method) ? "List" : (isPost(method) ? "Create" : "Call");
			break;
		case "PUT":
		case "PATCH":
			action = "Update";
			break;
		case "DELETE":
			action = "Delete";
			break;
		default:
			action = "Call";
		}

		// With entity "orders" and sub-entity "items" the resource is "orders items". With no
		// literal segment in the method path it is just "orders".
		String resource = (subEntity != null && !subEntity.isEmpty()) ? entity.concat(" ").concat(subEntity) : entity;

		// A GET on that resource with @RequestParam status and page gives "Get orders items by
		// status, page".
		if (variables != null && !variables.isEmpty()) {
			String varsJoined = String.join(", ", variables);
			return action + " " + resource + " by " + varsJoined;
		} else {
			return action + " " + resource;
		}
	}
    
 // ---------- Helper Methods ----------
    public String getSubEntity(Method method) {
        String path = getMappingPath(method);
        if (path == null || path.isEmpty())
            return null;

        String[] segments = path.split("/");
        for (int i = segments.length - 1; i >= 0; i--) {
            String segment = segments[i].trim();
            if (!segment.isEmpty() && !segment.startsWith("{") && !segment.endsWith("}")) {
                return segment; // last valid path segment
            }
        }
        return null;
    }

    /**
     * Calls value() on each annotation in the order getAnnotations returns them, so any annotation
     * with a String[] value qualifies. Annotations without one throw and are skipped. Only value
     * is read, so a mapping that sets its path through path= gives no sub-entity.
     */
    private String getMappingPath(Method method) {
        for (Annotation annotation : method.getAnnotations()) {
            try {
                Method valueMethod = annotation.annotationType().getMethod("value");
                String[] paths = (String[]) valueMethod.invoke(annotation);
                if (paths != null && paths.length > 0 && !paths[0].isEmpty()) {
                    return paths[0];
                }
            } catch (Exception ignored) {
                // no value field -> not a mapping annotation
            }
        }
        return null;
    }

    private static List<String> getQueryParams(Method method) {
        List<String> params = new ArrayList<>();

        for (Parameter param : method.getParameters()) {
            RequestParam rp = param.getAnnotation(RequestParam.class);
            if (rp != null) {
                // @RequestParam("x") sets value, not name, so it falls back to the Java parameter
                // name. That name is synthetic, such as arg0, unless the code is compiled with
                // parameter names kept.
                String name = !rp.name().isEmpty() ? rp.name() : param.getName();
                params.add(name);
            }
        }
        return params;
    }

    // Check GET logic based-on method name and input and output
    private static boolean isGet(Method method) {
        String name = method.getName().toLowerCase();
        if (name.startsWith("get") || name.startsWith("list") || name.startsWith("search")
                || name.contains("filter")) {
            return true;
        }

        Class<?> returnType = method.getReturnType();
        if (returnType.getSimpleName().toLowerCase().contains("wrapper")
                || Collection.class.isAssignableFrom(returnType)) {
            return true;
        }

        for (Parameter param : method.getParameters()) {
            // RequestBody here and in isPost is the OpenAPI annotation imported above, not
            // Spring's. A parameter carrying only Spring's @RequestBody never matches.
            if (param.isAnnotationPresent(RequestBody.class) && Map.class.isAssignableFrom(param.getType())) {
                return true;
            }
        }

        return false;
    }

    private static boolean isPost(Method method) {
        String name = method.getName().toLowerCase();
        if (name.startsWith("create") || name.startsWith("add") || name.startsWith("save")) {
            return true;
        }

        // Check if there's a @RequestBody parameter whose type is not a Map (i.e., not
        // GET-like).
        for (Parameter param : method.getParameters()) {
            if (param.isAnnotationPresent(RequestBody.class) && !Map.class.isAssignableFrom(param.getType())) {
                return true;
            }
        }

        return false;
    }
}
