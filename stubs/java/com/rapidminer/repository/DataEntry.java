// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.DataEntry).
package com.rapidminer.repository;

/** An entry that is not a folder: a process, a data object or a connection. */
public interface DataEntry extends Entry {
}
