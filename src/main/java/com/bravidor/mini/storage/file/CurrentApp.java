/*
 * Holds a storage file name and the key for a stored package name.
 */
package com.bravidor.mini.storage.file;

public class CurrentApp {
	public static String FILE_NAME = "currentapp";
	public static String PACKAGE_NAME = "pkgname";

}
