/*
 * Holds the name of the storage file listing ignored packages.
 */
package com.bravidor.mini.storage.file;

public class IgnoredAppFile {
	public static final String FILENAME = "ignoredPkgs";
}
