/*
 * Contract for deriving a tenant identifier from an HTTP request.
 */
package com.qualadex.onesait.architecture.multitenant.services;

import javax.servlet.http.HttpServletRequest;

public interface TenantProvider {

  public String getTenant(HttpServletRequest request);
}
