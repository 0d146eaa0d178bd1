package com.jalrilor.tools;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Bounded LIFO of snapshots. The bound drops the oldest entries. Thread-safe:
 * pushes and pops are serialized.
 *
 * <p>Snapshots are opaque strings here; blank ones are ignored.
 */
public final class UndoStack {

    private final int maxDepth;
    private final Deque<String> stack = new ArrayDeque<>();

    public UndoStack(int maxDepth) {
        // A depth below 1 is raised to 1, so the latest push is always kept.
        this.maxDepth = Math.max(1, maxDepth);
    }

    /** Push a snapshot. The oldest entry is dropped when the bound is exceeded. */
    public synchronized void push(String snapshot) {
        // Blanks are never stored, so pop returns null only when the stack is empty.
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        // push adds at the head and removeLast drops the oldest entry. With maxDepth 3, pushing a,
        // b, c, d leaves d, c, b.
        stack.push(snapshot);
        while (stack.size() > maxDepth) {
            stack.removeLast();
        }
    }

    /** Pop and return the latest snapshot, or {@code null} when the stack is empty. */
    public synchronized String pop() {
        return stack.isEmpty() ? null : stack.pop();
    }

    /** Current number of snapshots. */
    public synchronized int size() {
        return stack.size();
    }

    /** Whether there is anything to undo. */
    public synchronized boolean isEmpty() {
        return stack.isEmpty();
    }
}
