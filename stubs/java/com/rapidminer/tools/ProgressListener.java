// Stand-in for the host program RapidMiner Studio (com.rapidminer.tools.ProgressListener).
package com.rapidminer.tools;

/**
 * Receives progress of a long repository operation. The stand-in's operations are quick and
 * report nothing, so callers pass {@code null}.
 */
public interface ProgressListener {
}
