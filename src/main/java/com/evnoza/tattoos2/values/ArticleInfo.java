/*
 * Plain data with public fields; title and body start as empty strings while every other string
 * starts null.
 */
package com.evnoza.tattoos2.values;

/** A Health & Advice article or a news item. */
public class ArticleInfo {
	public int id;
	public String title = "";
	public String snippet;
	public String body = "";
	public String imageOne;
	public String imageTwo;
	public String imageThree;
	public String url;
	public String date;
}
