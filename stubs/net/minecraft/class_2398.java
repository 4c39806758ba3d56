// Stand-in for the game's particle types; a type is its name.
package net.minecraft;

public final class class_2398 {
	public static final String field_11207 = "field_11207";
}
