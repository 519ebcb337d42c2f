/*
 * Builds a user's security roles for one service from the user's role associations. When the
 * service identifier matches the configured CGPID client id, the result holds the user's unscoped
 * roles without the tourist role and one group per service. For any other service it keeps
 * associations that list no services or list this one, and splits them into a group without a
 * destination and one group per destination.
 */
package com.qualadex.onesait.segittur.services.impl;

import com.qualadex.onesait.segittur.dto.SecurityRole;
import com.qualadex.onesait.segittur.dto.UserRoleAssociation;
import com.qualadex.onesait.segittur.services.SecurityService;
import com.qualadex.onesait.segittur.services.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SecurityServiceImpl implements SecurityService {

    @Autowired
    private UserService userService;
    
    /**
     * Both values come from Spring properties; the comparison below trims both sides and ignores
     * case.
     */
    @Value("${security.cgpid-client-id}")
	private String cgpidClientId;
	
	@Value("${security.tourist-role}")
	private String touristRole;

    @Override
    public List<SecurityRole> securityRoles(String username, String serviceIdentifier) {
		List<SecurityRole> securityRoles = new ArrayList<>();
		List<UserRoleAssociation> roles = userService.roles(username);

		if (cgpidClientId.trim().equalsIgnoreCase(serviceIdentifier.trim())) {
			// Caso especial: CGPID, no filtramos por servicio
			List<UserRoleAssociation> commonRoles = roles.stream()
					.filter(r -> (r.getServices() == null || r.getServices().isEmpty()) &&
							(r.getDestinationIdentifier() == null || r.getDestinationIdentifier().isEmpty()))
					.toList();

			// Common roles have neither services nor a destination. The tourist role is removed
			// from them, and their group is added only if a name remains.
			if (!commonRoles.isEmpty()) {
				List<String> filteredCommonRoleNames;
				filteredCommonRoleNames = commonRoles.stream()
							.map(UserRoleAssociation::getRoleName)
							.filter(roleName -> !touristRole.equalsIgnoreCase(roleName))
							.toList();

				if (!filteredCommonRoleNames.isEmpty()) {
					SecurityRole srCommon = new SecurityRole();
					srCommon.setRoles(filteredCommonRoleNames);
					securityRoles.add(srCommon);
				}
			}

			// Agrupar por service usando flatMap
			Map<String, List<UserRoleAssociation>> mapServiceRoles = roles.stream()
				.filter(r -> r.getServices() != null && !r.getServices().isEmpty())
				.flatMap(r -> r.getServices()
					.stream()
					.filter(svc -> svc != null && !svc.isBlank())
					.map(svc -> Map.entry(svc, r)))
				.collect(Collectors.groupingBy(
					Map.Entry::getKey,
					Collectors.mapping(Map.Entry::getValue, Collectors.toList())));


			// Procesar cada servicio agrupado
			mapServiceRoles.forEach((service, roleList) -> {
				// Each association is counted under every non-blank service it lists, and
				// destinations are ignored in this branch. Role names go into a set, so a name
				// that repeats within one service appears once.
				SecurityRole srService = new SecurityRole();
				srService.setService(service);
				srService.setRoles(roleList.stream()
						.map(UserRoleAssociation::getRoleName)
						.collect(Collectors.toSet()));
				securityRoles.add(srService);
			});

			return securityRoles;
		}

		// Caso genérico: filtrar por serviceIdentifier
		List<UserRoleAssociation> filteredRoles = roles.stream()
				.filter(r -> CollectionUtils.isEmpty(r.getServices()) || r.getServices().contains(serviceIdentifier))
				.toList();

		// In the generic case the group without a destination is always added, even when it holds
		// no roles, and the tourist role is not removed.
		SecurityRole srCommon = new SecurityRole();
		srCommon.setRoles(filteredRoles.stream()
				.filter(r -> r.getDestinationIdentifier() == null)
				.map(UserRoleAssociation::getRoleName)
				.toList());
		securityRoles.add(srCommon);

		// Example: for service S, association X with no services and no destination and
		// association Y with services [S] and destination D give a common group [X] and a group
		// for D holding [Y].
		Map<String, List<UserRoleAssociation>> mapDestinationRoles = filteredRoles.stream()
				.filter(r -> r.getDestinationIdentifier() != null)
				.collect(Collectors.groupingBy(UserRoleAssociation::getDestinationIdentifier));

		mapDestinationRoles.forEach((destinationIdentifier, roleList) -> {
			SecurityRole srDestination = new SecurityRole();
			srDestination.setDestination(destinationIdentifier);
			srDestination.setRoles(roleList.stream()
					.map(UserRoleAssociation::getRoleName)
					.toList());
			securityRoles.add(srDestination);
		});

		return securityRoles;
	}
}
