package com.qualara.report.taglib.service.spd;

import com.qualara.language.I18nText;
import com.qualara.language.StringWorks;
import com.qualara.peb.spd.engine.DynamicListBuilder;
import com.qualara.report.taglib.bean.Credential;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * AJAX service for SPD prompts.
 * 
 * <p>
 * Looks up the repository credential from the session and writes the
 * dynamic list HTML produced by the DynamicListBuilder.
 * 
 *          
 */
public class SpdAjaxService extends SpdService
{
	private static Logger cvLogger = Logger.getLogger(SpdAjaxService.class);
	private static final String GENERAL_ERROR_KEY = "spd/error/GeneralException";

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response) {
        // Falls back to the JVM default locale when the request does not report one.
        final Locale locale = request.getLocale() == null ? Locale.getDefault() : request.getLocale();
        I18nText i18n = StringWorks.getI18nText(locale);
        try {
        	// Look up the security token from the credential stored in the session
	   		 String credentialName = request.getParameter("repositoryCredentialName");
	   		 
	   		 // A missing "Credentials" map or an unknown credential name fails here or at
	   		 // getSecurityToken() below. That failure is reported through the catch block as an
	   		 // error response.
	   		 Map credentialMap = (Map) request.getSession().getAttribute("Credentials");
	   		 Credential credential = (Credential) credentialMap.get(credentialName);

	   		// Build the list
	   		DynamicListBuilder listBuilder = new DynamicListBuilder();
	        String outputHTML = listBuilder.generateList(request, credential.getSecurityToken());
	        response.setContentType("text/html;charset=UTF-8");
	        PrintWriter writer = response.getWriter();
            writer.println(outputHTML);
            // Closing the writer ends the response body after the list HTML.
            writer.close();
        } catch (Exception e) {
        	// Write the error on the response stream.
        	response.setContentType("text/plain; charset=UTF-8");
        	PrintWriter writer = null;
        	try {
        		writer = response.getWriter();
        	} catch (IOException ioe) {
        		// Writer stays null and nothing is written below
        	}
            // The warning logs only the exception text; the full stack trace is logged at debug
            // level.
            cvLogger.warn("Error processing ajax call. This could be normal condition. Reason: " + e.toString()); // Warn
            cvLogger.debug("Error processing ajax call. Error is: ", e);
            String msg = i18n.get(GENERAL_ERROR_KEY);
            // The response starts with "error:", then the localized message and the exception
            // message. If the writer could not be obtained, nothing is written.
            if (writer != null) writer.print("error:" + msg + " " + e.getMessage());
        }
    }

    /**
     * Path to call back to the tag framework
     * @param request
     * @return the context-relative URL
     */
	public String getCompletionURL(HttpServletRequest request) {
		// This URL is relative to the context, e.g. "/app/reportingTaglib" when the context path
		// is "/app".
		return request.getContextPath() + "/reportingTaglib";
	}

	protected String getURLParameters() {
		// Uses the runtime class, so a subclass names itself, e.g.
		// "actionName=InvokeService&ServiceClass=com.qualara.report.taglib.service.spd.SpdAjaxService".
		return "actionName=InvokeService&ServiceClass=" + this.getClass().getName();
	}
	
	protected String getServiceClass() {
		return this.getClass().getName();
	}

}
