/*
 * Exercises the mod end to end against a stub game and a stub app. start() boots both, and each
 * test edits the pairing file through pair(), types jobs or settings into the app, then ticks the
 * game until the expected text shows up in the captured standard output. tick() clears that
 * capture before ticking, so each check sees only the output of its own ticks, and send() and
 * status() add an assertion on top. The config file, the app's queue and settings, and the game's
 * fields all carry over between tests, so most tests begin by rewriting the pairing file.
 */
package dev.garvera;

import static dev.garvera.BridgePolicy.mayRunCommand;
import static dev.garvera.BridgePolicy.validPair;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.BridgeApp;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The game and the mod start once per JVM (their events and the pairing file's path are static), so
// these tests share one game, ticked by the test, and one app.
class BridgeClientTest {
	/**
	 * Receives everything the game stub, the mod and the app print once start() redirects
	 * System.out.
	 */
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
	private static final Path CONFIG = Path.of("target/game/config/garvera-bridge.json");
	private static class_310 client;
	private static BridgeApp app;
	/**
	 * The file exactly as the app first wrote it, with its real port and 64-hex token; pair()
	 * always edits this text, never the current file, so edits do not stack.
	 */
	private static String exported;

	@BeforeAll
	static void start() throws Exception {
		// Autoflush pushes each println into OUT at once, so tick() can poll for it while the
		// app's HTTP thread also prints.
		System.setOut(new PrintStream(OUT, true, UTF_8));
		client = class_310.start(Path.of("target/game"));
		app = new BridgeApp(freePort(), CONFIG);
		exported = Files.readString(CONFIG);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose an unused port, and the socket closes on return; the
		// number is either bound again by the app or, in the status test, left with nothing
		// listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Writes the app's pairing file with one regex edit, and reloads. */
	private static void pair(String regex, String replacement) throws Exception {
		Files.writeString(CONFIG, exported.replaceAll(regex, replacement));
		client.type("/garvera reload");
	}

	/** Ticks until the output holds text or n ticks have run. */
	private static String tick(int n, String text) throws Exception {
		OUT.reset();
		String out;
		// The output is checked before every tick, so at most n ticks run, with 5 ms sleeps giving
		// the mod and the app's HTTP thread time between ticks; an empty text is found at once and
		// no tick runs.
		for (int i = 0; !(out = OUT.toString(UTF_8)).contains(text) && i++ < n; Thread.sleep(5)) client.tick();
		return out;
	}

	/** Types a line into the app, ' standing for ", and ticks until the output holds expected. */
	private static String send(String line, String expected) throws Exception {
		app.type(line.replace('\'', '"'));
		String out = tick(2000, expected);
		assertTrue(out.contains(expected), out);
		return out;
	}

	private static void status(String expected) throws Exception {
		String line = "[chat] GarveRa · " + expected;
		// Each round ticks up to 20 times and only then retypes /garvera status, up to 60 rounds,
		// since the reported state may trail the file edit; the final assert reads OUT as the last
		// round left it.
		for (int i = 0; i < 60 && !tick(20, line).contains(line); i++) client.type("/garvera status");
		assertTrue(OUT.toString(UTF_8).contains(line), line);
	}

	@Test
	void policyNeedsAFullPairAndAllThreeSwitchesForOneShortCommandLine() {
		String token = "0123456789abcdef".repeat(4);
		// Port 1024 and 65 535 with a 64-character lowercase hex token pass, and so does a
		// 256-character command when all three switches are on.
		assertTrue(validPair(1024, token) && validPair(65_535, token) && mayRunCommand(true, true, true, "x".repeat(256)));
		assertFalse(validPair(1023, token) || validPair(65_536, token) || validPair(2000, token.toUpperCase())
				|| validPair(2000, token.substring(1)) || validPair(2000, null));
		// Any one switch off, a blank command, 257 characters, or a CR or LF inside is enough to
		// refuse.
		assertFalse(mayRunCommand(false, true, true, "seed") || mayRunCommand(true, false, true, "seed")
				|| mayRunCommand(true, true, false, "seed") || mayRunCommand(true, true, true, " ")
				|| mayRunCommand(true, true, true, "x".repeat(257)) || mayRunCommand(true, true, true, "a\rb")
				|| mayRunCommand(true, true, true, "a\nb"));
	}

	@Test
	void statusFollowsThePairingFileAndItsEdits() throws Exception {
		Files.deleteIfExists(CONFIG);
		client.type("/garvera reload");
		status("Pairing file missing: config/garvera-bridge.json");
		// Replacing the 64-hex token with ten digits makes the pair invalid.
		pair("[a-f0-9]{64}", "0123456789");
		status("Invalid port or pairing code.");
		// The exported JSON has one closing brace; removing it leaves text that cannot be parsed.
		pair("}", "");
		status("Could not read the pairing JSON.");
		// No reload typed: the 100-tick reload picks the fixed file up.
		Files.writeString(CONFIG, exported);
		status("Connected · single-player");
		// A well-formed token that is not the app's, so the app answers 401.
		pair("[a-f0-9]{64}", "f".repeat(64));
		status("Pairing rejected.");
		// A freshly closed port from freePort() has nothing listening on it.
		pair("\"port\":\\d+", "\"port\":" + freePort());
		status("App unavailable.");
	}

	@Test
	void localJobsShowTheirEffectOnceAndAreAcked() throws Exception {
		// An empty regex matches between characters and inserts nothing, so this rewrites the
		// exported file unchanged and reloads.
		pair("", "");
		// The same id twice: the first run plays the sound, the second is only acked.
		assertTrue(send("{'id':'s','type':'sound'}", "ack s: Local sound played").contains("[sound] field_14627"));
		assertFalse(send("{'id':'s','type':'sound'}", "ack s: Already handled").contains("[sound]"));
		String out = send("{'type':'sparkles'}", "Local cosmetic sparkles shown");
		// Splitting on [particle] yields one piece more than there are matches, so 25 pieces mean
		// 24 particle lines.
		assertTrue(out.split("\\[particle]").length == 25, out);
		// The stub player stands at 0.5, 64, 0.5, so this expects a particle at about 0.99, 1.20,
		// 0.99 from it.
		assertTrue(out.contains("at 1.49 65.20 1.49"), out);
		send("{'id':'u','type':'dance'}", "ack u: Unknown action ignored");
	}

	/** The app sends /seed under this job id; true if the game ran it. */
	private static boolean seed(String id) throws Exception {
		// The expected text matches any ack for this id, so the result only tells whether the game
		// printed the command.
		return send("{'id':'" + id + "','type':'command','command':'/seed'}", "ack " + id + ": Command ").contains("[command] /seed");
	}

	@Test
	void commandRunsOnlyInSinglePlayerWithBothSwitchesOn() throws Exception {
		pair("", "");
		app.type("allowCommands true");
		// The app allows commands, but the pairing file still says allowSingleplayerCommands
		// false.
		assertFalse(seed("file"));
		// That setting holds the only false in the exported file.
		pair("false", "true");
		assertTrue(seed("c"));
		client.singleplayer = false;
		assertFalse(seed("mp"));
		client.singleplayer = true;
		app.type("allowCommands false");
		assertFalse(seed("app"));
	}

	@Test
	void disabledAndPlayerlessJobsAreNotApplied() throws Exception {
		pair("", "");
		app.type("enabled false");
		assertFalse(send("{'id':'off','type':'sound'}", "ack off: Bridge disabled in app").contains("[sound]"));
		app.type("enabled true");
		// Without a player the job stays queued and unacked; once a player returns, the sound
		// plays and the ack follows.
		client.field_1724 = null;
		app.type("{\"id\":\"np\",\"type\":\"sound\"}");
		assertFalse(tick(100, "ack np").contains("ack np"));
		client.field_1724 = new class_310.Player();
		assertTrue(tick(2000, "ack np").contains("[sound]"));
	}

	@Test
	void timerCountsDownPausesAndGivesWayToAMessage() throws Exception {
		// 'true}' occurs only at the end of the exported JSON, so this turns showTimer off.
		pair("true}", "false}");
		assertFalse(send("timer 90 Boss", "").contains("◷") || tick(60, "◷").contains("◷"));
		pair("", "");
		// Waits until 01:28 of the 90 seconds remains on the bar.
		assertTrue(tick(2000, "◷ Boss  01:28").contains("[action bar] ◷ Boss  01:28"));
		send("pause", "  · PAUSED");
		assertTrue(send("{'id':'m','type':'message','text':'Hi'}", "ack m: Local HUD message shown").contains("[action bar] Hi"));
		// After the message, no timer line appears for 60 ticks.
		assertFalse(tick(60, "◷").contains("◷"), "held for 4 s");
	}
}
