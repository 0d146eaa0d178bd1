package com.jalrilor.terminal;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the terminal's base font and, for characters the base font cannot display, a real font that
 * can, at the same size and style.
 *
 * <p>Candidates are probed in order against the actual character, so a face that is installed but lacks
 * the glyph is passed over. Resolutions are cached per character, style and size.
 */
public final class TerminalFonts {

	/** Base faces tried in order when the requested family is unavailable. */
	static final List<String> BASE_PREFERENCE = List.of("Consolas", "Lucida Console", "DejaVu Sans Mono", "Menlo",
			"Monospaced");

	/** Fallback faces probed in order for characters the primary font cannot display. */
	static final List<String> FALLBACKS = List.of("Segoe UI Symbol", "DejaVu Sans Mono", "Noto Sans Symbols 2",
			"Noto Sans Symbols", "Symbola", "Apple Symbols", "Monospaced", "Dialog");

	/**
	 * volatile makes the double-checked locking in shared() publish a fully built instance.
	 */
	private static volatile TerminalFonts shared;

	private final List<Font> candidates = new ArrayList<>();
	/** Last resolution per (char, style, size): avoid remapping inside one run of identical characters. */
	private final Map<String, Font> cache = new HashMap<>();

	TerminalFonts(List<String> fallbackNames) {
		for (String name : fallbackNames) {
			// Only faces the JVM knows by name; a substituted face is never taken as a candidate.
			if (isAvailable(name)) {
				// Candidates are probed at size 12 only; forChar derives the style and size it
				// actually needs.
				candidates.add(new Font(name, Font.PLAIN, 12));
			}
		}
	}

	/** The lazily created instance probing {@link #FALLBACKS}. */
	public static TerminalFonts shared() {
		TerminalFonts f = shared;
		if (f == null) {
			synchronized (TerminalFonts.class) {
				f = shared;
				if (f == null) {
					f = new TerminalFonts(FALLBACKS);
					shared = f;
				}
			}
		}
		return f;
	}

	/**
	 * Resolves the base face the panel draws in: the requested family when available, otherwise the first
	 * available face of {@link #BASE_PREFERENCE}, otherwise the logical monospaced font.
	 */
	public static Font base(String requestedFamily, float size) {
		String name = requestedFamily == null ? "" : requestedFamily.trim();
		if (!name.isEmpty() && isAvailable(name)) {
			return new Font(name, Font.PLAIN, 12).deriveFont(size);
		}
		for (String n : BASE_PREFERENCE) {
			if (isAvailable(n)) {
				return new Font(n, Font.PLAIN, 12).deriveFont(size);
			}
		}
		return new Font(Font.MONOSPACED, Font.PLAIN, 12).deriveFont(size);
	}

	/** True only for a family the JVM knows by name, never a substitution. */
	static boolean isAvailable(String requested) {
		Font probed = new Font(requested, Font.PLAIN, 12);
		// For an unknown name the Font constructor quietly substitutes another face. Comparing the
		// family or face name back against the request is what rejects that substitute.
		return probed.getFamily().equalsIgnoreCase(requested)
				|| probed.getFontName().equalsIgnoreCase(requested);
	}

	/**
	 * Returns a real font to draw {@code c} with at the primary run's size and style, or the primary itself
	 * when it can already display the character (the common case; one canDisplay, no allocation).
	 */
	public synchronized Font forChar(char c, Font primary) {
		// A null primary is returned as null.
		if (primary == null || primary.canDisplay(c)) {
			return primary;
		}
		// Example key: U+2699 in a plain 12-point primary gives "9881|0|12.0".
		String key = (int) c + "|" + primary.getStyle() + "|" + primary.getSize2D();
		Font hit = cache.get(key);
		if (hit != null) {
			return hit;
		}
		// When no candidate can display the character, the primary itself is cached, so the next
		// miss is not probed again.
		Font chosen = primary;
		for (Font cand : candidates) {
			if (cand.canDisplay(c)) {
				chosen = cand.deriveFont(primary.getStyle(), primary.getSize2D());
				break;
			}
		}
		// One entry is kept for each distinct character, style and size, and entries are never
		// evicted.
		cache.put(key, chosen);
		return chosen;
	}

	/** Number of fallback candidates available on this machine. */
	int candidateCount() {
		return candidates.size();
	}
}
