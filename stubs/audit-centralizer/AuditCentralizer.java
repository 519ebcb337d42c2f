// Stand-in for the audit centralizer (POST /audit/api/insert) that the Security service, the notification service and the BPM reporter send audit records to.
// Run: java stubs/audit-centralizer/AuditCentralizer.java  (port 8091). POST stores a JSON record in memory; GET returns all received records as a JSON list.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuditCentralizer {
	public static void main(String[] args) throws Exception {
		List<String> records = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8091), 0);
		server.createContext("/audit/api/insert", ex -> {
			int status = 200;
			byte[] out = new byte[0];
			if ("POST".equals(ex.getRequestMethod())) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
				if (body.startsWith("{") && body.endsWith("}")) {
					records.add(body);
					System.out.println("audit record: " + body);
				} else {
					status = 400;
				}
			} else if ("GET".equals(ex.getRequestMethod())) {
				out = ("[" + String.join(",", records) + "]").getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json");
			} else {
				status = 405;
			}
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		System.out.println("audit centralizer stand-in on http://localhost:8091/audit/api/insert");
	}
}
