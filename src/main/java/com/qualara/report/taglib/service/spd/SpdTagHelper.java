package com.qualara.report.taglib.service.spd;

import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;

/**
 * Taglib helper specific for SPD service
 *
 */
public class SpdTagHelper extends ServiceTagHelper {

	/**
	 * This helper can be built with or without a service; getServiceTagHelper passes the
	 * SpdService that creates it.
	 */
	public SpdTagHelper() {
		super();
	}
	public SpdTagHelper(ServiceBase service) {
		super(service);
	}

	/**
	 * The JavaScript method called to execute the job.
	 */
	public String getJSExecuteMethod() {
		return "executeJob";
	}

	/**
	 * The JavaScript method called to validate the form before it is submitted
	 */
	public String getFormValidateMethod() {
		return "validateSpdForm";
	}
}
