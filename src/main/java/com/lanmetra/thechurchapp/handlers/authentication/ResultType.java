package com.lanmetra.thechurchapp.handlers.authentication;

/**
 * The authenticator's answer to a login: accepted, rejected, or rejected with an action the user
 * can take (a page to open).
 */
public enum ResultType {
	ACCEPTED, REJECTED, REJECTED_WITH_ACTION;
	
	/** "accepted", "rejected" or "rejected_with_action", in any case; anything else gives null. */
	public static ResultType fromString(String value) {
		for (ResultType type : values()) {
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}
}
