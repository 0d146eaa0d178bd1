/*
 * Defines the per-line parse contract that each transcript source supplies, in the sources here as
 * a method reference to a static parse; parseAll feeds a whole text through it.
 */
package com.jalrilor.transcript;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a CLI's own session record into {@link TranscriptEntry transcript entries}. Results are
 * never null: a blank or undecodable line gives an empty list. A parser may keep state across
 * the lines of one pass, so each pass gets a fresh instance.
 */
public interface TranscriptParser {

    /** The entries one complete line of the record holds. */
    List<TranscriptEntry> parseLine(String line);

    /** The entries of a whole record, read line by line. */
    default List<TranscriptEntry> parseAll(String text) {
        List<TranscriptEntry> out = new ArrayList<>();
        // A null text gives an empty list.
        if (text == null) {
            return out;
        }
        // Lines are passed on untrimmed, and split drops trailing empty pieces.
        for (String line : text.split("\n")) {
            out.addAll(parseLine(line));
        }
        return out;
    }
}
