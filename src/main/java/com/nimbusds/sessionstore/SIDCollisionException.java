package com.nimbusds.sessionstore;

import com.nimbusds.common.id.SID;

/**
 * Session identifier (SID) collision exception.
 */
public class SIDCollisionException extends Exception {


	/**
	 * The SID.
	 */
	private final SID sid;


	/**
	 * Creates new SID collision exception.
	 *
	 * @param sid The SID, {@code null} if not specified.
	 */
	public SIDCollisionException(final SID sid) {

		// A null SID gives the bare message "SID collision". Otherwise the SID is appended after a
		// colon, and it is also kept for getSID.
		super("SID collision" + (sid != null ? ": " + sid : ""));

		this.sid = sid;
	}


	/**
	 * Gets the SID.
	 *
	 * @return The SID, {@code null} if not specified.
	 */
	public SID getSID() {

		return sid;
	}
}
