package de.jalvivan.iabsync;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the partner files newest first, so the sync reads the latest delivery and moves the
 * older ones unread.
 */
final class FileOrderComparator implements Comparator<File> {

	FileOrderComparator(IabSyncThread owner) {
	}

	@Override
	public int compare(File a, File b) {
		return Long.compare(b.lastModified(), a.lastModified());
	}
}
