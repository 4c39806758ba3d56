package dev.garvera;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public final class BridgeClient implements ClientModInitializer {
	/**
	 * Immutable snapshot of one valid pairing file; reload replaces the whole reference, and poll
	 * and ack work on the snapshot passed to them.
	 */
	private record Pair(int port, String token, boolean allowCommands, boolean showTimer) {}

	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("garvera-bridge.json");
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
	/**
	 * Set while a poll request or its client-thread handling is outstanding; each exit path in
	 * poll clears it, otherwise polling would stop.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();
	/**
	 * Job ids already run, in insertion order and capped at 500 by evicting the oldest; an id seen
	 * again is acknowledged without running again.
	 */
	private final LinkedHashSet<String> handled = new LinkedHashSet<>();
	private Pair pair;
	/**
	 * Volatile because the HTTP completion thread, the client thread and the status command all
	 * touch it.
	 */
	private volatile String status = "Export your pairing file from GarveRa first.";
	private int ticks;
	/**
	 * Epoch millis until which the timer display is held off so a job message stays visible.
	 */
	private long holdMessageUntil;

	/**
	 * Remaining millis as of wall-clock time timerSampleAt, so the display can count down between
	 * polls.
	 */
	private long timerSampleAt;
	private long timerRemaining;
	private String timerLabel = "RiftClock";
	private String timerStatus = "idle";

	@Override
	public void onInitializeClient() {
		reload();

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
				dispatcher.register(ClientCommandManager.literal("garvera")
						.then(ClientCommandManager.literal("status")
								.executes(context -> {
									context.getSource().sendFeedback(class_2561.method_43470("GarveRa · " + status));
									return 1;
								}))
						.then(ClientCommandManager.literal("reload")
								.executes(context -> {
									reload();
									context.getSource().sendFeedback(class_2561.method_43470("GarveRa · " + status));
									return 1;
								}))
				)
		);

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			ticks++;
			// Rereading picks up a newly exported file without a restart; an invalid file clears
			// pair and stops polling.
			if (ticks % 100 == 0) {
				reload();
			}
			if (ticks % 20 == 0 && pair != null) {
				poll(client, pair);
			}

			if (ticks % 20 == 0 && pair != null && pair.showTimer() && client.field_1724 != null
					&& System.currentTimeMillis() >= holdMessageUntil
					&& (timerStatus.equals("running") || timerStatus.equals("paused"))) {
				// While running, time elapsed since the sample is subtracted; paused keeps the
				// sampled value; the result is clamped at zero.
				long left = Math.max(0, timerRemaining - (timerStatus.equals("running")
						? System.currentTimeMillis() - timerSampleAt : 0));
				// Rounds up to whole seconds, so 61500 ms gives 62 s, shown as 01:02, and 1 ms
				// still shows 00:01.
				long seconds = (left + 999) / 1000;
				client.field_1724.method_7353(class_2561.method_43470("◷ " + timerLabel + "  "
						+ String.format("%02d:%02d", seconds / 60, seconds % 60)
						+ (timerStatus.equals("paused") ? "  · PAUSED" : "")), true);
			}
		});
	}

	private void reload() {
		try {
			if (!Files.exists(FILE)) {
				pair = null;
				status = "Pairing file missing: config/garvera-bridge.json";
				return;
			}
			JsonObject json = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
			// A missing showTimer means true, while a missing or non-boolean
			// allowSingleplayerCommands means false.
			Pair next = new Pair(integer(json, "port", 21783), string(json, "token", ""),
					bool(json, "allowSingleplayerCommands"),
					!json.has("showTimer") || bool(json, "showTimer"));
			if (!BridgePolicy.validPair(next.port(), next.token())) {
				pair = null;
				status = "Invalid port or pairing code. Export the JSON again.";
				return;
			}
			// On success status is left unchanged; the next poll sets it.
			pair = next;
		} catch (Exception ignored) {
			pair = null;
			status = "Could not read the pairing JSON. Export it again from GarveRa.";
		}
	}

	private HttpRequest.Builder request(Pair config, String endpoint) {
		// Only loopback is contacted, with a 3-second request timeout on top of the 2-second
		// connect timeout, and the token sent as a bearer header.
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + config.port() + endpoint))
				.timeout(Duration.ofSeconds(3))
				.header("Authorization", "Bearer " + config.token())
				.header("Content-Type", "application/json");
	}

	private void poll(class_310 client, Pair config) {
		// Skips this tick if the previous poll is unfinished, so slow responses never pile up.
		if (!busy.compareAndSet(false, true)) return;
		http.sendAsync(request(config, "/bridge/poll").GET().build(), HttpResponse.BodyHandlers.ofString())
				.whenComplete((response, error) -> {
					if (error != null) {
						status = "App unavailable. Open GarveRa and check its port.";
						busy.set(false);
						return;
					}
					if (response.statusCode() != 200) {
						status = "Pairing rejected. Export a fresh pairing file.";
						busy.set(false);
						return;
					}
					try {
						// Parsing runs on the HTTP thread; the payload is applied on the client
						// thread via client.execute, and busy stays set until that task ends.
						JsonObject payload = JsonParser.parseString(response.body()).getAsJsonObject();
						client.execute(() -> {
							try {
								status = "Connected · " + (client.method_1542() ? "single-player" : "multiplayer / local effects only");

								if (payload.has("timer")) {
									JsonObject timer = payload.getAsJsonObject("timer");
									timerStatus = string(timer, "status", "idle");
									// A timer without remainingMs throws, which skips the rest of
									// the payload, jobs included, and sets status.
									timerRemaining = timer.get("remainingMs").getAsLong();
									timerSampleAt = System.currentTimeMillis();
									timerLabel = string(timer.getAsJsonObject("config"), "label", "RiftClock");
								}

								// Without field_1724 the jobs are neither run nor acknowledged
								// here.
								if (client.field_1724 == null) return;
								for (var element : payload.getAsJsonArray("jobs")) {
									JsonObject job = element.getAsJsonObject();
									String id = string(job, "id", "");
									if (handled.contains(id)) {
										ack(config, id, "Already handled");
										continue;
									}
									// Evicts the oldest id before adding, holding the set at 500.
									if (handled.size() >= 500) handled.remove(handled.iterator().next());
									handled.add(id);
									// When the app reports enabled as false, jobs are still marked
									// handled and acknowledged, but not run.
									String result = bool(payload, "enabled")
											? apply(client, job, bool(payload, "allowCommands"))
											: "Bridge disabled in app";
									ack(config, id, result);
								}
							} catch (Exception ignored) {
								status = "Could not apply the latest bridge response.";
							} finally {
								busy.set(false);
							}
						});
					} catch (Exception ignored) {
						status = "Unexpected response from GarveRa.";
						busy.set(false);
					}
				});
	}

	/**
	 * Dispatches on the job type, defaulting to message; the returned text becomes the ack
	 * message.
	 */
	private String apply(class_310 client, JsonObject job, boolean appAllowsCommands) {
		String type = string(job, "type", "message");
		String text = string(job, "text", "GarveRa");
		if (type.equals("message")) {
			client.field_1724.method_7353(class_2561.method_43470(text), true);
			// Holds the timer display off for 4 seconds so the next timer update does not
			// overwrite this message.
			holdMessageUntil = System.currentTimeMillis() + 4_000;
			return "Local HUD message shown";
		}
		if (type.equals("sound")) {
			client.field_1724.method_5783(class_3417.field_14627, 0.8f, 1.2f);
			return "Local sound played";
		}
		if (type.equals("sparkles")) {
			if (client.field_1687 != null) {
				for (int i = 0; i < 24; i++) {
					// 24 steps of pi/12 make a full circle of radius 1.4 around field_1724's
					// coordinates, 1.2 above them.
					double angle = i * Math.PI / 12;
					client.field_1687.method_8406(class_2398.field_11207,
							client.field_1724.method_23317() + Math.cos(angle) * 1.4,
							client.field_1724.method_23318() + 1.2, client.field_1724.method_23321() + Math.sin(angle) * 1.4,
							0, 0.03, 0);
				}
			}
			return "Local cosmetic sparkles shown";
		}
		if (type.equals("command")) {
			// Removes one leading slash, so "/time set day" and "time set day" are treated alike.
			String command = string(job, "command", "").replaceFirst("^/", "");
			// Reads the current pair, not the poll's config, so a reload that disables commands
			// applies at once.
			if (pair != null && BridgePolicy.mayRunCommand(client.method_1542(), pair.allowCommands(), appAllowsCommands, command)) {
				if (client.method_1562() != null) {
					// Runs as the Minecraft client player; vanilla permission checks still apply.
					client.method_1562().method_45730(command);
				}
				return "Command sent to your single-player world; Minecraft permission checks apply";
			}
			return "Command blocked · single-player and both command switches are required";
		}
		return "Unknown action ignored";
	}

	/**
	 * Sends the result without waiting for a reply; any failure is swallowed.
	 */
	private void ack(Pair config, String id, String message) {
		JsonObject payload = new JsonObject();
		payload.addProperty("id", id);
		payload.addProperty("message", message);
		http.sendAsync(request(config, "/bridge/ack")
				.POST(HttpRequest.BodyPublishers.ofString(payload.toString())).build(),
				HttpResponse.BodyHandlers.discarding())
				.exceptionally(error -> null);
	}

	/**
	 * Returns the fallback for a missing key, JSON null or wrong type, since any exception is
	 * caught; bool's fallback is false.
	 */
	private static String string(JsonObject object, String key, String fallback) {
		try { return object.get(key).getAsString(); } catch (Exception ignored) { return fallback; }
	}

	private static int integer(JsonObject object, String key, int fallback) {
		try { return object.get(key).getAsInt(); } catch (Exception ignored) { return fallback; }
	}

	private static boolean bool(JsonObject object, String key) {
		try { return object.get(key).getAsBoolean(); } catch (Exception ignored) { return false; }
	}
}
