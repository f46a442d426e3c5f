/*
 * Carries one answer about the key-app list: a revision number, a changed flag, and a list of apps
 * that callers fill through addApp.
 */
package com.bravidor.mini.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A key-app list answer: its revision, whether it changed, and the new apps installed here.
 */
public class AppRevision {
	private int revision;
	private boolean update;
	private List<CommonApp> apps = new ArrayList<CommonApp>();

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public void addApp(CommonApp app) {
		apps.add(app);
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it show in this object.
	 */
	public List<CommonApp> getApps() {
		return apps;
	}
}
