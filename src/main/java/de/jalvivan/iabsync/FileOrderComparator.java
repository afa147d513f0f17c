package de.jalvivan.iabsync;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the partner files newest first (last modified, then name), so the sync reads the latest delivery and moves
 * the older ones unread.
 */
final class FileOrderComparator implements Comparator<File> {

	@Override
	public int compare(File a, File b) {
		int newer = Long.compare(b.lastModified(), a.lastModified());
		return newer != 0 ? newer : b.getName().compareTo(a.getName());
	}
}
