/*
 * Wraps the Camunda engine's REST API for the claims flow: starting and deleting process
 * instances, querying, assigning and completing user tasks, managing engine users and groups, and
 * reading or writing process variables. All methods share one ApiClient and a cached application
 * token; each obtains the client through getClient(), which adds the bearer header when
 * authentication is enabled. Nearly every call runs inside the same two-attempt loop: on
 * ApiException the error is logged, the cached token is cleared so the next attempt fetches a
 * fresh one, and the exception is rethrown after the second failure.
 */
package com.qualadex.onesait.bpo.claims.bpm;

import com.qualadex.onesait.bpo.security.utils.UserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.camunda.community.rest.client.api.ExecutionApi;
import org.camunda.community.rest.client.api.GroupApi;
import org.camunda.community.rest.client.api.HistoricVariableInstanceApi;
import org.camunda.community.rest.client.api.ProcessDefinitionApi;
import org.camunda.community.rest.client.api.ProcessInstanceApi;
import org.camunda.community.rest.client.api.TaskApi;
import org.camunda.community.rest.client.api.TaskIdentityLinkApi;
import org.camunda.community.rest.client.api.UserApi;
import org.camunda.community.rest.client.dto.CompleteTaskDto;
import org.camunda.community.rest.client.dto.CountResultDto;
import org.camunda.community.rest.client.dto.ExecutionDto;
import org.camunda.community.rest.client.dto.GroupDto;
import org.camunda.community.rest.client.dto.HistoricVariableInstanceDto;
import org.camunda.community.rest.client.dto.IdentityLinkDto;
import org.camunda.community.rest.client.dto.PatchVariablesDto;
import org.camunda.community.rest.client.dto.ProcessInstanceQueryDto;
import org.camunda.community.rest.client.dto.ProcessInstanceWithVariablesDto;
import org.camunda.community.rest.client.dto.StartProcessInstanceDto;
import org.camunda.community.rest.client.dto.TaskDto;
import org.camunda.community.rest.client.dto.UserCredentialsDto;
import org.camunda.community.rest.client.dto.UserDto;
import org.camunda.community.rest.client.dto.UserIdDto;
import org.camunda.community.rest.client.dto.UserProfileDto;
import org.camunda.community.rest.client.dto.VariableQueryParameterDto;
import org.camunda.community.rest.client.dto.VariableValueDto;
import org.camunda.community.rest.client.invoker.ApiClient;
import org.camunda.community.rest.client.invoker.ApiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring creates a single instance of this service, so the client and the cached token below are
 * shared by every caller.
 */
@Service
public class CamundaService {

    private static final Logger log = LoggerFactory.getLogger(CamundaService.class);

    /**
     * Built once in init(); methods that run before init() would find it null, so getClient()
     * depends on the PostConstruct step having run.
     */
    private ApiClient client;
    /**
     * Base URL of the engine REST API, read from configuration and only used when the client is
     * built in init().
     */
    @Value("${onesaitplatform.bpm.engine.endpoint}")
    private String camundaEndPoint;
    /**
     * When false, getClient() returns the client without adding an Authorization header or
     * changing timeouts, and resetting the token on failure has no effect on later requests.
     */
    @Value("${onesaitplatform.bpm.engine.useAuth}")
    private boolean camundaUseAuth;

    /**
     * Supplies the application token that getClient() sends as a bearer credential.
     */
    @Autowired
    private UserUtils userUtils;

    /**
     * Runs after field injection, which is why the client is built here and not in a constructor
     * or field initializer: camundaEndPoint is only populated by then.
     */
    @PostConstruct
    public void init() {
        client = new ApiClient().setBasePath(camundaEndPoint);

    }

    /**
     * Cached token; null means the next getClient() call must fetch a new one from userUtils.
     * Every retry loop sets it back to null after a failure.
     */
    private String applicationToken = null;

    /**
     * Returns the shared client, adding auth first when enabled. The header is written on every
     * call with whatever token is currently cached, so a token refreshed after
     * resetApplicationToken() replaces the old value on the next request.
     */
    private ApiClient getClient() {
        if(camundaUseAuth) {
            // Lazy fetch: the token is requested only on the first authenticated call or after a
            // failure has cleared it, not on every request.
            if(applicationToken == null) {
                this.applicationToken = userUtils.getApplicationToken();
                // Logs only the length, so the token itself stays out of the log; a null token
                // from userUtils would throw here.
                log.info("Application Token length: {}", applicationToken.length());
            }
            this.client.addDefaultHeader("Authorization", "Bearer " + this.applicationToken);
            // Both timeouts are set to 0 alongside the header, and only when authentication is on;
            // without auth the client keeps whatever defaults the library gives it.
            this.client.setConnectTimeout(0);
            this.client.setReadTimeout(0);
        }
        return this.client;
    }

    /**
     * Called from every catch block so the following attempt goes through the token fetch in
     * getClient() again.
     */
    private void resetApplicationToken() {
        this.applicationToken = null;
    }

