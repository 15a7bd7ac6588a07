/*
 * Answers Geocoder.getFromLocationName in tests: only a name starting with "Springfield" yields an
 * address, with fixed coordinates, locality and admin area. Every other name gives an empty list,
 * never null, and maxResults is never read.
 */
package com.evnoza.tattoos2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.location.Address;
import android.location.Geocoder;

/**
 * The device's geocoder, which Robolectric doesn't give: it knows the towns of the test data and
 * answers an empty list for any other place, as a geocoder with no match does.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		// A prefix test, so "Springfield, IL" matches too; a null name throws here.
		if (name.startsWith("Springfield")) {
			Address address = new Address(Locale.US);
			address.setLatitude(39.78);
			address.setLongitude(-89.65);
			address.setLocality("Springfield");
			address.setAdminArea("IL");
			found.add(address);
		}
		return found;
	}
}
