package com.bravidor.mini;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
