/*
 * Stand-in for the game's score server, which is not rebuilt here. It serves
 * GET /mosquito_highscores.php?mrname=<name>&mrpoints=<points>&mrround=<round> on the JDK's own
 * HTTP server: it keeps the best name and points sent to it (the first one stands until a higher
 * one comes) and answers each request with "name,points," of that best, text/plain in UTF-8.
 * Start: java stubs/ScoreServer.java <port>   (port 0 takes a free one; the line it prints names it)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
	private static String bestName;
	private static int bestPoints;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/mosquito_highscores.php", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] field = pair.split("=", 2);
				query.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
			}
			byte[] reply;
			synchronized (ScoreServer.class) {
				int points = Integer.parseInt(query.getOrDefault("mrpoints", "0"));
				if (bestName == null || points > bestPoints) {
					bestName = query.getOrDefault("mrname", "");
					bestPoints = points;
				}
				reply = (bestName + "," + bestPoints + ",").getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		System.out.println("ScoreServer listening on port " + server.getAddress().getPort());
	}
}
