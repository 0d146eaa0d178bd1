// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.Repository).
package com.rapidminer.repository;

/** A mounted repository: the root folder of its entries. */
public interface Repository extends Folder {
}
