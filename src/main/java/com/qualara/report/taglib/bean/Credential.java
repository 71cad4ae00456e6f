package com.qualara.report.taglib.bean;

import com.qualara.security.token.SecurityToken;

/**
 * A signed-in repository credential. Pages keep them in the session attribute "Credentials", a Map
 * from credential name to Credential.
 */
public class Credential {
	private final SecurityToken securityToken;

	public Credential(SecurityToken securityToken) {
		this.securityToken = securityToken;
	}

	public SecurityToken getSecurityToken() {
		return securityToken;
	}
}
