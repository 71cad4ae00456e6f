package com.qualara.report.taglib.service.spd;

import com.qualara.language.I18nText;
import com.qualara.language.StringWorks;
import com.qualara.peb.spd.engine.SPDContents;
import com.qualara.peb.spd.engine.UIBuilder;
import com.qualara.peb.svws.IConstants;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.reporting.ws.schema.LinkProperties;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.security.token.SecurityToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Action helper to be used with handlers of requests coming
 * from the SPDTag.
 * 
 * <p>
 * We take the contents of the SPD file, and a few request parameters,
 * then turn it all into a prompt UI.
 * </p>
 * 
 */
public class SpdActionHelper extends ServiceActionHelper implements IConstants {
	/**
	 * Constructor
	 * @param mimeType the mimetype that the service we're helping with is tagged to handle
	 * @param service the service
	 */
	public SpdActionHelper(String mimeType, ServiceBase service) {
		// Keeps the mime type and owning service; writePromptHTML and assembleParameters read that
		// service back through i_service.
		super(mimeType, service);
	}
	
    /**
     * SPD does not write a div tag; always returns an empty string.
     * @param reportName	Name of the report
     * @param response		Response object
     * @param reportMimeType  Mime type of the report
     * @param properties The input properties
     * @param actionHandler  Set to true, if the call is made from an action handler
     * @return an empty string
     * @throws IOException
     */
	@Override
	public String getDivTag(String reportName, HttpServletResponse response,
			String reportMimeType, LinkProperties[] properties, boolean actionHandler)
	throws IOException
	{
		return "";
	}
	
    /**
     * Does nothing for SPD; the render specification is left unchanged.
     * @param renderSpecification The render specification that makes it to ControlService
     * @param request Info pulled from the prompt form. 
     * @throws Exception 
     */
	@Override
	public void updateRenderSpecification(RenderSpecification renderSpecification,
			HttpServletRequest request)
	throws Exception
	{
		return;
	}

    /**
     * Write the SPD prompt HTML
     * @param request
     * @param response
     * @throws Exception
     */
	@Override
	public void writePromptHTML(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		String spdUriLocation = (String)request.getAttribute("reportLocation");
        // The content type and charset are set before getWriter(), because the servlet writer
        // takes its encoding from the content type at the moment it is obtained.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        
		// Load the SPD contents from the repository
		SecurityToken securityToken = i_service.getSecurityToken();
		// A missing or malformed reportLocation attribute makes new URI throw, and the exception
		// leaves this method before anything is written.
		ContentResolver resolver = ContentResolver.contentResolverFactory(request, securityToken);
	    SPDContents spdContents = (SPDContents)
	    	resolver.getGenericObject(new URI(spdUriLocation), SPDContents.class, request.getLocale());
	
		// Values here may be a String from the SPD properties or a String[] from a request
		// parameter map, depending on which source supplied the key last.
		HashMap<String, Object> allParams = assembleParameters(request, spdUriLocation, spdContents);

		// If the AJAX callback location was not supplied, fill in the SPD AJAX service defaults
		if (! allParams.containsKey("uriLocation")) {
	        SpdAjaxService service = new SpdAjaxService();
			String url = service.getCompletionURL(request);
			allParams.put("uriLocation", url);
			String urlParameters = service.getURLParameters();
			allParams.put("uriParameters", urlParameters);
			String serviceClass = service.getServiceClass();
			allParams.put("serviceClass", serviceClass);

			// The request parameter takes precedence over the request attribute. If both are
			// absent, null is stored under the key.
			String repositoryCredentialName = request.getParameter("repositoryCredentialName");

			if (repositoryCredentialName == null) {
				// Fall back to the request attribute when not sent as a parameter
				repositoryCredentialName = (String) request.getAttribute("repositoryCredentialName");
			}
			allParams.put("repositoryCredentialName", repositoryCredentialName);			
		}

		I18nText i18n = StringWorks.getI18nText(request.getLocale());
   	    UIBuilder ui = new UIBuilder(writer, spdContents, allParams, request.getContextPath(), 
   	    		i18n, securityToken, request.getSession(), null);
   	    ui.renderJSTranslatables();
   	    ui.writePromptUI();
	}
		
	/**
	 * Later sources override earlier ones key by key. For example, a "title" property of "A" with
	 * a "title" request parameter yields the request's String[] value.
	 */
	private HashMap<String, Object> assembleParameters(
			HttpServletRequest request, String spdUriLocation,
			SPDContents spdContents) {
		// Order of getting prompts is (later ones override earlier ones):
		// 1. Properties stored on SPDContents
		// 2. Prompts stored in session (for prompt persistence)
		// 3. Prompts sent in the request (as parms)
		HashMap<String,Object> allParams = new HashMap<String,Object>();
		allParams.putAll(spdContents.getProperties());
		
		// Supporting Prompt Persistence
		Map<String,Object> promptDefaults = ((SpdService) i_service).getPromptsFromSession(spdUriLocation);
		// getPromptsFromSession returns an empty map when nothing is stored, so putAll here never
		// sees null.
		allParams.putAll(promptDefaults);
		
		// Now get all parms on the request and put it into the parm list
		Map<String,Object> requestParms = request.getParameterMap();
		allParams.putAll(requestParms);
		return allParams;
	}

	@Override
	public boolean needToDisplay(String outputMimeType,
			HttpServletRequest request, HttpServletResponse response,
			HttpSession httpSession, InputStream resultStream)
			throws FileNotFoundException, IOException {
		// Not supported, because SPD results are returned as output ids rather than displayed
		// through this helper.
		throw new UnsupportedOperationException("Shouldn't get here. We don't view SPD outputs.");
	}
}
