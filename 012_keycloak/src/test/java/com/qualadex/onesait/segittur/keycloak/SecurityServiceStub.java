package com.qualadex.onesait.segittur.keycloak;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the Security service at SECURITY_SERVICES_URL (set by surefire to
 * http://localhost:18086/security-services): answers every request with the given status and body and
 * keeps the last path asked for and the client ports of the connections used.
 */
public final class SecurityServiceStub implements AutoCloseable {

	public volatile String lastPath;
	public final Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public SecurityServiceStub(int status, String body) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 18086), 0);
		server.createContext("/security-services", exchange -> {
			lastPath = exchange.getRequestURI().getRawPath();
			clientPorts.add(exchange.getRemoteAddress().getPort());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
