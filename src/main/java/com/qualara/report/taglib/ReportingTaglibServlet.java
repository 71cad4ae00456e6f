/*
 * Dispatches each request to a ServiceBase subclass named by parameter ServiceClass, created fresh
 * by reflection for that request, so no service state outlives it. The service first gets the
 * request, the response and the token of the session credential, and only then runs the action
 * chosen by actionName: InvokeService, Prompt or Render. Any other action answers 400. Any
 * exception is logged and, while nothing has been sent yet, answered as 500 with its text.
 */
package com.qualara.report.taglib;

import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.security.token.SecurityToken;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The tag library's entry point, /reportingTaglib. Each request creates the service named by
 * parameter ServiceClass and runs on it the action named by parameter actionName.
 */
public class ReportingTaglibServlet extends HttpServlet {
	private static Logger cvLogger = Logger.getLogger(ReportingTaglibServlet.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String actionName = request.getParameter("actionName");
		try {
			// A missing ServiceClass, an unknown class or one that is not a ServiceBase throws
			// here, so the answer is 500 before actionName is even checked.
			ServiceBase service = Class.forName(request.getParameter("ServiceClass"))
					.asSubclass(ServiceBase.class).newInstance();
			// This must come before every action, because render gets no request and works from
			// the fields stored here.
			service.setRequestContext(request, response, getSecurityToken(request));
			if ("InvokeService".equals(actionName)) {
				service.processRequest(request, response);
			} else if ("Prompt".equals(actionName)) {
				// writePromptHTML reads the location from a request attribute, not from the
				// parameter, so the parameter is copied into the attribute first.
				request.setAttribute("reportLocation", request.getParameter("reportLocation"));
				service.getServiceActionHelper(request.getParameter("mimeType")).writePromptHTML(request, response);
			} else if ("Render".equals(actionName)) {
				// The specification starts empty, and the helper for the request's mime type fills
				// it from the request before the render runs.
				RenderSpecification renderSpecification = new RenderSpecification();
				service.getServiceActionHelper(request.getParameter("mimeType"))
						.updateRenderSpecification(renderSpecification, request);
				service.render(renderSpecification, request.getParameter("reportDefinitionUri"));
			} else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown actionName: " + actionName);
			}
		} catch (Exception e) {
			cvLogger.warn("Error in action " + actionName + ". Reason: " + e.toString());
			// Calling sendError on a committed response throws IllegalStateException, so an error
			// raised after output began is only logged.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
			}
		}
	}

	/** The token of the session credential named by parameter repositoryCredentialName, or null. */
	private SecurityToken getSecurityToken(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		// getSession(false) never creates a session. A missing session, a missing Credentials map
		// or an unknown credential name all yield a null token.
		Map credentials = session == null ? null : (Map) session.getAttribute("Credentials");
		Credential credential = credentials == null ? null
				: (Credential) credentials.get(request.getParameter("repositoryCredentialName"));
		return credential == null ? null : credential.getSecurityToken();
	}
}
