/* Stand-in for the maker's security token, the sign-in stand-in: a user's token made from the
 * user name, with no check. */
package com.qualara.security.token;

public class SecurityToken {
	private final String userName;

	public SecurityToken(String userName) {
		this.userName = userName;
	}
}
