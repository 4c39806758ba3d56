// Stand-in for Brigadier's literal builder; it is its own tree node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import java.util.ArrayList;
import java.util.List;

public class LiteralArgumentBuilder<S> {
	public final String name;
	public final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();
	public Command<S> command;

	public LiteralArgumentBuilder(String name) {
		this.name = name;
	}

	public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
		// Same-named children stay separate here; Brigadier merges them into one node.
		children.add(child);
		return this;
	}

	public LiteralArgumentBuilder<S> executes(Command<S> command) {
		this.command = command;
		return this;
	}
}
