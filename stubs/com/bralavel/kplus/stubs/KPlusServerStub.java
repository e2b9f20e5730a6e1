/*
 * Stand-in for the KPlus SDK server: a game's server, which is not rebuilt here. A plain HTTPS
 * server, started in-process on port 443 of this machine, that answers the SDK's login and tips
 * requests from what they carry. stubs/hosts points the server names of KPlusConfig at it; its
 * certificate is the javax.net.ssl.keyStore that the build makes and the tests also trust.
 */
package com.bralavel.kplus.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class KPlusServerStub {

	/** The stand-in's own pages: the notice page and one custom page, under its id. */
	public static final String NOTICE_PATH = "/front/full/notice";
	public static final String CUSTOM_ID = "1001";
	public static final String CUSTOM_PATH = "/front/full/custom?id=" + CUSTOM_ID;

	private static final String COOKIE = "KPSESSION";

	private final HttpsServer server;
	private final int eachtime;
	/** session id -> usrID of each login it answered */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** false: a login answers without setting the session cookie */
	public boolean sessionCookie = true;

	/** Starts the stand-in on port 443, telling the SDK to refresh the tips every eachtime seconds. */
	public KPlusServerStub(int eachtime) throws IOException, GeneralSecurityException {
		this.eachtime = eachtime;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/front/full/login", this::login);
		server.createContext("/front/full/tips", this::tips);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		for (String name : new String[] { "appID", "srv", "srvz", "usrID", "time", "sign" }) {
			String value = query.get(name);
			if (value == null || value.isEmpty() || value.equals("null")) {
				answer(exchange, "{\"res\":\"fail\"}");
				return;
			}
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, query.get("usrID"));
		if (sessionCookie) {
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
		}
		answer(exchange, "{\"res\":\"success\",\"notice\":\"" + NOTICE_PATH + "\",\"eachtime\":" + eachtime
				+ ",\"icons\":{\"" + CUSTOM_ID + "\":\"" + CUSTOM_PATH + "\"}}");
	}

	private void tips(HttpExchange exchange) throws IOException {
		String user = null;
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
					user = sessions.get(kv[1]);
				}
			}
		}
		answer(exchange, user == null ? "" : "Welcome back, " + user + "! Tonight's event starts at 20:00.");
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
