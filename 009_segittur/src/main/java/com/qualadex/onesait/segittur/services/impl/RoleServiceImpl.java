/*
 * Implements role management over the role, service-role link, service, destination and
 * user-assignment repositories. The list methods load roles, sort them by name and convert each
 * with RoleConverter, and they attach the active services of service roles. create and update
 * check names and service identifiers, throw RestException with status 404, and keep the
 * service-role links in step with the services in the DTO.
 * getRolesDestinationByDestinationIdentifier merges non-service destination-applied roles with the
 * service roles reached through a destination's services, and lists the child destinations each
 * role or service passes down to.
 */
package com.qualadex.onesait.segittur.services.impl;

import com.qualadex.onesait.segittur.converter.DestinationConverter;
import com.qualadex.onesait.segittur.converter.RoleConverter;
import com.qualadex.onesait.segittur.dto.Destination;
import com.qualadex.onesait.segittur.dto.Role;
import com.qualadex.onesait.segittur.dto.RolesDestination;
import com.qualadex.onesait.segittur.dto.ServiceDTO;
import com.qualadex.onesait.segittur.exception.RestException;
import com.qualadex.onesait.segittur.model.ServiceRole;
import com.qualadex.onesait.segittur.repositories.DestinationRepository;
import com.qualadex.onesait.segittur.repositories.DestinationServiceRepository;
import com.qualadex.onesait.segittur.repositories.RoleRepository;
import com.qualadex.onesait.segittur.repositories.ServiceRepository;
import com.qualadex.onesait.segittur.repositories.ServiceRoleRepository;
import com.qualadex.onesait.segittur.repositories.UserRoleDestinationServiceRepository;
import com.qualadex.onesait.segittur.services.DestinationService;
import com.qualadex.onesait.segittur.services.RoleService;

