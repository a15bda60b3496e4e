package zhs.betalee.ccCallBlocker.util;

import java.io.File;

public final class FileCleaner {

	// deletes files until at least 1 MB has been freed
	public static void trimCache(File cacheDir) {
		long size = 0;
		// The file that pushes the total past 1 MB is deleted before the check.
		for (File file : cacheDir.listFiles()) {
			size += file.length();
			file.delete();
			if (size >= 1024 * 1024) {
				break;
			}
		}
	}
}
