/*
 * Plain data for one location; distance is kept as text, while coordinates and ratings are floats.
 */
package com.evnoza.tattoos2.values;

/** A parlor or studio, with its overall and own rating. */
public class LocationInfo {
	public int id;
	public String name;
	public String street;
	public String city;
	public String state;
	public String zipcode;
	public String distance;
	public float latitude;
	public float longitude;
	public String phone;
	public String hours;
	public String website;
	public String email;
	public String info;
	public float rating;
	public int votes;
	public float userRating;
	public int selected;

	@Override
	public String toString() {
		// A null name becomes an empty string, so anything listing these by toString never gets
		// null.
		return name == null ? "" : name;
	}
}
