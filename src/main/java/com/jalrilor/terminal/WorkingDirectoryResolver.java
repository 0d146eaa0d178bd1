package com.jalrilor.terminal;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Pick the directory a CLI session opens in.
 *
 * <p>The order: an explicit Preferences override wins, then the selected repository's
 * own folder, then the shared "Local Repository", then the user's home.
 */
public final class WorkingDirectoryResolver {

	/** Name of the shared repository. */
	public static final String LOCAL_REPOSITORY = "Local Repository";

	public static final class Result {
		/** Directory the session will start in. */
		public final String dir;
		/** Human-readable account of which rule produced {@link #dir}. */
		public final String reason;
		/**
		 * The repository the session is attributed to, or {@code null} when the directory
		 * is not that of a named or shared repository the user asked for.
		 */
		public final String repository;
		/** {@code true} when the preferred directory did not exist and another rule ran. */
		public final boolean fellBack;

		Result(String dir, String reason, String repository, boolean fellBack) {
			this.dir = dir;
			this.reason = reason;
			this.repository = repository;
			this.fellBack = fellBack;
		}
	}

	private WorkingDirectoryResolver() {}

	/**
	 * @param override       user's explicit working-directory preference, or blank
	 * @param repositoryName name of the selected repository, or blank for none
	 * @param repositoryRoot folder of that repository, or {@code null} if unknown
	 * @param localRepoRoot  folder of the shared repository, or {@code null}
	 * @param home           the user's home directory
	 */
	public static Result resolve(String override, String repositoryName,
			Path repositoryRoot, Path localRepoRoot, String home) {

		StringBuilder note = new StringBuilder();

		if (override != null && !override.isBlank()) {
			// An unparsable override yields null and is treated like a missing folder.
			Path o = toPath(override.trim());
			if (o != null && Files.isDirectory(o)) {
				return new Result(o.toAbsolutePath().toString(),
						"working directory override from Preferences", null, false);
			}
			note.append("the working directory override ").append(override.trim())
					.append(" does not exist; ");
		}

		String name = repositoryName == null ? "" : repositoryName.trim();
		// This rule runs even with a blank name; repository is then null.
		if (repositoryRoot != null && Files.isDirectory(repositoryRoot)) {
			return new Result(repositoryRoot.toAbsolutePath().toString(),
					note + "folder of repository " + name,
					name.isEmpty() ? null : name, note.length() > 0);
		}

		// A blank name means no repository was selected: the shared repository is then
		// the intended folder and does not add a fallback note.
		boolean askedForLocal = name.isEmpty() || LOCAL_REPOSITORY.equalsIgnoreCase(name);
		if (!askedForLocal) {
			note.append("repository ").append(name).append(" has no folder on this computer; ");
		}
		if (localRepoRoot != null && Files.isDirectory(localRepoRoot)) {
			return new Result(localRepoRoot.toAbsolutePath().toString(),
					note + LOCAL_REPOSITORY,
					askedForLocal ? LOCAL_REPOSITORY : null, note.length() > 0);
		}

		// Home is not checked for existence and always counts as a fallback. A null or blank home
		// becomes ".", the process's current directory.
		return new Result(home == null || home.isBlank() ? "." : home,
				note + "home folder", null, true);
	}

	private static Path toPath(String s) {
		try {
			return Paths.get(s);
		} catch (InvalidPathException e) {
			return null;
		}
	}
}
