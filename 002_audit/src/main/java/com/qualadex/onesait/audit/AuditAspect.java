package com.qualadex.onesait.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.qualadex.onesait.audit.configuration.AuditEventConfiguration;
import com.qualadex.onesait.audit.dto.AuditEvent;
import com.qualadex.onesait.audit.handler.AuditLogHandler;
import com.qualadex.onesait.audit.utils.MainNodeService;
import com.qualadex.onesait.audit.utils.OtherNodeService;
import com.qualadex.onesait.audit.utils.SourceServices;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Wraps every method annotated with AuditEvent and builds one JSON audit record per call. The
 * record goes to AuditLogHandler whether the call succeeds or throws.
 */
@Aspect
@Component
@Lazy
public class AuditAspect {

    private static final Logger log = LoggerFactory.getLogger(AuditAspect.class);

    @Autowired
    SourceServices sourcesService;

    @Autowired
    OtherNodeService fieldServices;

    @Autowired
    MainNodeService mainNodeServices;

    /**
     * Used only to create empty nodes, so its default settings do not affect output.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final AuditEventConfiguration config;
    private final AuditLogHandler auditLogHandler;

    public AuditAspect(AuditEventConfiguration config, AuditLogHandler auditLogHandler) {
        this.config = config;
        this.auditLogHandler = auditLogHandler;
    }

    /**
     * The expression binds the annotation to the auditEvent parameter by name, so the parameter
     * name and the expression must stay in step.
     */
    @Around("@annotation(auditEvent)")
    public Object audit(ProceedingJoinPoint joinPoint, AuditEvent auditEvent) throws Throwable {
		// RequestContextHolder holds attributes only on a thread that is serving a web request.
		ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = attrs != null ? attrs.getRequest() : null;
		String authHeader = null;
		if(request != null) {
			// Extract bearer token
			authHeader = request.getHeader("Authorization");
		}
		// When it starts with "Bearer ", the whole header, prefix included, is passed on as the
		// token. An absent header or another scheme becomes "Unknown", and that is what
		// extractUsernameFromToken receives.
		String token = (authHeader != null && authHeader.startsWith("Bearer ")) ? authHeader : "Unknown";

        // The target runs first so its return value can go into the Response section of the
        // record.
        Object result;
        try {
            result = joinPoint.proceed();
        } catch (Exception ex) {
            ObjectNode auditLog = nodeLogic(joinPoint,auditEvent,request,null,token,"ERROR");
            auditLogHandler.handle(auditLog.toPrettyString());
            throw ex;
        }
        // A record that cannot be built or handled does not turn a successful call into an error.
        try {
            ObjectNode auditLog = nodeLogic(joinPoint,auditEvent,request,result,token,"SUCCESS");
            auditLogHandler.handle(auditLog.toPrettyString());
        } catch (RuntimeException auditFailure) {
            log.error("Could not write the audit record", auditFailure);
        }
        return result;

    }

	/**
	 * Extracts and returns an object with the audit data
	 * 
	 * @param joinPoint {@link JoinPoint}
	 * @param auditEvent {@link AuditEvent}
	 * @param request {@link HttpServletRequest}
	 * @param result {@link Object}
	 * @param token {@link String}
	 * @param operationResult {@link String}
	 * @return the audit node with the base data and the configured params, request and response fields
	 */
	private ObjectNode nodeLogic(JoinPoint joinPoint, AuditEvent auditEvent,HttpServletRequest request, Object result, String token, String operationResult) {
		
		//Entity plus subentity check
    	// Call MainNodeService to get entity, options and subentity config
        String apiEntity = mainNodeServices.getEntity(joinPoint);
        // The cast holds because the pointcut matches only annotated methods.
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();

        String subEntity = mainNodeServices.getSubEntity(method);
        // Entity and sub-entity feed both the operation label and the field configuration merged
        // below.
        String operationType = mainNodeServices.getOperationType(joinPoint, config, apiEntity);
        //General node
        ObjectNode mainNode = createBaseAuditNode(joinPoint,request,operationResult,token,operationType);

        //Field node
		//Entity config
		AuditEventConfiguration.EntityFields fieldsConfig = fieldServices.checkAndMergeConfig(apiEntity,subEntity,config);

        // Only the params source gets the configured names. Request and response sources are taken
        // whole and filtered by getFields.
        JsonNode paramFields = sourcesService.getParams(joinPoint,request,fieldsConfig.getParams());
        JsonNode requestFields = sourcesService.getRequest(joinPoint);
        // On the error path result is null.
        JsonNode responseFields = sourcesService.getResponse(result);

        //Function to compare and extract fields as well as nested objects
        ObjectNode paramsNode = fieldServices.getFields(paramFields,fieldsConfig.getParams());
        // getFields returns null when nothing matches, so sections with no configured fields are
        // left out instead of written empty.
        if(paramsNode != null && !paramsNode.isEmpty()){
            mainNode.set("Params",paramsNode);
        }
        ObjectNode requestNode = fieldServices.getFields(requestFields,fieldsConfig.getRequest());
        if(requestNode != null && !requestNode.isEmpty()){
            mainNode.set("Request",requestNode);
        }
        ObjectNode responseNode = fieldServices.getFields(responseFields,fieldsConfig.getResponse());
        if(responseNode != null && !responseNode.isEmpty()){
            mainNode.set("Response",responseNode);
        }
		return mainNode;
	}

	/**
	 * Creates the main structure for all the audit data
	 * 
	 * @param joinPoint {@link JoinPoint}
	 * @param request {@link HttpServletRequest}, null off a web request
	 * @param operationResult {@link String}
	 * @param token {@link String}
	 * @param operationType {@link String}
	 * @return an object with all the information that applies to allways
	 */
	private ObjectNode createBaseAuditNode(JoinPoint joinPoint,HttpServletRequest request,String operationResult,String token,String operationType) {
		
		// One clock read feeds both timestamp_data and formatted_timestamp, so the two always
		// agree.
		long timestamp = System.currentTimeMillis();
        // Extract the method
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method method = signature.getMethod();

        //prepare the structure
        ObjectNode node = objectMapper.createObjectNode();
		// Component
		node.put("component", config.getComponent());
		// Service
		node.put("service", config.getService());

		// Remote address of the client; the loopback address off a web request
		node.put("remote_address", request != null ? request.getRemoteAddr() : "127.0.0.1");
		// Operation Type
		node.put("operation_type", operationType);
        // Gives "Unknown" when the method has no Operation annotation or its summary is empty.
        node.put("summary", mainNodeServices.getSummary(method));
		// Operation Result - Between SUCCESS or ERROR
		node.put("operation_result", operationResult);
		// UserId - From Access Token
		node.put("user", sourcesService.extractUsernameFromToken(token));
		// Timestamp Data
		node.put("timestamp_data", timestamp);
		// Formatted Date from Timestamp Data (human-readable)
		node.put("formatted_timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").format(new Date(timestamp)));
		// message_data carries the same value as operation_result.
		node.put("message_data", operationResult);
        return node;
	}

    public record AuditSources(JsonNode params, JsonNode request, JsonNode response) {}
}
