// Stand-in for the game client (class_310) and the host's part: loads the mod, runs ticks, takes typed
// lines and prints what a player would see and hear.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

public class class_310 {
	public Player field_1724 = new Player();
	public World field_1687 = new World();
	public boolean singleplayer = true;
	private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public boolean method_1542() {
		return singleplayer;
	}

	/**
	 * A new object on every call and never null here, whereas the game gives null while there is
	 * no player.
	 */
	public Connection method_1562() {
		return new Connection();
	}

	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** Calls each client entrypoint named in fabric.mod.json, registers their commands, enters a world. */
	public static class_310 start(Path gameDir) throws Exception {
		FabricLoader.gameDir = gameDir;
		for (JsonElement entry : JsonParser.parseString(new String(class_310.class.getResourceAsStream("/fabric.mod.json")
				.readAllBytes())).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
			((ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
		}
		class_310 client = new class_310();
		ClientCommandRegistrationCallback.EVENT.forEach(callback -> callback.register(client.dispatcher, null));
		return client;
	}

	/** One tick: queued tasks first, then the end-of-tick listeners. */
	public void tick() {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
		ClientTickEvents.END_CLIENT_TICK.forEach(listener -> listener.onEndTick(this));
	}

	/** A line starting with / runs through the command tree on the client thread. */
	public void type(String line) {
		if (line.startsWith("/")) execute(() -> {
			try {
				dispatcher.execute(line.substring(1), text -> System.out.println("[chat] " + text));
			} catch (RuntimeException e) {
				System.out.println("[chat] Unknown command");
			}
		});
	}

	public static void main(String[] args) throws Exception {
		class_310 client = start(Path.of("run"));
		client.singleplayer = !List.of(args).contains("--multiplayer");
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(client::tick, 50, 50, TimeUnit.MILLISECONDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) client.type(line.trim());
		// Ends once the lines already typed have run.
		client.execute(() -> System.exit(0));
	}

	public static final class Player {
		public void method_7353(class_2561 text, boolean actionBar) {
			System.out.println((actionBar ? "[action bar] " : "[chat] ") + text);
		}

		public void method_5783(String sound, float volume, float pitch) {
			System.out.println("[sound] " + sound + " volume " + volume + " pitch " + pitch);
		}

		/**
		 * Fixed coordinates in this stub; in the game these give the player's current x, y and z.
		 */
		public double method_23317() { return 0.5; }

		public double method_23318() { return 64; }

		public double method_23321() { return 0.5; }
	}

	public static final class World {
		/**
		 * Only the name and position are printed and the velocity is ignored, whereas the game
		 * passes it on to the new particle.
		 */
		public void method_8406(String particle, double x, double y, double z, double dx, double dy, double dz) {
			System.out.printf("[particle] %s at %.2f %.2f %.2f%n", particle, x, y, z);
		}
	}

	public static final class Connection {
		public void method_45730(String command) {
			System.out.println("[command] /" + command);
		}
	}
}
