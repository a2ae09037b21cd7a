/*
 * Writes streams to disk and moves or migrates files and directory trees, built on java.io.File
 * and Okio. saveFile streams an Okio Source into a buffered file sink, and copyFile opens the
 * origin as a Source and reuses saveFile. moveFile and moveDirectory try a rename first and fall
 * back to copying and deleting. migrate validates two paths and turns moveDirectory's outcome,
 * IOExceptions included, into a boolean.
 */
package world.juicy.virtours.sync.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Handles files of the Sync module
 *
 */

public final class FileSyncUtils {
	
	/**
	 * Only static helpers exist, so no instances are made.
	 */
	private FileSyncUtils() {
		
	}

	/**
	 * Save a source as a file on disk
	 *
	 * @param source the source of the file
	 * @param pathname the path to the file to create
	 * @return if the creation of the file was successful
	 * @throws IOException if the creation of the file was unsuccessful
	 */
	public static boolean saveFile(final Source source, final String pathname) throws IOException {
		return saveFile(source, new File(pathname));
	}

	/**
	 * Save a source as a file on disk
	 *
	 * @param source the source of the file
	 * @param file the file to create
	 * @return if the creation of the file was successful
	 * @throws IOException if the creation of the file was unsuccessful
	 */
	public static boolean saveFile(final Source source, final File file) throws IOException {
		// Closing the sink through try-with-resources flushes its buffer to the file; the source
		// is not closed here, so the caller keeps ownership of it.
		try (
				BufferedSink sink = Okio.buffer(Okio.sink(file))
		) {
			sink.writeAll(source);
			// Success is only ever reported as true; any write failure surfaces as an IOException
			// instead.
			return true;
		}
	}

	/**
	 * Move an existing file to a new destination.
	 *
	 * @param originFile the file to move
	 * @param destinationFile the destination file
	 * @return if the operation was successful
	 * @throws IOException if the creation of the file was unsuccessful
	 */
	public static boolean moveFile(final File originFile, final File destinationFile) throws IOException {
		// A rename moves without copying bytes; when it fails, for example across filesystems, the
		// copy-and-delete fallback runs.
		if (originFile.renameTo(destinationFile)) {
			return true;
		}

		if (copyFile(originFile, destinationFile)) {
			// The result of deleting the origin is not checked, so a move reported as successful
			// can leave the original file in place.
			originFile.delete();
			return true;
		}

		return false;
	}

	/**
	 * Move an existing directory to a new destination.
	 *
	 * @param originDirectory the directory to move
	 * @param destinationDirectory the destination directory
	 * @return if the operation was successful
	 * @throws IOException if the creation of the file was unsuccessful
	 */
	public static boolean moveDirectory(final File originDirectory, final File destinationDirectory) throws IOException {
		if (originDirectory.renameTo(destinationDirectory)) {
			return true;
		}

		// An existing destination directory is reused, and the moved children are merged into it.
		if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
			return false;
		}

		// The first child that fails returns false at once, leaving already moved children at the
		// destination and the rest at the origin.
		for (File originChild : originDirectory.listFiles()) {
			final File destinationChild = new File(destinationDirectory, originChild.getName());
			if (originChild.isDirectory()) {
				if (!moveDirectory(originChild, destinationChild)) {
					return false;
				}
			} else {
				if (!moveFile(originChild, destinationChild)) {
					return false;
				}
			}
		}
		// delete only removes an empty directory; a failure here is logged and the move is still
		// reported as successful.
		if (!originDirectory.delete()) {
			Log.w("FileUtils", "moveDirectory: can't delete -- not empty");
		}
		return true;
	}
	
	public static boolean copyFile(final File originFile, final File destinationFile) throws IOException {
		try (Source source = Okio.source(originFile)) {
			return saveFile(source, destinationFile);
		}
	}

	public static boolean migrate(String oldPathname,
											 String newPathname) {
		if (oldPathname == null) {
			return false;
		}
		if (newPathname == null) {
			return false;
		}

		// Null paths, identical paths or a missing source all return false, so nothing is moved in
		// those cases.
		if (oldPathname.equals(newPathname)) {
			return false;
		}

		File oldDirectory = new File(oldPathname);
		if (!oldDirectory.exists()) {
			return false;
		}

		File newDirectory = new File(newPathname);

		try {
			return moveDirectory(oldDirectory, newDirectory);
		} catch (IOException e) {
			return false;
		}
	}


}
