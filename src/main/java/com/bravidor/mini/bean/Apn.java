/*
 * Plain holder for one access point entry: an int id plus string copies of the name, access point,
 * proxy, login, type, MMS and carrier code columns. No value is checked or converted, so an empty
 * or missing column stays as whatever string or null the reader passed in.
 */
package com.bravidor.mini.bean;

/**
 * One row of the telephony carriers table, as APNUtil reads it.
 */
public class Apn {
	/**
	 * The id is the only int; every other column is kept as a string, port and MMS port included,
	 * so callers parse them themselves.
	 */
	private int apnId;
	private String name;
	private String apn;
	private String host;
	private String port;
	private String username;
	private String password;
	private String authtype;
	private String type;
	private String mmsproxy;
	private String mmsport;
	private String server;
	private String current;
	private String numeric;
	private String mcc;
	private String mnc;

	public int getApnId() {
		return apnId;
	}

	public void setApnId(int apnId) {
		this.apnId = apnId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAuthtype(String authtype) {
		this.authtype = authtype;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMmsproxy(String mmsproxy) {
		this.mmsproxy = mmsproxy;
	}

	public void setMmsport(String mmsport) {
		this.mmsport = mmsport;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

	public void setNumeric(String numeric) {
		this.numeric = numeric;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}
}
