package com.jalrilor.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * Recalled prompts for the input bar: ↑/↓ browse what this tab has sent, like a shell.
 *
 * <p>Duplicates of the immediately-previous entry are not stored, and the list is capped so a
 * long session cannot grow without bound.
 */
public final class PromptHistory {

    private final List<String> items = new ArrayList<>();
    private final int max;
    /** Index of the entry being browsed, or {@code -1} when not recalling. */
    private int cursor = -1;

    public PromptHistory(int max) {
        // A max below 1 is raised to 1, so the latest prompt is always kept.
        this.max = Math.max(1, max);
    }

    /** Record a sent prompt. Blank text and an immediate duplicate are ignored. */
    public void add(String text) {
        // Any add ends browsing, even when the text is then ignored.
        cursor = -1;
        if (text == null || text.isBlank()) {
            return;
        }
        String t = text.strip();
        // Compared after stripping, so "ls " sent after "ls" counts as a duplicate.
        if (!items.isEmpty() && items.get(items.size() - 1).equals(t)) {
            return;
        }
        items.add(t);
        while (items.size() > max) {
            // Oldest entries are dropped first until the cap holds.
            items.remove(0);
        }
    }

    /** Step back in time (↑). Null when there is nothing to recall. */
    public String previous() {
        if (items.isEmpty()) {
            return null;
        }
        // The first ↑ starts one past the newest entry and so returns the newest; at the oldest
        // entry, further ↑ keep returning index 0.
        cursor = (cursor == -1) ? items.size() : cursor;
        cursor = Math.max(0, cursor - 1);
        return items.get(cursor);
    }

    /** Step forward (↓). Past the newest entry this yields an empty string and ends browsing. */
    public String next() {
        if (cursor == -1 || items.isEmpty()) {
            return null;
        }
        cursor++;
        if (cursor >= items.size()) {
            cursor = -1;
            return "";
        }
        return items.get(cursor);
    }

    /** Stop recalling, so the next ↓ is inert and editing starts fresh. */
    public void stopBrowsing() {
        cursor = -1;
    }

    public boolean isBrowsing() {
        return cursor != -1;
    }

    public int size() {
        return items.size();
    }
}