import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class RoleServiceImpl implements RoleService {

    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private ServiceRoleRepository serviceRoleRepository;
    @Autowired
    private ServiceRepository serviceRepository;
    @Autowired
    private UserRoleDestinationServiceRepository userRoleDestinationServiceRepository;
    @Autowired
    private DestinationService destinationService;
    @Autowired
    private DestinationRepository destinationRepository;
    @Autowired
    private DestinationServiceRepository destinationServiceRepository;

    @Override
    public List<Role> getRoles() {
        // Roles are sorted as entities before conversion. Only service roles get a services list,
        // built from their active services with the service code as the name and an empty
        // inheritance list.
        return roleRepository.findAll().stream().sorted(Comparator.comparing(r -> r.getName())).map(r -> {
            Role rol = RoleConverter.INSTANCE.roleToRoleDto(r);
            if (r.isServiceRole()) {
				rol.setServices(roleRepository.getServicesForRole(r.getId()).stream()
						.filter(s -> s.isActive()).map(s -> createServiceDTOFromService(s)).toList());
            }
            return rol;
        }).toList();
    }

    @Override
    public List<Role> getRoles(String serviceIdentifier) {
        // An unknown service identifier is rejected with a 404 before any role is read.
        if (null == serviceRepository.findByIdentifier(serviceIdentifier))
            throw RestException.builder().message("The Service with the name '" + serviceIdentifier + "' not exists")
                    .status(404).build();

        // Each service-role link of the service yields one role DTO; here the sort runs after
        // conversion, on the DTO names.
        return serviceRoleRepository.findByService(serviceIdentifier).stream().map(sr -> {
            Role rol = RoleConverter.INSTANCE.roleToRoleDto(sr.getRole());
            if (sr.getRole().isServiceRole()) {
                rol.setServices(
                        roleRepository.getServicesForRole(sr.getRole().getId()).stream()
                        	.filter(s -> s.isActive()).map(
                        			s -> new ServiceDTO(
                        					s.getIdentifier(),
                        					s.getCode(),
                        					s.getDescription(),
                        					null))
                        .toList());
            }
            return rol;
        }).sorted(Comparator.comparing(r -> r.getName())).toList();
    }

    @Override
    @Transactional
    public Role create(Role role) {
        // The entity is converted before the checks, but nothing is saved until they pass.
        com.qualadex.onesait.segittur.model.Role dbRole = RoleConverter.INSTANCE.roleToRole(role);
        if (role.getName() == null)
            throw RestException.builder().message("It is necessary to add the name").status(404).build();
        // A name that already exists is rejected, so two roles cannot be created with the same
        // name.
        if (null != roleRepository.findByName(role.getName()))
            throw RestException.builder().message("The role with the name '" + role.getName() + "' already exists")
                    .status(404).build();
        if (!CollectionUtils.isEmpty(role.getServices())) {
            // For each requested service the role is flagged as a service role and saved, then a
            // link to that service is saved; an unknown identifier stops the loop with a 404.
            // Example: services [A, B] give one role row and two links.
            for (ServiceDTO s : role.getServices()) {
                com.qualadex.onesait.segittur.model.Service service = serviceRepository.findByIdentifier(s.getIdentifier());
                if (service == null) {
                    throw RestException.builder().message("Service " + s + " does not exist").status(404).build();
                }
                ServiceRole sr = new ServiceRole();
                sr.setRole(dbRole);
                sr.setService(service);
                dbRole.setServiceRole(true);
                roleRepository.save(dbRole);
                serviceRoleRepository.save(sr);
            }
        } else {
            roleRepository.save(dbRole);
        }
        // Returns the DTO it was given, not a conversion of the saved entity.
        return role;
    }

    @Override
    @Transactional
    public Role update(Role role, String roleName) {
        // The role is found by the separate roleName argument, so a rename passes the old name
        // here and the new name in the DTO.
        com.qualadex.onesait.segittur.model.Role dbRole = roleRepository.findByName(roleName);
        if (dbRole == null)
            throw RestException.builder().message("Role with name '" + roleName + "' does not exist").status(404)
                    .build();
        // From here dbRole.getName() returns the new name, so the link checks and pruning below
        // use the DTO's name.
        dbRole.setName(role.getName());
        dbRole.setDescription(role.getDescription());
        // Every kind flag is overwritten from the DTO; the service-role flag may then be forced on
        // below.
        dbRole.setServiceRole(role.isServiceRole());
        dbRole.setDestinationAppliedRole(role.isDestinationAppliedRole());
        dbRole.setCompanyRole(role.isCompanyRole());
        dbRole.setOtherRole(role.isOtherRole());
        if (!CollectionUtils.isEmpty(role.getServices())) {
            // As in create, a role given services is a service role.
            dbRole.setServiceRole(true);
            for (ServiceDTO s : role.getServices()) {
                com.qualadex.onesait.segittur.model.Service service = serviceRepository.findByIdentifier(s.getIdentifier());
                if (service == null) {
                    throw RestException.builder().message("Service " + s + " does not exist").status(404).build();
                }
                // Only missing links are added, so a service that is already linked gets no second
                // link.
                if (!serviceRoleRepository.existsByRoleNameAndServiceIdentifier(dbRole.getName(),
                        s.getIdentifier())) {
                    ServiceRole sr = new ServiceRole();
                    sr.setRole(dbRole);
                    sr.setService(service);
                    serviceRoleRepository.save(sr);
                }
            }
            // Gives the repository the role name and the requested identifiers, so that links to
            // services outside that list can be dropped. Example: with links to A and B and a
            // request for [B, C], C is added and the call receives [B, C].
            roleRepository.deleteServiceRoleNotPresentByName(dbRole.getName(),
                    role.getServices().stream().map(s1 -> s1.getIdentifier()).toList());
        } else {
            // With no services given, the same call runs with a one-element list holding
            // "default".
            roleRepository.deleteServiceRoleNotPresentByName(dbRole.getName(), List.of("default"));
        }
        // The role is saved last, after the link changes.
        roleRepository.save(dbRole);
        return role;
    }

    @Override
    public List<Role> getPidRoles() {
        // Returns roles whose destination-applied, company and other flags are all false; the
        // service-role flag is not part of the query.
        return roleRepository.findByDestinationAppliedRoleFalseAndCompanyRoleFalseAndOtherRoleFalse().stream()
                .sorted(Comparator.comparing(r -> r.getName())).map(r -> {
                    Role rol = RoleConverter.INSTANCE.roleToRoleDto(r);
                    if (r.isServiceRole()) {
						rol.setServices(roleRepository.getServicesForRole(r.getId()).stream()
								.filter(s -> s.isActive()).map(s -> createServiceDTOFromService(s)).toList());
                    }
                    return rol;
                }).toList();
    }

    @Override
    public List<Role> getCompanyRoles() {
        return roleRepository.findByCompanyRoleTrue().stream().sorted(Comparator.comparing(r -> r.getName())).map(r -> {
            Role rol = RoleConverter.INSTANCE.roleToRoleDto(r);
            if (r.isServiceRole()) {
				rol.setServices(roleRepository.getServicesForRole(r.getId()).stream()
						.filter(s -> s.isActive()).map(s -> createServiceDTOFromService(s)).toList());
            }
            return rol;
        }).toList();
    }

    @Override
    public List<Role> getOtherRoles() {
        // The query returns only non-service roles, so no services list is attached.
        return roleRepository.findByServiceRoleFalseAndDestinationAppliedRoleFalseAndCompanyRoleFalseAndOtherRoleTrue()
                .stream().sorted(Comparator.comparing(r -> r.getName())).map(r -> RoleConverter.INSTANCE.roleToRoleDto(r)).toList();
    }

    @Override
    public List<Role> getDestinationAppliedRoles() {
        return roleRepository.findByDestinationAppliedRoleTrueAndCompanyRoleFalseAndOtherRoleFalse().stream()
                .sorted(Comparator.comparing(r -> r.getName())).map(r -> {
                    Role rol = RoleConverter.INSTANCE.roleToRoleDto(r);
                    if (r.isServiceRole()) {
						rol.setServices(roleRepository.getServicesForRole(r.getId()).stream()
								.filter(s -> s.isActive()).map(s -> createServiceDTOFromService(s)).toList());
                    }
                    return rol;
                }).toList();
    }

    @Override
    @Transactional
    public void delete(String roleName) {
        // Rows that refer to the role are deleted first, user assignments and then service links,
        // and the role last, all in one transaction.
        userRoleDestinationServiceRepository.deleteByRoleName(roleName);
        serviceRoleRepository.deleteByRoleName(roleName);
        roleRepository.deleteByRoleName(roleName);
    }

    @Override
    public RolesDestination getRolesDestinationByDestinationIdentifier(String destinationIdentifier) {

        List<Role> roleList = new ArrayList<>();
        // This loads the destination with services included and includeChildren and includeParents
        // false.
        Destination destination = destinationService.getDestinationDetails(destinationIdentifier, true, false, false);
        // The destination's selfManagement flag is reported as parentDestination.
        RolesDestination rolesDestination = new RolesDestination();
        rolesDestination.setDestinationName(destination.getName());
        rolesDestination.setDestinationIdentifier(destination.getIdentifier());
        rolesDestination.setParentDestination(destination.isSelfManagement());

        // Each non-service destination-applied role inherits every destination whose parent
        // manager is this destination.
        List<com.qualadex.onesait.segittur.model.Role> rolesForAllServiceList = roleRepository
                .findByServiceRoleFalseAndDestinationAppliedRoleTrueAndCompanyRoleFalseAndOtherRoleFalse();
        List<com.qualadex.onesait.segittur.model.Destination> childDestinationList = destinationRepository
                .findAllByParentManagerIdentifier(destination.getIdentifier());
        Role r;
        for (com.qualadex.onesait.segittur.model.Role rd : rolesForAllServiceList) {
            r = RoleConverter.INSTANCE.roleToRoleDto(rd);
            r.setInheritDestinations(childDestinationList.stream().map(childDest -> DestinationConverter.INSTANCE.lightInfoDestination(childDest))
                    .toList());
            roleList.add(r);
        }
        // Destination-service rows whose father is this destination are loaded once and filtered
        // per service below.
        List<com.qualadex.onesait.segittur.model.DestinationService> childrenDSList = destinationServiceRepository
                .findByDestinationFatherIdentifier(destinationIdentifier);
        // For each service on the destination and each role linked to it, a link is kept only when
        // its role is both a service role and destination-applied; any other link leaves r null
        // and is skipped.
        for (com.qualadex.onesait.segittur.dto.Service service : destination.getServices()) {
            List<ServiceRole> srList = serviceRoleRepository.findByService(service.getIdentifier());
            for (ServiceRole sr : srList) {
                r = null;
                // Looks for a DTO already built for the same role id. The first group holds only
                // non-service roles, so a match can only be a DTO added in this loop.
                for (Role rol : roleList) {
                    if (sr.getRole().isServiceRole() && sr.getRole().isDestinationAppliedRole()
                            && rol.getId().equals(sr.getRole().getId())) {
                        r = rol;
                    }
                }
                // The first link of a role creates its DTO with an empty services list, so a role
                // reached through several services appears once. Example: role R linked to S1 and
                // S2, both on the destination, gives one R with two service entries.
                if (sr.getRole().isServiceRole() && sr.getRole().isDestinationAppliedRole() && r == null) {
                    r = RoleConverter.INSTANCE.roleToRoleDto(sr.getRole());
                    r.setId(sr.getRole().getId());
                    r.setName(sr.getRole().getName());
                    r.setServices(new ArrayList<>());
                    roleList.add(r);
                }
                if (r != null) {
                    ServiceDTO serviceDTO = new ServiceDTO();
                    serviceDTO.setIdentifier(service.getIdentifier());
                    serviceDTO.setName(service.getCode());
                    serviceDTO.setDescription(service.getDescription());
                    // A service's inherited destinations are the child destinations that carry the
                    // same service under this destination.
                    List<com.qualadex.onesait.segittur.model.Destination> dList = childrenDSList.stream().filter(
                            ds -> ds.getService().getIdentifier().equals(service.getIdentifier()))
                            .map(com.qualadex.onesait.segittur.model.DestinationService::getDestination)
                            .collect(Collectors.toList());
                    serviceDTO.setInheritDestinations(
                            dList.stream().map(d -> DestinationConverter.INSTANCE.lightInfoDestination(d)).toList());
                    r.getServices().add(serviceDTO);
                }
            }
        }

        // Both groups are merged into one list sorted by role name.
        rolesDestination.setRoles(roleList.stream().sorted(Comparator.comparing(Role::getName)).toList());

        return rolesDestination;
    }

	/**
	 * Builds a service entry with the service code as its name and an empty inheritance list.
	 */
	private ServiceDTO createServiceDTOFromService(
			com.qualadex.onesait.segittur.model.Service service) {
		ServiceDTO serviceDTO = new ServiceDTO();
		serviceDTO.setIdentifier(service.getIdentifier());
		serviceDTO.setName(service.getCode());
		serviceDTO.setDescription(service.getDescription());
		serviceDTO.setInheritDestinations(new ArrayList<>());
		return serviceDTO;
	}
}
