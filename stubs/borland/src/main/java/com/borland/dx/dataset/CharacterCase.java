// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/** How a string column changes the case of what is typed into it. */
public final class CharacterCase implements java.io.Serializable {
	public static final CharacterCase normal = new CharacterCase(0);
	public static final CharacterCase upperCase = new CharacterCase(1);
	public static final CharacterCase lowerCase = new CharacterCase(2);

	private final int mode;

	private CharacterCase(int mode) {
		this.mode = mode;
	}

	/** Applies this case to s (null stays null). */
	public String apply(String s) {
		return s == null || mode == 0 ? s : mode == 1 ? s.toUpperCase() : s.toLowerCase();
	}

	private Object readResolve() {
		return mode == 0 ? normal : mode == 1 ? upperCase : lowerCase;
	}
}
