// Stand-in for Tomcat's manager application, which `webservice` services command: Debian's Tomcat 10
// answers these text commands only under /manager/text, not at /manager/start|stop as the executive
// calls them. A small HTTP server that starts and stops the context paths it is given; no web
// application runs behind them.
package tomcat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers GET /manager/start?path=/NAME and /manager/stop?path=/NAME for a user with Basic
 * authentication, with "OK - ..." or "FAIL - ..." as Tomcat's manager does.
 */
public class TomcatManager {
	private final HttpServer server;
	private final String authorization;
	/** context path to running */
	private final Map<String, Boolean> contexts = new ConcurrentHashMap<String, Boolean>();

	public TomcatManager(int port, String user, String password, String... contextPaths) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		for (String path : contextPaths) {
			contexts.put(path.startsWith("/") ? path : "/" + path, Boolean.FALSE);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/manager/start", exchange -> command(exchange, true));
		server.createContext("/manager/stop", exchange -> command(exchange, false));
		server.start();
	}

	public boolean isRunning(String contextPath) {
		return Boolean.TRUE.equals(contexts.get(contextPath));
	}

	public void stop() {
		server.stop(0);
	}

	private void command(HttpExchange exchange, boolean start) throws IOException {
		// Only the user name and password are checked here; Tomcat's manager also requires the
		// user to have the manager-script role for these text commands.
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Tomcat Manager Application\"");
			reply(exchange, 401, "Unauthorized");
			return;
		}
		String query = exchange.getRequestURI().getQuery();
		String path = (query != null && query.startsWith("path=")) ? query.substring("path=".length()) : null;
		if (path == null || !contexts.containsKey(path)) {
			reply(exchange, 200, "FAIL - No context exists named [" + path + "]");
			return;
		}
		contexts.put(path, start);
		reply(exchange, 200, "OK - " + (start ? "Started" : "Stopped") + " application at context path [" + path + "]");
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Serves the manager on localhost:8080 for user tomcat, password tomcat.
	 *
	 * @param args the context paths of the web applications, e.g. console
	 */
	public static void main(String[] args) throws IOException {
		new TomcatManager(8080, "tomcat", "tomcat", args);
		System.out.println("Tomcat manager stand-in on http://localhost:8080/manager, contexts " + String.join(" ", args));
	}
}