    /**
     * Service to start a process instance based on a process definition.
     * @param processKey
     * @return process instance (id)
     * @throws ApiException
     */
    public String startProcessInstanceByKey(String processKey, Optional<String> tenantId) throws ApiException {

    	// Starts out as an empty DTO; it is replaced only by a successful call, because a failing
    	// call either loops again or throws.
    	ProcessInstanceWithVariablesDto piDTO = new ProcessInstanceWithVariablesDto();
        // The tenant-aware endpoint is used when a tenant is given; otherwise the process is
        // started by key alone. The retry logic is the same in both branches.
        if (tenantId.isPresent()) {
        	log.info("Call Camunda processKey: {}, in TenantId: {}, with useAuth: {}", processKey, tenantId.get(), camundaUseAuth);
        	// Two attempts in total. Trace: first call throws, retry becomes 1, the token is
        	// cleared, the loop runs again; if that call also throws, retry becomes 0 and the
        	// exception propagates. A success sets retry to 0 to leave the loop.
        	int retry = 2;
        	do {
        		try {
            		// An empty StartProcessInstanceDto is sent, so the instance starts with no
            		// variables.
            		piDTO = new ProcessDefinitionApi(getClient())
        					.startProcessInstanceByKeyAndTenantId(processKey, tenantId.get(), new StartProcessInstanceDto());
            		retry = 0;
            	} catch(ApiException e) {
            		log.error("ERROR", e);
            		retry--;
            		resetApplicationToken();
                    // Checked after the token reset, so even the final failure leaves the token
                    // cleared for the next method that runs.
                    if (retry==0) {
            			throw e;
            		}
            	}
        	} while (retry>0);
        } else {
        	log.info("Call Camunda processKey: {}, with useAuth: {}", processKey, camundaUseAuth);
        	int retry = 2;
        	do {
        		try {
            		piDTO = new ProcessDefinitionApi(getClient())
        					.startProcessInstanceByKey(processKey, new StartProcessInstanceDto());
            		retry = 0;
            	} catch(ApiException e) {
            		log.error("ERROR", e);
            		retry--;
            		resetApplicationToken();
                    if (retry==0) {
            			throw e;
            		}
            	}
        	} while (retry>0);
        }
        // Only the id of the started instance is returned; the rest of the response is dropped.
        return piDTO.getId();
    }

    /**
     * Service to start a process instance based on a process definition.
     * @param processKey
     * @return process instance (id)
     * @throws ApiException
     */
    public String startProcessInstanceWithVariable(String processKey, Map<String, Object> variables, Optional<String> tenantId) throws ApiException {

        // Same flow as startProcessInstanceByKey, except that the request body carries the
        // caller's variables.
        ProcessInstanceWithVariablesDto piDTO = new ProcessInstanceWithVariablesDto();
        StartProcessInstanceDto startPIDTO = new StartProcessInstanceDto();
        // Each plain value is wrapped in a VariableValueDto with only the value set and no
        // explicit type, e.g. {"amount": 250} becomes {"amount": {value: 250}}.
        Map<String, VariableValueDto> startVars = new HashMap<>();
        // An empty map skips the copy, but an empty variables map is still set on the request
        // below.
        if(variables.size() > 0) {
            variables.forEach((key, value) -> startVars.put(key, new VariableValueDto().value(value)));
        }
        // The request DTO is built once before the loop, so a retry resends the same variables.
        startPIDTO.setVariables(startVars);
        if (tenantId.isPresent()) {
        	log.info("Call Camunda processKey: {}, in TenantId: {}, with useAuth: {}", processKey, tenantId.get(), camundaUseAuth);
        	int retry = 2;
        	do {
        		try {
	            	piDTO = new ProcessDefinitionApi(getClient())
	            			.startProcessInstanceByKeyAndTenantId(processKey, tenantId.get(), startPIDTO);
	            	retry = 0;
    			} catch(ApiException e) {
            		log.error("ERROR", e);
            		retry--;
            		resetApplicationToken();
                    if (retry==0) {
            			throw e;
            		}
            	}
        	} while (retry>0);
        } else {
        	log.info("Call Camunda processKey: {}, with useAuth: {}", processKey, camundaUseAuth);
        	int retry = 2;
        	do {
        		try {
	            	piDTO = new ProcessDefinitionApi(getClient())
	            			.startProcessInstanceByKey(processKey, startPIDTO);
	            	retry = 0;
	        	} catch(ApiException e) {
            		log.error("ERROR", e);
            		retry--;
            		resetApplicationToken();
                    if (retry==0) {
            			throw e;
            		}
            	}
        	} while (retry>0);
        }
        // Returns the new instance id, as in the variable-less version.
        return piDTO.getId();
    }

    /*
     * Service to finish a process instance
     */
    public void finishProcessInstance(String processInstanceID) throws ApiException {

    	// Deletes the instance with the fixed boolean flags shown, using the same two-attempt
    	// loop.
    	int retry = 2;
    	do {
    		try {
	    		// The returned value is ignored; success is signalled only by the absence of an
	    		// exception.
	    		new ProcessInstanceApi(getClient())
				.deleteProcessInstance(processInstanceID, false, false, false, true);
	    		retry = 0;
    		} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
    	} while (retry>0);

    }

