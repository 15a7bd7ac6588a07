/*
 * Plain data with no logic: neighbours are kept both as int ids (prev, next) and as string local
 * ids, month both as text and as numberedMonth, and the list filters (lt, cid, uid, term, ids)
 * travel with each tattoo.
 */
package com.evnoza.tattoos2.values;

/**
 * One tattoo as the viewers, the winners list and My Tats show it, with the list it was opened
 * from (lt and its filters) and the user's own favourite and rating.
 */
public class TattooInfo {
	public int id;
	public String localId;
	public String localPrevId;
	public String localNextId;
	public int prev;
	public int next;
	public int offset;
	public String lt;
	public String cid;
	public String uid;
	public String term;
	public String ids;
	public String month;
	public int numberedMonth;
	public int year;
	public int groupId;
	public int entries;
	public int type;
	public int status;
	public String message;
	public String image;
	public String baseEncoded;
	public String nickname;
	public int imageSize;
	public int imageWidth;
	public int imageHeight;
	public int votes;
	public float rating;
	public int userFavorite;
	public float userRating;
}
