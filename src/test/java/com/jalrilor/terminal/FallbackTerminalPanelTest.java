/*
 * Runs a real /bin/sh under a pseudo-terminal, joins it to FallbackTerminalPanel.Widget through
 * PtyTtyConnector, and checks the result end to end. A shown panel must resize the pty so the
 * shell reports the panel's size and must paint something, and the ESC [3J sequence must drop the
 * scrollback while the visible rows stay. Each test calls startShell first, which fills the widget
 * and connector fields that tearDown and the helpers use. screen() reads the buffer under its
 * lock, and await polls a condition for up to ten seconds before failing with the screen dumped.
 */
package com.jalrilor.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jediterm.terminal.model.TerminalTextBuffer;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FallbackTerminalPanelTest {

    @TempDir
    Path home;

    /**
     * Set by startShell; tearDown closes it without a null check, so every test must call
     * startShell before anything can fail.
     */
    private FallbackTerminalPanel.Widget widget;
    private PtyTtyConnector connector;
    /**
     * Only the first test builds a window, so tearDown disposes it only when set.
     */
    private JFrame frame;

    @AfterEach
    void tearDown() throws Exception {
        widget.close();
        if (frame != null) {
            // Disposal runs on the event dispatch thread, and invokeAndWait makes tearDown wait
            // until it is done.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void showsTheShellAndRunsASubmittedCommandAtThePanelSize() throws Exception {
        startShell();
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(widget.getComponent());
            frame.setSize(400, 250);
            frame.setVisible(true);
        });
        TerminalTextBuffer buffer = widget.getTerminalTextBuffer();
        // The prompt must sit at the start of a row; screen() opens its text with a line feed, so
        // the first row also matches.
        await(() -> screen().contains("\nsh>"));
        // The widget's buffer is expected to start 80 columns wide, so waiting for another width
        // waits until the 400 by 250 frame's layout has resized the terminal.
        await(() -> buffer.getWidth() != 80);

        assertTrue(TerminalIo.submit(connector, "stty size"));

        // The shell sees the panel's size: the resize reached the pty.
        String size = buffer.getHeight() + " " + buffer.getWidth();
        // stty size prints rows then columns, so a 10-row, 47-column buffer would give the line
        // "10 47" on its own row.
        await(() -> screen().contains("\n" + size + "\n"));
        // The image has the frame's size; drawnPixels counts pixels that differ from the
        // bottom-right one, so any drawn text or cursor gives a positive count.
        BufferedImage image = new BufferedImage(400, 250, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> widget.getTerminalPanel().paint(image.createGraphics()));
        assertTrue(drawnPixels(image) > 0);
    }

    @Test
    void eraseSavedLinesFromTheProcessClearsTheHistoryOnly() throws Exception {
        startShell();
        TerminalTextBuffer buffer = widget.getTerminalTextBuffer();
        await(() -> screen().contains("\nsh>"));
        // Sixty rows are more than the screen holds, so the earliest ones move into history, which
        // the next assertion requires.
        TerminalIo.submit(connector, "i=0; while [ $i -lt 60 ]; do echo row$i; i=$((i+1)); done");
        await(() -> screen().contains("row59"));
        assertTrue(buffer.getHistoryLinesCount() > 0);

        // printf turns the backslash sequence into the ESC byte, so the shell itself writes ESC
        // [3J through the pty instead of the test calling the widget.
        TerminalIo.submit(connector, "printf '\\033[3J'");

        await(() -> history() == 0);
        // row59 was written last and is still on screen, so the erase left the visible rows alone.
        assertTrue(screen().contains("row59"));
        // An empty task on the event dispatch thread returns only after the tasks queued before
        // it, so the scroll model read below sees their effect.
        SwingUtilities.invokeAndWait(() -> { });
        // A minimum of 0 shows the panel's scroll range was updated to match the emptied history.
        assertEquals(0, widget.getTerminalPanel().getVerticalScrollModel().getMinimum());
    }

    private void startShell() throws Exception {
        // The environment holds only these four variables, so the prompt is a known "sh> " and
        // HOME is the temporary folder; Map.of rejects null values, so a missing PATH fails here
        // with an exception.
        PtyProcess process = new PtyProcessBuilder(new String[] {"/bin/sh"})
                .setEnvironment(Map.of("PATH", System.getenv("PATH"), "HOME", home.toString(),
                        "TERM", "xterm", "PS1", "sh> "))
                .setDirectory(home.toString())
                .setInitialColumns(120)
                .setInitialRows(30)
                .start();
        widget = new FallbackTerminalPanel.Widget(new DarkSettingsProvider());
        // The last argument is null here, where PtyTtyConnectorTest passes a dump file path.
        connector = new PtyTtyConnector(process, StandardCharsets.UTF_8, "sh", null);
        widget.setTtyConnector(connector);
        widget.start();
    }

    private int history() {
        TerminalTextBuffer buffer = widget.getTerminalTextBuffer();
        // The count is read under the buffer lock, as screen() does, so it is not read halfway
        // through an update from the emulator.
        buffer.lock();
        try {
            return buffer.getHistoryLinesCount();
        } finally {
            buffer.unlock();
        }
    }

    private String screen() {
        return screen(widget.getTerminalTextBuffer());
    }

    /** The screen's rows, each ended by a line feed and without trailing blanks. */
    static String screen(TerminalTextBuffer buffer) {
        // Opening with a line feed lets callers match a whole row as "\n" + text + "\n", the first
        // row included.
        StringBuilder text = new StringBuilder("\n");
        buffer.lock();
        try {
            for (int y = 0; y < buffer.getHeight(); y++) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < buffer.getWidth(); x++) {
                    row.append(buffer.getCharAt(x, y));
                }
                // Trailing blanks are stripped so a row holding 42 matches "\n42\n" whatever the
                // buffer width.
                text.append(row.toString().stripTrailing()).append('\n');
            }
        } finally {
            buffer.unlock();
        }
        return text.toString();
    }

    private static int drawnPixels(BufferedImage image) {
        // The bottom-right pixel serves as the background colour; a panel painted in one colour
        // only gives 0.
        int background = image.getRGB(image.getWidth() - 1, image.getHeight() - 1);
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) != background) {
                    count++;
                }
            }
        }
        return count;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once, ten seconds after the first check, and the condition is
        // polled every 20 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The supplier builds the message only when the assertion fails, so the screen is read
            // just once the deadline has passed.
            assertTrue(System.currentTimeMillis() < end, () -> "timed out; the screen:" + screen());
            Thread.sleep(20);
        }
    }
}
