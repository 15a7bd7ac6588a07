/*
 * Holds two custom permission name strings, both prefixed with the app's package name.
 */
package com.evnoza.tattoos2;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.evnoza.tattoos2.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.evnoza.tattoos2.permission.MAPS_RECEIVE";
	}
}
