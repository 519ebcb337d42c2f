/*
 * Wraps the REST API of a remote Camunda engine in one Spring service. Callers use it to start and
 * delete process instances, query, assign and complete user tasks, manage users and groups, read
 * and change process variables, and pick the least-loaded member of a group. A single ApiClient is
 * built in init from the configured endpoint and shared by every method, and each call wraps it in
 * a fresh per-resource API object obtained through getClient. Almost every remote call sits in the
 * same loop of up to two attempts, where each failure is logged and the second one is rethrown.
 * Many task queries use long positional argument lists, so the position of a slot, not a name,
 * decides which filter a value feeds.
 */
package com.qualadex.onesait.segittur.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jakarta.annotation.PostConstruct;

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
import org.camunda.community.rest.client.dto.ProcessDefinitionDto;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CamundaService {
	private static final Logger log = LoggerFactory.getLogger(CamundaService.class);

	/**
	 * Created once in init and then shared by every method of this singleton bean. It stays null
	 * until init has run, so getClient cannot be used before then.
	 */
	private ApiClient client;

	/**
	 * Base URL of the engine's REST API, injected from configuration before init reads it.
	 */
	@Value("${onesaitplatform.bpm.engine.endpoint}")
	private String camundaEndPoint;

	/**
	 * Sent as the X-OP-APIKey header; it is applied to the shared client each time getClient is
	 * called.
	 */
	@Value("${onesaitplatform.bpm.engine.X-OP-APIKey}")
	private String applicationToken;

	@PostConstruct
	public void init() {
		this.client = new ApiClient().setBasePath(camundaEndPoint);
	}

	/**
	 * Reapplies the API key header and both timeouts on every call, then returns the shared
	 * client. Every API wrapper in this class is built from this result, so a change here affects
	 * all requests.
	 */
	private ApiClient getClient() {
		this.client.addDefaultHeader("X-OP-APIKey", applicationToken);
		this.client.setConnectTimeout(0);
		this.client.setReadTimeout(0);
		return this.client;
	}

	/**
	 * Starts one instance of the definition with the given key, with no variables, and returns the
	 * new instance's id. With a tenant present the tenant-scoped start call is used; otherwise the
	 * key-only one is used.
	 */
	public String startProcessInstanceByKey(String processKey, Optional<String> tenantId) throws ApiException {
		ProcessInstanceWithVariablesDto piDTO = new ProcessInstanceWithVariablesDto();
		if (tenantId.isPresent()) {
			log.info("Call Camunda processKey: {}, in TenantId: {}", processKey, tenantId.get());
			// retry counts the attempts left. Success sets it to 0 to leave the loop. A first
			// failure drops it from 2 to 1 and loops again, and a second failure drops it to 0 and
			// rethrows, so at most two requests are made. The other methods use the same pattern.
			int retry = 2;
			do {
				try {
					piDTO = new ProcessDefinitionApi(getClient()).startProcessInstanceByKeyAndTenantId(processKey,
							tenantId.get(), new StartProcessInstanceDto());
					retry = 0;
				} catch (ApiException e) {
					log.error("ERROR", e);
					retry--;
					if (retry == 0) {
						throw e;
					}
				}
			} while (retry > 0);
		} else {
			log.info("Call Camunda processKey: {}", processKey);
			int retry = 2;
			do {
				try {
					piDTO = new ProcessDefinitionApi(getClient()).startProcessInstanceByKey(processKey,
							new StartProcessInstanceDto());
					retry = 0;
				} catch (ApiException e) {
					log.error("ERROR", e);
					retry--;
					if (retry == 0) {
						throw e;
					}
				}
			} while (retry > 0);
		}

		// This line is only reached after a successful call, because both failure paths rethrow,
		// so the id always comes from the engine's response.
		return piDTO.getId();
	}

	/**
	 * Lists the definitions with the given key. A non-empty tenant filters by that tenant; a null
	 * or empty tenant takes the else branch, which adds the extra true flag.
	 */
	public List<ProcessDefinitionDto> getProcessDefinitionsByKeyAndTenant(String processKey, String tenantId)
			throws ApiException {
		List<ProcessDefinitionDto> defs = new ArrayList<>();
		int retry = 2;
		do {
			try {
				ProcessDefinitionApi api = new ProcessDefinitionApi(getClient());

				// The two calls differ only in the argument after tenantId: null here and true in
				// the else branch.
				if (tenantId != null && !tenantId.isEmpty()) {
					defs = api.getProcessDefinitions(null, null, null, null, null, null, null, processKey,
							null, null, null, null, null, null, null, null, null, null,
							null, null, null, null, null, tenantId,
							null, null, null, null, null, null, null, null, null, null, null, null);
				} else {
					// without a tenant, only definitions not bound to any tenant are requested
					defs = api.getProcessDefinitions(null, null, null, null, null, null, null, processKey,
							null, null, null, null, null, null, null, null, null, null,
							null, null, null, null, null, tenantId,
							true, null, null, null, null, null, null, null, null, null, null, null);
				}

				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR getting process definitions", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return defs;
	}

	/**
	 * Same flow as startProcessInstanceByKey, but the caller's variables are attached to the start
	 * request. The map is stored in the DTO as passed, so its values must already be
	 * VariableValueDto wrappers.
	 */
	public String startProcessInstanceWithVariable(String processKey, Map<String, VariableValueDto> variables,
			Optional<String> tenantId) throws ApiException {
		ProcessInstanceWithVariablesDto piDTO = new ProcessInstanceWithVariablesDto();
		// Built once outside the loop, so a retry resends the identical request body.
		StartProcessInstanceDto startPIDTO = new StartProcessInstanceDto();
		startPIDTO.setVariables(variables);
		if (tenantId.isPresent()) {
			log.info("Call Camunda processKey: {}, in TenantId: {}", processKey, tenantId.get());
			int retry = 2;
			do {
				try {
					piDTO = new ProcessDefinitionApi(getClient()).startProcessInstanceByKeyAndTenantId(processKey,
							tenantId.get(), startPIDTO);
					retry = 0;
				} catch (ApiException e) {
					log.error("ERROR", e);
					retry--;
					if (retry == 0) {
						throw e;
					}
				}
			} while (retry > 0);
		} else {
			log.info("Call Camunda processKey: {}", processKey);
			int retry = 2;
			do {
				try {
					piDTO = new ProcessDefinitionApi(getClient()).startProcessInstanceByKey(processKey, startPIDTO);
					retry = 0;
				} catch (ApiException e) {
					log.error("ERROR", e);
					retry--;
					if (retry == 0) {
						throw e;
					}
				}
			} while (retry > 0);
		}
		return piDTO.getId();
	}

	/**
	 * Deletes the instance by id with the four boolean flags shown. Nothing is returned, and a
	 * failure reaches the caller only as the ApiException from the second attempt.
	 */
	public void finishProcessInstance(String processInstanceID) throws ApiException {
		int retry = 2;
		do {
			try {
				new ProcessInstanceApi(getClient()).deleteProcessInstance(processInstanceID, false, false, false, true);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}

	/**
	 * On success it returns from inside the try, so the while(true) loop ends either with that
	 * return or with the rethrow after the second failure. The result is true when the fetched
	 * instance carries an id.
	 */
	public Boolean isProcessInstanceExist(String processInstanceID) throws ApiException {
		int retry = 2;
		do {
			try {
				return new ProcessInstanceApi(getClient()).getProcessInstance(processInstanceID).getId() != null;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				} else if (retry <= 0) {
					return false;
				}
			}
		} while (true);
	}
	/**
	 * Counts the tasks for the given user, passed as the 27th argument of getTasksCount. tasks
	 * takes the server's count as it is, so a null count from the response is returned as null.
	 */
	public Long getNumberOfTasksByUser(String user) throws ApiException {
		Long tasks = 0L;
		CountResultDto count = new CountResultDto();
		int retry = 2;
		do {
			try {
				count = new TaskApi(getClient()).getTasksCount(
					null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, false, user, null, null, null,
					null, null, null, null, null, null, null, null, false, null,
					null, false, false, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null,
					null, false, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null,
					null, null, false, false, false, false, true, false, null, null,
					null, false, false, null);
				tasks = count.getCount();
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return tasks;
	}

	/**
	 * Same count query as getNumberOfTasksByUser, except that the role goes in the 35th argument
	 * and the user slot stays null.
	 */
	public Long getNumberOfTasksAvatiblesByGroup(String role) throws ApiException {
		Long tasks = 0L;
		CountResultDto count = new CountResultDto();
		int retry = 2;
		do {
			try {
				count = new TaskApi(getClient()).getTasksCount(
					null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, false, null, null, null, null,
					null, null, null, null, role, null, null, null, false, null,
					null, false, false, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null,
					null, false, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null,
					null, null, false, false, false, false, true, false, null, null,
					null, false, false, null);
				tasks = count.getCount();
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return tasks;
	}

	/**
	 * Like getNumberOfTasksAvatiblesByGroup, with the role in the 35th argument, but three flags
	 * differ. Argument 26 is null instead of false, argument 42 is true instead of false, and
	 * argument 86 is false instead of true. Keep these positions in step if the client signature
	 * changes.
	 */
	public Long getNumberOfTasksByRole(String role) throws ApiException {
		Long tasks = 0L;
		CountResultDto count = new CountResultDto();
		int retry = 2;
		do {
			try {
				count = new TaskApi(getClient()).getTasksCount(
					null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, role, null, null, null, false, null,
					null, true, false, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null,
					null, false, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null,
					null, null, false, false, false, false, false, false, null, null,
					null, false, false, null);
				tasks = count.getCount();
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return tasks;
	}

	/**
	 * Reads the task's identity links of type "candidate" and returns each link's group id in the
	 * order the server returns them. With no links the list is empty, and a link without a group
	 * id adds a null entry.
	 */
	public List<String> getTaskCandidateGroup(String taskId) throws ApiException {
		final List<String> candidateGroup = new ArrayList<>();
		List<IdentityLinkDto> identityLinks = new ArrayList<IdentityLinkDto>();
		int retry = 2;
		do {
			try {
				identityLinks = new TaskIdentityLinkApi(getClient()).getIdentityLinks(taskId, "candidate");
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);

		if (identityLinks.size() > 0) {
			identityLinks.forEach(link -> candidateGroup.add(link.getGroupId()));
		}
		return candidateGroup;
	}

	/**
	 * Sets the task's assignee to userId. The same UserIdDto is resent if a retry is needed.
	 */
	public void assignTask(String userId, String taskId) throws ApiException {
		final UserIdDto userIdDTO = new UserIdDto();
		userIdDTO.setUserId(userId);
		int retry = 2;
		do {
			try {
				new TaskApi(getClient()).setAssignee(taskId, userIdDTO);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);

	}

	/**
	 * Fetches the task and reports whether any assignee is set; it does not check who the assignee
	 * is.
	 */
	public Boolean isTaskAssignee(String taskId) throws ApiException {
		TaskDto task = new TaskDto();
		int retry = 2;
		do {
			try {
				task = new TaskApi(getClient()).getTask(taskId);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return task.getAssignee() != null;
	}

	/**
	 * Queries the tasks of one process instance, passed as the third argument. Only an exact
	 * single match is used; with zero or several tasks the method returns the id of the freshly
	 * constructed TaskDto, and callers must handle that case.
	 */
	public String getTaskIdByProcessInstanceid(String processInstance) throws ApiException {
		List<TaskDto> tasks = new ArrayList<>();
		TaskDto task = new TaskDto();
		int retry = 2;
		do {
			try {
				tasks = new TaskApi(getClient()).getTasks(
						null, null, processInstance, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null, null,
						null, null, null, null, null, false, null, null, null, null,
						null, null, null, null, null, null, null, null, false, null,
						null, false, false, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null, null,
						null, false, null, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null,
						null, null, false, false, false, false, false, false, null, null,
						null, false, false, null, null, null, null, null);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		// For an instance waiting at two parallel tasks, tasks.size() is 2, so this branch is
		// skipped.
		if (tasks.size() == 1) {
			task = tasks.get(0);
		}
		return task.getId();
	}

	/**
	 * Lists the instance's executions as full ExecutionDto objects, with the instance id in the
	 * fourth argument. Unlike the other methods it makes a single attempt and lets ApiException
	 * propagate at once.
	 */
	public List<ExecutionDto> getExecutionIds(String processInstance) throws ApiException {
		return new ExecutionApi(getClient()).getExecutions(null, null, null, processInstance,
				null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Uses the same query and single-match rule as getTaskIdByProcessInstanceid but returns the
	 * whole DTO. With zero or several matches the caller receives the empty TaskDto created above
	 * rather than null.
	 */
	public TaskDto getTaskByProcessInstanceid(String processInstance) throws ApiException {
		List<TaskDto> tasks = new ArrayList<>();
		TaskDto task = new TaskDto();
		int retry = 2;
		do {
			try {
				tasks = new TaskApi(getClient()).getTasks(
						null, null, processInstance, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null, null,
						null, null, null, null, null, false, null, null, null, null,
						null, null, null, null, null, null, null, null, false, null,
						null, false, false, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null, null,
						null, false, null, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null,
						null, null, false, false, false, false, false, false, null, null,
						null, false, false, null, null, null, null, null);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		if (tasks.size() == 1) {
			task = tasks.get(0);
		}
		return task;
	}

	/**
	 * Searches tasks by instance, process variables, assignee and a map of optional task
	 * properties. Each property is read by key with a cast, so a value of the wrong type, such as
	 * a Long under priority, throws ClassCastException before the request is made. Both maps must
	 * be non-null.
	 */
	public List<TaskDto> getTasksByProcessInstanceidAndVariables(String processInstance, Map<String, Object> variables,
			Map<String, Object> properties, String user) throws ApiException {
		List<TaskDto> tasks = new ArrayList<>();
		String vars = null;
		List<String> varPairs = new ArrayList<String>();
		// Builds the variable filter from name_eq_value pairs joined by commas. For example,
		// {status=open, step=3} gives "status_eq_open,step_eq_3". Pair order follows the map's
		// iteration order, and each value must be non-null because toString is called on it.
		if (variables.size() > 0) {
			vars = "";
			variables.forEach((name, value) -> varPairs.add(name + "_eq_" + value.toString() + ","));
			for (String pair : varPairs) {
				vars = vars.concat(pair);
			}
			// Only reached with at least one pair, so the string ends in a comma and is never
			// empty here; the cut drops that trailing comma.
			vars = vars.substring(0, vars.length() - 1);

		}
		// queryVars stays null when there are no variables, so that slot is sent as null like the
		// unused ones.
		String queryVars = null;
		if (vars != null) {
			queryVars = vars;
		}
		// A null or blank instance id falls back to the processInstanceId property. That property
		// may be absent too, which leaves the slot null.
		if ((processInstance == null) || (processInstance.isEmpty()) || (processInstance.isBlank())) {
			processInstance = (String) properties.getOrDefault("processInstanceId", null);
		}
		// A blank user is turned into null, so it fills the assignee slot the same way as the
		// unused arguments.
		if ((user == null) || (user.isEmpty()) || (user.isBlank())) {
			user = null;
		}

		int retry = 2;
		do {
			try {
				// The main slots are 1 for the task id, 3 for the instance, 27 for the user, 35
				// left null, 86 fixed true, 87 for suspended as a Boolean, and 89 for the variable
				// filter. Property keys other than the ones read here are ignored.
				tasks = new TaskApi(getClient()).getTasks(//
						(String) properties.getOrDefault("id", null), //
						null, //
						processInstance, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("processDefinitionId", null), //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("executionId", null), //
						(String) properties.getOrDefault("caseInstanceId", null), //
						null, //
						null, //
						(String) properties.getOrDefault("caseDefinitionId", null), //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("caseExecutionId", null), //
						null, //
						null, //
						false, //
						user, //
						null, //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("owner", null), //
						null, //
						null, //
						null, //
						null, //
						null, //
						false, //
						null, //
						null, //
						false, //
						false, //
						(String) properties.getOrDefault("taskDefinitionKey", null), //
						null, //
						null, //
						(String) properties.getOrDefault("name", null), //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("description", null), //
						(Integer) properties.getOrDefault("priority", null), //
						null, //
						null, //
						(String) properties.getOrDefault("due", null), //
						null, //
						null, //
						null, //
						null, //
						null, //
						false, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("created", null), //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("delegationState", null), //
						null, //
						null, //
						false, //
						false, //
						false, //
						false, //
						true, //
						(Boolean) properties.getOrDefault("suspended", null), //
						null, //
						queryVars,//
						null, //
						false, //
						false, //
						(String) properties.getOrDefault("parentTaskId", null), //
						null, //
						null, //
						null, //
						null//
				);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return tasks;
	}

	/**
	 * A variant of getTasksByProcessInstanceidAndVariables that covers several instances at once.
	 * It takes the assignee, candidate group and assignment flags from properties instead of from
	 * parameters. The variable filter is built in the same way and has the same non-null value
	 * rule.
	 */
	public List<TaskDto> existTasksByProcessInstanceAndVariables(List<String> processInstances, Map<String, Object> variables,
			Map<String, Object> properties) throws ApiException {
		List<TaskDto> tasks = new ArrayList<>();
		String vars = null;
		List<String> varPairs = new ArrayList<String>();
		if (variables.size() > 0) {
			vars = "";
			variables.forEach((name, value) -> varPairs.add(name + "_eq_" + value.toString() + ","));
			for (String pair : varPairs) {
				vars = vars.concat(pair);
			}
			vars = vars.substring(0, vars.length() - 1);
		}
	
		String queryVars = null;
		if (vars != null) {
			queryVars = vars;
		}
		String strProcessInstance;
		// A null or empty list falls back to the processInstanceId property. Otherwise the ids are
		// comma-joined, so [a, b] becomes "a,b".
		if ((processInstances == null) || (processInstances.isEmpty())) {
			strProcessInstance = (String) properties.getOrDefault("processInstanceId", null);
		}else {
			strProcessInstance = String.join(",", processInstances);			
		}
		// Unlike the sibling method, an empty assignee string is passed on as it is and is not
		// turned into null.
		String user = (String) properties.getOrDefault("assignee", null);

		int retry = 2;
		do {
			try {
				// The joined ids go in argument 4, while argument 3 (the sibling's single-instance
				// slot) stays null. assigneed, unassigned and suspended are read as strings and
				// parsed with a default of "false". Storing a Boolean under those keys therefore
				// throws ClassCastException, and a value such as "yes" parses to false.
				tasks = new TaskApi(getClient()).getTasks(//
						(String) properties.getOrDefault("id", null), //
						null, //
						null, //
						strProcessInstance, //
						null, //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("processDefinitionId", null), //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("executionId", null), //
						(String) properties.getOrDefault("caseInstanceId", null), //
						null, //
						null, //
						(String) properties.getOrDefault("caseDefinitionId", null), //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("caseExecutionId", null), //
						null, //
						null, //
						false, //
						user, //
						null, //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("owner", null), //
						null, //
						(String) properties.getOrDefault("candidateGroup", null), //
						null, //
						null, //
						null, //
						false, //
						null, //
						null, //
						Boolean.parseBoolean((String) properties.getOrDefault("assigneed", "false")), //
						Boolean.parseBoolean((String) properties.getOrDefault("unassigned", "false")), //
						(String) properties.getOrDefault("taskDefinitionKey", null), //
						null, //
						null, //
						(String) properties.getOrDefault("name", null), //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("description", null), //
						(Integer) properties.getOrDefault("priority", null), //
						null, //
						null, //
						(String) properties.getOrDefault("due", null), //
						null, //
						null, //
						null, //
						null, //
						null, //
						false, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("created", null), //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						(String) properties.getOrDefault("delegationState", null), //
						null, //
						null, //
						false, //
						false, //
						false, //
						false, //
						true, //
						Boolean.parseBoolean((String) properties.getOrDefault("suspended", "false")), //
						null, //
						queryVars,//
						null, //
						false, //
						false, //
						(String) properties.getOrDefault("parentTaskId", null), //
						null, //
						null, //
						null, //
						null//
				);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return tasks;
	}
	/**
	 * Counts the tasks matching both the task id (argument 1) and the group (argument 35, the slot
	 * the group count uses). It is true only when the count is present and above zero, so a null
	 * count reads as false.
	 */
	public Boolean isTaskAssigneeToGrpoup(String taskId, String group) throws ApiException {
		CountResultDto coincidences = new CountResultDto();
		int retry = 2;
		do {
			try {
				coincidences = new TaskApi(getClient()).getTasksCount(
						taskId, null, null, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null, null,
						null, null, null, null, null, false, null, null, null, null,
						null, null, null, null, group, null, null, null, false, null,
						null, false, false, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null, null,
						null, false, null, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null,
						null, null, false, false, false, false, true, false, null, null,
						null, false, false, null);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return (coincidences.getCount() != null) && (coincidences.getCount() > 0L);
	}
	/**
	 * Wraps each raw value in a VariableValueDto that carries only the value, then completes the
	 * task with them. An empty map still sends a DTO with an empty variables map.
	 */
	public void completeTaskWithVariables(String taskId, Map<String, Object> variables) throws ApiException {
		final Map<String, VariableValueDto> completeVars = new HashMap<>();
		if (variables.size() > 0) {
			variables.forEach((name, value) -> completeVars.put(name, new VariableValueDto().value(value)));
		}
		final CompleteTaskDto completeTaskDTO = new CompleteTaskDto();
		completeTaskDTO.setVariables(completeVars);
		int retry = 2;
		do {
			try {
				new TaskApi(getClient()).complete(taskId, completeTaskDTO);			
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}

	/**
	 * Completes the task with a null body instead of an empty CompleteTaskDto.
	 */
	public void completeTaskWithoutVariables(String taskId) throws ApiException {
		int retry = 2;
		do {
			try {
				new TaskApi(getClient()).complete(taskId, null);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}
	/**
	 * Returns the ids of the group's users in the order the server returns them. The two trailing
	 * paging arguments are left null here, whereas getMostAvailableCandidate passes 0 and
	 * Integer.MAX_VALUE.
	 */
	public List<String> getUsersByGroup(String group) throws ApiException {
		List<UserProfileDto> userList = null;
		List<String> userIdList = new ArrayList<>();
		int retry = 2;
		do {
			try {
				userList = new UserApi(getClient()).getUsers(//
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						group, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null//
				);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);

		// userList has been set by a successful call, because a second failure rethrows before
		// this point.
		if (userList.size() > 0) {
			userList.forEach(c -> userIdList.add(c.getId()));
		}
		return userIdList;
	}
	/**
	 * Creates a group with the given id, name and type. The DTO is built once and resent unchanged
	 * if a retry is needed.
	 */
	public void createUserGroup(String groupID, String name, String type) throws ApiException {
		GroupDto groupDto = new GroupDto();
		groupDto.setId(groupID);
		groupDto.setName(name);
		groupDto.setType(type);
		int retry = 2;
		do {
			try {
				new GroupApi(getClient()).createGroup(groupDto);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}
	/**
	 * Reports existence by whether the fetched group has a name, so a group stored without a name
	 * reads as absent. An error from the lookup is rethrown after two attempts instead of being
	 * turned into false.
	 */
	public Boolean isUserGroupExist(String groupID) throws ApiException {
		GroupDto groupDto = new GroupDto();
		int retry = 2;
		do {
			try {
				groupDto = new GroupApi(getClient()).getGroup(groupID);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return groupDto.getName() != null;
	}
	/**
	 * Adds userId to the members of groupID; quitUserToGroup does the reverse.
	 */
	public void addUserToGroup(String groupID, String userId) throws ApiException {
		int retry = 2;
		do {
			try {
				new GroupApi(getClient()).createGroupMember(groupID, userId);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}
	/**
	 * Queries groups filtered by group id (argument 5) and member user id (argument 10). Any match
	 * means the user is a member, so the result is true when the list is non-empty.
	 */
	public Boolean isUserOnGroup(String groupId, String userId) throws ApiException {
		List<GroupDto> list = new ArrayList<>();
		int retry = 2;
		do {
			try {
				list = new GroupApi(getClient()).getQueryGroups(null, null, null, null, groupId, null, null, null, null,
						userId, null);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return list.size() > 0;
	}
	/**
	 * True when the fetched profile carries an id. As with isUserGroupExist, a failed lookup
	 * reaches the caller as ApiException after the second attempt, not as false.
	 */
	public Boolean isUserExist(String userId) throws ApiException {
		UserProfileDto userDTO = new UserProfileDto();
		int retry = 2;
		do {
			try {
				userDTO = new UserApi(getClient()).getUserProfile(userId);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return userDTO.getId() != null;
	}
	public void quitUserToGroup(String groupID, String userId) throws ApiException {
		int retry = 2;
		do {
			try {
				new GroupApi(getClient()).deleteGroupMember(groupID, userId);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}
	/**
	 * Builds a profile and a credentials object and creates the user from them. name is stored as
	 * the first name, and the same password is set both as the new password and as the
	 * authenticated-user password.
	 */
	public void createUser(String userID, String email, String name, String lastName, String password)
			throws ApiException {
		final UserDto userDTO = new UserDto();
		UserProfileDto upDTO = new UserProfileDto();
		upDTO.setId(userID);
		upDTO.setFirstName(name);
		upDTO.setEmail(email);
		upDTO.setLastName(lastName);
		UserCredentialsDto ucDTO = new UserCredentialsDto();
		ucDTO.setPassword(password);
		ucDTO.setAuthenticatedUserPassword(password);
		userDTO.setProfile(upDTO);
		userDTO.setCredentials(ucDTO);
		int retry = 2;
		do {
			try {
				new UserApi(getClient()).createUser(userDTO);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}
	/**
	 * Deletes one named variable from the instance; deleteProcesVariables removes several in a
	 * single request.
	 */
	public void deleteProcessVariable(String processId, String varName) throws ApiException {
		int retry = 2;
		do {
			try {
				new ProcessInstanceApi(getClient()).deleteProcessInstanceVariable(processId, varName);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}
	/**
	 * Fetches all of the instance's variables, passing true as the second argument, and returns
	 * them keyed by name.
	 */
	public Map<String, Object> getProcessVariableByProcessId(String processId) throws ApiException {
		Map<String, VariableValueDto> variablesDTO = new HashMap<>();
		Map<String, Object> varsMapped = new HashMap<>();
		int retry = 2;
		do {
			try {
				variablesDTO = new ProcessInstanceApi(getClient()).getProcessInstanceVariables(processId, true);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		// Runs only on the successful response and keeps just getValue of each DTO, so any type
		// information in the wrappers is dropped.
		variablesDTO.forEach((name, value) -> varsMapped.put(name, value.getValue()));
		return varsMapped;
	}
	/**
	 * Looks up the historic instances of the named variable for this process and returns the value
	 * of the first result. A null or empty list ends the loop with retry at 0 and yields
	 * Optional.empty(). A first result whose value is null makes Optional.of throw
	 * NullPointerException.
	 */
	public Optional<Object> getHistoricVariableFromProcessId(String processId, String variable) throws ApiException {
		int retry = 2;
		do {
			try {
				List<HistoricVariableInstanceDto> values = new HistoricVariableInstanceApi(getClient())
						.getHistoricVariableInstances(variable, null, null, Boolean.TRUE, Boolean.TRUE, null,
								Boolean.TRUE, processId, null, null, null, null, null, null, null, null, null, null,
								Boolean.FALSE, null, null, null, 0, 1, Boolean.TRUE);
				// Returning here skips retry = 0; the loop repeats only after a caught failure.
				if ((values != null && values.size() > 0))
					return Optional.of(values.get(0).getValue());
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		return Optional.empty();
	}
	/**
	 * Sets or overwrites one instance variable, wrapping the raw value in a VariableValueDto with
	 * no explicit type.
	 */
	public void updateProcesVariable(String processId, String varName, Object value) throws ApiException {
		VariableValueDto varDto = new VariableValueDto();
		varDto.setValue(value);
		int retry = 2;
		do {
			try {
				new ProcessInstanceApi(getClient()).setProcessInstanceVariable(processId, varName, varDto);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}
	/**
	 * Applies all the given variables in one modification request. Values are first wrapped as
	 * VariableValueDto and then added as modification items, so an empty map sends a request with
	 * no modifications.
	 */
	public void updateProcesVariables(String processId, Map<String, Object> variables) throws ApiException {
		PatchVariablesDto vars = new PatchVariablesDto();

		Map<String, VariableValueDto> completeVars = new HashMap<>();
		if (variables.size() > 0) {
			variables.forEach((name, value) -> completeVars.put(name, new VariableValueDto().value(value)));
		}

		if (completeVars.size() > 0) {
			completeVars.forEach((name, value) -> vars.putModificationsItem(name, value));
		}
		int retry = 2;
		do {
			try {
				new ProcessInstanceApi(getClient()).modifyProcessInstanceVariables(processId, vars);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}
	/**
	 * Deletes the listed variables in one modification request. An empty list leaves deletions
	 * unset, but the request is still sent.
	 */
	public void deleteProcesVariables(String processId, List<String> variables) throws ApiException {
		PatchVariablesDto vars = new PatchVariablesDto();
		if (variables.size() > 0) {
			vars.setDeletions(variables);
		}
		int retry = 2;
		do {
			try {
				new ProcessInstanceApi(getClient()).modifyProcessInstanceVariables(processId, vars);
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
	}
	/**
	 * Users are fetched with paging from 0 to Integer.MAX_VALUE and checked one at a time, with
	 * one instance query per user. The query counts the active instances whose variable
	 * assignationVariableInProcess equals that user's id.
	 */
	public String getMostAvailableCandidate(String candidateGroup, String assignationVariableInProcess)
			throws ApiException {
		// Active process instances assigned to each user; the one with the fewest wins
		Map<String, Integer> mTasksByUser = new HashMap<>();
		int retry = 2;
		do {
			try {
				List<UserProfileDto> lUsers = new UserApi(getClient()).getUsers(//
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						candidateGroup, //
						null, //
						null, //
						null, //
						null, //
						0, //
						Integer.MAX_VALUE//
				);//
				ProcessInstanceApi piApi = new ProcessInstanceApi(getClient());
				for (UserProfileDto user : lUsers) {
					// A fresh single-variable EQ filter is built for each user, so each query
					// matches only instances where the variable equals that user's id.
					VariableQueryParameterDto variable = new VariableQueryParameterDto();
					variable.setName(assignationVariableInProcess);
					variable.setOperator(VariableQueryParameterDto.OperatorEnum.EQ);
					variable.setValue(user.getId());

					final List<VariableQueryParameterDto> variables = new ArrayList<>();
					variables.add(variable);

					final ProcessInstanceQueryDto queryInstance = new ProcessInstanceQueryDto();
					queryInstance.setActive(true);
					queryInstance.setVariables(variables);

					// The count is the size of the returned list, so every matching instance is
					// fetched just to be counted.
					int userTasks = piApi//
							.queryProcessInstances(0, //
									Integer.MAX_VALUE, //
									queryInstance)//
							.size();//

					// a user without any active instance is taken right away
					if (userTasks == 0) {
						return user.getId();
					} else
						mTasksByUser.put(user.getId(), userTasks);
				}
				// If an attempt fails partway through the users, the retry queries every user
				// again and put overwrites the counts already stored, so no user is counted twice.
				retry = 0;
			} catch (ApiException e) {
				log.error("ERROR", e);
				retry--;
				if (retry == 0) {
					throw e;
				}
			}
		} while (retry > 0);
		// The strict less-than keeps the first minimum met in HashMap iteration order. With
		// alice=3, bob=1 and carol=1 the result is bob or carol, depending on that order. With no
		// users the map is empty and null is returned.
		int minTasks = Integer.MAX_VALUE;
		String candidateUser = null;
		for (var entry : mTasksByUser.entrySet()) {
			if (entry.getValue() < minTasks) {
				minTasks = entry.getValue();
				candidateUser = entry.getKey();
			}
		}

		return candidateUser;
	}

}
