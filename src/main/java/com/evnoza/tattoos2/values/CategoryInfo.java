/*
 * Plain data; toString returns name as it is, null included.
 */
package com.evnoza.tattoos2.values;

/** A category, body part or user of the search lists; spinners show its name. */
public class CategoryInfo {
	public int id;
	public String name;
	public String count;
	public String type;

	@Override
	public String toString() {
		return name;
	}
}
