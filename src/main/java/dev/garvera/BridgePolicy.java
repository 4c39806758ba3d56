/*
 * Stateless checks that gate accepting a pairing file and running a bridge command.
 */
package dev.garvera;

public final class BridgePolicy {
	private BridgePolicy() {}

	public static boolean validPair(int port, String token) {
		// Port must be 1024 or above, and token exactly 64 lowercase hex characters.
		return port >= 1024 && port <= 65_535 && token != null && token.matches("[a-f0-9]{64}");
	}

	public static boolean mayRunCommand(boolean singleplayer, boolean configAllows, boolean appAllows, String command) {
		// All three switches must be true; the command must be nonblank, single-line and at most
		// 256 characters.
		return singleplayer && configAllows && appAllows && command != null && !command.isBlank()
				&& command.length() <= 256 && command.indexOf('\n') < 0 && command.indexOf('\r') < 0;
	}
}
