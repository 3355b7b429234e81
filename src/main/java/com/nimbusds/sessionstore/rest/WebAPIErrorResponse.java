package com.nimbusds.sessionstore.rest;

import com.nimbusds.sessionstore.SessionQuotaException;

import jakarta.ws.rs.core.Response;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Error responses.
 */
@Immutable
public final class WebAPIErrorResponse {


	/**
	 * The "invalid SID" error.
	 */
	private static final String INVALID_SID;


	/**
	 * The "SID collision" error.
	 */
	private static final String SID_COLLISION;


	/**
	 * The "server error" error.
	 */
	private static final String SERVER_ERROR;


	static {
		// The fixed bodies are serialized once here and then shared by every response, since their
		// content never changes.
		JSONObject o;
		o = new JSONObject();
		o.put("error", "invalid_session_id");
		o.put("error_description", "Not found: Invalid SID or expired session");
		INVALID_SID = o.toJSONString();

		o = new JSONObject();
		o.put("error", "session_id_collision");
		o.put("error_description", "Couldn't add session: SID collision, try another one");
		SID_COLLISION = o.toJSONString();

		o = new JSONObject();
		o.put("error", "server_error");
		o.put("error_description", "Internal server error: Check the logs for details");
		SERVER_ERROR = o.toJSONString();
	}


	/**
	 * Returns a "bad request" response.
	 *
	 * @param message The response message.
	 *
	 * @return The response.
	 */
	public static Response badRequest(final String message) {

		// Built on each call because the description carries the caller's message; a null message
		// yields "Bad request: null".
		JSONObject o = new JSONObject();
		o.put("error", "invalid_request");
		o.put("error_description", "Bad request: " + message);

		return
			Response
				.status(Response.Status.BAD_REQUEST)
				.type("application/json")
				.entity(o.toJSONString())
				.build();
	}


	/**
	 * Returns a "invalid SID or expired session" response.
	 *
	 * @return The response.
	 */
	public static Response invalidSID() {

		// One 404 covers both an unknown SID and an expired session, so clients cannot tell the
		// two apart.
		return
			Response
				.status(Response.Status.NOT_FOUND)
				.type("application/json")
				.entity(INVALID_SID)
				.build();
	}


	/**
	 * Returns a "collision" response.
	 *
	 * @return The response.
	 */
	public static Response sidCollision() {

		return
			Response
				.status(Response.Status.CONFLICT)
				.type("application/json")
				.entity(SID_COLLISION)
				.build();
	}


	/**
	 * Returns a "exhausted session quota" response.
	 *
	 * @param sessionQuotaException The raised session quota exception.
	 *
	 * @return The response.
	 */
	public static Response exhaustedSessionQuota(final SessionQuotaException sessionQuotaException) {

		// A null exception message yields "Over session quota: null".
		JSONObject o = new JSONObject();
		o.put("error", "exhausted_session_quota");
		o.put("error_description", "Over session quota: " + sessionQuotaException.getMessage());

		// Uses the same 409 status as an SID collision, so clients must tell the two apart by the
		// "error" code.
		return
			Response
				.status(Response.Status.CONFLICT)
				.type("application/json")
				.entity(o.toJSONString())
				.build();
	}


	/**
	 * Returns a "server error" response.
	 *
	 * @return The response.
	 */
	public static Response serverError() {

		return
			Response
				.status(Response.Status.INTERNAL_SERVER_ERROR)
				.type("application/json")
				.entity(SERVER_ERROR)
				.build();
	}


	/**
	 * Prevents public instantiation.
	 */
	private WebAPIErrorResponse() {
	}
}
