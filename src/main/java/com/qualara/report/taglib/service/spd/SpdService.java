package com.qualara.report.taglib.service.spd;

import com.qualara.er.exception.ERException;
import com.qualara.java_client.core.server.DataServerProxy;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorks;
import com.qualara.peb.spd.engine.SPDContents;
import com.qualara.peb.spd.engine.SPDExecutor;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.process.scheduling.ExecutionDetails;
import com.qualara.process.scheduling.Log;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;
import com.qualara.reporting.ws.schema.Property;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.security.token.SecurityToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

public class SpdService extends ServiceBase 
{
	private static Logger cvLogger = Logger.getLogger(SpdService.class);
	
	private static final String JOB_ERROR_KEY = "spd/result/errorRunningSyntax";

	/**
	 * If you track prompts by URL, then you can re-pop up the SPD and have 
	 * all the previous answers there.
	 */
	private static final String LAST_PROMPT_PREFIX = "last.prompt.";
	
	// Session attributes tracking the active data set
    public static final String ACTIVE_DATASET_ID_PARM = "activeDataSetId";
    public static final String TRIGGER_DATASET_CHANGE_PARM = "isDataSetChange";


	public ReportMetadata getMetadata(String outputLocation) throws ERException
	{
		// SPD doesn't have header/footer
		return new ReportMetadata();
	}

	public ReportMetadata getSelectedMetadata(String mimeType, String[] outputLocation) throws ERException, RemoteException
	{
		// SPD doesn't have header/footer
		return new ReportMetadata();
	}

	public ServiceActionHelper getServiceActionHelper(String mimeType)
	{
        return new SpdActionHelper(mimeType, this);
	}

	public ServiceTagHelper getServiceTagHelper()
	{
        return new SpdTagHelper(this);
	}

	public Vector<Object[]> render(RenderSpecification renderSpecification,
			String reportUri) throws ERException, SOAPException, IOException {
    	DataServerProxy.setUseServerAdmin(true);
		
		// Do what we can before we start the job
        final I18nText i18n = StringWorks.getI18nText(getRequest().getLocale());
        String spdUriLocation = request.getParameter("reportDefinitionUri");
        
        // Prompts are saved before the job runs, so the user's answers survive even a failed or
        // throwing run and can refill the prompt form.
        storePromptsInSession(spdUriLocation);
        // The body is plain text: either the output ids, or an "error:"-prefixed message.
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter writer = response.getWriter();		
        try {
        	// First, pull the contents from the repository
        	SecurityToken securityToken = getSecurityToken();
    		ContentResolver resolver = ContentResolver.contentResolverFactory(request, securityToken);    		
        	SPDContents spdContents = (SPDContents) resolver.getGenericObject(
        			new URI(spdUriLocation), SPDContents.class, request.getLocale());

        	// Do the work
        	String eventID = executeSPD(spdContents, resolver, renderSpecification);

        	// Wait until its finished
        	ExecutionDetails details = SPDExecutor.waitForJob(request, spdContents, securityToken, resolver,  eventID);

        	// Write the output id for each requested artifact, or the error on failure
            if (details.getArtifactLocation() != null && details.getArtifactLocation().length >= 1 && SPDExecutor.checkStatus(details) != SPDExecutor.JobStatus.failed) {
            	// Only the first artifact location is used, and the same id is written once per
            	// requested artifactURI value.
            	String outputId = details.getArtifactLocation()[0];
            	
            	String[] desiredArtifacts = request.getParameterValues("artifactURI");
            	for (int i = 0; i < desiredArtifacts.length; i++) {
            		// The ids are joined with "#,delim,#"; for three requested artifacts the
            		// output is "id#,delim,#id#,delim,#id".
            		if (i > 0) writer.print("#,delim,#");
            		writer.print(outputId);
            	}
            } else {
            	// This branch covers both a failed status and a job with no artifact locations.
            	writeExecutionErrorPage( writer, i18n, details);
            }
        } catch (Exception e) {
        	// Flag the failure with an 'error:' prefix on the response
            cvLogger.warn("Error running syntax. This could be normal condition. Reason: " + e.toString()); // Warn
            cvLogger.debug("Error running job. Error is: ", e);
            String msg = i18n.get(JOB_ERROR_KEY);
            // This uses the same "error:" prefix as writeExecutionErrorPage, so the caller sees
            // one error format.
            writer.print("error:" + msg + " " + e.getMessage());
        }
        
        /**
         * Return an empty vector, since our outputs should be
         * accessible via entryURI
         */
        return new Vector<Object[]>();
	}
	
