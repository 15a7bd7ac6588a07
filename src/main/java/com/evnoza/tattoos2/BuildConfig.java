package com.evnoza.tattoos2;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("false");
}
