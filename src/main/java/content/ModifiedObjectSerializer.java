/*
 * Reads objects, relations and file records through ContentStore and SqlUtils, and turns them into
 * JSON strings or File objects for the API routes. The group filter merges child lists across
 * several groups and skips repeats and children that have no stored content. File lookups go from
 * an object id to its stored local path, then to a File on disk. Failures are logged and give an
 * empty string.
 */
package content;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.FileUtils;
import app.LogHolder;
import app.config.AppConfig;
import app.db.SqlUtils;
import app.form.ContentStore;

/**
 * Builds the JSON answers of the local /api routes (ApiListHandler) from the object store and
 * the downloaded files. Object lists have the store's form {type:[objects]}.
 */
public class ModifiedObjectSerializer {
	private static final String TAG = "ModifiedObjectSerializer";

	/** {type:[objects]} of every stored object of the type, or "". */
	public String getModifiedObjectsByType(String type) {
		return ContentStore.getObjectsJson(type);
	}

	/** {childType:[objects]} of the children of (parentType, nid). */
	public String getChildObjects(String parentType, String nid, String childType) {
		return ContentStore.getObjectField(parentType, nid, childType);
	}

	/** As getChildObjects, keeping only the children that one of the groups (comma list) also holds. */
	public String getChildObjectsForGroups(String groups, String parentType, String nid, String childType) {
		try {
			List<String> seen = new ArrayList<>();
			JSONArray children = new JSONArray();
			// Accepts a bare comma list or an array-like string. Brackets and quotes are stripped,
			// so ["a","b"] becomes the groups a and b.
			for (String group : groups.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
				// A group with no relations of childType gives a null array, which the loop guard
				// skips.
				JSONArray ids = new JSONObject(ContentStore.getRelatedIds(group.trim(), parentType, nid, childType)).optJSONArray(childType);
				for (int i = 0; ids != null && i < ids.length(); i++) {
					String id = ids.getJSONObject(i).getString("nid");
					String value = ContentStore.getContentJson(childType, id, "content");
					// Keeps first-seen order. An id returned by two groups is added once, and an
					// id whose stored content is empty is left out.
					if (!seen.contains(id) && value.length() > 0) {
						seen.add(id);
						children.put(new JSONObject(value));
					}
				}
			}
			return new JSONObject().put(childType, children).toString();
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + " getChildObjectsForGroups " + e.getMessage());
			return "";
		}
	}

	/** The downloaded file of the object (fileexpirytable row of that object id and type). */
	public File getContentFile(String nid, String type) {
		// Stays empty when no row matches or the query fails, and that empty path is still
		// resolved below.
		String localUrl = "";
		Cursor cursor = null;
		try {
			cursor = SqlUtils.query("fileexpirytable", new String[]{"local_url"}, "objectid = ? and type = ?", new String[]{nid, type}, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				localUrl = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + " getContentFile " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		return FileUtils.resolveFile(FileUtils.encodePathForFile(localUrl));
	}

	/** JSON array of the files under the document-root folder, as paths from the document root. */
	public String getFileListForPath(String path) {
		JSONArray files = new JSONArray();
		String root = AppConfig.getInstance().getValue("documentroot");
		File folder = new File(root + path);
		if (folder.isDirectory()) {
			for (Object entry : FileUtils.listFilesRecursive(folder.getAbsolutePath())) {
				File file = (File) entry;
				// Strips the absolute root prefix, so with root /data/docs the file
				// /data/docs/a/b.pdf is listed as /a/b.pdf.
				if (file.isFile()) files.put(file.getAbsolutePath().substring(new File(root).getAbsolutePath().length()));
			}
		}
		return files.toString();
	}
}
