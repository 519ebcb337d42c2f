/*
 * Gives Hibernate a DataSource for each tenant, looked up in an autowired map. Spring keys such
 * maps by bean name, so tenant identifiers must match DataSource bean names.
 */
package com.qualadex.onesait.architecture.multitenant.provider;

import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;
import org.springframework.beans.factory.annotation.Autowired;

public class DataSourceMultiTenantConnectionProviderImpl
		extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl {

	private static final long serialVersionUID = 1L;

	@Autowired
	private Map<String, DataSource> dataSources;

	@Override
	protected DataSource selectAnyDataSource() {
		// Takes the first value in map order; an empty map throws NoSuchElementException.
		return dataSources.values().iterator().next();
	}

	@Override
	protected DataSource selectDataSource(final String tenantIdentifier) {
		return dataSources.get(tenantIdentifier);
	}

}
