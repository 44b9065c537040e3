/*
 * Holds one authenticator answer: its three values are set only by the constructor and then read
 * through getters.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

/**
 * One answer of the authenticator service, as read by ResultParser.
 */
public class AuthenticationResult {
	private ResultType type;
	/**
	 * Null when the answer had no such element.
	 */
	private String message;
	private String actionUrl;
	
	public AuthenticationResult(ResultType type, String message, String actionUrl) {
		this.type = type;
		this.message = message;
		this.actionUrl = actionUrl;
	}
	
	public ResultType getType() {
		return type;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getActionUrl() {
		return actionUrl;
	}
}
