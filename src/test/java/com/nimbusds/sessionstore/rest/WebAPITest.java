package com.nimbusds.sessionstore.rest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The REST API jobs, over HTTP, against the web app as web.xml wires it.
 */
public class WebAPITest {


	static final String TOKEN = "1IIpz1SWtzgYvlRA575kGuqgkMDb7ja5";


	static final String JSON = "application/json";


	static final HttpClient HTTP = HttpClient.newHttpClient();


	static Server single;


	static Server multi;


	@BeforeAll
	static void startServers() throws Exception {
		// a secondary API token, as a system property override
		System.setProperty("sessionStore.apiAccessTokenSHA256.second", "28e97eccb03185f3788aa623f71336bc932fcee8fe0dc0a4a5568bb152478bdd");
		single = startServer();
		System.clearProperty("sessionStore.apiAccessTokenSHA256.second");
		System.setProperty("tenants.configurationFile", "src/test/resources/multi-tenant.properties");
		multi = startServer();
		System.clearProperty("tenants.configurationFile");
	}


	@AfterAll
	static void stopServers() throws Exception {
		single.stop();
		multi.stop();
	}


	static Server startServer() throws Exception {
		Server server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		return server;
	}


	static HttpResponse<String> send(final Server server, final String method, final String path,
					 final String contentType, final String body, final String... headers)
		throws Exception {

		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path))
			.method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		for (int i = 0; i < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}


	static HttpResponse<String> send(final String method, final String path, final String contentType, final String body, final String... headers)
		throws Exception {

		String[] all = new String[headers.length + 2];
		all[0] = "Authorization";
		all[1] = "Bearer " + TOKEN;
		System.arraycopy(headers, 0, all, 2, headers.length);
		return send(single, method, path, contentType, body, all);
	}


	static String add(final String sessionJSON, final String... headers) throws Exception {
		HttpResponse<String> r = send("POST", "/sessions", JSON, sessionJSON, headers);
		assertEquals(201, r.statusCode(), r.body());
		return r.headers().firstValue("SID").orElseThrow();
	}


	static JSONObject get(final String sid) throws Exception {
		HttpResponse<String> r = send("GET", "/sessions", null, null, "SID", sid);
		return r.statusCode() == 200 ? (JSONObject) JSONValue.parse(r.body()) : null;
	}


	static JSONObject parseObject(final HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
		return (JSONObject) JSONValue.parse(r.body());
	}


	@Test
	void start() throws Exception {
		HttpResponse<String> r = send(single, "GET", "/", null, null);
		assertEquals(200, r.statusCode());
		assertEquals("", r.body());
	}


	@Test
	void apiToken() throws Exception {
		assertEquals(401, send(single, "GET", "/sessions/count", null, null).statusCode());
		HttpResponse<String> r = send(single, "GET", "/sessions/count", null, null, "Authorization", "Bearer wrong");
		assertEquals(401, r.statusCode());
		assertTrue(r.headers().firstValue("WWW-Authenticate").orElseThrow().contains("invalid_token"));
		assertEquals(200, send(single, "GET", "/sessions/count", null, null, "Authorization", "Bearer aztuSsVQ8q3h8SXxE5eUSvKg4AfCADnK").statusCode());
	}


	@Test
	void addAndGet() throws Exception {
		String sid = add("{\"sub\":\"alice\",\"acr\":\"1\",\"amr\":[\"pwd\"]}");
		JSONObject session = get(sid);
		assertEquals("alice", session.get("sub"));
		assertEquals(List.of("pwd"), session.get("amr"));
		// tenant time defaults applied
		assertEquals(259200L, ((Number) session.get("max_life")).longValue());

		// an unknown or tampered SID
		assertNull(get("AAAAAAAAAAAAAAAAAAAAAA.AAAA"));
		int hmac = sid.indexOf('.') + 1;
		String tampered = sid.substring(0, hmac) + (sid.charAt(hmac) == 'A' ? 'B' : 'A') + sid.substring(hmac + 1);
		assertEquals(404, send("GET", "/sessions", null, null, "SID", tampered).statusCode());
	}


	@Test
	void addWithSIDKeyAndLegacySID() throws Exception {
		String sid = add("{\"sub\":\"bob\"}", "SID-Key", "c2lkLWtleS1vZi1ib2ItMQ");
		assertTrue(sid.startsWith("c2lkLWtleS1vZi1ib2ItMQ."));
		assertEquals("bob", get(sid).get("sub"));

		HttpResponse<String> r = send("POST", "/sessions", JSON, "{\"sub\":\"bob\"}", "SID-Key", "c2lkLWtleS1vZi1ib2ItMQ");
		assertEquals(409, r.statusCode());
		assertEquals("session_id_collision", parseError(r));

		String legacy = add("{\"sub\":\"bob\"}", "Legacy-SID", "bGVnYWN5LXNpZC0x");
		assertTrue(legacy.startsWith("bGVnYWN5LXNpZC0x."));
		assertEquals(2, Integer.parseInt(send("GET", "/sessions/count?subject=bob", null, null).body()));
	}


	static String parseError(final HttpResponse<String> r) {
		return (String) ((JSONObject) JSONValue.parse(r.body())).get("error");
	}


	@Test
	void addInvalid() throws Exception {
		assertEquals(400, send("POST", "/sessions", JSON, "{\"acr\":\"1\"}").statusCode());
		assertEquals(400, send("POST", "/sessions", JSON, "not json").statusCode());
		assertEquals(400, send("POST", "/sessions", JSON, "{\"sub\":\"x\",\"ctx\":\"other\"}").statusCode());
	}


	@Test
	void quotaClosesOldestSession() throws Exception {
		String oldest = add("{\"sub\":\"carol\",\"creation_time\":" + (System.currentTimeMillis() / 1000 - 600) + "}");
		for (int i = 0; i < 5; i++) {
			add("{\"sub\":\"carol\"}");
		}
		assertNull(get(oldest));
		assertEquals("5", send("GET", "/sessions/count?subject=carol", null, null).body());
	}


	@Test
	void getBySubject() throws Exception {
		String web = add("{\"sub\":\"dave\"}");
		String nia = add("{\"sub\":\"dave\",\"ctx\":\"NIA\"}");

		JSONObject all = parseObject(send("GET", "/sessions?subject=dave", null, null));
		assertEquals(2, all.size());
		assertTrue(all.containsKey(web) && all.containsKey(nia));

		JSONObject niaOnly = parseObject(send("GET", "/sessions?subject=dave&ctx=NIA", null, null));
		assertEquals(List.of(nia), List.copyOf(niaOnly.keySet()));

		JSONObject everything = parseObject(send("GET", "/sessions", null, null));
		assertEquals("dave", ((JSONObject) everything.get(web)).get("sub"));
		assertEquals(Integer.toString(everything.size()), send("GET", "/sessions/count", null, null).body());
	}


	@Test
	void end() throws Exception {
		String sid = add("{\"sub\":\"erin\"}");
		JSONObject ended = parseObject(send("DELETE", "/sessions", null, null, "SID", sid));
		assertEquals("erin", ended.get("sub"));
		assertNull(get(sid));
		assertEquals(404, send("DELETE", "/sessions", null, null, "SID", sid).statusCode());

		String s1 = add("{\"sub\":\"erin\"}");
		add("{\"sub\":\"erin\"}");
		JSONObject bySubject = parseObject(send("DELETE", "/sessions?subject=erin", null, null));
		assertEquals(2, bySubject.size());
		assertTrue(bySubject.containsKey(s1));
		assertEquals("0", send("GET", "/sessions/count?subject=erin", null, null).body());

		assertEquals(400, send("DELETE", "/sessions", null, null).statusCode());
	}


	@Test
	void endAll() throws Exception {
		String sid = add("{\"sub\":\"frank\"}");
		JSONObject ended = parseObject(send("DELETE", "/sessions?all=true", null, null));
		assertTrue(ended.containsKey(sid));
		assertEquals("0", send("GET", "/sessions/count", null, null).body());

		add("{\"sub\":\"frank\"}");
		assertEquals(204, send("DELETE", "/sessions?all=true&quiet=true", null, null).statusCode());
		assertEquals("0", send("GET", "/sessions/count", null, null).body());
		assertEquals("[]", send("GET", "/subjects", null, null).body());
	}


	@Test
	void updateSubjectAuth() throws Exception {
		String sid = add("{\"sub\":\"gina\"}");
		assertEquals(204, send("PUT", "/sessions/subject-auth-life", "text/plain", "60", "SID", sid).statusCode());
		assertEquals(60L, ((Number) get(sid).get("auth_life")).longValue());
		assertEquals(400, send("PUT", "/sessions/subject-auth-life", "text/plain", "sixty", "SID", sid).statusCode());
		assertEquals(400, send("PUT", "/sessions/subject-auth-life", "text/plain", "60").statusCode());
		assertEquals(404, send("PUT", "/sessions/subject-auth-life", "text/plain", "60", "SID", "AAAA.AAAA").statusCode());

		assertEquals(204, send("PUT", "/sessions/subject-auth", JSON, "{\"sub\":\"gina\",\"acr\":\"2\"}", "SID", sid).statusCode());
		assertEquals("2", get(sid).get("acr"));
		assertEquals(404, send("PUT", "/sessions/subject-auth", JSON, "{\"sub\":\"other\"}", "SID", sid).statusCode());
	}


	@Test
	void claimsAndData() throws Exception {
		String sid = add("{\"sub\":\"hank\"}");
		assertEquals(204, send("PUT", "/sessions/claims", JSON, "{\"email\":\"h@example.com\"}", "SID", sid).statusCode());
		assertEquals(204, send("PUT", "/sessions/data", JSON, "{\"n\":1}", "SID", sid).statusCode());
		JSONObject session = get(sid);
		assertEquals("h@example.com", ((JSONObject) session.get("claims")).get("email"));
		assertEquals(1L, ((Number) ((JSONObject) session.get("data")).get("n")).longValue());

		assertEquals(204, send("DELETE", "/sessions/claims", null, null, "SID", sid).statusCode());
		assertEquals(204, send("DELETE", "/sessions/data", null, null, "SID", sid).statusCode());
		session = get(sid);
		assertNull(session.get("claims"));
		assertNull(session.get("data"));
	}


	@Test
	void subjects() throws Exception {
		add("{\"sub\":\"ivan\"}");
		add("{\"sub\":\"ivan\"}");
		HttpResponse<String> r = send("GET", "/subjects", null, null);
		assertEquals(200, r.statusCode());
		JSONArray subjects = (JSONArray) JSONValue.parse(r.body());
		assertEquals(1, subjects.stream().filter("ivan"::equals).count());
		assertEquals(Integer.toString(subjects.size()), send("GET", "/subjects/count", null, null).body());
	}


	@Test
	void purge() throws Exception {
		String form = "application/x-www-form-urlencoded";
		assertEquals(204, send("POST", "/purge", form, "orphaned_index_keys=true").statusCode());
		assertEquals(202, send("POST", "/purge?async=true", form, "").statusCode());
	}


	@Test
	void multiTenant() throws Exception {
		HttpResponse<String> r = send(multi, "POST", "/sessions", JSON, "{\"sub\":\"alice\"}", "Authorization", "Bearer tenant-a-token", "Tenant-ID", "a");
		assertEquals(201, r.statusCode());
		String sid = r.headers().firstValue("SID").orElseThrow();

		// picked by issuer, the tenant's token
		assertEquals(200, send(multi, "GET", "/sessions", null, null, "Authorization", "Bearer tenant-a-token", "Issuer", "https://a.example.com", "SID", sid).statusCode());
		assertEquals(401, send(multi, "GET", "/sessions", null, null, "Authorization", "Bearer tenant-b-token", "Tenant-ID", "a", "SID", sid).statusCode());
		// not seen from the other tenant
		assertEquals(404, send(multi, "GET", "/sessions", null, null, "Authorization", "Bearer tenant-b-token", "Tenant-ID", "b", "SID", sid).statusCode());
		assertEquals("0", send(multi, "GET", "/sessions/count", null, null, "Authorization", "Bearer tenant-b-token", "Tenant-ID", "b").body());

		// tenant a denies logins past its quota of 1
		r = send(multi, "POST", "/sessions", JSON, "{\"sub\":\"alice\"}", "Authorization", "Bearer tenant-a-token", "Tenant-ID", "a");
		assertEquals(409, r.statusCode());
		assertEquals("exhausted_session_quota", parseError(r));

		assertEquals(400, send(multi, "GET", "/sessions/count", null, null, "Authorization", "Bearer tenant-a-token", "Tenant-ID", "c").statusCode());
		assertEquals(400, send(multi, "GET", "/sessions/count", null, null, "Authorization", "Bearer tenant-a-token").statusCode());
		assertEquals(400, send(multi, "POST", "/purge", "application/x-www-form-urlencoded", "", "Authorization", "Bearer tenant-a-token", "Tenant-ID", "a").statusCode());
	}
}
