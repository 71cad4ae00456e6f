package com.qualara.report.taglib.service;

import com.qualara.reporting.ws.schema.LinkProperties;
import com.qualara.reporting.ws.schema.RenderSpecification;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Helps the servlet with the actions of one service, for the mime type it is tagged to handle.
 */
public abstract class ServiceActionHelper {
	protected String i_mimeType;
	protected ServiceBase i_service;

	public ServiceActionHelper(String mimeType, ServiceBase service) {
		i_mimeType = mimeType;
		i_service = service;
	}

	public abstract String getDivTag(String reportName, HttpServletResponse response,
			String reportMimeType, LinkProperties[] properties, boolean actionHandler)
	throws IOException;

	/** Action Render: fills the render specification from the request. */
	public abstract void updateRenderSpecification(RenderSpecification renderSpecification,
			HttpServletRequest request)
	throws Exception;

	/** Action Prompt: writes the prompt form of request attribute reportLocation. */
	public abstract void writePromptHTML(HttpServletRequest request, HttpServletResponse response)
	throws Exception;

	public abstract boolean needToDisplay(String outputMimeType,
			HttpServletRequest request, HttpServletResponse response,
			HttpSession httpSession, InputStream resultStream)
			throws FileNotFoundException, IOException;
}