    /*
     * Service to know if a process instance exists
     */
    public Boolean isProcessInstanceExist(String processInstanceID) throws ApiException {
    	// The loop has no exit condition of its own: it ends only by returning a result or by
    	// rethrowing on the second failure.
    	int retry = 2;
    	do {
    		try {
    			// Existence is judged by a non-null id on the fetched instance; a failing lookup
    			// goes through the retry path instead of returning false.
    			return new ProcessInstanceApi(getClient())
    					.getProcessInstance(processInstanceID).getId() != null;
    		} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        		if (retry<=0)
    				return false;
        	}
    	} while (true);
    }

    /* Get the number of tasks assigned to a USER (Proper tasks)*/
    public Long getNumberOfTasksByUser(String user) throws ApiException {
        // Counts the tasks assigned to one user. Defaults to 0 but is overwritten only by a
        // successful count; a failure that reaches the second attempt throws instead.
        Long tasks = 0L;
        CountResultDto count = new CountResultDto();
        int retry = 2;
        do {
        	try {
        		// getTasksCount takes a long list of positional filters; the user goes in one slot
        		// and the literal booleans fix the other flags. Adding or moving an argument
        		// shifts every filter after it, so the position has to match the client's method
        		// signature exactly.
        		count = new TaskApi(getClient())
            			.getTasksCount(null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, null, null, null, null, null, null, null, null, null, null, null, false, user, null, null,
            					null, null, null, null, null, null, null, null, null, false, null, null, false, false, null,
            					null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, null, null, null, null, false, false, false, false, true, false, null, null, null, false,
            					false, null);
            	// The count object from the engine may carry a null count, which is passed through
            	// unchanged.
            	tasks = count.getCount();
            	retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
    	} while (retry>0);
        return tasks;
    }

    /* Get the number of tasks assigned to a GROUP (Available tasks) */
    public Long getNumberOfTasksAvatiblesByGroup(String role) throws ApiException {
        // Same count query as getNumberOfTasksByUser, but the role is placed in a later slot
        // instead of the user, and the slot used for the user is left null.
        Long tasks = 0L;
        CountResultDto count = new CountResultDto();
        int retry = 2;
        do {
        	try {
        		// Compared with getNumberOfTasksByRole, this call passes false where that one
        		// passes true and true where that one passes false, so the two methods count
        		// different subsets of tasks for the same role.
        		count = new TaskApi(getClient())
            			.getTasksCount(null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, null, null, null, null, null, null, null, null, null, null, null, false, null, null, null,
            					null, null, null, null, null, role, null, null, null, false, null, null, false, false, null,
            					null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, null, null, null, null, false, false, false, false, true, false, null, null, null, false,
            					false, null);

        		tasks = count.getCount();
        		retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
        return tasks;
    }

    /* Get the number of tasks of a candidate GROUP */
    public Long getNumberOfTasksByRole(String role) throws ApiException {
        // Counts tasks for the role with a different set of boolean flags from the one above; see
        // the note there.
        Long tasks = 0L;
        CountResultDto count = new CountResultDto();
        int retry = 2;
        do {
        	try {
        		// Every boolean in the last rows of this call is false, which is the difference
        		// from getNumberOfTasksAvatiblesByGroup.
        		count = new TaskApi(getClient())
            			.getTasksCount(null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, null, null, null, null, role, null, null, null, false, null, null, true, false, null,
            					null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, null, null, null, null, false, false, false, false, false, false, null, null, null, false,
            					false, null);

        		tasks = count.getCount();
        		retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
        return tasks;
    }

    /* Get candidate group of a task*/
    public  List<String> getTaskCandidateGroup(String taskId) throws ApiException {
    	// Collects the group id of each identity link of type "candidate" for the task; an empty
    	// list means no such links were returned.
    	List<String> candidateGroup = new ArrayList<>();
    	List<IdentityLinkDto> identityLinks = new ArrayList<>();
    	int retry = 2;
        do {
        	try {
        		// The "candidate" string selects the link type; any other type of link is not
        		// requested.
        		identityLinks = new TaskIdentityLinkApi(getClient()).getIdentityLinks(taskId, "candidate");
            	retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
    	// The size check only skips an empty forEach; the result is the same list either way.
    	if(identityLinks.size() > 0) {
    		identityLinks.forEach(link -> candidateGroup.add(link.getGroupId()));
    	}
    	return candidateGroup;
    }

    /* Assign a task to a USER */
    public void  assignTask(String userId, String taskId) throws ApiException {
        // The DTO is built before the loop, so both attempts send the same assignee.
        UserIdDto userIdDTO = new UserIdDto();
        userIdDTO.setUserId(userId);
        int retry = 2;
        do {
        	try {
        		// Assigns the task directly to the user, using the same two-attempt loop.
        		new TaskApi(getClient()).setAssignee(taskId, userIdDTO);
            	retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
    }

    /* is the task assigned to a USER ?*/
    public Boolean isTaskAssignee(String taskId) throws ApiException {
        // Fetches the task and reports whether it has any assignee; it does not check who the
        // assignee is.
        TaskDto task = new TaskDto();
        int retry = 2;
        do {
        	try {
        		task = new TaskApi(getClient()).getTask(taskId);
                retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
        // A null assignee means the task is unassigned, so the method returns false.
        return task.getAssignee() != null;
    }

    /* Get the id of a task by the process instance id */
    public String getTaskIdByProcessInstanceid(String processInstance) throws ApiException {

        // Looks up tasks for one process instance and returns an id only when exactly one task
        // matches.
        List<TaskDto> tasks = new ArrayList<>();
        TaskDto task = new TaskDto();
        //TODO change this method of search if the contract is overflowed, search other tasks are in the execution queue
        int retry = 2;
        do {
        	try {
        		// The process instance id goes in the third positional slot; the other filters
        		// stay null or at the fixed booleans.
        		tasks = new TaskApi(getClient())
            			.getTasks(null, null, processInstance, null, null, null, null, null, null, null, null, null,
           					 null, null, null, null, null, null, null, null, null, null, null, null, null, false, null, null,
           					 null, null, null, null, null, null, null, null, null, null, false, null, null, false, false,
           					 null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
           					 null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null,
           					 null, null, null, null, null, null, false, false, false, false, false, false, null, null, null,
           					 false, false, null, null, null, null, null);
            	retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
        // Zero tasks or several tasks both fall through to the blank TaskDto created above, so the
        // caller gets no id and cannot tell which case happened.
        if (tasks.size() == 1) {
        	task = tasks.get(0);
        } //TODO else launch one exception for all situations that has more than one task/object for a processInstanceid
        // Returns the id of the single matching task, or the unset id of the placeholder DTO.
        return task.getId();
    }


    /* Get the executions of a process instance */
    public List<ExecutionDto> getExecutionIds(String processInstance) throws ApiException {
    	// Unlike the other methods, this call has no retry loop and no token reset, so a single
    	// failure propagates immediately.
    	return new ExecutionApi(getClient()).getExecutions(null, null, null, processInstance, null, null, null, null,
    			null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /* Get a task by the process instance id */
    public TaskDto getTaskByProcessInstanceid(String processInstance) throws ApiException {

        // Same lookup as getTaskIdByProcessInstanceid, but returns the whole TaskDto.
        List<TaskDto> tasks = new ArrayList<>();
        TaskDto task = new TaskDto();
        //TODO change this method of search if the contract is overflowed, search other tasks are in the execution queue
        int retry = 2;
        do {
        	try {
        		tasks = new TaskApi(getClient())
            			.getTasks(null, null, processInstance, null, null, null, null, null, null, null, null, null,
           					 null, null, null, null, null, null, null, null, null, null, null, null, null, false, null, null,
           					 null, null, null, null, null, null, null, null, null, null, false, null, null, false, false,
           					 null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
           					 null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null,
           					 null, null, null, null, null, null, false, false, false, false, false, false, null, null, null,
           					 false, false, null, null, null, null, null);
            	retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
        // With zero or several matches the caller receives the blank TaskDto rather than null, so
        // callers must check its fields instead of testing for null.
        if (tasks.size() == 1) {
        	task = tasks.get(0);
        } //TODO else launch one exception for all situations that has more than one task/object for a processInstanceid
        return task;
    }

    /**
     * Searches tasks by process instance, assignee, process variables and optional properties
     * taken from the properties map by fixed key names. Each property value is cast to the type
     * its slot expects (String, Integer priority, Boolean suspended), so a value of another type
     * fails with ClassCastException before any request is made.
     */
    public List<TaskDto> getTasksByProcessInstanceidAndVariables(String processInstance, Map<String, Object> variables, Map<String, Object> properties, String user) throws ApiException {
    	List<TaskDto> tasks = new ArrayList<>();
    	String vars = null;
    	List<String> varPairs = new ArrayList<>();
    	// Builds the variable filter as comma-separated name_eq_value pairs. Example: {status:
    	// "open", level: 2} yields "status_eq_open,level_eq_2", in HashMap iteration order.
    	// toString() is called on each value, so values must be non-null.
    	if(variables.size() > 0) {
    		vars = "";
            // Each pair is added with a trailing comma; the substring below removes only the last
            // one.
            variables.forEach((key, value) -> varPairs.add(key + "_eq_"+ value.toString()+","));
            for (String pair : varPairs) {
				vars = vars.concat(pair);
			}
            // Runs only inside the non-empty branch, so vars has at least one pair and the string
            // is never empty at this point.
            vars = vars.substring(0,vars.length()-1);
    	}
    	String queryVars = null;
    	// With no variables, vars stays null and the query carries no variable filter.
    	if(vars != null && !vars.isEmpty()) {
    		queryVars = vars;
    	}

    	// A blank processInstance argument falls back to the "processInstanceId" property, which
    	// may itself be absent and leave the filter null.
    	if(processInstance == null || processInstance.isEmpty() || processInstance.isBlank()) {
    		processInstance = (String) properties.getOrDefault("processInstanceId", null);
    	}
    	// A blank user becomes null so the assignee filter is dropped rather than matching an
    	// empty string.
    	if(user == null || user.isEmpty() || user.isBlank()) {
    		user = null;
    	}

    	int retry = 2;
        do {
        	try {
        		// The properties are looked up inside the call, so each attempt re-reads the same
        		// map; reordering these positional arguments would bind filters to the wrong
        		// parameters.
        		tasks = new TaskApi(getClient())
            			.getTasks((String) properties.getOrDefault("id", null), null, processInstance, null, null, null,
            					 null, null, null, (String) properties.getOrDefault("processDefinitionId", null), null, null,
            					 null, null, (String) properties.getOrDefault("executionId", null),
            					 (String) properties.getOrDefault("caseInstanceId", null), null, null,
            					 (String) properties.getOrDefault("caseDefinitionId", null), null, null, null,
            					 (String) properties.getOrDefault("caseExecutionId", null), null, null, false, user, null, null,
            					 null, null, null, (String) properties.getOrDefault("owner", null), null, null, null, null, null,
            					 false, null, null, false, false, (String) properties.getOrDefault("taskDefinitionKey", null),
            					 null, null, (String) properties.getOrDefault("name", null), null, null, null, null,
            					 (String) properties.getOrDefault("description", null),
            					 (Integer) properties.getOrDefault("priority", null), null, null,
            					 (String) properties.getOrDefault("due", null), null, null, null, null, null, false, null, null,
            					 null, null, null, null, null, null, (String) properties.getOrDefault("created", null), null,
            					 null, null, null, null, null, null, (String) properties.getOrDefault("delegationState", null),
            					 null, null, false, false, false, false, true,
            					 (Boolean) properties.getOrDefault("suspended", null), null, queryVars, null, false, false,
            					 (String) properties.getOrDefault("parentTaskId", null), null, null, null, null);
        		retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
        return tasks;
    }

    /**
     * Like getTasksByProcessInstanceidAndVariables but for several process instances, with the
     * assignee and extra flags read from properties. The "assigneed", "unassigned" and "suspended"
     * values must be Strings because they are parsed with Boolean.parseBoolean, where a missing
     * key becomes "false".
     */
    public List<TaskDto> existTasksByProcessInstanceAndVariables(List<String> processInstances, Map<String, Object> variables, Map<String, Object> properties) throws ApiException {
    	List<TaskDto> tasks = new ArrayList<>();
    	String vars = null;
    	List<String> varPairs = new ArrayList<>();
    	if(variables.size() > 0) {
    		vars = "";
            variables.forEach((key, value) -> varPairs.add(key + "_eq_"+ value.toString()+","));
            for (String pair : varPairs) {
				vars = vars.concat(pair);
			}
            vars = vars.substring(0,vars.length()-1);
    	}
    	String queryVars = null;
    	// Unlike the single-instance version, there is no isEmpty check here; vars is non-null
    	// only when at least one variable was given.
    	if(vars != null) {
    		queryVars = vars;
    	}
    	String strProcessInstance;
    	// The ids are joined with commas, e.g. ["p1", "p2"] becomes "p1,p2", and sent in the
    	// fourth positional slot instead of the third used for a single id.
    	if(processInstances != null && !processInstances.isEmpty()) {
    		strProcessInstance = String.join(",", processInstances);
    	}else {
    		strProcessInstance = (String) properties.getOrDefault("processInstanceId", null);
    	}
    	// The assignee comes from properties only; there is no separate user parameter here.
    	String user = (String) properties.getOrDefault("assignee", null);


    	int retry = 2;
        do {
        	try {
        		// Besides the slots used by the single-instance query, this call also fills a
        		// candidate-group slot and the two parsed assignment flags.
        		tasks = new TaskApi(getClient())
            			.getTasks((String) properties.getOrDefault("id", null), null, null, strProcessInstance, null,
            					 null, null, null, null, (String) properties.getOrDefault("processDefinitionId", null), null,
            					 null, null, null, (String) properties.getOrDefault("executionId", null),
            					 (String) properties.getOrDefault("caseInstanceId", null), null, null,
            					 (String) properties.getOrDefault("caseDefinitionId", null), null, null, null,
            					 (String) properties.getOrDefault("caseExecutionId", null), null, null, false, user, null, null,
            					 null, null, null, (String) properties.getOrDefault("owner", null), null,
            					 (String) properties.getOrDefault("candidateGroup", null), null, null, null, false, null, null,
            					 Boolean.parseBoolean((String) properties.getOrDefault("assigneed", "false")),
            					 Boolean.parseBoolean((String) properties.getOrDefault("unassigned", "false")),
            					 (String) properties.getOrDefault("taskDefinitionKey", null), null, null,
            					 (String) properties.getOrDefault("name", null), null, null, null, null,
            					 (String) properties.getOrDefault("description", null),
            					 (Integer) properties.getOrDefault("priority", null), null, null,
            					 (String) properties.getOrDefault("due", null), null, null, null, null, null, false, null, null,
            					 null, null, null, null, null, null, (String) properties.getOrDefault("created", null), null,
            					 null, null, null, null, null, null, (String) properties.getOrDefault("delegationState", null),
            					 null, null, false, false, false, false, true,
            					 Boolean.parseBoolean((String) properties.getOrDefault("suspended", "false")), null, queryVars,
            					 null, false, false, (String) properties.getOrDefault("parentTaskId", null), null, null, null,
            					 null);
        		retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
        return tasks;
    }

    /* is the taskId asociated to a Group candidate */
    public Boolean  isTaskAssigneeToGrpoup(String taskId, String group) throws ApiException {
        // Counts tasks matching both the task id and the group; a count above zero means the group
        // is attached to that task.
        CountResultDto coincidences = new CountResultDto();
        int retry = 2;
        do {
        	try {
        		// The task id goes in the first slot and the group in the same slot used for the
        		// role in getNumberOfTasksAvatiblesByGroup, with the same boolean flags as that
        		// method.
        		coincidences = new TaskApi(getClient())
            			.getTasksCount(taskId, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, null, null, null, null, null, null, null, null, null, null, null, false, null, null, null,
            					null, null, null, null, null, group, null, null, null, false, null, null, false, false, null,
            					null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            					null, null, null, null, null, false, false, false, false, true, false, null, null, null, false,
            					false, null);
        		retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
        // A null count is treated as no match instead of causing an unboxing exception.
        return coincidences.getCount() != null && coincidences.getCount() > 0L;
    }

    /* Complete task with input variables */
    public void completeTaskWithVariables(String taskId, Map<String, Object> variables) throws ApiException {
        // Values are wrapped the same way as in startProcessInstanceWithVariable; an empty input
        // map sends an empty variables map with the completion.
        Map<String, VariableValueDto> completeVars = new HashMap<>();
        if(variables.size() > 0) {
        	variables.forEach((key, value) -> completeVars.put(key, new VariableValueDto().value(value)));
        }
        CompleteTaskDto completeTaskDTO = new CompleteTaskDto();
        completeTaskDTO.setVariables(completeVars);
        int retry = 2;
        do {
        	try {
        		// The completion DTO is built before the loop, so a retry resends the same
        		// variables.
        		new TaskApi(getClient()).complete(taskId, completeTaskDTO);
        		retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
    }

    /* Complete task without variables */
    public void completeTaskWithoutVariables(String taskId) throws ApiException {
    	int retry = 2;
    	do {
    		try {
	            // Sends no request body at all rather than an empty CompleteTaskDto.
	            new TaskApi(getClient()).complete(taskId, null);
	            retry = 0;
    		} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
    	} while (retry>0);
    }


    /*
     * Users getter by group
     */
    public List<String> getUsersByGroup(String group) throws ApiException {
    	// Stays null until a call succeeds; the loop either assigns it or throws, so the size
    	// check below never sees null.
    	List<UserProfileDto> userList = null;
    	List<String> userIdList = new ArrayList<>();
    	int retry = 2;
    	do {
    		try {
	    		// The group id is passed as a member filter; the other filters, including paging,
	    		// are left null.
	    		userList = new UserApi(getClient())
					.getUsers(null, null, null, null, null,
							  null, null, null, group, null, null, null, null, null, null);
	    		retry = 0;
	    	} catch(ApiException e) {
	    		log.error("ERROR", e);
	    		retry--;
	    		resetApplicationToken();
	            if (retry==0) {
	            	throw e;
	            }
	    	}
    	} while (retry>0);
    	// Only the user ids are kept from the returned profiles, in the order the engine returned
    	// them.
    	if(userList.size() > 0)
    		userList.forEach(user -> userIdList.add(user.getId()));
    	return userIdList;
    }

    /*
     * Create a new group if is possible
     */
    public void createUserGroup(String groupID, String name, String type) throws ApiException {

    	// The group DTO is filled once and reused on retry.
    	GroupDto groupDto = new GroupDto();
    	groupDto.setId(groupID);
    	groupDto.setName(name);
    	groupDto.setType(type);

    	int retry = 2;
        do {
        	try {
        		// Creates the group; if it cannot be created after two attempts, the exception
        		// reaches the caller.
        		new GroupApi(getClient()).createGroup(groupDto);
        		retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);
    }

    /* is group id is previously included on the platform ?*/
    public Boolean isUserGroupExist(String groupID) throws ApiException {
    	// Existence is judged from the fetched group's name rather than its id; a failing lookup
    	// throws after two attempts instead of returning false.
    	GroupDto groupDto = new GroupDto();
    	int retry = 2;
        do {
            try {
                groupDto = new GroupApi(getClient()).getGroup(groupID);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    	// A group with no name is reported as not existing.
    	return groupDto.getName() != null;
    }

    /* add a user(in the platform) to an existing group*/
    public void  addUserToGroup(String groupID, String userId) throws ApiException {
    	int retry = 2;
        do {
            try {
                // Adds the user as a member of the group, with the same retry and token reset as
                // the other calls.
                new GroupApi(getClient()).createGroupMember(groupID, userId);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    }

    /* is the user group id include on the user ? */
    public Boolean isUserOnGroup(String groupId, String userId) throws ApiException {
        // Queries groups filtered by both the group id and the member user id, so a non-empty
        // result means the user belongs to that group.
        List<GroupDto> list = new ArrayList<>();
        int retry = 2;
        do {
            try {
                // The group id and user id occupy the fifth and tenth positional slots; swapping
                // them would change what is filtered.
                list = new GroupApi(getClient())
                		.getQueryGroups(null, null, null, null, groupId, null, null, null, null, userId, null);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    	// Any non-empty result counts as membership; the returned groups are not inspected.
    	return list.size() > 0;
    }


    /* Is the user id include on the Camunda platform */
    public Boolean isUserExist(String userId) throws ApiException {
    	// Fetches the user profile and treats a non-null id as proof that the user exists; a
    	// failing lookup ends in an exception, not false.
    	UserProfileDto userDTO = new UserProfileDto();
    	int retry = 2;
        do {
            try {
                userDTO = new UserApi(getClient()).getUserProfile(userId);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    	// Returns false only when a profile comes back without an id.
    	return userDTO.getId() != null;
    }

    /*
     * Unassign a user from a group
     */
    public void  quitUserToGroup(String groupID, String userId) throws ApiException {
    	int retry = 2;
        do {
            try {
                // Removes the membership; the user and the group themselves are left in place.
                new GroupApi(getClient()).deleteGroupMember(groupID, userId);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    }

    /*
     * Create a user from this platform
     */
    public void createUser(String userID, String email, String name, String lastName, String password) throws ApiException {
    	// Builds the profile and credentials once, before the retry loop, so both attempts send
    	// identical data.
    	UserDto userDTO = new UserDto();
        UserProfileDto upDTO = new UserProfileDto();
        upDTO.setId(userID);
        upDTO.setFirstName(name);
        upDTO.setEmail(email);
        upDTO.setLastName(lastName);
        UserCredentialsDto ucDTO = new UserCredentialsDto();
        ucDTO.setPassword(password);
        // The same password is used both as the new user's password and as the authenticated
        // user's password.
        ucDTO.setAuthenticatedUserPassword(password);
        userDTO.setProfile(upDTO);
        userDTO.setCredentials(ucDTO);
        int retry = 2;
        do {
            try {
                // Creates the user in the engine; existence is not checked first, so callers that
                // need it can use isUserExist beforehand.
                new UserApi(getClient()).createUser(userDTO);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    }

    /* Delete a process variable */
    public void deleteProcessVariable(String processId, String varName) throws ApiException {
        int retry = 2;
        do {
            try {
                // Removes a single variable from the instance, with the same two-attempt loop.
                new ProcessInstanceApi(getClient()).deleteProcessInstanceVariable(processId, varName);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    }

    /* Get process variable by process instance id */
    public Map<String, Object> getProcessVariableByProcessId(String processId) throws ApiException {
    	// Fetches all variables of the instance and flattens them to name-to-value pairs.
    	Map<String, VariableValueDto> variablesDTO = new HashMap<>();
    	Map<String, Object> varsMapped = new HashMap<>();
    	int retry = 2;
        do {
            try {
                // The literal true is passed as the second argument of the variables lookup and is
                // the same on both attempts.
                variablesDTO = new ProcessInstanceApi(getClient()).getProcessInstanceVariables(processId, true);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    	// Type information from each VariableValueDto is dropped; only the raw value is kept, e.g.
    	// {"amount": {value: 250, type: "Integer"}} becomes {"amount": 250}.
    	variablesDTO.forEach((key, value) -> varsMapped.put(key, value.getValue()));
		return varsMapped;
    }

    /* Get historic process variable */
    public Optional<Object> getHistoricVariableFromProcessId(String processId, String variable) throws ApiException {
        // Returns the first historic value of the named variable for the instance, or empty when
        // none is found.
        int retry = 2;
        do {
            try {
                // Only element 0 of the returned list is used, so if several entries come back,
                // the others are ignored.
                List<HistoricVariableInstanceDto> values = new HistoricVariableInstanceApi(getClient())
                        .getHistoricVariableInstances(variable, null, null, Boolean.TRUE, Boolean.TRUE, null, Boolean.TRUE, processId, null, null, null, null, null, null, null, null, null, null, Boolean.FALSE, null, null, null, 0, 1, Boolean.TRUE);
                // A null or empty result falls through to retry = 0 and then to Optional.empty()
                // below.
                if(values != null && values.size() > 0) {
                	return Optional.of(values.get(0).getValue());
                }
                // Reached only when nothing was found; a found value returns from inside the loop.
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
        // Empty means the query succeeded but returned no value; failures throw instead.
        return Optional.empty();
    }

    /* Set/Update ProcessVariable by process instance id */
    public void updateProcesVariable(String processId, String varName, Object value) throws ApiException {
        // The value is wrapped without a type, as in the other variable writers.
        VariableValueDto varDto = new VariableValueDto();
        varDto.setValue(value);
        int retry = 2;
        do {
            try {
                // Sets or overwrites a single variable of the instance.
                new ProcessInstanceApi(getClient()).setProcessInstanceVariable(processId, varName, varDto);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    }

    /**
     * Writes several variables in one modification request, converting each value to a
     * VariableValueDto first.
     */
    public void updateProcesVariables(String processId, Map<String, Object> variables) throws ApiException {
    	PatchVariablesDto vars = new PatchVariablesDto();
    	Map<String, VariableValueDto> completeVars = new HashMap<>();
    	// Plain values are wrapped first; e.g. {"a": 1, "b": "x"} becomes two modifications.
    	if(variables.size() > 0) {
    		variables.forEach((key, value) -> completeVars.put(key, new VariableValueDto().value(value)));
    	}
    	// With no variables, the request is still sent, just with no modifications.
    	if(completeVars.size() > 0) {
    		completeVars.forEach((key, value) -> vars.putModificationsItem(key, value));
    	}

        int retry = 2;
        do {
            try {
                // The patch DTO is built once, so both attempts send the same modifications.
                new ProcessInstanceApi(getClient()).modifyProcessInstanceVariables(processId, vars);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    }

    /* Delete ProcessVariables by process instance id and variable names */
    public void deleteProcesVariables(String processId, List<String> variables) throws ApiException {
    	// Deletes the named variables through the same modification endpoint used for updates.
    	PatchVariablesDto vars = new PatchVariablesDto();
    	// An empty list leaves deletions unset, and the request is still sent with nothing to
    	// delete.
    	if(variables.size() > 0) {
    		vars.setDeletions(variables);
    	}

    	int retry = 2;
        do {
            try {
                // Because the request carries only deletions, existing variables not in the list
                // stay untouched.
                new ProcessInstanceApi(getClient()).modifyProcessInstanceVariables(processId, vars);
                retry = 0;
            } catch (ApiException e) {
                log.error("ERROR", e);
                retry--;
                resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
            }
        } while (retry>0);
    }


    /**
     * Picks the group member with the fewest active process instances whose assignation variable
     * equals that member's user id. Returns the first member found with none, otherwise the member
     * with the smallest count, or null when the group has no members.
     */
    public String getMostAvailableCandidate(String candidateGroup, String assignationVariableInProcess) throws ApiException {
    	// Holds the instance count per user id. A retry runs the whole loop again, and later puts
    	// overwrite the counts from the failed attempt for the same user ids.
    	Map<String, Integer> mTasksByUser = new HashMap<>();
    	int retry = 2;
        do {
        	try {
        		// Reads every member of the group in one page, with offset 0 and Integer.MAX_VALUE
        		// as the size.
        		List<UserProfileDto> lUsers = new UserApi(getClient()).getUsers(null, null, null, null, null, null, null, null, candidateGroup, null, null, null, null, 0, Integer.MAX_VALUE);
        		ProcessInstanceApi piApi = new ProcessInstanceApi(getClient());
        		// Users are checked in the order the engine returns them, which decides which free
        		// user wins when several have no instances.
        		for(UserProfileDto user : lUsers){
        			//Get process instances of user instances
        			VariableQueryParameterDto variable = new VariableQueryParameterDto();
        			variable.setName(assignationVariableInProcess);
        			variable.setOperator(VariableQueryParameterDto.OperatorEnum.EQ);
        			variable.setValue(user.getId());
        			List<VariableQueryParameterDto> variables = new ArrayList<>();
        			variables.add(variable);
        			ProcessInstanceQueryDto queryInstance = new ProcessInstanceQueryDto();
        			queryInstance.setActive(true);
        			queryInstance.setVariables(variables);
        			// Only the number of matching active instances matters; the instances
        			// themselves are discarded.
        			int userTasks = piApi.queryProcessInstances(0, Integer.MAX_VALUE, queryInstance).size();
        			// Early exit: a user with zero instances is returned immediately and the
        			// remaining users are not queried.
        			if(userTasks == 0) {
        				return user.getId();
        			}
        			// Reached only for users with at least one instance, so every value in the map
        			// is at least 1.
        			mTasksByUser.put(user.getId(), userTasks);
        		}
        		// Set only after every user has been counted; a failure midway restarts from the
        		// first user.
        		retry = 0;
        	} catch(ApiException e) {
        		log.error("ERROR", e);
        		retry--;
        		resetApplicationToken();
                if (retry==0) {
        			throw e;
        		}
        	}
        } while (retry>0);

        // Starting at Integer.MAX_VALUE makes the first entry always win the first comparison.
        int minTasks = Integer.MAX_VALUE;
        String candidateUser = null;

        // Ties go to whichever entry HashMap iteration yields first, because the comparison is
        // strict. Example: {u1: 3, u2: 1, u3: 1} picks u2 or u3 depending on map order.
        for (Map.Entry<String, Integer> e : mTasksByUser.entrySet())
		{
			if(e.getValue() < minTasks) {
				minTasks = e.getValue();
				candidateUser = e.getKey();
			}
		}
        // Null only when the group returned no users; otherwise it holds the user with the lowest
        // count.
        return candidateUser;
    }
}
