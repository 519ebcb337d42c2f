/*
 * Base class for integration tests: it starts the whole application with MockMvc. Before that, it
 * points the MongoDB URI and the audit centralizer URL at servers this class starts itself. The
 * static fields start both servers when the class loads, before Spring builds the context, so
 * standIns can pass their ports on as properties. Subclasses read AUDITS to check what was
 * audited.
 */
package com.qualadex.onesait.notification;

import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The service as started, on MariaDB database notification, with MongoDB served in memory and the audit
 * centralizer answered by a listener that keeps the records it receives.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class StandInsTest {

	static final MongoServer MONGO = new MongoServer(new MemoryBackend());
	/**
	 * bind() takes a free port, and its address feeds the MongoDB URI.
	 */
	static final InetSocketAddress MONGO_ADDRESS = MONGO.bind();
	/**
	 * Written by the listener's server thread and read by test threads, hence a copy-on-write
	 * list.
	 */
	protected static final List<String> AUDITS = new CopyOnWriteArrayList<>();
	static final HttpServer AUDIT = auditListener();

	@Autowired
	protected MockMvc mvc;

	@DynamicPropertySource
	static void standIns(DynamicPropertyRegistry registry) {
		registry.add("spring.data.mongodb.uri", () -> "mongodb://localhost:" + MONGO_ADDRESS.getPort() + "/notification");
		registry.add("audit.centralizer.url", () -> "http://localhost:" + AUDIT.getAddress().getPort() + "/audit/api/insert");
	}

	private static HttpServer auditListener() {
		try {
			// Port 0 lets the system choose a free port; nothing stops this server, so it lives as
			// long as the JVM.
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/audit/api/insert", ex -> {
				AUDITS.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// A length of -1 answers with an empty body.
				ex.sendResponseHeaders(200, -1);
				ex.close();
			});
			server.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
