/*
 * Two static lookups over java.io.File and the app's external files directories. getFolderSize
 * turns the usable bytes of a folder's volume into an MB string. getExternalStorageVolumes maps
 * each files directory back to the root of its volume, keyed by whether that volume is removable.
 */
package app.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import android.os.Environment;

import com.elvonia.core.CoreApplication;

/**
 * Free space for folders and the storage volumes the app can write to.
 */
public abstract class StorageUtils {

	/**
	 * The room left for the folder: the usable space of the volume that holds it (or its
	 * nearest existing parent), in whole MB with the "MB" suffix that documentrootsize takes,
	 * e.g. "2048MB".
	 */
	public static String getFolderSize(File folder) {
		File existing = folder;
		// A folder not yet created reports its parent's volume; if no ancestor exists, free stays
		// 0 and the result is 0MB.
		while (existing != null && !existing.exists())
			existing = existing.getParentFile();
		long free = existing == null ? 0 : existing.getUsableSpace();
		// Integer division drops the partial MB: 1572864000 bytes / 1048576 = 1500, giving 1500MB.
		return (free / (1024 * 1024)) + "MB";
	}

	/**
	 * The root of each mounted volume that holds an app folder: "sdCard" for the built-in one,
	 * "externalSdCard" for a removable card.
	 */
	public static Map<String, File> getExternalStorageVolumes() {
		Map<String, File> volumes = new HashMap<String, File>();
		// The array has one entry per volume, and an entry can be null for a volume that is not
		// available, hence the skip below.
		File[] dirs = CoreApplication.getAppContext().getExternalFilesDirs(null);
		for (File dir : dirs) {
			if (dir == null)
				continue;
			String path = dir.getAbsolutePath();
			int appFolder = path.indexOf("/Android/data/");
			// The root is the path before /Android/data/, e.g.
			// /storage/emulated/0/Android/data/<package>/files gives /storage/emulated/0; because
			// the test is > 0, a path lacking the marker or starting with it keeps the directory
			// itself.
			File root = appFolder > 0 ? new File(path.substring(0, appFolder)) : dir;
			// Two volumes of the same kind share a key, so the later one replaces the earlier.
			volumes.put(Environment.isExternalStorageRemovable(dir) ? "externalSdCard" : "sdCard", root);
		}
		return volumes;
	}
}
