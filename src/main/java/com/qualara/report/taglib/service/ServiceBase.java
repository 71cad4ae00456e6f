package com.qualara.report.taglib.service;

import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.security.token.SecurityToken;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service of the tag library. The servlet creates one for each request, hands it the request,
 * the response and the repository credential's token, then runs the requested action on it.
 */
public abstract class ServiceBase {
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected SecurityToken securityToken;

	/**
	 * @param securityToken the token of the request's repository credential, or null
	 */
	public void setRequestContext(HttpServletRequest request, HttpServletResponse response,
			SecurityToken securityToken) {
		this.request = request;
		this.response = response;
		this.securityToken = securityToken;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public SecurityToken getSecurityToken() {
		return securityToken;
	}

	/** Action InvokeService: a call that comes back to the service. */
	public abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception;

	/** Action Render: runs the report and writes its outcome on the response. */
	public abstract Vector<Object[]> render(RenderSpecification renderSpecification, String reportUri)
	throws Exception;

	public abstract ServiceActionHelper getServiceActionHelper(String mimeType);
}
