/*
 * Holds three strings for one registration, the proxy host, the port as text and the token, with
 * no checks on any of them.
 */
package com.bravidor.mini.bean;

/**
 * Registration stored under qb_user: the compressing proxy's host and port, and the token.
 */
public class User {
	private String host;
	private String port;
	private String token;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
