/* Stand-in for the maker's data server client: only keeps whether the server admin is used. */
package com.qualara.java_client.core.server;

public class DataServerProxy {
	private static boolean useServerAdmin;

	public static void setUseServerAdmin(boolean use) {
		useServerAdmin = use;
	}
}
