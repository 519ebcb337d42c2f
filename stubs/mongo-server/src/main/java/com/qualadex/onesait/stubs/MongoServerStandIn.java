// Stand-in for the MongoDB server the notification service uses: mongo-java-server keeping every database in memory.
// Run: java -jar stubs/mongo-server/target/mongo-server-stub-1.0.0.jar [port]  (default localhost:27017).
package com.qualadex.onesait.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStandIn {

	public static void main(String[] args) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.out.println("MongoDB stand-in on " + server.getConnectionString());
	}
}