    /**
     * Starting point for SPD Execution
     * @param spdContents
     * @param resolver
     * @param renderSpecification
     * @return the event id of the submitted work
     * @throws Exception
     */
    private String executeSPD(SPDContents spdContents, 
    		ContentResolver resolver, RenderSpecification renderSpecification) throws Exception {
    	// Put all parameters together into a candidate parm block without validating them

		HashMap<String,Object> allParams = new HashMap<String,Object>();
		// Precedence is SPD properties, then render properties, then request parameters. Unlike
		// the prompt form, session prompts are not merged here.
		allParams.putAll(spdContents.getProperties());

		// Pull in the render properties into the parms map
		Property[] reportProps = renderSpecification.getRenderProperties();
		if (reportProps != null) { // else, set nothing
        	for (int i = 0; i < reportProps.length; i++) {
        		allParams.put(reportProps[i].getName(), reportProps[i].getValue());
        	}
		}

		// Then, any values submitted along with the form submission
		// should replace those already put into 'allParms'
		Map<String,Object> requestParms = request.getParameterMap();
		allParams.putAll(requestParms);

		I18nText i18n = StringWorks.getI18nText(request.getLocale());
        SPDExecutor spdExecutor = new SPDExecutor(securityToken, i18n, spdContents, resolver, allParams);

        // When no data set change flag is set, or it is "true", reset the flag
        // and issue a new unique data set id for this run.
        String datasetChanged = (String) request.getSession().getAttribute(TRIGGER_DATASET_CHANGE_PARM);
        // A new data set id is issued on the first run in a session, or after something set the
        // flag to "true". The flag is then reset, so later runs reuse the active id.
        if (datasetChanged == null || datasetChanged.equals("true")) {
        	request.getSession().setAttribute(TRIGGER_DATASET_CHANGE_PARM, "false");
        	
        	// Get the incrementer (or the start of the incrementer)
        	int lastId = 0;
        	String lastDatasetId = (String) request.getSession().getAttribute(ACTIVE_DATASET_ID_PARM);
        	if (lastDatasetId != null && lastDatasetId.length() > 0) {
        		// The suffix after the 7-character "DATASET" prefix is parsed as an int. For
        		// example, "DATASET4" becomes 5, giving "DATASET5"; with no stored id the first id
        		// is "DATASET0". A non-numeric suffix throws, and render reports it as an error.
        		lastId = Integer.parseInt(lastDatasetId.substring(7)); // skip the "DATASET" prefix
        		lastId++;
        	}
        	String uniqueDatasetId = "DATASET" + lastId;
        	request.getSession().setAttribute(ACTIVE_DATASET_ID_PARM, uniqueDatasetId);
        	spdExecutor.setDatasetChanged(uniqueDatasetId);
        }

		String completionURL = genCompletionURL(request);
        return spdExecutor.submitWork(completionURL);
    }

	protected String genCompletionURL(HttpServletRequest request) {
		// Absolute URL calling back into this service on completion
		return request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort() +
		request.getRequestURI() + "?actionName=InvokeService&ServiceClass=" + this.getClass().getName();
	}

    /**
     * Write a typical error page for when a job execution
     * fails. 
     * @param writer
     * @param i18n
     * @param details
     * @throws Exception
     */
    private void writeExecutionErrorPage(PrintWriter writer, I18nText i18n, ExecutionDetails details) 
	throws Exception
	{
		writer.print("error:");
        String msg = i18n.get(JOB_ERROR_KEY);
        writer.print(msg);
        writer.print(" ");
		// If there is no log or no log text, only the "error:" prefix and the message are written.
		Log log = details.getLog();
		if (log != null) {
			String logMessages = log.getLogAsString(); 
			if (logMessages != null) {
				writer.print(logMessages);
			}
		}
    }

	/**
	 * Resource paths are prefixed with the context path so they resolve under the application
	 * root.
	 */
	public void writeTagFrameworkPart(HttpServletRequest request, JspWriter jspWriter) throws IOException {	
		String applicationContext = request.getContextPath();
		// Write the style and the script here
		jspWriter.println("<!-- SPD styles and JavaScript -->");
		jspWriter.println("<link rel='stylesheet' type='text/css' href='"+applicationContext+"/css/spdStyles.css' ></link>");
		jspWriter.println("<link rel='stylesheet' type='text/css' href='"+applicationContext+"/css/menubar.css' ></link>");
		jspWriter.println("<script type='text/javascript' src='"+applicationContext+"/js/date-picker.js' ></script>");
		jspWriter.println("<script type='text/javascript' src='"+applicationContext+"/js/spdScript.js' ></script>");
		jspWriter.println("<script type='text/javascript' src='"+applicationContext+"/js/spdAjax.js' ></script>");
		jspWriter.println("<script type='text/javascript' src='"+applicationContext+"/js/menubar.js' ></script>");
	}
	
	/**
	 * SpdAjaxService overrides this method, so only requests naming SpdService itself reach the
	 * completion handling.
	 */
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response) {
		// Completion callback for the submitted SPD job
		SPDExecutor.onCompletionNotification(request);
	}
	
    /**
     * Store all of the prompt parameters in the session
     * @param spdUriLocation
     */
	private void storePromptsInSession(String spdUriLocation) {
		// Backup the prompts in the session - in case the user wants to see the
		// prompts again.
		
		Map<String,Object> parameterMap = request.getParameterMap();
		HashMap<String,Object> mapToStore = new HashMap<String,Object>(parameterMap);
		// Stored under "last.prompt." plus the report URI, as a HashMap copy instead of the
		// request's own parameter map. Each new render replaces the previous entry for that URI.
		getRequest().getSession().setAttribute(LAST_PROMPT_PREFIX + spdUriLocation, mapToStore);
	}

	/**
	 * Retrieve prompts from session (by report URL) so that they're pre-filled as defaults.
	 * 
	 * @param spdUriLocation
	 * @return the stored prompts, or an empty map
	 */
	public Map<String,Object> getPromptsFromSession(String spdUriLocation) {
		Map<String,Object> map = (Map<String,Object>) getRequest().getSession().getAttribute(LAST_PROMPT_PREFIX + spdUriLocation);
		if (map == null) {
			map = new HashMap<String,Object>();
		}
		return map;
	}
}
