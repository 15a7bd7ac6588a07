/*
 * Plain data holder for one review, with public fields and no logic.
 */
package com.evnoza.tattoos2.values;

/** One review of a parlor. */
public class LocationReviewInfo {
	public int id;
	public String locationName;
	public String nickname;
	public String title;
	public String date;
	public String body;
}
