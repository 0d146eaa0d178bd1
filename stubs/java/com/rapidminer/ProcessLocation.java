// Stand-in for the host program RapidMiner Studio (com.rapidminer.ProcessLocation).
package com.rapidminer;

/** Where a process is kept (a repository entry, a file); its {@code toString} names it. */
public interface ProcessLocation {
}
