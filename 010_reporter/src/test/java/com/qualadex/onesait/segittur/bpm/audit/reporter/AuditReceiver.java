/*
 * Runs a JDK HttpServer on a free localhost port; each request to the insert path is parsed as
 * JSON into a queue and answered 200 with no body. Tests pass url() to the code under test, then
 * take records in arrival order with next, which returns null when the wait runs out.
 */
package com.qualadex.onesait.segittur.bpm.audit.reporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Local HTTP endpoint that keeps the audit records the listener posts. */
class AuditReceiver {

	private final BlockingQueue<JsonNode> records = new LinkedBlockingQueue<>();
	private final HttpServer server;

	AuditReceiver() throws Exception {
		// Port 0 lets the system pick the port; url() reads the actual one back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/audit/api/insert", ex -> {
			records.add(new ObjectMapper().readTree(ex.getRequestBody()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
	}

	String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/audit/api/insert";
	}

	JsonNode next(long millis) throws InterruptedException {
		return records.poll(millis, TimeUnit.MILLISECONDS);
	}
}
