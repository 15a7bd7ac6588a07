package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.MarkerOptions;

/** Stand-in for a Maps map: it keeps its camera and markers and draws nothing. */
public class GoogleMap {
	private CameraUpdate camera;
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public CameraUpdate getCamera() {
		return camera;
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}
}
