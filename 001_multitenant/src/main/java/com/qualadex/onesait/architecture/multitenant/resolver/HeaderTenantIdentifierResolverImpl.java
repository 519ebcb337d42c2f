/*
 * Tells Hibernate which tenant the current session belongs to: the id held by MultiTenantContext,
 * or tenant_1 when that lookup returns null.
 */
package com.qualadex.onesait.architecture.multitenant.resolver;

import com.qualadex.onesait.architecture.multitenant.context.MultiTenantContext;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

public class HeaderTenantIdentifierResolverImpl implements CurrentTenantIdentifierResolver {

	private static String DEFAULT_TENANT_ID = "tenant_1";

	public String resolveCurrentTenantIdentifier() {
		String currentTenantId = MultiTenantContext.getTenantId();
		return (currentTenantId != null) ? currentTenantId : DEFAULT_TENANT_ID;
	}

	public boolean validateExistingCurrentSessions() {
		// Makes Hibernate check that reused current sessions carry the resolved tenant.
		return true;
	}
}
