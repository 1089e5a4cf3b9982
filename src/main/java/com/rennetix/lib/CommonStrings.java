package com.rennetix.lib;

/**
 * The SDK server's settings. The first commit ships them encrypted in a class it lacks; they are not
 * recovered here, so the base URL is empty and no server is reached.
 */
public class CommonStrings {

	public static String environment = "";
	public static String testEnvironment = "";
	public static String versionCodeTest = "";
	public static String versionCodeProduction = "";
}
