// Stand-in for the game's sound list; a sound is its name.
package net.minecraft;

public final class class_3417 {
	public static final String field_14627 = "field_14627";
}
