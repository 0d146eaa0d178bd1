package com.jalrilor.tools;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Placement for process-canvas notes - pure geometry, no Swing and no RapidMiner types, so
 * new notes are packed beside existing ones instead of stacking on top of them.
 */
public final class NoteLayout {

    /** Margin from the subprocess origin. */
    public static final double MARGIN = 20;
    /** Breathing room between packed notes. */
    public static final double GAP = 10;
    /** New-column trigger: a candidate whose bottom edge lands past this Y starts a new column. */
    public static final double DEFAULT_COLUMN_BOTTOM = 900;

    /**
     * Caps the search so a crowded canvas or a box taller than a column always ends in a slot.
     */
    private static final int MAX_STEPS = 500;

    private NoteLayout() {
    }

    /**
     * First free slot below the occupied boxes; opens a new column right of the boxes in the
     * current column once it is full. Boxes touching edge-to-edge never count as overlapping.
     */
    public static Rectangle2D.Double nextSlot(List<Rectangle2D> taken, double width, double height) {
        return nextSlot(taken, width, height, DEFAULT_COLUMN_BOTTOM);
    }

    /** {@link #nextSlot} with a caller-supplied column-overflow bottom. */
    public static Rectangle2D.Double nextSlot(List<Rectangle2D> taken, double width, double height,
                                              double columnBottom) {
        double x = MARGIN;
        double y = MARGIN;
        if (taken == null || taken.isEmpty()) {
            return new Rectangle2D.Double(x, y, width, height);
        }
        for (int step = 0; step < MAX_STEPS; step++) {
            Rectangle2D.Double candidate = new Rectangle2D.Double(x, y, width, height);
            Rectangle2D blocker = firstOverlap(taken, candidate);
            if (blocker == null) {
                return candidate;
            }
            // Slide under the blocker; a column that can no longer contain the box gets a new one.
            double nextY = blocker.getMaxY() + GAP;
            // With a blocker ending at 850 and a box 100 high: 850 + 10 + 100 = 960 > 900, so a
            // new column starts.
            if (nextY + height > columnBottom) {
                // The new column starts past the widest box overlapping this one, so a wide note
                // in the column is cleared too.
                x = columnEnd(taken, x, width) + GAP;
                y = MARGIN;
            } else {
                y = nextY;
            }
        }
        // Step limit reached; fall back to the current position.
        return new Rectangle2D.Double(x, y, width, height);
    }

    private static Rectangle2D firstOverlap(List<Rectangle2D> taken, Rectangle2D.Double candidate) {
        // Slide under the lowest blocker, not the first found - everything below it then
        // clears the whole column in one step per blocker.
        Rectangle2D worst = null;
        for (Rectangle2D r : taken) {
            // Null boxes are skipped rather than failing the placement.
            if (r == null) {
                continue;
            }
            if (r.intersects(candidate) && (worst == null || r.getMaxY() > worst.getMaxY())) {
                worst = r;
            }
        }
        return worst;
    }

    private static double columnEnd(List<Rectangle2D> taken, double x, double width) {
        // Starts at the candidate's own right edge, so the next column always moves right by at
        // least its width plus GAP.
        double end = x + width;
        for (Rectangle2D r : taken) {
            // Strict comparisons: a box ending exactly at x or starting at x + width is not in
            // this column.
            if (r != null && r.getMaxX() > x && r.getX() < x + width) {
                end = Math.max(end, r.getMaxX());
            }
        }
        return end;
    }
}
