// Stand-in for Brigadier's dispatcher: walks the registered literals word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
	private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

	public void register(LiteralArgumentBuilder<S> command) {
		root.then(command);
	}

	/** Throws where a word matches no literal or the last literal has no command. */
	public int execute(String input, S source) {
		LiteralArgumentBuilder<S> node = root;
		for (String word : input.trim().split(" +")) {
			node = node.children.stream().filter(child -> child.name.equals(word)).findFirst().orElseThrow();
		}
		return node.command.run(new CommandContext<>(source));
	}
}
