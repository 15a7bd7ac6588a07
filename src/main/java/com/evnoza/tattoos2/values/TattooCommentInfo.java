/*
 * Serializable so a comment can ride in an intent extra; it has public fields and no logic, and a
 * fixed serialVersionUID.
 */
package com.evnoza.tattoos2.values;

import java.io.Serializable;

/** One comment on a tattoo; it travels to the report screen as the extra "info". */
public class TattooCommentInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	public long tattooId;
	public long commentUserId;
	public String nickname;
	public String date;
	public String body;
	public String thumb;
}
