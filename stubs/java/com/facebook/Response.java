package com.facebook;

/** Stand-in for Facebook SDK 3's Response: the error, or null on success. */
public class Response {
	private final Object error;

	Response(Object error) {
		this.error = error;
	}

	public Object getError() {
		return error;
	}
}
