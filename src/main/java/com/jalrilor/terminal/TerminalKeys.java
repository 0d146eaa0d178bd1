package com.jalrilor.terminal;

/**
 * Key sequences for the embedded terminal: the Enter overrides that insert a line break instead of
 * submitting, and the text and carriage return a submit writes to the CLI.
 */
public final class TerminalKeys {

	/** A line feed: the line break inside a multi-line message. */
	public static final String LINE_FEED = "\n";

	/** Alt+Enter mapped to ESC + CR, a newline in place of a submit. */
	public static final String META_ENTER = "\u001b\r";

	/** The Escape sequence. */
	public static final String ESCAPE = "\u001b";

	/** A submit: a single CR. */
	public static final String SUBMIT_KEY = "\r";

	private TerminalKeys() {
	}

	/**
	 * Decides what an Enter press sends. {@code null} means "fall through" and lets the terminal encode
	 * the ordinary key; Ctrl always falls through, Alt sends {@link #META_ENTER}, and Shift sends
	 * {@link #LINE_FEED} when {@code shiftEnterInsertsNewline} is set.
	 */
	public static String enterOverride(boolean shift, boolean alt, boolean ctrl, boolean shiftEnterInsertsNewline) {
		// Ctrl takes precedence over Alt, so Ctrl+Alt+Enter falls through to the terminal's normal
		// encoding.
		if (ctrl) {
			return null;
		}
		if (alt) {
			return META_ENTER;
		}
		// With the setting off, Shift+Enter falls through and submits like a plain Enter.
		if (shift && shiftEnterInsertsNewline) {
			return LINE_FEED;
		}
		return null;
	}

	/**
	 * The text a submit writes, without the carriage return: CRLF and lone CR become LF, and trailing
	 * line breaks are dropped. A null text yields an empty string.
	 */
	public static String submitText(String text) {
		// CRLF must be replaced before lone CR, or "\r\n" would become two line feeds. Example:
		// "a\r\nb\r" becomes "a\nb\n" here, and then "a\nb" after the loop below.
		String t = (text == null ? "" : text).replace("\r\n", LINE_FEED).replace('\r', '\n');
		// Strips every trailing break, so "hi\n\n" becomes "hi". Text made only of breaks becomes
		// empty; leading breaks are kept.
		while (t.endsWith(LINE_FEED)) {
			t = t.substring(0, t.length() - 1);
		}
		return t;
	}

	/**
	 * The submit sequence: {@link #submitText} plus the trailing {@link #SUBMIT_KEY}. New code writes
	 * the two parts separately with a gap (see {@link TerminalIo#submit}); this form is kept for
	 * callers that still write a single buffer.
	 */
	@Deprecated
	public static String submit(String text) {
		return submitText(text) + SUBMIT_KEY;
	}

	/** One-line diagnostic of a submit (no content): size, line-break count and the CR delay. */
	public static String describeSubmit(String text, int delayMs) {
		String t = submitText(text);
		// Breaks are counted after normalisation, so a CRLF counts as one.
		int breaks = (int) t.chars().filter(c -> c == '\n').count();
		return "submit: " + t.length() + " chars, " + breaks + " line break" + (breaks == 1 ? "" : "s")
				+ ", CR sent +" + delayMs + "ms";
	}
}
