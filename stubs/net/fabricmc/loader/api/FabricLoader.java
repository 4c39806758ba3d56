// Stand-in for Fabric Loader: only the config folder the mod asks for.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
	// The host sets this before any mod class loads.
	public static Path gameDir = Path.of("run");

	public static FabricLoader getInstance() {
		return new FabricLoader();
	}

	public Path getConfigDir() {
		return gameDir.resolve("config");
	}
}
