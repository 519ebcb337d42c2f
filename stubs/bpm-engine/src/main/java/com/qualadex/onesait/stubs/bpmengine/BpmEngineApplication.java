// Stand-in for the BPM engine server: starts the real Camunda 7 engine with its REST API at /engine-rest.
// Plug-ins under com.qualadex.onesait.segittur.bpm.audit (010_reporter, given with -Dloader.path) are scanned,
// so their HistoryEventHandler bean becomes a history event handler of the engine.
package com.qualadex.onesait.stubs.bpmengine;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = { "com.qualadex.onesait.stubs.bpmengine", "com.qualadex.onesait.segittur.bpm.audit" })
public class BpmEngineApplication {

	public static void main(String[] args) {
		SpringApplication.run(BpmEngineApplication.class, args);
	}
}
