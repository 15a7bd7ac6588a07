/*
 * Plain data the submission form fills: body part and three category choices as int ids, the image
 * as a string.
 */
package com.evnoza.tattoos2.values;

/** The photo submission form's values. */
public class SubmitInfo {
	public int uid;
	public String nickname;
	public String date;
	public boolean inContest;
	public int bodypart;
	public int categoryOne;
	public int categoryTwo;
	public int categoryThree;
	public String image;
	public String description;
}
