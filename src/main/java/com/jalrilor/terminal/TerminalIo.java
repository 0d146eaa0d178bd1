package com.jalrilor.terminal;

import com.jediterm.terminal.TtyConnector;
import com.jalrilor.tools.SecretScrubber;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes terminal input to the wired CLI without blocking the EDT: every write funnels through one
 * daemon writer thread, so input stays ordered and never touches the Swing thread.
 */
final class TerminalIo {

	private static final Logger LOG = Logger.getLogger(TerminalIo.class.getName());

	/** One ordered writer for all terminal input; daemon so it never blocks shutdown. */
	private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "terminal-write");
		t.setDaemon(true);
		return t;
	});

	/** When set to "1", every submit is logged as an escaped string, with secrets scrubbed first. */
	static final String ENV_INPUT_DUMP = "JALRILOR_INPUT_DUMP";

	/** Environment override for the gap between sending the prompt text and the separate submit CR. */
	static final String ENV_SUBMIT_DELAY = "JALRILOR_SUBMIT_DELAY_MS";

	/** Delay used when ENV_SUBMIT_DELAY is unset or invalid. */
	static final int DEFAULT_SUBMIT_DELAY_MS = 50;

	/** Parses the submit delay; anything blank, non-numeric, negative or above 5000 falls back to the default. */
	static int submitDelayMs(String raw) {
		if (raw == null || raw.isBlank()) {
			return DEFAULT_SUBMIT_DELAY_MS;
		}
		try {
			int v = Integer.parseInt(raw.trim());
			// Accepted range is 0 to 5000 inclusive, so "-1" or "6000" both give 50.
			return v >= 0 && v <= 5_000 ? v : DEFAULT_SUBMIT_DELAY_MS;
		} catch (NumberFormatException e) {
			return DEFAULT_SUBMIT_DELAY_MS;
		}
	}

	private TerminalIo() {
	}

	/**
	 * Writes the prompt text, waits, and writes a separate CR. All writes funnel through the one WRITER
	 * thread (ordering preserved) and none touches the EDT.
	 *
	 * @return true when queued (the message's fate from here is the subprocess's, as with write).
	 */
	static boolean submit(TtyConnector s, String text) {
		if (s == null) {
			return false;
		}
		String body = TerminalKeys.submitText(text);
		int delay = submitDelayMs(System.getenv(ENV_SUBMIT_DELAY));
		LOG.info(TerminalKeys.describeSubmit(text, delay));
		// The dump is enabled only by exactly "1", not by "true" or any other value.
		if ("1".equals(System.getenv(ENV_INPUT_DUMP))) {
			LOG.info("input dump: "
					+ SecretScrubber.scrub(body + TerminalKeys.SUBMIT_KEY)
							.replace("\n", "<LF>").replace("\r", "<CR>"));
		}
		// Empty text skips the text write but still sends the CR. If the text could not be queued,
		// no CR is sent.
		if (!body.isEmpty() && !write(s, body)) {
			return false;
		}
		// Scheduled on the SAME single-thread writer as the text: the FIFO queue is the ordering
		// guarantee, and no Thread.sleep ever runs on the EDT.
		WRITER.execute(() -> {
			try {
				if (delay > 0) {
					Thread.sleep(delay);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the CR queued next is still written.
				Thread.currentThread().interrupt();
			}
		});
		// The result reflects whether the CR was queued.
		return write(s, TerminalKeys.SUBMIT_KEY);
	}

	/**
	 * Queues text to the CLI; returns false only when nothing could be queued. Successful return still
	 * carries no delivery guarantee - the subprocess may exit with the text unread.
	 */
	static boolean write(TtyConnector s, String text) {
		if (s == null || text == null || text.isEmpty()) {
			return false;
		}
		try {
			WRITER.execute(() -> {
				try {
					// Failures are only logged at FINE, because the caller has already been told
					// the write was queued.
					s.write(text);
				} catch (IOException | RuntimeException e) {
					LOG.log(Level.FINE, "write to the CLI failed", e);
				}
			});
			return true;
		} catch (RejectedExecutionException e) {
			return false;
		}
	}
}
