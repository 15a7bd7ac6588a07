package com.google.android.gms.maps.model;

/** Stand-in for the Maps marker options: the position of a marker. */
public class MarkerOptions {
	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
