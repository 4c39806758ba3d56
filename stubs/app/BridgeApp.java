// Stand-in for the GarveRa desktop app: exports the pairing file, serves poll and ack on loopback,
// queues typed jobs and runs the timer.
package app;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BridgeApp {
	private final String token;
	private final Map<String, JsonObject> jobs = new LinkedHashMap<>();
	private boolean enabled = true;
	private boolean allowCommands;
	private String label = "RiftClock";
	private long timerMs = -1;
	private long startedAt;
	private boolean paused;
	private int nextId;

	public BridgeApp(int port, Path pairingFile) throws IOException {
		token = String.format("%064x", new BigInteger(256, new SecureRandom()));
		Files.createDirectories(pairingFile.toAbsolutePath().getParent());
		Files.writeString(pairingFile, String.format(
				"{\"port\":%d,\"token\":\"%s\",\"allowSingleplayerCommands\":false,\"showTimer\":true}", port, token));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/bridge/", this::handle);
		server.start();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = new byte[0];
		if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.sendResponseHeaders(401, -1);
		} else if (exchange.getRequestURI().getPath().equals("/bridge/ack")) {
			JsonObject ack = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
			String id = ack.get("id").getAsString();
			jobs.remove(id);
			System.out.println("ack " + id + ": " + ack.get("message").getAsString());
			exchange.sendResponseHeaders(200, -1);
		} else {
			long left = remaining();
			// A timer that ran out is idle again.
			body = String.format("{\"enabled\":%b,\"allowCommands\":%b,\"jobs\":%s,\"timer\":{\"status\":\"%s\","
					+ "\"remainingMs\":%d,\"config\":{\"label\":%s}}}", enabled, allowCommands, jobs.values(),
					left == 0 ? "idle" : paused ? "paused" : "running", left, new JsonPrimitive(label)).getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
		}
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private long remaining() {
		return timerMs < 0 ? 0 : Math.max(0, paused ? timerMs : timerMs - (System.currentTimeMillis() - startedAt));
	}

	/** A typed line: a job as JSON, or enabled, allowCommands, timer or pause. */
	public synchronized void type(String line) {
		String[] words = line.trim().split(" +", 3);
		if (line.startsWith("{")) {
			JsonObject job = JsonParser.parseString(line).getAsJsonObject();
			if (!job.has("id")) job.addProperty("id", "job-" + ++nextId);
			jobs.put(job.get("id").getAsString(), job);
		} else if (words[0].equals("enabled")) {
			enabled = Boolean.parseBoolean(words[1]);
		} else if (words[0].equals("allowCommands")) {
			allowCommands = Boolean.parseBoolean(words[1]);
		} else if (words[0].equals("timer")) {
			timerMs = Long.parseLong(words[1]) * 1000;
			label = words.length > 2 ? words[2] : "RiftClock";
			paused = false;
			startedAt = System.currentTimeMillis();
		} else if (words[0].equals("pause")) {
			// Pausing keeps what is left; resuming counts down from it again.
			timerMs = remaining();
			paused = !paused;
			startedAt = System.currentTimeMillis();
		} else {
			throw new IllegalArgumentException(line);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 21783;
		BridgeApp app = new BridgeApp(port, Path.of(args.length > 1 ? args[1] : "run/config/garvera-bridge.json"));
		System.out.println("Serving 127.0.0.1:" + port);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			try {
				app.type(line);
			} catch (RuntimeException e) {
				System.out.println("Not understood: " + line);
			}
		}
		System.exit(0);
	}
}
