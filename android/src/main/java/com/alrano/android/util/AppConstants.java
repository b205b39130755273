/*
 * Holds the API base URLs; the field is not final, so tests point it at their own servers.
 */
package com.alrano.android.util;

public class AppConstants {

	/**
	 * The API's base URLs, each ending in "/", tried in order. The system property
	 * "alrano.domains" (comma-separated) points them at a server.
	 */
	public static String[] DOMAINS = System.getProperty("alrano.domains", "http://localhost:8080/").split(",");

}
