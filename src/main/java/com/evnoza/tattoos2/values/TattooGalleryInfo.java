/*
 * Plain data for one thumbnail, carrying the filters of the list it came from (listType, cid, uid,
 * term, ids, month, year).
 */
package com.evnoza.tattoos2.values;

/** One thumbnail of a gallery grid, with the list it belongs to. */
public class TattooGalleryInfo {
	public int id;
	public String localId;
	public int offset;
	public String thumb;
	public String baseEncoded;
	public int status;
	public int type;
	public int width;
	public int height;
	public String listType;
	public String cid;
	public String uid;
	public String term;
	public String ids;
	public String month;
	public String year;

	@Override
	public String toString() {
		// Always empty, so a default adapter's text shows nothing for these.
		return "";
	}
}
