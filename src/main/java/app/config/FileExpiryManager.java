/*
 * Records downloaded learning content in the SQLite table fileexpirytable and in folders under the
 * configured document roots, and reports whether an item, keyed by nid, youtubeid and format, is
 * available, in progress or absent. getContentAvailability is the main entry point. It checks a
 * response cache in ContentStore first. For ILT, glossary and roleplay it then checks the database
 * and the external drive; for other types it calls getContentAvailableOnDevice, which combines row
 * status with directory scans through findFileInStorage and findExistingFile. In the queries,
 * status '0' or '1' means in progress and '2' means downloaded; setExpiry moves a row to '2' and
 * stamps its expiry, which deleteExpiredFiles later acts on. Every member is static, so the only
 * shared state is the database, the cache and AppConfig values.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.FileUtils;
import app.LogHolder;
import app.db.SqlUtils;
import app.form.ContentStore;
import crypto.AuthUrlBuilder;

public abstract class FileExpiryManager {

	/**
	 * Shared logger that most methods use for error reporting; some methods fetch the logger again
	 * instead.
	 */
	private static Logger log = LogHolder.getLogger().getLogger();
	/**
	 * Simple class name, used as a prefix in log messages.
	 */
	private static String tag = FileExpiryManager.class.getSimpleName();


	/**
	 * get the youtubeid using nid
	 * @param nid
	 * @return
	 */
	public static String getYoutubeId(String nid) {
		// Starts empty and stays empty when no row matches or the query throws, so callers get ""
		// rather than null in those cases; a NULL column still comes back as null from getString.
		String youtubeid = "";
		Cursor cursor = null;
		try {
			cursor = SqlUtils.rawQuery("SELECT youtubeid FROM fileexpirytable WHERE objectid = ?", new String[]{nid});
			if (cursor.moveToFirst()) {
				youtubeid = cursor.getString(0);
			}

			// Closes on the normal path; the finally block below covers the case where an
			// exception was thrown after the cursor was opened.
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" getYoutubeID "+e.getMessage());
		} finally {
			// The null check is needed because rawQuery may throw before the cursor is assigned.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return youtubeid;
	}

	/**
	 *  find the exsting file and return the actual youtubeid
	 * @param youtubeid
	 * @param file
	 * @param resourceType
	 * @param contentFormat
	 * @param localPath
	 * @return
	 */
	public static String findExistingFile(String youtubeid, String file, String resourceType, String contentFormat, String localPath) {
		// Defaults to empty, so a file found without a derivable id returns the requested
		// youtubeid instead.
		String availableYoutubeId = "";
		if (resourceType.equals("html5conversion")) {

			// For html5conversion the id comes from the changed-youtubeids map, not from the file
			// name; file is left as passed, so only its existence is tested.
			String changedyoutubeid = getHtml5ChangedYoutubeId(youtubeid);
			if(changedyoutubeid!=null) {
				availableYoutubeId = changedyoutubeid;
			} else {
				availableYoutubeId = "";
			}

		} else if (resourceType.equals("ebook")) {
			// The id is the text between the first and second underscore-separated part and the
			// first hyphen, for example "page_123-1.page" gives ["page", "123-1.page"] and then
			// "123".
			String[] fileName = file.split("_");
			if (fileName.length < 2) {
				// With no underscore, the existence check below tests the folder path instead of
				// the file, and availableYoutubeId stays empty.
				file = localPath;
			} else {
				availableYoutubeId = fileName[1].split("-")[0];
				getResourceName(youtubeid, youtubeid+"_"+availableYoutubeId, contentFormat, resourceType);
			}
		} else {

			// Pre-sizing to two elements guarantees fileName[1] exists when the name has no
			// underscore; it is then empty, so the requested youtubeid is returned if the file
			// exists.
			String[] fileName = new String[2];
			if(file.contains("_")) {
				// split drops trailing empty strings, so a name ending in "_" gives a single
				// element and takes the localPath fallback below.
				fileName = file.split("_");
			} else {
				fileName[0] = file;
				fileName[1] = "";
			}
			if (fileName.length < 2) {
				file = localPath;
			} else {
				availableYoutubeId = fileName[1];
				// Cuts the extension off the second part, for example "x_42.mp4" gives "42".
				if(availableYoutubeId.contains(".")) {
					int index = availableYoutubeId.indexOf(".");
					availableYoutubeId = availableYoutubeId.substring(0, index);
				}
				getResourceName(youtubeid, availableYoutubeId, contentFormat, resourceType);

			}
		}
		// Returns null when the file is missing, so callers must treat null as "not found" rather
		// than as an empty id.
		if(file != null) {
			File in = new File(FileUtils.encodePathForFile(file));

			if (in.exists()) {

				if (availableYoutubeId!=null && !availableYoutubeId.equals("")) {
					return availableYoutubeId;
				} else {
					return youtubeid;
				}
			}
		}
		return null;


	}

	/**
	 * The first argument is used as the folder name under video; getContentAvailableOnDevice
	 * passes the nid here. primaryDrivePresent adds documentroot and expDrivePresent adds
	 * sdcarddocumentroot, with documentroot searched first. The result is the first id that
	 * findExistingFile derives from a matching entry, or "" when nothing matches.
	 */
	public static String findFileInStorage(String youtubeid, String format, String type, boolean expDrivePresent, boolean primaryDrivePresent) {


		ArrayList<String> arr = new ArrayList<String>();
		if (primaryDrivePresent) {
			arr.add(AppConfig.getInstance().getValue("documentroot"));
		}
		if (expDrivePresent) {
			arr.add(AppConfig.getInstance().getValue("sdcarddocumentroot"));
		}

		for(String root : arr) {

			try {
				// An empty id or a bare separator returns "" at once, without trying the other
				// root.
				if (youtubeid.length() > 0 && !youtubeid.equalsIgnoreCase("/") && !youtubeid.equalsIgnoreCase("\\")) {
					String videoPath = root + "/"+ "video";
					// Adds a separator only when the id lacks one, so "12" and "/12" both give
					// root/video/12/.
					if (!youtubeid.startsWith("/") && !youtubeid.startsWith("\\")) {
						videoPath += "/" + youtubeid + "/";
					} else {
						videoPath += youtubeid + "/";
					}
					videoPath = FileUtils.encodePathForFile(videoPath);
					File folder = new File(videoPath);
					// listFiles returns null when the folder does not exist, which the next check
					// treats like an empty folder.
					File[] listFiles = folder.listFiles();

					if (listFiles != null && listFiles.length > 0) {
						/*
						 * for all file of type get youtubeid if available then
						 * return it
						 */
						for (File file : listFiles) {
							// Despite its name this starts as the encoded absolute path of the
							// entry; findExistingFile later turns it into an id.
							String availableYoutubeId = FileUtils.encodePath(CommonUtils.normalizeSeparators(file.getAbsolutePath()));
							String extension = FileExpiryManager.getFileExtension(type);
							// For html5conversion, the part of the node url from its first "/" is
							// appended; for example a file name of "12/index.html" appends
							// "/index.html", so the path ends in ".html" and passes the extension
							// check.
							if (type.equals("html5conversion")) {

								String fileName = FileExpiryManager.getFileNameFromNid(youtubeid);
								if(fileName!=null) {
									try {
										if(fileName.length()>0) {
											if(fileName.contains("/")) {
												fileName = fileName.substring(fileName.indexOf("/"), fileName.length());
											}
											availableYoutubeId += fileName;
										}
									} catch (Exception  e) {

									}
								}

							} else if (type.equalsIgnoreCase("roleplay")) {

								// Roleplay returns the youtubeid stored in the database as soon as
								// the folder has any entry, with no extension check or file-name
								// parsing.
								availableYoutubeId = FileExpiryManager.getYoutubeId(youtubeid);
								return availableYoutubeId;

							}
							if (availableYoutubeId.length() > 0) {
								// Only entries ending in the type's extension are considered, and
								// the first one that yields a non-empty id wins.
								if (availableYoutubeId.endsWith(extension)) {

									availableYoutubeId = FileExpiryManager.findExistingFile(
											youtubeid, availableYoutubeId, type, format,
											videoPath);
									if (availableYoutubeId != null && availableYoutubeId.length() > 0) {

										return availableYoutubeId;

									}
								}
							}
						}

					}
				} else {
					return "";
				}
			} catch (Exception e) {
				log.logError("nid " + youtubeid + " format " + format
						+ " filetype " + type);
				log.logError("isOldFileAvailableInSDCard "
						+ e.getLocalizedMessage());
			}
		}
		return "";
	}

	/**
	 * get html5 changed youtubeids
	 * @param nid
	 * @return
	 */
	public static String getHtml5ChangedYoutubeId(String nid) {
		// Reads a JSON object that maps nids to replacement youtubeids from the node store.
		// Returns null when the map is absent, empty, unparsable or lacks the nid. String.valueOf
		// means numeric values are also returned as text.
		String youtubeid = null;
		try {

			String changedyoutubeids = ContentStore.getNodeJson("html5_changed_youtubeids");
			if(changedyoutubeids != null && changedyoutubeids.length()>0) {
				JSONObject json  = new JSONObject(changedyoutubeids);
				if(json.has(nid)) {
					youtubeid  = String.valueOf(json.get(nid));
				}
				if(youtubeid!=null && youtubeid.length()>0) {
					return 	youtubeid;
				}
			}


		} catch (JSONException e) {
			LogHolder.getLogger().getLogger().logError("Error getYoutubeIdOfHTMLResource " + e.getMessage());
		}

		return null;
	}

	/**
	 * get content availability
	 * @param nid
	 * @param youtubeid
	 * @param format
	 * @param userType
	 * @param resourceType
	 * @return
	 */
	public static String getContentAvailability(String nid, String youtubeid, String format, String userType, String resourceType) {
		try {
			boolean primaryDrivePresent = false;

			JSONObject filemeta, responseObj;

			/*
			 * unique key under which the availability result is cached
			 */
			String cachekey = "isContentAvailable-"+ nid+ "-"+ youtubeid+ "-"+ format;
			String isExternalDriveRegistered = AppConfig.getInstance().getValue("regexternaldrive");

			// A cache hit returns the stored JSON as is, with no database or disk check.
			if(ContentStore.hasCache(cachekey)){

				return ContentStore.getCache(cachekey);

			} else if(resourceType.equalsIgnoreCase("ILT")
					|| resourceType.equalsIgnoreCase("glossary")
					|| resourceType.equalsIgnoreCase("roleplay")){
				// These three types need a status-2 row matching nid, youtubeid and format; the
				// external drive is checked only when that row is missing.
				boolean isAvailable = false, isInprogress = false;

				responseObj = new JSONObject();
				isAvailable = isFileAvailableInDatabase(nid,youtubeid,format);
				isInprogress = isFileInProgress(nid, youtubeid);

				// Boolean.parseBoolean is true only for "true" in any case, so an unset
				// regexternaldrive value disables every external-drive fallback.
				if (!isAvailable && (Boolean.parseBoolean(isExternalDriveRegistered) && resourceType.equalsIgnoreCase("glossary"))) {

					/*
					 * if not available in database and if SD card is registered then check in SD
					 * card
					 */

					isAvailable = isGlossaryAvailableInExternalDrive(nid);

				} else if (!isAvailable && (Boolean.parseBoolean(isExternalDriveRegistered) && resourceType.equalsIgnoreCase("roleplay"))) {

					/* if SD card is registered then check in SD card */

					isAvailable = isRolePlayAvailableInExternalDrive(nid);

				} else if (!isAvailable && (Boolean.parseBoolean(isExternalDriveRegistered) && resourceType.equalsIgnoreCase("ilt"))) {

					/* if SD card is registered then check in SD card */

					isAvailable = isIltAvailableInExternalDrive(nid);

				}
				// Unlike buildResponse, this response carries the raw resourceType and an
				// unprefixed youtubeid. It is cached only when it is Available.
				if (isAvailable) {
					responseObj.put("nid", nid);
					responseObj.put("filestatus", "Available");
					responseObj.put("version", "new");
					responseObj.put("youtubeid", youtubeid);
					responseObj.put("type", resourceType);
					responseObj.put("format", format);
					if(!ContentStore.hasCache(cachekey)){
						JSONObject cacheObj = new JSONObject();
						cacheObj.put("cacheid", cachekey);
						cacheObj.put("cachedata", responseObj.toString());
						ContentStore.putCache(cacheObj.toString());
					}
					return responseObj.toString();
				} else if (isInprogress) {
					responseObj.put("filestatus", "In Progress");
					responseObj.put("version", "new");
					responseObj.put("youtubeid", youtubeid);
					responseObj.put("type", resourceType);
					responseObj.put("format", format);
					return responseObj.toString();
				} else {
					return buildResponse("Not Available", "", "", nid, resourceType, format);

				}

			} else {

				// getExpiryFileDetail returns an empty object when no row exists, so the has
				// checks below simply fail. A stored format replaces the requested one, but the
				// cache key above still uses the requested format.
				filemeta = getExpiryFileDetail(nid);

				if (filemeta != null) {
					if (filemeta.has("format") && !CommonUtils.isNullOrBlankOrUndefined(filemeta.getString("format"))) {
						format = filemeta.getString("format");
					}
				}

				/*
				 * Add the containerid for the nid which doesn't have
				 * containerid
				 */
				try {
					// Fills an empty container_id with the row's own objectid, because
					// setContainerId takes the file id first and the value to store second. Any
					// error here is ignored so the availability check still runs.
					if (filemeta.has("containerid")) {
						if (filemeta.isNull("containerid") || CommonUtils.isNullOrBlankOrUndefined(filemeta.getString("containerid"))) {
							setContainerId( filemeta.getString("fileid") , filemeta.getString("objectid"));
						}
					}

				} catch (Exception e) {
				}

				// Offline and lab users, or a registered external drive, set this flag.
				// getContentAvailableOnDevice uses it to add the sdcard root to the disk checks
				// and to allow disk scans for items that have no database row.
				if(userType.equalsIgnoreCase("offline") || userType.equalsIgnoreCase("lab") || Boolean.parseBoolean(isExternalDriveRegistered)) {
					primaryDrivePresent = true;
				}

				boolean setyoutubeid = false;

				// Types are tried in order until one reports Available.
				String[] newtypes = new String[]{resourceType};

				if(resourceType.equals("ebook")) {
					// Ebooks are tried as ebook first and pdf second for one specific client_name
					// value, and pdf first for every other client.
					if(AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("iTutor2")) {

						newtypes = new String[]{resourceType, "pdf"};
					} else {

						newtypes = new String[]{"pdf", resourceType};
					}
				}
				if(resourceType.equals("video")) {
					// Video is checked as an HLS playlist first and as mp4 second.
					newtypes = new String[]{"m3u8", "video"};
				}

				// These types are checked twice with the same type. setyoutubeid clears youtubeid
				// after the first try, so the second try looks for the item without a youtubeid.
				if( (resourceType.equalsIgnoreCase(Constants.ContentTypes.ILT) || resourceType.equalsIgnoreCase("quiz") || resourceType.equalsIgnoreCase(Constants.ContentTypes.ROLEPLAY)) 	&& youtubeid.length() > 0) {
					newtypes = new String[]{resourceType, resourceType};
					setyoutubeid = true;
				}

				JSONObject responseJson = new JSONObject();

				for(String newtype : newtypes) {
					try {
						// Each try replaces responseJson, so when nothing is Available the
						// response from the last type tried is returned.
						String filestatus = getContentAvailableOnDevice(nid, youtubeid, format, newtype ,primaryDrivePresent);

						/*Store the cache on first call only if the resource is available*/
						responseJson = new JSONObject(filestatus);

						// Only the first Available response is cached, and nid is added to it
						// before caching.
						if(!ContentStore.hasCache(cachekey) && responseJson.getString("filestatus").equals("Available")) {
							responseJson.put("nid", nid);
							JSONObject cacheObj = new JSONObject();
							cacheObj.put("cacheid", cachekey);
							cacheObj.put("cachedata", responseJson.toString());
							ContentStore.putCache(cacheObj.toString());
						}
						if(setyoutubeid)
							youtubeid = "";

						filestatus = new JSONObject(filestatus).getString("filestatus");

						if(filestatus.equalsIgnoreCase("Available")){
							break;
						}
					} catch(Exception e){
						// A failed try keeps the previous responseJson and moves on to the next
						// type.
						e.printStackTrace();
					}
				}
				return responseJson.toString();
			}

		} catch (Exception e) {
			log.logError(" isContentAvailable" + e.getMessage());
		}
		// Any failure outside the loop, such as a null resourceType or userType, yields an empty
		// JSON object.
		return "{}";
	}

	/*Method to check the file is available an table or not*/
	public static boolean isFileAvailableInDatabase(String nid, String youtubeid, String format) {
		Cursor cursor = null;
		boolean isAvailable = false;
		try {

			// Counts as available only when a row matches all three values and has status '2'.
			cursor = SqlUtils.rawQuery("SELECT objectid FROM fileexpirytable WHERE objectid = ? and youtubeid = ? and format = ? and status = '2'", new String[]{nid, youtubeid, format});
			isAvailable = cursor.moveToFirst();
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			log.logError(" isFileAvailableInFilesTable" + e.getMessage());
		} finally {

			if (cursor != null && cursor.isClosed()) {
				cursor.close();
			}

		}
		return isAvailable;
	}

	/*
	 * finds the content status from the fileexpirytable and the storage using the content
	 * details like nid, youtubeid, type, format, drivepresent flags
	 */
	public static String getContentAvailableOnDevice(String nid, String youtubeid, String format, String type, boolean primaryDrivePresent) {
		// Returns buildResponse JSON. The decision rests on three inputs: whether a row exists,
		// whether the row is complete and matches youtubeid, and which id a disk scan finds.
		try {
			// The text values "null" and "undefined" are treated like a missing youtubeid.
			if(youtubeid == null) {
				youtubeid = "";
			}
			if (youtubeid.equals("null") || youtubeid.equals("undefined")) {
				youtubeid = "";
			}

			boolean isAdded = FileExpiryManager.isFileAdded(nid);

			// With no row and no flag, the disk is not consulted at all.
			if (!isAdded && !primaryDrivePresent) {

				return buildResponse("Not Available", "", "", nid, type, format);

			} else if (isFileDownloaded(nid, youtubeid) && isFileAvailableOnDevice(nid, youtubeid, format, type, primaryDrivePresent)) {

				return buildResponse("Available", "new", youtubeid, nid, type, format);

			} else {

				// Argument order matters: the flag fills findFileInStorage's expDrivePresent (the
				// sdcard root) and isAdded fills primaryDrivePresent (documentroot). The scan
				// returns "" when nothing is found.
				String oldYtId = findFileInStorage(nid, format, type, primaryDrivePresent, isAdded);
				// For HLS the format is replaced by the quality found in the first playlist name,
				// for example 720 from "34_720.m3u8", or "" if the name has another suffix.
				if(type.equals("m3u8")) {
                    format = getDownloadedFileFormat(nid, type, primaryDrivePresent, isAdded);
				}


				long oldYtIdlong = 0, youtubeidlong = 0;

				// if selected format is not available then it will get youtubeid of other format
				if (oldYtId != null && oldYtId.length() > 0) {
					// Ids may be composite; "12_34" yields 34 and "34" yields 34. A non-numeric id
					// makes parseLong throw, and the outer catch then reports Not Available.
					if (oldYtId.contains("_")) {
						oldYtIdlong = Long.parseLong(oldYtId.split("_")[1]);
					} else {
						oldYtIdlong = Long.parseLong(oldYtId);
					}
					// When the scan fell back to the nid itself, the id cannot be compared, so
					// html5conversion uses the requested youtubeid as the found id.
					if (oldYtId.equals(nid)) {
						if (type.equals("html5conversion")) {

							if (youtubeid.length() > 0) {
								if (youtubeid.contains("_")) {
									oldYtIdlong = Long.parseLong(youtubeid.split("_")[1]);
								} else {
									oldYtIdlong = Long.parseLong(youtubeid);
								}

							}
						}
					}

				}

				if (youtubeid.length() > 0) {
					if (youtubeid.contains("_")) {
						youtubeidlong = Long.parseLong(youtubeid.split("_")[1]);
					} else {
						youtubeidlong = Long.parseLong(youtubeid);
					}

				}


				// Decision example with a complete row and a found id: requesting 40 when 34 is on
				// disk gives Available/old with 34, and buildResponse turns that into nid_34;
				// requesting 34 or less gives Available/new.
				if (FileExpiryManager.isFileDownloadComplete(nid)
						&& oldYtId.length() > 0) {
					if (youtubeidlong > oldYtIdlong
							&& !String.valueOf(oldYtIdlong).equals(nid)
							&& oldYtIdlong > 0) {
						return buildResponse("Available", "old", String.valueOf(oldYtIdlong), nid, type, format);
					} else {

						return buildResponse("Available", "new", String.valueOf(oldYtIdlong), nid, type, format);

					}
				} else if (isAdded && oldYtIdlong == 0 && !isFileDownloadComplete(nid)) {

					return buildResponse("In Progress", "new", youtubeid, nid, type, format);

				} else if (isAdded && oldYtIdlong > 0) {

					return buildResponse("In Progress", "old", String.valueOf(oldYtIdlong), nid, type, format);

				} else if ( (youtubeidlong > oldYtIdlong) && oldYtIdlong > 0) {

					return buildResponse("Available", "old", String.valueOf(oldYtIdlong), nid, type, format);

				} else if(oldYtIdlong > 0) {
					return buildResponse("Available", "new", String.valueOf(oldYtIdlong), nid, type, format);

				} else {

					return buildResponse("Not Available", "", "", nid, type, format);

				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" isContentAvailableOnDevice "+e.getMessage());
		}
		// Reached only when an exception was caught above.
		return buildResponse("Not Available", "", "", nid, type, format);
	}

	public static boolean isPosterAvailableInDatabase(String nid, String youtubeid, String format) {
		Cursor cursor = null;
		boolean isAvailable = false;
		try {

			// Only the nid takes part in the query; the youtubeid and format parameters are not
			// used. The SQL excludes empty paths, and the length check repeats that test in Java.
			cursor = SqlUtils.rawQuery("SELECT poster_path FROM fileexpirytable WHERE objectid = ? and poster_path != ''", new String[]{nid});
			if(cursor.moveToFirst() ){
				String posterpath = cursor.getString(0);
				if(posterpath.length()!=0) {
					isAvailable = true;
				}
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			log.logError(" isContentPosterAvailableInFilesTable " + e.getMessage());
		} finally {
			if (cursor != null && cursor.isClosed()) {
				cursor.close();
			}
		}
		return isAvailable;
	}

	/*Checking for the nid is present on the fileexpirytable*/
	public static boolean isFileAdded(String nid) {
		Cursor cursor = null;
		boolean isAdded = false;
		try {
			// Any row for the objectid counts, whatever its status, so in-progress and completed
			// entries both return true.
			cursor = SqlUtils.rawQuery("SELECT objectid FROM fileexpirytable WHERE objectid = ?", new String[]{nid});
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					isAdded = true;
				}
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" isFileAdded "+e.getMessage());
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}
		return isAdded;
	}

	/***
	 * check if file available on the device
	 *
	 * @param nid
	 * @param youtubeid
	 * @param format
	 * @param type
	 * @param expDrivePresent
	 * @return
	 */
	public static boolean isFileAvailableOnDevice(String nid, String youtubeid, String format, String type, boolean expDrivePresent) {
		// Unlike findFileInStorage, documentroot is always searched and expDrivePresent only adds
		// the sdcard root.
		boolean isAvailable = false;

		ArrayList<String> arr = new ArrayList<String>();
		arr.add(AppConfig.getInstance().getValue("documentroot"));
		if (expDrivePresent) {
			arr.add(AppConfig.getInstance().getValue("sdcarddocumentroot"));

		}

		for(String root : arr ) {

			try {

				if (nid.length() > 0 && !nid.equalsIgnoreCase("/") && !nid.equalsIgnoreCase("\\")) {
					String folderpath = root + "/" + "video";

					// The expected name depends on type; for example nid 12, youtubeid 34, format
					// 480 and type m3u8 give root/video/12/34_480.m3u8.
					String formatWisefileName = FileExpiryManager.getResourceName(nid, youtubeid, format, type);
					if (!nid.startsWith("/") && !nid.startsWith("\\")) {
						folderpath += "/" + nid + "/" + formatWisefileName;
					} else {
						folderpath += nid + "/" + formatWisefileName;
					}
					folderpath = FileUtils.encodePathForFile(folderpath);
					File fileToCheck = new File(folderpath);
					if (fileToCheck.exists()) {
						return true;
					}
				} else {
					// An empty nid or a bare separator returns false at once without trying the
					// other root.
					return false;
				}
			} catch (Exception e) {
				// A failure on one root is logged and the next root is still tried.
				log.logError(" isFileAvailableOnDevice "+ e.getLocalizedMessage());
			}
		}

		return isAvailable;
	}

	/**
	 * tells whether the download of the requested object is complete in db.
	 *
	 * @param youtubeid
	 * @return
	 */
	public static boolean isFileDownloadComplete(String youtubeid) {
		Cursor cursor = null;
		boolean isDownloadComplete = false;
		try {
			// The parameter is matched against objectid, so callers pass the nid; any status-2 row
			// counts, whatever its youtubeid.
			cursor = SqlUtils.rawQuery("SELECT objectid FROM fileexpirytable WHERE objectid = ? and status = '2'", new String[]{youtubeid});
			isDownloadComplete = cursor.moveToFirst();

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {

			LogHolder.getLogger().getLogger().logError(tag+" isFileDownloadComplete "+e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return isDownloadComplete;
	}
	/**
	 * delivers a status of video is present on device based on the nid and
	 * youtubeid in db.
	 *
	 * @param youtubeid
	 * @return
	 */
	public static boolean isFileDownloaded(String youtubeid, String ytid) {
		Cursor cursor = null;
		boolean isDownloadComplete = false;

		try {
			// The first argument is the objectid and the second the youtubeid; both must match a
			// status-2 row.
			cursor = SqlUtils.rawQuery("SELECT objectid FROM fileexpirytable WHERE objectid = ? and youtubeid = ? and status = '2'", new String[]{youtubeid, ytid});

			isDownloadComplete = cursor.moveToFirst();

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" isFileDownloaded "+e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return isDownloadComplete;
	}
	/**
	 * delivers a status of either downloading or not yet started based on the
	 * requested file in db.
	 *
	 * @param youtubeid
	 * @return
	 */
	public static boolean isFileInProgress(String youtubeid, String ytid) {
		Cursor cursor = null;
		boolean isDownloadComplete = false;

		try {
			// Status '0' or '1' for this objectid and youtubeid counts as in progress; status '2'
			// does not.
			cursor = SqlUtils.rawQuery("SELECT objectid FROM fileexpirytable WHERE objectid = ? and youtubeid = ? and  ( status = '0' OR status = '1') ", new String[]{youtubeid, ytid});
			isDownloadComplete = cursor.moveToFirst();

			if (!cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {

			LogHolder.getLogger().getLogger().logError(tag+" isFileInProgress "+e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return isDownloadComplete;
	}


    /**
     * The content record for the nid holds a url, and that url is the key of a glossary record.
     * Each glossary key other than status_code maps to an array of entries naming an audio file.
     * The first audio file that exists under sdcarddocumentroot/video/<nid>/ makes the result
     * true.
     */
    public static boolean isGlossaryAvailableInExternalDrive(String nid){
        boolean isAvailable=false;
        try {
            String glossarypath = ContentStore.getContentJson("content", nid, "content");
            if (!CommonUtils.isNullOrBlankOrUndefined(glossarypath)) {
                JSONObject json = new JSONObject(glossarypath);
                String contentUrl = ContentStore.getContentJson("glossary",json.getString("url"),"content");


                JSONObject glosserydataObj = new JSONObject(contentUrl);
                Iterator<?> keys = glosserydataObj.keys();

                while (keys.hasNext()) {
                    isAvailable = false;
                    String key = (String) keys.next();
                    if (!key.equalsIgnoreCase("status_code")) {
                        JSONArray glosserydoc = glosserydataObj.getJSONArray(key);
                        for (int j = 0; j < glosserydoc.length(); j++) {
                            JSONObject glossdatObj = glosserydoc.getJSONObject(j);
                            String audio = glossdatObj.getString("audio");
                            String audiopath = "";
                            // Example: audio "a.mp3" for nid 12 becomes "/video/12/a.mp3".
                            // Encoding is applied before the root is prepended, so the root itself
                            // is never encoded.
                            if (!audio.startsWith("/")
                                    && !audio.startsWith("\\"))
                                audiopath += "/video/" + nid + "/" + audio;
                            else {
                                audiopath += "/video/" + nid + audio;
                            }
                            audiopath = FileUtils.encodePathForFile(audiopath);
                            audiopath = AppConfig.getInstance().getValue("sdcarddocumentroot") + audiopath;
                            File logfile = new File(audiopath);
                            if (logfile.exists()) {
                                isAvailable = true;
                                break;
                            }
                        }
                        // Leaves the key loop as soon as one file is found; the reset at the top
                        // of the loop only matters for keys that find nothing.
                        if (isAvailable) {
                            break;
                        }
                    }

                }
            }
        }catch (Exception e){
            LogHolder.getLogger().getLogger().logError(tag+" isGlossaryAvailableInExternalDrive "+e.getMessage());
        }

        return isAvailable;
    }
    /**
     * Walks the slides under the data object of the item's iltcontent record. Only slides of type
     * video are checked, for a playlist named <youtube_link>.m3u8 in the slide's own nid folder on
     * the sdcard root, and the first one that exists ends the scan with true.
     */
    public static boolean isIltAvailableInExternalDrive(String nid){
        boolean isAvailable = false;
        try{

            String iltcontent = ContentStore.getContentJson("iltcontent", nid, "content");

            JSONObject ilt_content_db_json = new JSONObject(iltcontent);
            JSONObject ilt_activity_json = ilt_content_db_json.getJSONObject("data");
            Iterator<String> keys = ilt_activity_json.keys();
            while (keys.hasNext()) {
                String slidename = (String) keys.next();
                JSONObject ilt_activity_json_item = ilt_activity_json.getJSONObject(slidename);
                String type=ilt_activity_json_item.getString("type");
                if(type.equals("video")){
                    String youtube_link=ilt_activity_json_item.getString("youtube_link");
                    String id=ilt_activity_json_item.getString("nid");
                    String path = "";
                    try {
                        String sd_card_rootpath=AppConfig.getInstance().getValue("sdcarddocumentroot");
                        if (!youtube_link.startsWith("/")
                                && !youtube_link.startsWith("\\")) {
                            path = "/video" + "/" + id + "/" + youtube_link + ".m3u8";
                        } else {
                            path = "/video" + id + "/" + youtube_link + ".m3u8";
                        }
                        path = FileUtils.encodePathForFile(path);
                        path = sd_card_rootpath + path;
                        File file = new File(path);
                        if (file.exists()) {
                            isAvailable=true;
                            // This break is inside the while loop, so it ends the scan over all
                            // slides.
                            break;
                        }
                    }catch(Exception e){
                        // A failure on one slide is logged and the remaining slides are still
                        // checked.
                        LogHolder.getLogger().getLogger().logError(tag+" isILTAvailableInExternalDrive "+e.getMessage());

                    }
                }

            }
        }catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(tag+" isILTAvailableInExternalDrive "+e.getMessage());
        }
        return isAvailable;
    }

    /**
     * postbody is a URL-encoded JSON array whose items carry nid, youtubeid, format, usertype and
     * filetype. The result is an array of status objects in the same order, each with nid added.
     */
    public static String getMultipleContentAvailability(String postbody) {

        JSONArray response = new JSONArray();

        try {
            postbody = URLDecoder.decode(postbody, "UTF-8");

            JSONArray bodyJson = new JSONArray(postbody);

            if (bodyJson.length() > 0) {
                for (int i = 0; i < bodyJson.length(); i++) {
                    JSONObject json = bodyJson.getJSONObject(i);
                    if (json != null) {
                        String nid = json.getString("nid"), youtubeid = json.getString("youtubeid"), format = json.getString("format");
                        String cachekey = "isContentAvailable-"+ nid+ "-"+ youtubeid+ "-"+ format;
                        String filestatus = "{}";

                        try {
                            // Cached statuses are used as is; otherwise the full availability
                            // check runs for this item.
                            if(ContentStore.hasCache(cachekey)) {
                                filestatus = ContentStore.getCache(cachekey);
                            } else {

                                filestatus = getContentAvailability(nid, youtubeid, format, json.getString("usertype"), json.getString("filetype"));
                            }

                        } catch (Exception e) {
                            LogHolder.getLogger().getLogger().logError("Exception in getRelationObjectCountByType cache = " + e.getMessage());
                        }
                        // If an item's status JSON has no filestatus key, for example the "{}"
                        // returned on error, getString throws here. The outer catch then ends
                        // processing, and only the items added before it are returned.
                        JSONObject filestatusJson = new JSONObject(filestatus);
                        // Caches a freshly computed Available status under the same key scheme
                        // that getContentAvailability uses; when the status came from the cache,
                        // only the nid is added.
                        if(!ContentStore.hasCache(cachekey) && filestatusJson.getString("filestatus").equals("Available")) {
                            filestatusJson.put("nid", json.getString("nid"));
                            JSONObject cacheObj = new JSONObject();
                            cacheObj.put("cacheid", cachekey);
                            cacheObj.put("cachedata", filestatusJson.toString());
                            ContentStore.putCache(cacheObj.toString());
                        } else {
                            filestatusJson.put("nid", json.getString("nid"));
                        }
                        response.put(filestatusJson);
                    }
                }
            }
            return response.toString();
        } catch (Exception e) {
            log.logError("isMultipleContentAvailable" + e.getLocalizedMessage());
        }
        return response.toString();
    }

	/**
	 * Each key of the item's roleplayvideodata record maps to an array of entries with a url. The
	 * url's path, with "roleplay/" removed, is looked up under sdcarddocumentroot/video, and the
	 * first file that exists makes the result true.
	 */
	public static boolean isRolePlayAvailableInExternalDrive(String nid) {
		boolean isAvailable = false;
		try{
            String roleplayvideodata_object = ContentStore.getContentJson("roleplayvideodata", nid, "content");
			JSONObject  roleplayvideodata_object_json = new  JSONObject(roleplayvideodata_object);
			Iterator<?> keys = roleplayvideodata_object_json.keys();
			while (keys.hasNext()) {
				JSONArray rolePlayDataArray = roleplayvideodata_object_json.getJSONArray((String) keys.next());
				for (int k = 0; k < rolePlayDataArray.length(); k++) {
					String url = rolePlayDataArray.getJSONObject(k).getString("url");
					try {
						URI uri = new URI(url);
						// Example: the path "/roleplay/12/a.mp4" becomes "/12/a.mp4" and then
						// "/video/12/a.mp4".
						String videoPath = uri.getPath().replace("roleplay/", "");
						String path = "";
						if (!videoPath.startsWith("/")
								&& !videoPath.startsWith("\\")) {
							path = "/video/" + videoPath;
						} else {
							path = "/video" + videoPath;
						}
						path = FileUtils.encodePathForFile(path);
						path = AppConfig.getInstance().getValue("sdcarddocumentroot") + path;
						File file = new File(path);
						if (file.exists()) {
							isAvailable = true;
							break;
						}
					} catch (URISyntaxException e) {
						LogHolder.getLogger().getLogger().logError(tag+" isRolePlayAvailableInExternalDrive "+e.getMessage());
					}
				}
				if (isAvailable) {
					break;
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" isRolePlayAvailableInExternalDrive "+e.getMessage());
		}
		return isAvailable;
	}

	/***
	 * Updates the containerid of the record with the given fileid.
	 *
	 * @param fileId
	 * @param containerId
	 */
	public static void setContainerId(String fileId, String containerId){
		try {
			// Only container_id is written, on rows whose file_id matches; errors are printed and
			// otherwise ignored.
			ContentValues values = new ContentValues();
			values.put("container_id", containerId);

			SqlUtils.updateSafe("fileexpirytable", values, "file_id = ?", new String[]{fileId});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**** Expiry date starts after the download ******/

	public static void setExpiry(String filestr) {
		// filestr is passed to FileManager.getDownloadedFileDetails, which supplies type, objectid
		// and localurl. Content and subtitle rows are marked downloaded with an expiry; other
		// types only record a poster path.
		ContentValues cv = new ContentValues();

		Cursor cursor = null;

		try {
			JSONObject filedata = FileManager.getDownloadedFileDetails(filestr);


			// Old content must be deleted before content_path is overwritten below, because
			// deleteOldFile reads the current content_path to find what to remove.
			if(filedata.getString("type").equalsIgnoreCase("content")) {
				deleteOldFile(filedata.getString("objectid"));
			}

			// Stays "0" when no row exists; getAllExpiredFiles skips expiry_timestamp values that
			// are not above 0, so such rows never expire.
			String expirydate = "0";

			cursor = SqlUtils.query("fileexpirytable", new String[] { "expiry_hours" },
					"objectid=?", new String[]{filedata.getString("objectid")}, null, null, null);

			if (cursor.moveToFirst()) {
				String expiry_hours = cursor.getString(0);
				// The expiry is the current time plus the row's expiry_hours, computed by
				// CommonUtils.addHoursToDate.
				expirydate = CommonUtils.addHoursToDate(CommonUtils.getCurrentDateTime(), expiry_hours);
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}

			// Subtitles match when type equals the configured CONTENT_SUBTITLE value, compared
			// ignoring case.
			if(filedata.getString("type").equalsIgnoreCase("content")  || filedata.getString("type").equalsIgnoreCase(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))) {
				cv.put("download_timestamp", CommonUtils.getCurrentDateTime());
				cv.put("expiry_timestamp", expirydate);
				cv.put("status", "2");
				cv.put("content_path", filedata.getString("localurl"));
				SqlUtils.updateSafe("fileexpirytable", cv, "objectid = ?", new String[]{filedata.getString("objectid")});

			} else {
				// Non-content downloads leave status and timestamps untouched and only record the
				// local path as poster_path.
				cv.put("poster_path", filedata.getString("localurl"));
				SqlUtils.updateSafe("fileexpirytable", cv, "objectid = ?", new String[]{filedata.getString("objectid")});

			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			log.logError("setExpiry" + e.getMessage());
		} finally {
			if (cursor != null && cursor.isClosed()) {
				cursor.close();
			}
		}
	}

		/**** Adding the filename, complete local path to store and expiry date ******/
	public static void addOrUpdateFileEntry(String fileId, JSONObject obj) {
		// Looks up an existing row, then updates it by objectid or inserts a new one. Content and
		// subtitle entries start at status '0' with an empty content_path, unless
		// remove_file_entry is true, in which case they are recorded as already downloaded at
		// localurl.
		Cursor cursor = null;
		try {

			ContentValues cv = new ContentValues();
			// The lookup narrows by each of groupid, categoryid and courseid that is present; for
			// example objectid 12 and groupid 5 give " objectid = ?  and groupid = ? " with args
			// [12, 5]. topicid is stored but never used to match.
			String whereClause = " objectid = ? ";

			ArrayList<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(obj.getString("objectid"));

			if (obj.has("groupid")) {
				whereClause += " and groupid = ? ";
				selectionArgs.add(obj.getString("groupid"));
				cv.put("groupid", obj.getString("groupid"));
			}
			if (obj.has("categoryid")) {
				whereClause += " and categoryid = ? ";
				selectionArgs.add(obj.getString("categoryid"));
				cv.put("categoryid", obj.getString("categoryid"));
			}

			if (obj.has("courseid")) {
				whereClause += " and courseid = ? ";
				selectionArgs.add(obj.getString("courseid"));
				cv.put("courseid", obj.getString("courseid"));
			}
			if (obj.has("topicid")) {
				cv.put("topicid", obj.getString("topicid"));
			}
			String[] selArgs = new String[selectionArgs.size()];
			selArgs = selectionArgs.toArray(selArgs);
			cursor = SqlUtils.query("fileexpirytable", new String[] {"objectid","youtubeid","status"}, whereClause, selArgs, null, null, null);
			cv.put("objectid", obj.getString("objectid"));
			cv.put("local_url", obj.getString("localurl"));
			cv.put("objecttype", obj.getString("objecttype"));

			if(obj.getString("type").equalsIgnoreCase("content")|| obj.getString("type").equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))){
				cv.put("file_id", fileId);
				cv.put("download_timestamp", "0");
				cv.put("youtubeid", obj.getString("youtubeid"));

				if(obj.has("remove_file_entry") && obj.getBoolean("remove_file_entry")) {
					cv.put("status", "2");
					cv.put("content_path", obj.getString("localurl"));

				} else {

					cv.put("status", "0");
					cv.put("content_path", "");
				}
				cv.put("expiry_hours", obj.getString("expiryduration"));
				cv.put("poster_path", "");
				cv.put("type", obj.getString("type"));
				// Format falls back to "480" when the object has none; String.valueOf accepts
				// numeric formats.
				cv.put("format", obj.has("format") ? String.valueOf(obj.get("format")) : "480");
			} else {

			if(obj.has("remove_file_entry") && obj.getBoolean("remove_file_entry")) {

					cv.put("poster_path", obj.getString("localurl"));
				}
			}

			if(obj.has("containerid"))
				cv.put("container_id", obj.getString("containerid"));

			// Only content and subtitle entries are ever inserted; for other types nothing is
			// written when no row matches.
			if (!cursor.moveToFirst()) {

				if(!obj.getString("type").equalsIgnoreCase("content")) {
					cv.put("download_timestamp", "0");
					cv.put("expiry_hours", obj.getString("expiryduration"));
				}
				if(obj.getString("type").equalsIgnoreCase("content") || obj.getString("type").equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE")))
					SqlUtils.insertSafe("fileexpirytable", null, cv);
			} else {

				// Columns follow the projection above: index 1 is youtubeid and index 2 is status.
				String old_youtubeId = cursor.getString(1);
				int status = cursor.getInt(2);
				// When a completed content row gets a different youtubeid, the old one is kept as
				// prev_youtubeid; deleteFileEntryByFileId and resetYoutubeIdForFile then keep the
				// row instead of deleting it.
				if(obj.getString("type").equalsIgnoreCase("content")) {
					// put previous youtubeid data and change the current youtubeid in db.
					if ((status == 2) && (old_youtubeId.length() > 0 && !"null".equalsIgnoreCase(old_youtubeId) && !obj.getString("youtubeid").equalsIgnoreCase(old_youtubeId)))
						cv.put("prev_youtubeid", old_youtubeId);
				}

				// update the record
				SqlUtils.updateSafe("fileexpirytable", cv, " objectid =? ", new String[]{obj.getString("objectid")});
			}


		} catch (Exception e) {

			LogHolder.getLogger().getLogger().logError("FileExpiryManager add" + e.getMessage());

		} finally {

			if (cursor!= null && !cursor.isClosed()) {
				cursor.close();

			}

		}

	}

	/**
	 * Each element of objectidarray is a group id. For each group, the exercise, book and ILT
	 * lists are read from the group's fields and their items are deleted. One try covers the whole
	 * loop, so a failure on any group stops the remaining groups.
	 */
	public static void deleteAllContentBelongingToGroup(JSONArray objectidarray) {
		try {
			JSONArray	contentarray = new JSONArray();
			for (int i = 0; i < objectidarray.length(); i++) {

				String groupcontent = ContentStore.getObjectField(Constants.ContentTypes.OBJECT_GROUP, objectidarray.getString(i), Constants.ContentTypes.EXERCISE);
				JSONObject groupcontentobj = new JSONObject(groupcontent);
				contentarray = groupcontentobj.getJSONArray(Constants.ContentTypes.EXERCISE);

				deleteMultipleContent(contentarray);

				groupcontent = ContentStore.getObjectField(Constants.ContentTypes.OBJECT_GROUP, objectidarray.getString(i), Constants.ContentTypes.BOOK);
				groupcontentobj = new JSONObject(groupcontent);
				contentarray = groupcontentobj.getJSONArray(Constants.ContentTypes.BOOK);

				deleteMultipleContent(contentarray);

				groupcontent = ContentStore.getObjectField(Constants.ContentTypes.OBJECT_GROUP, objectidarray.getString(i), Constants.ContentTypes.ILT);
				groupcontentobj = new JSONObject(groupcontent);
				contentarray = groupcontentobj.getJSONArray(Constants.ContentTypes.ILT);

				deleteMultipleContent(contentarray);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHolder.getLogger().getLogger().logError(tag+" deleteAllContentBelongingToGroup "+e.getMessage());
		}
	}

	/**
	 * Each entry needs an nid. Its download records are removed first, then its folder under
	 * documentroot, built from a fixed path segment and the nid encoded by
	 * AuthUrlBuilder.encodeSegment.
	 */
	private static void deleteMultipleContent(JSONArray contentarray) {
		try {

			for (int j = 0; j < contentarray.length(); j++) {
				FileManager.deleteDownloadsByObjectId(contentarray.getJSONObject(j));
				String nid = AuthUrlBuilder.encodeSegment(contentarray.getJSONObject(j).getString("nid"));
				String filepath = AppConfig.getInstance().getValue("documentroot") + "/dmlkZW8=/" + nid + "/";

				FileManager.deleteFile(filepath);
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" deleteMultipleContent "+e.getMessage());
		}
	}

	/**
	 * removes the downloads and expiry entries from db.
	 */
	public static void clearDownloadTables() {
		// Deletes every row of both tables, with no filter.
		SqlUtils.delete("filedownload", null, null);
		SqlUtils.delete("fileexpirytable", null, null);

	}


		/**** Delete the entry using fileid ******/
	public static void deleteFileEntryByFileId(String fileId) {

		// getObjectIdByFileId returns "" when no row has this file_id; prev_youtubeid is then also
		// empty, so the delete branch runs and matches nothing.
		String youtubeid = getPrevYoutubeId(FileExpiryManager.getObjectIdByFileId(fileId));
		// A previous youtubeid means an older completed download still exists, so the row is kept
		// with youtubeid cleared; otherwise the row is removed.
		if (youtubeid != null && !"null".equalsIgnoreCase(youtubeid) && youtubeid.length() > 0) {

			String fileIdToDeleteArgs[] = new String[] { fileId };

			ContentValues cv = new ContentValues();
			cv.put("youtubeid", "");
			SqlUtils.updateSafe("fileexpirytable", cv, " file_id = ? ", fileIdToDeleteArgs);

		} else {

			String fileIdToDeleteArgs[] = new String[] { fileId };
			SqlUtils.delete("fileexpirytable", " file_id = ? ", fileIdToDeleteArgs);

		}

	}
	/**
	 * deletes the file entry from fileexpirytable using objectid
	 *
	 * @param objectid
	 */
	public static void deleteDatabaseEntryByObjectId(String objectid) {
		String fileIdToDeleteArgs[] = new String[] { objectid };
		// Removes every row with this objectid, whatever its status or group.
		SqlUtils.delete("fileexpirytable", "objectid= ?", fileIdToDeleteArgs);


	}
	/**** Delete the entries matching the given fields ******/
	public static void deleteDatabaseEntryByType(JSONObject obj) {
		try {
			// " 1=1 " lets each filter be appended with "and". An object with none of the keys
			// therefore deletes every row in the table.
			String whereClause = " 1=1 ";

			ArrayList<String> selectionArgs = new ArrayList<String>();
			if (obj.has("categoryid")) {
				whereClause += " and categoryid = ? ";
				selectionArgs.add(obj.getString("categoryid"));
			}
			if (obj.has("courseid")) {
				whereClause += " and courseid = ? ";
				selectionArgs.add(obj.getString("courseid"));
			}
			if (obj.has("groupid")) {
				whereClause += " and groupid = ? ";
				selectionArgs.add(obj.getString("groupid"));

			}
			if (obj.has("topicid")) {
				whereClause += " and topicid = ? ";
				selectionArgs.add(obj.getString("topicid"));

			}
			if (obj.has("objecttype")) {
				whereClause += " and objecttype = ? ";
				selectionArgs.add(obj.getString("objecttype"));
			}
			if (obj.has("status")) {
				whereClause += " and status = ? ";
				selectionArgs.add(obj.getString("status"));

			}


			String[] selArgs = new String[selectionArgs.size()];
			selArgs = selectionArgs.toArray(selArgs);

			SqlUtils.delete("fileexpirytable", whereClause, selArgs);

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" deleteDatabaseEntryByType "+e.getMessage());
		}
	}
		/**** Delete the  youtubeid using fileid ******/
	public static void resetYoutubeIdForFile(String fileId) {
        // Differs from deleteFileEntryByFileId in two ways: only rows whose content_path is NULL
        // are touched, and an empty prev_youtubeid still takes the clearing branch. Only null or
        // the text "null" leads to deletion.
        String youtubeid = getPrevYoutubeId(FileExpiryManager.getObjectIdByFileId(fileId));
        if (youtubeid != null && !"null".equalsIgnoreCase(youtubeid)) {
            String fileIdToDeleteArgs[] = new String[] { fileId };

            ContentValues cv = new ContentValues();
            cv.put("youtubeid", "");
            SqlUtils.updateSafe("fileexpirytable", cv, " file_id = ?  AND content_path IS NULL", fileIdToDeleteArgs);
        } else {
            String fileIdToDeleteArgs[] = new String[] { fileId };
            SqlUtils.delete("fileexpirytable", " file_id = ? AND content_path IS NULL", fileIdToDeleteArgs);

        }
	}


	/**
	 * Returns false when nothing has expired or a stop is requested mid-loop. Otherwise it returns
	 * true, including after an exception ends the loop early.
	 */
	public static boolean deleteExpiredFiles() {
		try {
			JSONArray fileArray = getAllExpiredFiles();
			if (fileArray.length() == 0)
				return false;
			for (int i = 0; i < fileArray.length(); i++) {
				// Checked before each file, so a stop leaves the earlier files deleted and the
				// rest untouched.
				if (Constants.AppEnvFlags.stopRequested) {
					return false;
				}
				JSONObject fileObj = (JSONObject) fileArray.get(i);
				String fileid = fileObj.getString("fileid");
				String localUrl = fileObj.getString("localurl");
				String objectid = fileObj.getString("objectid");
				String objecttype = fileObj.getString("objecttype");

				deleteFileEntryByFileId(fileid);
				// Deletes the folder that holds the file; for example "/root/video/12/34_480.mp4"
				// gives "/root/video/12". A url without "/" makes substring throw, which ends the
				// loop.
				String filetodelete = localUrl.substring(0,
						localUrl.lastIndexOf("/"));
				// delete file from card
				FileManager.deleteFile(FileUtils.encodePathForFile(filetodelete));

				ContentStore.deleteItem(objecttype,
						objectid);
				log.logError(localUrl
						+ " form deleted successfully");

			}
		} catch (Exception e) {
			log.logError("DeleteExpiry Exception "
					+ e.getLocalizedMessage());
		}

		return true;
	}

	public static void deleteFile(String path) {

		try {
			// Refuses any path whose text exactly equals one of the three storage roots, so a
			// whole storage root is never handed to FileManager.deleteFile.
			if (path.toString().contentEquals(Constants.StorageLocations.primaryStorage().toString())
					|| path.toString().contentEquals(Constants.StorageLocations.secondaryStorage().toString())
					|| path.toString().contentEquals(Constants.StorageLocations.tertiaryStorage().toString())) {

				LogHolder.getLogger().getLogger().logError("Delete operation on "+path+" is not allowed");

			} else {

				FileManager.deleteFile(path);
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("FileExpiryManager deleteFile "+e.getLocalizedMessage());
		}
	}

	/**
	 * remove downloads entry from filedownload table for the corresponding
	 * object ids.
	 *
	 * @param ldObjectIds
	 */
	public static void deleteDownloadEntries(ArrayList ldObjectIds) {
		try {
			// Every element must be a String; otherwise toArray throws ArrayStoreException and no
			// entries are deleted.
			String[] objectIds = (String[]) ldObjectIds
					.toArray(new String[ldObjectIds.size()]);
			for (String objectid : objectIds) {
				SqlUtils.delete("filedownload", "object_id = ?",
						new String[] { objectid });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * deletes the whole files along with its directories based on the prime key passed.
	 *
	 * @param objectid
	 */
	public static void deleteOldFile(String objectid) {

		try {
			// When no row exists, the detail object has no contentpath, getString throws, and
			// nothing is deleted.
			String content_path =  FileExpiryManager.getExpiryFileDetail(objectid).getString("contentpath");

			// The stored path is resolved against the document root before the recursive delete.
			content_path = CommonUtils.resolveDocumentRootPath(content_path);

			CommonUtils.deleteRecursively(content_path);
		} catch (Exception e) {

			log.logError(" DeleteOldFile "+e.getLocalizedMessage());
		}
	}
	/**
	 * deletes the subtitles of the passed video {@code nid}
	 *
	 * @param nid
	 */
	public static boolean deleteContentAndSubtitles(String nid) {

		// Deletes the folder documentroot/video/<subtitle nid> and the database row of each
		// subtitle of a video node; the video itself is left alone. Returns true only when every
		// subtitle was processed.
		if(nid ==null || nid.length() == 0) {
			return false;
		}

		try {

			String videotitle 	= AppConfig.getInstance().getValue("OBJECT_VIDEO");
			String nodeContent 	= ContentStore.getContentJson(videotitle,nid,videotitle);

			if(nodeContent==null || nodeContent.length() == 0) {
				return false;
			}

			JSONObject nodeJson = new JSONObject(nodeContent);
			// Only nodes whose filetype is mp4 or m3u8 have subtitles handled; other nodes return
			// false.
			if(nodeJson.isNull("filetype") || !(nodeJson.getString("filetype").equals("mp4") ||  nodeJson.getString("filetype").equals("m3u8"))){
				return  false;
			}

			String contentSubtitle 	= AppConfig.getInstance().getValue("CONTENT_SUBTITLE");
			String contentField 	= ContentStore.getObjectField(videotitle,nid,contentSubtitle);
			JSONArray subtitles 	= new JSONObject(contentField).getJSONArray(contentSubtitle);

			if(subtitles == null || subtitles.length() == 0) {
				return false;
			}

			for(int i=0; i < subtitles.length(); i++){

				try{
					String subtitle = subtitles.getJSONObject(i).getString("nid");

					String folderpath = "";
					if (!subtitle.startsWith("/") && !subtitle.startsWith("\\")) {
						folderpath = "/video/" + subtitle;
					} else {
						folderpath = "video/" + subtitle;
					}

					folderpath = FileUtils.encodePathForFile(folderpath);
					folderpath = AppConfig.getInstance().getValue("documentroot") + folderpath;

					File file = new File(folderpath);

					if (file.exists()) {
						// Goes through deleteFile, so storage roots are still protected.
						deleteFile(folderpath);
					}

					FileExpiryManager.deleteDatabaseEntryByObjectId(subtitle);
				} catch (Exception e) {

					e.printStackTrace();
					// A failure stops the loop with false, but subtitles already processed stay
					// deleted.
					return  false;
				}
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return  false;
	}



	/*Method to fetch all the downloaded files from sqlLite using query and returning in an array*/
	public static JSONArray getDownloadedFiles() {

		JSONArray downloadedFilesArrray = new JSONArray();
		Cursor cursor = null;

		try {

			// The column list is passed as one comma-separated projection entry; the getString
			// indexes below follow its order.
			cursor = SqlUtils.query("fileexpirytable", new String[] { "file_id ,local_url ,download_timestamp ,expiry_hours ,objectid ,objecttype ,youtubeid ,status ,poster_path ,content_path ,type ,format ,prev_youtubeid " }, "status = ?", new String[]{"2"}, null, null, null);
			// Only completed rows (status '2') are returned, one JSON object per row.
			if (cursor.moveToFirst()) {
				do {

					JSONObject temp = new JSONObject();
						temp.put("fileid", cursor.getString(0));
					temp.put("localurl", cursor.getString(1));
					temp.put("download_timestamp", cursor.getString(2));
					temp.put("expiry_hours", cursor.getString(3));
					temp.put("objectid", cursor.getString(4));
					temp.put("objecttype", cursor.getString(5));
					temp.put("youtubeid", cursor.getString(6));
					temp.put("status", cursor.getString(7));
					temp.put("poster_path", cursor.getString(8));
					temp.put("content_path", cursor.getString(9));
					temp.put("type", cursor.getString(10));
					temp.put("format", cursor.getString(11));
					temp.put("prev_youtubeid", cursor.getString(12));
					downloadedFilesArrray.put(temp);


				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {

			log.logError(
					"getDownloadedFileId  getDownloadedFileIdError"
							+ e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}


		return downloadedFilesArrray;
	}

	/*Method to fetch all the files having an expiry set and an expiry date less than or equal to the current date */

	public static JSONArray getAllExpiredFiles() {

		JSONArray expired = new JSONArray();
		Cursor cursor = null;
		try {

			// The current date-time is compared with expiry_timestamp as stored. The "> 0"
			// condition drops rows whose expiry was left at "0". Only fileid, localurl, objectid
			// and objecttype are copied into each result.
			cursor = SqlUtils.query("fileexpirytable", new String[] {"file_id", "local_url" ,"download_timestamp" ,"expiry_hours" , "objectid", "objecttype"}, "expiry_timestamp <= ? and expiry_timestamp > 0 ", new String[]{CommonUtils.getCurrentDateTime()}, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					JSONObject temp = new JSONObject();
					temp.put("fileid", cursor.getString(0));
					temp.put("localurl", cursor.getString(1));
					temp.put("objectid", cursor.getString(4));
					temp.put("objecttype", cursor.getString(5));
					expired.put(temp);

				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {
			log.logError(" getAllExpiredFiles Exception "+e.getMessage());
		} finally {

			if (cursor != null && cursor.isClosed()) {
				cursor.close();
			}
		}


		return expired;
	}


	/**
	 * Argument roles match findFileInStorage: primaryDrivePresent adds documentroot and
	 * expDrivePresent adds sdcarddocumentroot. The first entry ending in the type's extension
	 * decides the result, for example "34_720.m3u8" gives "720". A matching entry with another
	 * suffix gives "", and so does finding nothing.
	 */
	public static String getDownloadedFileFormat(String nid, String type, boolean expDrivePresent, boolean primaryDrivePresent){


		ArrayList<String> arr = new ArrayList<String>();
		if (primaryDrivePresent) {
			arr.add(AppConfig.getInstance().getValue("documentroot"));
		}
		if (expDrivePresent) {
			arr.add(AppConfig.getInstance().getValue("sdcarddocumentroot"));
		}

		for(String root : arr) {

			try {
				if (nid.length() > 0 && !nid.equalsIgnoreCase("/") && !nid.equalsIgnoreCase("\\")) {
					String videoPath = FileUtils.encodePathForFile(root + "/" + "video" + "/" + nid + "/");
					File folder = new File(videoPath);
					File[] listFiles = folder.listFiles();

					if (listFiles != null && listFiles.length > 0) {
						/*the first file of the type decides the format*/
						for (File file : listFiles) {
							String availableYoutubeId = FileUtils.encodePath(CommonUtils.normalizeSeparators(file.getAbsolutePath()));
							String extension = getFileExtension(type);
							if (availableYoutubeId.length() > 0) {
								if (availableYoutubeId.endsWith(extension)) {
									if(availableYoutubeId.endsWith("_240.m3u8"))
										return "240";
									else if(availableYoutubeId.endsWith("_480.m3u8"))
										return "480";
									else if(availableYoutubeId.endsWith("_720.m3u8"))
										return "720";
									else
										return "";
								}
							}
						}

					}
				} else {
					// An empty nid or a bare separator returns "" without trying the other root.
					return "";
				}
			} catch (Exception e) {
				log.logError("getDownloadedFileFormat " + e.getLocalizedMessage());
			}
		}


		return "";
	}

	/**
	 * Method to fetch the Details of the file using objectId
	 * @param objectid - objectId of the file in fileexpirytable
	 * @return JSONObject with the file's fields
	 */
	public static JSONObject getExpiryFileDetail(String objectid) {

		// Stays empty when no row matches or the query fails, so callers test keys with has rather
		// than checking for null.
		JSONObject filedetail = new JSONObject();
		Cursor cursor = null;

		try {

			cursor = SqlUtils.query("fileexpirytable", new String[] {"file_id", "local_url" ,"download_timestamp" ,"expiry_hours" , "objectid", "objecttype", "youtubeid", "prev_youtubeid", "content_path", "poster_path", "type", "format", "container_id" }, "objectid = ? ", new String[]{objectid}, null, null, null);

			if (cursor.moveToFirst()) {
				filedetail.put("fileid", cursor.getString(0));
				filedetail.put("localurl", cursor.getString(1));
				filedetail.put("objectid", cursor.getString(4));
				filedetail.put("objecttype", cursor.getString(5));
				filedetail.put("youtubeid", cursor.getString(6));
				filedetail.put("prevyoutubeid", cursor.getString(7));
				filedetail.put("contentpath", cursor.getString(8));
				filedetail.put("posterpath", cursor.getString(9));
				filedetail.put("type", cursor.getString(10));
				filedetail.put("format", cursor.getString(11));
				// A NULL container_id becomes "", which getContentAvailability treats as blank and
				// fills in.
				if(cursor.getString(12) == null)
					filedetail.put("containerid", "");
				else
					filedetail.put("containerid", cursor.getString(12));
			}


			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			log.logError("getExpiryFileDetail Exception " + e.getMessage());
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return filedetail;
	}




	public static JSONObject getFileDownloadDetails(String containerid) {
		JSONObject downloadobj = new JSONObject();
		Cursor cursor = null;

		try {

			// Reads only the first row with this container_id; the container id is returned under
			// the key contentid.
			String query = "select groupid,categoryid,courseid,container_id from fileexpirytable where container_id = ?";
			cursor = SqlUtils.rawQuery(query, new String[]{containerid});

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					downloadobj.put("groupid", cursor.getString(0));
					downloadobj.put("categoryid", cursor.getString(1));
					downloadobj.put("courseid", cursor.getString(2));
					downloadobj.put("contentid", cursor.getString(3));
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" getFileDownloadDetails "+e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return downloadobj;
	}
	public static String getFileExtension(String type) {
		// Unknown types keep the ".mp4" default and log a message.
		String fileextension = ".mp4";
		String quiz_type = "quiz";
		// The quiz type name comes from the OBJECT_QUIZ entry of client-constants, falling back to
		// "quiz" when the entry is missing.
		if (AppConfig.getInstance().getJsonObject("client-constants") != null) {
			JSONObject client_constants = AppConfig.getInstance().getJsonObject("client-constants");
			try {
				quiz_type = client_constants.getString("OBJECT_QUIZ");
			} catch (Exception e) {
				quiz_type = "quiz";
				log.logError("\n getFileExtension "
						+ "OBJECT_QUIZ not added " + e.getMessage());
			}
		}

		if(type.equalsIgnoreCase("video")) {
			fileextension = ".mp4";
		}  else if(type.equalsIgnoreCase("m3u8")) {
			fileextension = ".m3u8";
		}  else if(type.equalsIgnoreCase("ebook")) {
			fileextension = "-1.page";
		} 	else if(type.equalsIgnoreCase("html5") || type.equalsIgnoreCase("html5conversion")) {
			// html5 and html5conversion share ".html", matching the path findFileInStorage builds
			// for converted content.
			fileextension = ".html";
		}  else if(type.equalsIgnoreCase(quiz_type)  || type.equalsIgnoreCase("quiz")) {
			fileextension = ".quiz";

		} else if(type.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))) {
			fileextension = ".srt";
		} else if (type.equals("pdf")) {
			fileextension = ".pdf";
		}
		else {
			log.logError(" File type is not matching " + type + " Default video name we are assuming as filename");
		}
		return fileextension;

	}
	public static String getFileNameFromNid(String nid){
		// Returns the part of the node's url after "html5conversion/" (16 characters), for example
		// "12/index.html"; on a JSON error it returns the nid unchanged.
		String result = nid;
		try {
			String contentjson = ContentStore.getNodeJson( nid);
			JSONObject jsonObject = new JSONObject(contentjson);
			String url = jsonObject.getString("url");
			url=url.substring(url.indexOf("html5conversion/")+16);
			result=url;
		} catch (JSONException e) {
			// falls back to the nid

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+"getFileNameFromNid "+e.getMessage());
		}
		return result ;
	}
/**
 * Builds the status JSON that the availability methods return. An id that is null, empty, "0" or
 * equal to the nid is blanked. A plain id is prefixed with the nid, so nid 12 and id 34 give
 * "12_34". Quiz types keep only the part after the first underscore, giving "34". Any exception,
 * such as a missing client-constants object, yields "" instead of JSON.
 */
public static String buildResponse(String status, String version, String youtubeid, String nid, String type, String format) {
	JSONObject iskey = new JSONObject();

	try {
		iskey.put("filestatus", status);
		iskey.put("version", version);
		if (youtubeid == null || youtubeid.equals("0") || youtubeid.length() <= 0 || youtubeid.equals(nid)) {
			youtubeid = "";
		}

		if (youtubeid.length() > 0 && !youtubeid.contains("_")) {
			youtubeid = nid + "_" + youtubeid;
		}
		JSONObject client_constants = AppConfig.getInstance().getJsonObject("client-constants");
		String quiz_type = "quiz";
		if (client_constants.has("OBJECT_QUIZ")) {
			quiz_type = client_constants.getString("OBJECT_QUIZ");
		}
		if (type.equals(quiz_type) || type.equalsIgnoreCase("quiz")) {

			if (youtubeid.contains("_")) {
				youtubeid  =youtubeid.split("_")[1];
			}
		}
		iskey.put("youtubeid", youtubeid);
		// The type written to the response is the mapped value from getMimeType, not the raw type.
		iskey.put("type", getMimeType(type));
		iskey.put("format", format);
		return iskey.toString();
	} catch (Exception e) {
		e.printStackTrace();
		iskey.toString();
	}
	return "";
}
	public static String getMimeType(String type) {

		// A null type throws from the switch, which buildResponse catches.
		switch (type) {

			case "mp4":
			case "video":
                return "mp4";

			case "pdf":
                return "text/pdf";

			case "m3u8":
                return "m3u8";

			default:
				return "text/html";
		}
    }


	public static String getObjectIdByFileId(String fileId ) {
		// Returns "" when no row has this file_id.
		String objectid = "";
		Cursor cursor = null;
		try {
			cursor = SqlUtils.rawQuery("SELECT objectid FROM fileexpirytable WHERE file_id = ?", new String[]{fileId});
			if (cursor.moveToFirst()) {
				objectid = cursor.getString(0);
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" getObjectID "+e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return objectid;
	}

		/*
		 * Method to fetch the previous youtubeid using nid
		 */
	public static String getPrevYoutubeId(String nid) {
		// Returns "" when no row exists; a NULL column comes back as null, which callers also
		// check for.
		String youtubeid = "";
		Cursor cursor = null;
		try {
			cursor = SqlUtils.rawQuery("SELECT prev_youtubeid FROM fileexpirytable WHERE objectid = ?", new String[]{nid});
			if (cursor.moveToFirst()) {
				youtubeid = cursor.getString(0);
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(tag+" getPrevYoutubeID "+e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return youtubeid;
	}

	/**
	 * Gives the expected file name for a type. Examples with nid 12, youtubeid 34 and format 480:
	 * video gives "34_480.mp4" and m3u8 gives "34_480.m3u8"; quiz gives "12_34.quiz", or "12.quiz"
	 * with no youtubeid. ebook needs a composite id, so "12_34" gives "page_34-1.page"; an id
	 * without an underscore throws and "" is returned. Unknown types fall back to video naming.
	 */
	public static String getResourceName(String nid, String youtubeid, String format, String type) {
		try {

			String quiz_type = "quiz";
			if (AppConfig.getInstance().getJsonObject("client-constants") != null) {
				JSONObject client_constants = AppConfig.getInstance().getJsonObject("client-constants");
				try {
					quiz_type = client_constants.getString("OBJECT_QUIZ");
				} catch (Exception e) {
					quiz_type = "quiz";
					log.logError("\n getFileExtension "
							+ "OBJECT_QUIZ not added " + e.getMessage());
				}
			}
			if(type.equalsIgnoreCase("video")) {
				return (youtubeid + "_" + format + ".mp4");
			}  else if(type.equalsIgnoreCase("m3u8")) {
				return (youtubeid + "_" + format + ".m3u8");

			}  else if(type.equalsIgnoreCase("ebook")) {
				return ("page_" + youtubeid.split("_")[1] + "-1.page");
			} 	else if(type.equalsIgnoreCase("html5")) {
				return (youtubeid + ".html");
			} 	else if(type.equalsIgnoreCase("html5conversion")) {

				return  FileExpiryManager.getFileNameFromNid(nid);

			}  else if(type.equalsIgnoreCase(quiz_type)) {

				return youtubeid.length()<=0 ? nid + ".quiz" : nid +"_"+ youtubeid + ".quiz";

			} else if(type.equalsIgnoreCase("quiz")) {

				return youtubeid.length()<=0 ? nid + ".quiz" : nid +"_"+ youtubeid + ".quiz";
			}
			else if (type.equalsIgnoreCase("pdf")) {
				return  (youtubeid + ".pdf");
			} else if(type.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))) {
				// A subtitle id that already contains "_" is used as is; otherwise it is prefixed
				// with the nid, for example "en" becomes "12_en.srt".
				return  youtubeid.contains("_") ? (youtubeid + ".srt") : nid +"_"+ youtubeid + ".srt" ;
			} else {

				log.logError(" File type is not matching " + type + " Default video name we are assuming as filename");
				return  (youtubeid + "_" + format + ".mp4");
			}
		} catch (Exception e) {
			 LogHolder.getLogger().getLogger().logError("getResourceName "+nid+" "+e.getMessage());

		}

		return "";
	}

	/**
	 * Lists the subtitle nids of a video node using the same checks as deleteContentAndSubtitles,
	 * without deleting anything. It returns an empty list for an empty nid, a non-mp4/m3u8 node,
	 * no subtitles or any failure, and entries that fail to read are skipped.
	 */
	public static ArrayList getContentNids(String nid) {

		ArrayList subtitlenid = new ArrayList();
		if(nid ==null || nid.length() == 0) {
			return subtitlenid;
		}

		try {

			String videotitle = AppConfig.getInstance().getValue("OBJECT_VIDEO");
			String nodeContent = ContentStore.getContentJson(videotitle,nid,videotitle);


			JSONObject nodeJson = new JSONObject(nodeContent);
			if(nodeJson.isNull("filetype") || !(nodeJson.getString("filetype").equals("mp4") ||  nodeJson.getString("filetype").equals("m3u8"))){
				return  subtitlenid;
			}

			String contentSubtitle 	= AppConfig.getInstance().getValue("CONTENT_SUBTITLE");
			String contentField = ContentStore.getObjectField(videotitle,nid,contentSubtitle);
			JSONArray subtitles = new JSONObject(contentField).getJSONArray(contentSubtitle);

			if(subtitles == null || subtitles.length() == 0) {
				return subtitlenid;
			}

			for(int i=0; i < subtitles.length(); i++){

				try{
					String subtitle = subtitles.getJSONObject(i).getString("nid");
					subtitlenid.add(subtitle);

				} catch (Exception e) {

					e.printStackTrace();

				}
			}

			return subtitlenid;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return  subtitlenid;
	}
}
