// Stand-in for the host program RapidMiner Studio (com.rapidminer.RepositoryProcessLocation).
package com.rapidminer;

import com.rapidminer.repository.RepositoryLocation;

/** A process kept as a process entry of a repository. */
public class RepositoryProcessLocation implements ProcessLocation {

    private final RepositoryLocation repositoryLocation;

    public RepositoryProcessLocation(RepositoryLocation repositoryLocation) {
        this.repositoryLocation = repositoryLocation;
    }

    public RepositoryLocation getRepositoryLocation() {
        return repositoryLocation;
    }

    @Override
    public String toString() {
        return repositoryLocation.getAbsoluteLocation();
    }
}
