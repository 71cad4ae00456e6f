package com.qualara.report.taglib.service;

/**
 * Helps the tags of one service.
 */
public class ServiceTagHelper {
	protected ServiceBase i_service;

	public ServiceTagHelper() {
	}

	public ServiceTagHelper(ServiceBase service) {
		i_service = service;
	}
}
