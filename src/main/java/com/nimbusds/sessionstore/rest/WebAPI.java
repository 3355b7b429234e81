package com.nimbusds.sessionstore.rest;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.json.JSON;
import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.sessionstore.SIDCollisionException;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.sessionstore.impl.JSONObjectWriter;
import com.nimbusds.sessionstore.impl.Loggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Subject session storage RESTful web API.
 *
 * <p>The API features the following methods, all requiring an "Authorization"
 * header:
 *
 * <ul>
 *     <li>{@link #add(String, String, String, String, String, String)} POST
 *         /sessions
 *     <li>{@link #get(String, String, String, String, String, String, Boolean)} GET /sessions
 *     <li>{@link #end(String, String, String, String, String, String, String)} DELETE
 *         /sessions
 *     <li>{@link #count(String, String, String, String)} GET /sessions/count
 *     <li>{@link #updateAuthLifetime(String, String, String, String, String)} PUT
 *         /sessions/subject-auth-life
 *     <li>{@link #updateSubjectAuth(String, String, String, String, String)} PUT
 *         /sessions/subject-auth
 *     <li>{@link #updateClaims(String, String, String, String, String)} PUT
 *         /sessions/claims
 *     <li>{@link #deleteClaims(String, String, String, String)} DELETE
 *         /sessions/claims
 *     <li>{@link #updateData(String, String, String, String, String)} PUT
 *         /sessions/data
 *     <li>{@link #deleteData(String, String, String, String)} DELETE
 *         /sessions/data
 *     <li>{@link #getSubjects(String, String, String)} GET
 *         /subjects
 *     <li>{@link #countSubjects(String, String, String)} GET
 *         /subjects/count
 *     <li>{@link #purge(String, Boolean, Boolean, Boolean, Boolean, Boolean)} POST
 *         /purge
 * </ul>
 *
 * <p>The deployment of this web API with unrestricted access is not
 * allowed. Proper protection / security constraints must be enforced.
 */
@ThreadSafe
@Path("/")
public class WebAPI extends Application {


	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;


	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * The executor service for async session store purging.
	 */
	private final ThreadPoolExecutor purgeExecutor;


	/**
	 * Creates a new subject session storage RESTful web API.
	 *
	 * @param servletContext The servlet context.
	 */
	public WebAPI(final @Context ServletContext servletContext) {

		// The launcher must have stored the session store under this attribute before the
		// container builds this resource. Otherwise the field holds null.
		sessionStore = (SubjectSessionStore)servletContext.getAttribute(SessionStoreLauncher.STORE_CTX_ATTRIBUTE_NAME);

		// The same precondition applies to the tenant resolver and its attribute.
		tenantResolver = (TenantResolver) servletContext.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);

		// The executor runs at most one purge: one core and one maximum thread, and a
		// SynchronousQueue that holds no waiting tasks. With AbortPolicy, a second submit while a
		// purge is still running throws RejectedExecutionException, which purge() turns into HTTP
		// 429. The keep-alive of 0 has no effect because the core and maximum sizes are equal.
		// Each WebAPI instance builds its own executor, so the one-at-a-time limit holds per
		// instance.
		purgeExecutor = new ThreadPoolExecutor(
			1,
			1,
			0,
			TimeUnit.MILLISECONDS,
			new SynchronousQueue(),
			runnable -> {
				Thread sThread = new Thread(runnable, "session-store-purge");
				// Daemon, so a running purge never keeps the JVM from exiting. A purge still in
				// progress at shutdown is cut off.
				sThread.setDaemon(true);
				return sThread;
			},
			new ThreadPoolExecutor.AbortPolicy());

		Loggers.MAIN.info("[SS0400] Created new JAX-RS subject session store endpoint instance");
	}


	/**
	 * Returns the access token validator for the specified tenant.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The access token validator.
	 */
	private SHA256BasedAccessTokenValidator getAccessTokenValidator(final TenantContext tenantCtx) {

		// Looked up on every call from the tenant's configuration, so each tenant checks tokens
		// against its own SHA-256 value.
		return TenantConfiguration.from(tenantCtx).apiAccessTokenSHA256;
	}


	/**
	 * Putting this instance into the singletons set makes the container reuse it for every
	 * request. All per-request state must therefore stay in locals, as every method here does, to
	 * keep the class thread safe.
	 */
	@Override
	public Set<Object> getSingletons() {

		// Ensure we're on the JAX-RS singleton resource list
		Set<Object> set = new HashSet<>(super.getSingletons());
		set.add(this);

		Loggers.MAIN.debug("[SS0401] Registered the subject session store with the JAX-RS container");
		return set;
	}


	public SubjectSessionStore getSessionStore() {
		return sessionStore;
	}


	/**
	 * A GET on the root path answers 200 with an empty plain-text body.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String printBlankPage() {

		return "";
	}


	/**
	 * Adds a new subject session.
	 *
	 * @param bearerAccessToken The OAuth 2.0 bearer access token.
	 *                          Required.
	 * @param issuerHeader      The Issuer HTTP header, optional.
	 * @param tidHeader         The Tenant-ID HTTP header, optional.
	 * @param sidKey            The SID key, Base64URL-encoded. Optional.
	 * @param legacySID         The SID, optional. Takes precedence over
	 *                          the SID key if both are specified.
	 * @param sessionSpec       The subject session specification, as a
	 *                          JSON object. Required.
	 *
	 * @return HTTP 201 / 400.
	 */
	@Path("/sessions")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response add(@HeaderParam("Authorization") final String bearerAccessToken,
			    @HeaderParam("Issuer") final String issuerHeader,
			    @HeaderParam("Tenant-ID") final String tidHeader,
			    @HeaderParam("SID-Key") final String sidKey,
			    @HeaderParam("Legacy-SID") final String legacySID,
			    final String sessionSpec) {

		final TenantContext tenantCtx;
		try {
			// Both headers are optional. The resolver decides the tenant from whichever of them
			// are present.
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0402] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		// Checked only when assertions are enabled with -ea. Otherwise it does nothing.
		assert bearerAccessToken != null;

		// Parse the JSON subject session specification
		SubjectSession session;
		try {
			session = SubjectSession.parse(sessionSpec);

		} catch (ParseException e) {
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		Map.Entry<SID, SubjectSession> sessionEntry;

		// True only when both SID-Key and Legacy-SID are blank. In that case the store generates
		// the SID itself.
		if (! StringUtils.isNotBlank(sidKey) && ! StringUtils.isNotBlank(legacySID)) {
			// Create session entry
			try {
				sessionEntry = sessionStore.add(session, tenantCtx);

			} catch (SessionQuotaException e) {
				return WebAPIErrorResponse.exhaustedSessionQuota(e);
			}

		} else {
			// Create session entry with supplied custom SID key
			final Base64URL sidKeyToUse;
			// Legacy-SID is checked first, so it wins when both headers are set.
			if (StringUtils.isNotBlank(legacySID)) {
				// The legacy value is wrapped as Base64URL as it is, with no decoding or
				// re-encoding here.
				sidKeyToUse = new Base64URL(legacySID); // uses the value as is
			} else if (StringUtils.isNotBlank(sidKey)) {
				sidKeyToUse = new Base64URL(sidKey);
			} else {
				// Unreachable: the else branch is only entered when at least one of the two
				// headers is non-blank.
				throw new AssertionError();
			}

			try {
				// An IllegalArgumentException from the store becomes 400, and an existing SID
				// becomes a collision error. Quota exhaustion is mapped the same way on both add
				// paths.
				sessionEntry = sessionStore.add(sidKeyToUse, session, tenantCtx);

			} catch (IllegalArgumentException e) {
				return WebAPIErrorResponse.badRequest(e.getMessage());

			} catch (SIDCollisionException e) {
				return WebAPIErrorResponse.sidCollision();

			} catch (SessionQuotaException e) {
				return WebAPIErrorResponse.exhaustedSessionQuota(e);
			}
		}

		// Return the subject session ID pointing to the new entry
		return Response.status(Status.CREATED)
			.header("SID", sessionEntry.getKey().toString())
			.build();
	}


	/**
	 * Gets the specified subject session(s).
	 *
	 * @param bearerAccessToken       The OAuth 2.0 bearer access token.
	 *                                Required.
	 * @param issuerHeader            The Issuer HTTP header, optional.
	 * @param tidHeader               The Tenant-ID HTTP header, optional.
	 * @param sid                     The SID, optional.
	 * @param subject                 The subject, optional.
	 * @param ctx                     The session context, optional. Only
	 *                                used if above subject parameter is
	 *                                specified. Ignored if above SID is
	 *                                specified.
	 * @param skipLastUsedTimeUpdate  {@code true} if the last used time
	 *                                update is to be skipped.
	 *
	 * @return HTTP 200 / 404.
	 */
	@Path("/sessions")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@HeaderParam("Authorization") final String bearerAccessToken,
			    @HeaderParam("Issuer") final String issuerHeader,
			    @HeaderParam("Tenant-ID") final String tidHeader,
			    @HeaderParam("SID") final String sid,
			    @QueryParam("subject") final String subject,
			    @QueryParam("ctx") final String ctx,
			    @QueryParam("skip_last_used_update") @DefaultValue("false") final Boolean skipLastUsedTimeUpdate) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0403] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		// Selection order is SID, then subject, then all sessions. A non-blank SID header makes
		// the subject and ctx query parameters be ignored.
		if (StringUtils.isNotBlank(sid)) {

			// skip_last_used_update defaults to false, so a plain GET by SID also updates the
			// session's last-used time.
			SubjectSession session = sessionStore
				.get(
					new SID(sid), skipLastUsedTimeUpdate, tenantCtx);

			if (session == null) {
				return WebAPIErrorResponse.invalidSID();
			}

			return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(JSON.toJSON(session.toJSONObject())).build();

		} else if (StringUtils.isNotBlank(subject)) {

			final SessionContext sessionCtx;

			// A blank ctx is passed to the store as null, the same as an absent one.
			if (StringUtils.isNotBlank(ctx)) {
				sessionCtx = new SessionContext(ctx);
			} else {
				sessionCtx = null;
			}

			// The lambda runs when the container writes the body, after this method has returned.
			// The 200 status is therefore fixed before any session is read. tenantCtx and
			// sessionCtx are final so the lambda can capture them.
			final StreamingOutput streamer = os -> {
				JSONObjectWriter writer = new JSONObjectWriter(
					new BufferedWriter(
						new OutputStreamWriter(os)));

				// writeStart and writeEnd bracket the store's output. Dropping either one leaves
				// the streamed JSON unterminated or unopened.
				writer.writeStart();
				sessionStore.get(new Subject(subject), sessionCtx, writer, tenantCtx);
				writer.writeEnd();
			};

			return Response.ok(streamer).build();
		}

		// Reached only when both SID and subject are blank. It streams every session of the
		// tenant, with no paging.
		final StreamingOutput streamer = os -> {

			JSONObjectWriter writer = new JSONObjectWriter(
				new BufferedWriter (
					new OutputStreamWriter (os)));

			writer.writeStart();
			sessionStore.getAll(writer, tenantCtx);
			writer.writeEnd();
		};

		return Response.ok(streamer).build();
	}


	/**
	 * Ends the specified subject session(s).
	 *
	 * @param bearerAccessToken The OAuth 2.0 bearer access token.
	 *                          Required.
	 * @param issuerHeader      The Issuer HTTP header, optional.
	 * @param tidHeader         The Tenant-ID HTTP header, optional.
	 * @param sid               The SID, optional.
	 * @param subject           The subject, optional.
	 * @param all               Set to {@code true} to end all sessions.
	 *                          Optional. Use with care.
	 * @param quiet             If {@code true} together with {@code all}
	 *                          the store is cleared for the tenant and no
	 *                          ended sessions are returned. Else the ended
	 *                          sessions are streamed back.
	 *
	 * @return HTTP 200 / 204.
	 */
	@Path("/sessions")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response end(@HeaderParam("Authorization") final String bearerAccessToken,
			    @HeaderParam("Issuer") final String issuerHeader,
			    @HeaderParam("Tenant-ID") final String tidHeader,
			    @HeaderParam("SID") final String sid,
			    @QueryParam("subject") final String subject,
	                    @QueryParam("all") final String all,
			    @QueryParam("quiet") final String quiet) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0404] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		// Same selection order as get: SID, then subject, then all=true. Without any of them the
		// request ends in 400.
		if (StringUtils.isNotBlank(sid)) {

			SubjectSession session = sessionStore.end(new SID(sid), tenantCtx);

			if (session == null) {
				return WebAPIErrorResponse.invalidSID();
			}

			return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(JSON.toJSON(session.toJSONObject())).build();

		} else if (StringUtils.isNotBlank(subject)) {

			StreamingOutput streamer = os -> {

				JSONObjectWriter writer = new JSONObjectWriter(
					new BufferedWriter (
						new OutputStreamWriter (os)));

				writer.writeStart();

				sessionStore.end(new Subject(subject),
								writer,
								tenantCtx);
				writer.writeEnd();
			};

			return Response.ok(streamer).build();

		} else if ("true".equalsIgnoreCase(all)) {
			// all=true together with quiet=true clears the tenant's store and returns 204 with no
			// body. all=true on its own ends each session and streams the ended sessions back with
			// 200.
			if ("true".equalsIgnoreCase(quiet)) {
				// Only the tenant ID is passed here, not the full context, unlike endAll.
				sessionStore.clear(tenantCtx.getTenantID());
			} else  {
				StreamingOutput streamer = os -> {
					JSONObjectWriter writer = new JSONObjectWriter(new BufferedWriter(new OutputStreamWriter(os)));
					writer.writeStart();
					sessionStore.endAll(writer, tenantCtx);
					writer.writeEnd();
				};
				return Response.ok(streamer).build();
			}
			return Response.noContent().build();
		}

		return WebAPIErrorResponse.badRequest("No session(s) specified");
	}


	/**
	 * Counts all subject sessions, or the number for a subject.
	 *
	 * @param bearerAccessToken The OAuth 2.0 bearer access token.
	 *                          Required.
	 * @param subject           The subject, optional (counts all sessions
	 *                          if not specified).
	 *
	 * @return HTTP 200 + count.
	 */
	@Path("/sessions/count")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response count(@HeaderParam("Authorization") final String bearerAccessToken,
			      @HeaderParam("Issuer") final String issuerHeader,
			      @HeaderParam("Tenant-ID") final String tidHeader,
			      @QueryParam("subject") final String subject) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0405] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		final int n;

		// A blank or absent subject counts every session of the tenant.
		if (StringUtils.isNotBlank(subject)) {
			n = sessionStore.countSessions(new Subject(subject), tenantCtx);
		} else {
			n = sessionStore.countSessions(tenantCtx);
		}

		// The count goes out as plain decimal text, for example "42", not as JSON.
		return Response.status(Status.OK)
			.type(MediaType.TEXT_PLAIN)
			.entity(Integer.toString(n)).build();
	}


	/**
	 * Updates the maximum subject authentication lifetime for a session.
	 *
	 * @param bearerAccessToken         The OAuth 2.0 bearer access token.
	 *                                  Required.
	 * @param issuerHeader              The Issuer HTTP header, optional.
	 * @param tidHeader                 The Tenant-ID HTTP header,
	 *                                  optional.
	 * @param sid                       The SID header. Required.
	 * @param maxSubjectAuthLifeSpec    The maximum subject authentication
	 *                                  lifetime, as an integer number in
	 *                                  plain text. Required.
	 *
	 * @return HTTP 204 / 400 / 404.
	 */
	@Path("/sessions/subject-auth-life")
	@PUT
	@Consumes(MediaType.TEXT_PLAIN)
	public Response updateAuthLifetime(@HeaderParam("Authorization") final String bearerAccessToken,
			@HeaderParam("Issuer") final String issuerHeader,
			@HeaderParam("Tenant-ID") final String tidHeader,
			@HeaderParam("SID") final String sid,
			final String maxSubjectAuthLifeSpec) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0414] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse.badRequest("Missing SID header parameter");
		}

		long authLife;

		try {
			// Long.parseLong takes a sign, so "-5" and "+300" parse. " 300" with a space, "3.5",
			// an empty body and a null body all throw NumberFormatException and give 400. The
			// value reaches the store unchecked.
			authLife = Long.parseLong(maxSubjectAuthLifeSpec);

		} catch (NumberFormatException e) {
			return WebAPIErrorResponse.badRequest("Illegal authentication lifetime, must be an integer number");
		}

		// The store returns null when no session has this SID. That null is turned into the
		// invalid-SID response.
		boolean found = sessionStore.updateAuthLifetime(new SID(sid), authLife, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		}

		return Response.status(Status.NO_CONTENT).build();
	}


	/**
	 * Updates the subject authentication for a session.
	 *
	 * @param bearerAccessToken         The OAuth 2.0 bearer access token.
	 *                                  Required.
	 * @param issuerHeader              The Issuer HTTP header, optional.
	 * @param tidHeader                 The Tenant-ID HTTP header,
	 *                                  optional.
	 * @param sid                       The SID header. Required.
	 * @param subjectAuthSpec           The subject authentication
	 *                                  specification, as a JSON object.
	 *                                  Required.
	 *
	 * @return HTTP 204 / 400 / 404.
	 */
	@Path("/sessions/subject-auth")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateSubjectAuth(@HeaderParam("Authorization") final String bearerAccessToken,
					  @HeaderParam("Issuer") final String issuerHeader,
					  @HeaderParam("Tenant-ID") final String tidHeader,
					  @HeaderParam("SID") final String sid,
					  final String subjectAuthSpec) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0406] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse.badRequest("Missing SID header parameter");
		}

		// Parse the JSON subject authentication specification
		SubjectAuthentication auth;

		try {
			// The body must parse as a subject authentication object. Otherwise it is 400, and the
			// session is left unchanged.
			auth = SubjectAuthentication.parse(subjectAuthSpec);

		} catch (ParseException e) {
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		boolean found = sessionStore.updateSubjectAuthentication(new SID(sid), auth, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		}

		return Response.status(Status.NO_CONTENT).build();
	}


	/**
	 * Updates the claims for a session. Any previous claims for the
	 * session will be replaced with the specified new claims.
	 *
	 * @param bearerAccessToken         The OAuth 2.0 bearer access token.
	 *                                  Required.
	 * @param issuerHeader              The Issuer HTTP header, optional.
	 * @param tidHeader                 The Tenant-ID HTTP header,
	 *                                  optional.
	 * @param sid                       The SID header. Required.
	 * @param claimsSpec                The claims specification, as a JSON
	 *                                  object. Required.
	 *
	 * @return HTTP 204 / 400 / 404.
	 */
	@Path("/sessions/claims")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateClaims(@HeaderParam("Authorization") final String bearerAccessToken,
				     @HeaderParam("Issuer") final String issuerHeader,
				     @HeaderParam("Tenant-ID") final String tidHeader,
				     @HeaderParam("SID") final String sid,
				     final String claimsSpec) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0407] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse.badRequest("Missing SID header parameter");
		}

		// Parse the JSON claims specification
		JSONObject claims;

		try {
			// JSONObjectUtils.parse accepts only a JSON object. An array, a scalar or malformed
			// text throws ParseException and gives 400.
			claims = JSONObjectUtils.parse(claimsSpec);

		} catch (ParseException e) {
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// The new claims replace all earlier claims of the session. They are not merged.
		boolean found = sessionStore.updateClaims(new SID(sid), claims, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		}

		return Response.status(Status.NO_CONTENT).build();
	}


	/**
	 * Deletes the claims for a session.
	 *
	 * @param bearerAccessToken         The OAuth 2.0 bearer access token.
	 *                                  Required.
	 * @param issuerHeader              The Issuer HTTP header, optional.
	 * @param tidHeader                 The Tenant-ID HTTP header,
	 *                                  optional.
	 * @param sid                       The SID header. Required.
	 *
	 * @return HTTP 204 / 400 / 404.
	 */
	@Path("/sessions/claims")
	@DELETE
	public Response deleteClaims(@HeaderParam("Authorization") final String bearerAccessToken,
				     @HeaderParam("Issuer") final String issuerHeader,
				     @HeaderParam("Tenant-ID") final String tidHeader,
				     @HeaderParam("SID") final String sid) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0408] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		// Unlike the other handlers, there is no assert here; the token check above is the only
		// guard.
		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse.badRequest("Missing SID header parameter");
		}

		// Passing null claims through updateClaims is how the claims are removed. A null result
		// still means no such SID.
		boolean found = sessionStore.updateClaims(new SID(sid), null, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		}

		return Response.status(Status.NO_CONTENT).build();
	}


	/**
	 * Updates the arbitrary data for a session. Any previous data for
	 * the session will be replaced with the specified new data.
	 *
	 * @param bearerAccessToken         The OAuth 2.0 bearer access token.
	 *                                  Required.
	 * @param issuerHeader              The Issuer HTTP header, optional.
	 * @param tidHeader                 The Tenant-ID HTTP header,
	 *                                  optional.
	 * @param sid                       The SID header. Required.
	 * @param dataSpec                  The data specification, as a JSON
	 *                                  object. Required.
	 *
	 * @return HTTP 204 / 400 / 404.
	 */
	@Path("/sessions/data")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateData(@HeaderParam("Authorization") final String bearerAccessToken,
				   @HeaderParam("Issuer") final String issuerHeader,
				   @HeaderParam("Tenant-ID") final String tidHeader,
				   @HeaderParam("SID") final String sid,
				   final String dataSpec) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0409] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse.badRequest("Missing SID header parameter");
		}

		// Parse the JSON data specification
		JSONObject data;

		try {
			// Same rule as for claims: the body must be a JSON object, and it replaces the
			// previous data.
			data = JSONObjectUtils.parse(dataSpec);

		} catch (ParseException e) {
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		boolean found = sessionStore.updateData(new SID(sid), data, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		}

		return Response.status(Status.NO_CONTENT).build();
	}


	/**
	 * Deletes the arbitrary data for a session.
	 *
	 * @param bearerAccessToken         The OAuth 2.0 bearer access token.
	 *                                  Required.
	 * @param issuerHeader              The Issuer HTTP header, optional.
	 * @param tidHeader                 The Tenant-ID HTTP header,
	 *                                  optional.
	 * @param sid                       The SID header. Required.
	 *
	 * @return HTTP 204 / 400 / 404.
	 */
	@Path("/sessions/data")
	@DELETE
	public Response deleteData(@HeaderParam("Authorization") final String bearerAccessToken,
				   @HeaderParam("Issuer") final String issuerHeader,
				   @HeaderParam("Tenant-ID") final String tidHeader,
				   @HeaderParam("SID") final String sid) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0410] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse.badRequest("Missing SID header parameter");
		}

		// Data removal goes through updateData with null, in the same way as claims removal.
		boolean found = sessionStore.updateData(new SID(sid), null, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		}

		return Response.status(Status.NO_CONTENT).build();
	}


	/**
	 * Returns a stream of all subjects with active sessions.
	 *
	 * @param bearerAccessToken The OAuth 2.0 bearer access token.
	 *                          Required.
	 * @param issuerHeader      The Issuer HTTP header, optional.
	 * @param tidHeader         The Tenant-ID HTTP header, optional.
	 *
	 * @return HTTP 200 / 400.
	 */
	@Path("/subjects")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSubjects(@HeaderParam("Authorization") final String bearerAccessToken,
				    @HeaderParam("Issuer") final String issuerHeader,
				    @HeaderParam("Tenant-ID") final String tidHeader) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0411] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		// Subjects are streamed as a JSON array, not as an object keyed by SID like the session
		// listings.
		final StreamingOutput streamer = os -> {

			JSONArrayWriter<Subject> writer = new JSONArrayWriter<>(
				new BufferedWriter (
					new OutputStreamWriter (os)));

			writer.writeStart();
			sessionStore.getSubjects(writer, tenantCtx);
			writer.writeEnd();
		};

		return Response.ok(streamer).build();
	}


	/**
	 * Counts all subjects with active sessions.
	 *
	 * @param bearerAccessToken The OAuth 2.0 bearer access token.
	 *                          Required.
	 *
	 * @return HTTP 200 / 400.
	 */
	@Path("/subjects/count")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response countSubjects(@HeaderParam("Authorization") final String bearerAccessToken,
				      @HeaderParam("Issuer") final String issuerHeader,
				      @HeaderParam("Tenant-ID") final String tidHeader) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0412] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		// Counts distinct subjects, not sessions. One subject with three sessions counts as 1.
		int n = sessionStore.countSubjects(tenantCtx);

		return Response.status(Status.OK)
			.type(MediaType.TEXT_PLAIN)
			.entity(Integer.toString(n)).build();
	}


	/**
	 * Performs a forced purge of the session store.
	 *
	 * <p>Not supported in multi-tenant edition.
	 *
	 * @param bearerAccessToken             The OAuth 2.0 bearer access
	 *                                      token. Required.
	 * @param queryAsync                    {@code true} to perform the
	 *                                      purge asynchronously, as a
	 *                                      query parameter. The HTTP 202
	 *                                      response will be sent
	 *                                      immediately.
	 * @param async                         {@code true} to perform the
	 *                                      purge asynchronously, as a
	 *                                      form parameter.
	 * @param expireSessions                {@code true} to enable
	 *                                      session expiration, if
	 *                                      omitted (default) enabled.
	 * @param expireIndex                   {@code true} to enable index
	 *                                      store expiration.
	 * @param purgeOrphanedIndexKeys        {@code true} to enable
	 *                                      orphaned index key removal.
	 *
	 * @return HTTP 204 / 202 / 400 / 429.
	 */
	@Path("/purge")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response purge(@HeaderParam("Authorization") String bearerAccessToken,
			      @QueryParam("async") @DefaultValue("false") final Boolean queryAsync,
			      @FormParam("async") @DefaultValue("false") final Boolean async,
			      @FormParam("sessions") @DefaultValue("true") final Boolean expireSessions,
			      @FormParam("index") @DefaultValue("false") final Boolean expireIndex,
			      @FormParam("orphaned_index_keys") @DefaultValue("false") final Boolean purgeOrphanedIndexKeys) {

		// Checked before any tenant is resolved or any token is validated. A multi-tenant
		// deployment gets 400 even with a valid token.
		if (tenantResolver.isForMultiTenantDeployment()) {
			return WebAPIErrorResponse.badRequest("Not supported in multi-tenant edition");
		}

		final TenantContext tenantCtx;
		try {
			// The cast picks the Issuer overload. With no Issuer and no Tenant-ID, the resolver's
			// default tenant is used, since this endpoint reads neither header.
			tenantCtx = tenantResolver.resolveTenantContext((Issuer) null, null);

		} catch (TenantUnavailableException e) {
			Loggers.SESSION.error("[SS0413] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Validate the OAuth 2.0 bearer access token
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(bearerAccessToken);

		assert bearerAccessToken != null;

		// Either flag turns on async mode, the query parameter or the form field. Both have a
		// default value, so neither is ever null when unboxed here.
		if (async || queryAsync) {
			// Single worker with no queue, a concurrent async purge is rejected
			try {
				// The flags are captured as they are at submit time. The request returns 202
				// before the purge starts or finishes, so the caller never sees a purge failure.
				purgeExecutor.execute(() -> sessionStore.forcePurge(expireSessions, expireIndex, purgeOrphanedIndexKeys));
			} catch (RejectedExecutionException e) {
				// 429 here means only that an async purge is still running; a later retry can
				// succeed.
				return Response.status(Status.TOO_MANY_REQUESTS)
					.type(MediaType.TEXT_PLAIN)
					.entity("Async purge already in progress")
					.build();
			}
			return Response.accepted().build();
		} else {
			// This path runs on the request thread and bypasses purgeExecutor. It is therefore not
			// counted by the one-at-a-time limit on async purges, and it can overlap one.
			sessionStore.forcePurge(expireSessions, expireIndex, purgeOrphanedIndexKeys);
			return Response.noContent().build();
		}
	}
}
