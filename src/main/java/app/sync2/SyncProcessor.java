/*
 * Applies server sync events to the local ContentStore. download() takes a pending event named
 * "<prefix>-<nid>[-<more>]" and picks a handler by the prefix. Each handler saves the objects in
 * event_data, rebuilds their group, category, course and chapter links, and removes the event from
 * PendingEventQueue. Links are queued as JSON strings in pendingRelations or pendingRemovals and
 * written in one batch by flushRelations or flushPendingRemovals. Many handlers request more data
 * through FormSync under keys that come back to download() as new events. syncAllGroupsForUser
 * fetches the user's groups and pulls each group that is not yet synced through addGroupRelations.
 */
package app.sync2;

import android.database.Cursor;

import com.elvonia.core.webshell.BrowserShell;

import app.form.ContentStore;
import app.form.FormSync;
import app.form.PendingEventQueue;

import app.cron.CronJob;
import app.cron.CronScheduler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.LogHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialogs.GroupSyncManager;

import sync.RolePlaySync;
import sync.SubscriptionSync;
import sync.SyncManager;

import app.config.AppConfig;
import app.config.AppConstants;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.FileExpiryManager;
import app.config.FileManager;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.config.JsonHelper;
import app.config.Logger;

import app.db.SqlUtils;

import app.net.query.UrlQueryBuilder;

/**
 * Each instance owns two unsynchronized queues that every handler appends to and flushes. Entries
 * queued by one call are therefore written by whichever call on the same instance flushes next.
 */
public class SyncProcessor {

	/**
	 * Used only as both the type and the id of one stored item, which syncAllGroupsForUser deletes
	 * after it has walked the groups to update.
	 */
	private String userObjectType = "userObject";
	/**
	 * Prefix of event names for adaptive category downloads. download() checks it before
	 * categoryKey and wraps its single event_data object in a one-element array.
	 */
	private String adaptiveCategoryType = "adaptivecategory";
	/**
	 * Object-type keys read from the "client-constants" config by loadClientConstants. Several of
	 * them also serve as event-name prefixes that download() compares against, so they must be
	 * loaded before any event is dispatched.
	 */
	private String categoryKey, courseKey, chapterKey, quizKey, bookKey, supportDocKey;
	private String apiToken, contentQuestionKey, contentBreakKey, userId, videoIndexKey, batchScheduleKey, tagKey;
	/**
	 * Set when a breaks, subtitle or group-relations call returns a non-200 status.
	 * syncAllGroupsForUser resets syncIncomplete to false at its start.
	 */
	private boolean syncFailed, syncIncomplete;
	private Logger logger;
	/**
	 * Raw lists of JSON object strings. ArrayList.toString joins them as "[a, b]", which is how
	 * the flush methods turn them into one JSON array text for the batch write.
	 */
	private ArrayList pendingRemovals, pendingRelations;
	/**
	 * Stored record "currentuser"/"1". download() reloads all constants when this or any key field
	 * is still null.
	 */
	private JSONObject currentUserObject;

	private static final String TAG = "a";

	/**
	 * The logger is set first because loadClientConstants logs through it when a config key is
	 * missing. The queues are created before any handler can append to them.
	 */
	public SyncProcessor() {
		initLogger();
		pendingRemovals = new ArrayList<>();
		pendingRelations = new ArrayList<>();
		loadClientConstants();
	}

	/**
	 * Handles adaptive category events. Each category carries full course objects under courseKey.
	 * The method replaces those with a nid list before saving the category, then saves each course
	 * through processChapter with an empty group id. One failing category is logged and the loop
	 * goes on.
	 */
	private void downloadPendingAdaptiveCategories(JSONArray pendingObjectData, JSONObject pendingEvent, boolean adaptive) {
		String pendingEventId = null;
		try {

			pendingEventId = pendingEvent.getString("id");
			for (int i = 0; i < pendingObjectData.length(); i++) {
				try {

					JSONObject jsonObject = (JSONObject) pendingObjectData.get(i);

					// The course objects are read before they are removed, because the loop at the
					// end still needs them whole for processChapter.
					JSONArray category = jsonObject.getJSONArray(courseKey);
					String temp = jsonObject.getString("nid");

					jsonObject.remove(courseKey);
					jsonObject.remove("summary");
					jsonObject.remove("avalable_always");
					jsonObject.remove("external_id");
					JSONArray ids = new JSONArray();
					int j;
					// Reduces the course objects to their ids. For example
					// [{"nid":"7",...},{"nid":"9",...}] becomes ["7","9"], and only that id list
					// is stored in the category record.
					for (j = 0; j < category.length(); j++) {
						ids.put(category.getJSONObject(j).getString("nid"));
					}
					jsonObject.put(courseKey, ids);
					// Old group links of the category are cleared before the new ones are queued.
					// Groups the server no longer lists therefore do not survive.
					ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), temp, categoryKey);
					ContentStore.saveContent(categoryKey, temp, "content", jsonObject.toString(),adaptive,"");

					// Group links are written only when an OBJECT_GROUP type is configured and
					// non-empty. Otherwise the category is stored without group relations.
					if(AppConfig.getInstance().getValue("OBJECT_GROUP")!=null&& !AppConfig.getInstance().getValue("OBJECT_GROUP").equals("")) {
						addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"),jsonObject.getJSONArray("group"), categoryKey, temp, false, "",adaptive);
						flushRelations();
					}
					// The index j becomes processChapter's position, which it stores as offset j+1
					// in the group relation.
					for (j = 0; j < category.length(); j++)
						processChapter("", category.getJSONObject(j), j, adaptive);

				} catch (Exception e) {
					logger.logError("Exception in downloadPendingAdaptiveCategories message" + e.getMessage());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The event is removed even when parsing fails. If "id" itself is missing, removeEvent
			// receives null.
			PendingEventQueue.removeEvent(pendingEventId);
		}
	}

	/**
	 * Fetches one embedded question of a video break from the {status, data} envelope. Only on
	 * status 200 is it stored under contentQuestionKey and linked to the OBJECT_VIDEO resource.
	 * Errors are logged and not rethrown, so one bad question does not stop the other breaks.
	 */
	private void saveQuestionForBreak(String questionId , String resourceId) {
		try {
			String contentType = AppConfig.getInstance().getValue("OBJECT_VIDEO");
			String json = SyncUtil.makeHttpGetCall(Constants.ApiEndpoints.QUESTION_URL + questionId + "&requestfrom=syncservice");
			JSONObject jsonObject = new JSONObject(json);
			if(jsonObject.getInt("status") == 200){
				String question = jsonObject.getString("data");
				ContentStore.saveContent(contentQuestionKey,questionId,"content",question,false,"");
				ContentStore.addRelationEntry(contentType, resourceId, contentQuestionKey, questionId);
				ContentStore.saveRelation(contentType, resourceId,contentQuestionKey,questionId,"",false);
			}

		} catch (Exception e) {

			LogHolder.getLogger().getLogger().logError("question  "+questionId);
			LogHolder.getLogger().getLogger().logError("saveQuestionForBreaks "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Shared by "book" events (courseId null) and "booksforcourse-<nid>" events (courseId from the
	 * name). With a course id, each book is also linked to that course.
	 */
	private void downloadPendingBooksForCourse(JSONArray pendingObjectData, JSONObject pendingEvent, String courseId, boolean adaptive) {
		JSONArray courses;
		JSONObject jsonObject;
		try {
			courses = new JSONArray();
			if (courseId != null) {
				courses.put(0, courseId);
				// Runs once for the course before any book is saved. It is skipped entirely when
				// courseId is null.
				ContentStore.setObjectKey(courseKey, courseId, bookKey);
			}
			for (int i = 0; i < pendingObjectData.length(); i++) {
				jsonObject = pendingObjectData.getJSONObject(i);
				String temp = jsonObject.getString("nid");
				try {
					JSONObject book = getObjectProperty(bookKey, temp, "content");

					// For non-html files served under "sites/default", the url is replaced by the
					// path from getResourcePathFromUrl. That method can return "" or null when the
					// lookup fails.
					if (!jsonObject.getString("filetype").equals("html") && jsonObject.getString("url").contains("sites/default")) {
						jsonObject.put("url",getResourcePathFromUrl(temp, jsonObject.getString("filetype")));
					}
					// When the stored book's thumbnail_id differs from the incoming one, the old
					// image file is deleted before the record is overwritten.
					if (book != null) {
						if (!book.isNull("thumbnail_id") && !book.getString("thumbnail_id").equals(jsonObject.getString("thumbnail_id"))) {
							deleteMetaImage(bookKey, book.getString("nid"));
						}
					}

					JSONArray group = new JSONArray();
					if (jsonObject.has("group") && !jsonObject.isNull("group"))
						group = jsonObject.getJSONArray("group");

					ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), temp, bookKey);
					// The offset is the book's 1-based position in the payload. For example, the
					// third book gets "3".
					addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), group, bookKey, temp, true, String.valueOf(i + 1),adaptive);

					ContentStore.saveContent(bookKey, temp, "content", jsonObject.toString(),adaptive,"");

					if (courseId != null) {
						// put(0, ...) overwrites index 0, so the array keeps exactly one element
						// however many books are processed.
						courses.put(0, courseId);

						addManyToOneRelation(courseKey, courses, bookKey, temp,adaptive);
					}
					flushRelations();
				} catch (Exception e) {
					String details = "FOR LOOP : method - downloadPendingBooksforCourse\n data = " + jsonObject.toString() + "\n message:" + e.getMessage();
					logger.logError(details);
				}
			}
			// Removal sits inside the outer try, not in a finally. If reading an item before its
			// inner try throws, the loop ends and the event stays queued.
			PendingEventQueue.removeEvent(pendingEvent.getString("id"));

		} catch (Exception e) {
			logger.logError("Exception in downloadPendingBooksforCourse\n message:" + e.getMessage());
		}
	}

	/**
	 * Returns the quiz JSON text, or "" when the call fails or the status is not 200. The server's
	 * data is an array, and only its first element is kept. saveVideoBreaks parses this return
	 * value, so an empty result makes its JSONObject constructor throw, and its per-break catch
	 * absorbs that.
	 */
	private String saveQuizForBreak(String quizId, String resourceId) {
		String quiz = "";
		try {
			String contentType = AppConfig.getInstance().getValue("OBJECT_VIDEO");
			String json = SyncUtil.makeHttpGetCall(Constants.ApiEndpoints.QUIZ_URL + quizId + "&requestfrom=syncservice");
			JSONObject jsonObject = new JSONObject(json);
			if(jsonObject.getInt("status") == 200){
				quiz = jsonObject.getString("data");
				JSONArray jsonArray = new JSONArray(quiz);
				jsonObject = jsonArray.getJSONObject(0);
				quiz = jsonObject.toString();

				ContentStore.saveContent(quizKey,quizId,"content",quiz,false,"");
				ContentStore.addRelationEntry(contentType, resourceId, quizKey, quizId);
				ContentStore.saveRelation(contentType, resourceId,quizKey,quizId,"",false);
			}

		} catch (Exception e) {

			LogHolder.getLogger().getLogger().logError("quiz  "+quizId);
			LogHolder.getLogger().getLogger().logError("saveBreaksForQuiz "+e.getMessage());
			e.printStackTrace();
		}
		return quiz;
	}

	/**
	 * Handles category events. For each category it replaces the old thumbnail if it changed,
	 * re-saves the record and group links, requests course lists unless metasync is on, and stores
	 * tag relations. A failing category is logged and the rest continue.
	 */
	private void downloadPendingCategories(JSONArray pendingObjectData, JSONObject pendingEvent, boolean adaptive) {
		String pendingEventId = null;
		try {

			pendingEventId = pendingEvent.getString("id");
			for (int i = 0; i < pendingObjectData.length(); i++) {
				try {
					JSONObject jsonObject = (JSONObject) pendingObjectData.get(i);
					// getCategoryGroups returns an empty array when "group" is missing, so the
					// relation step below simply queues nothing.
					JSONArray category = getCategoryGroups(jsonObject);
					LogHolder.getLogger().getPreferences().getUid();
					// The ids returned here are passed below as the group id of each course-list
					// request, one request per id.
					JSONArray courses = ContentStore.getOrderedCourseIds();

					// get category by nid from content store
					String categoryRecord = ContentStore.getContentJson(categoryKey, String.valueOf(jsonObject.get("nid")), "content");

					// Delete the old thumbnail when the category already exists and its thumbnail changed
					if (categoryRecord != null) {
						// The old image is checked only when a stored record exists, is non-empty,
						// and the incoming object has fields.
						if (categoryRecord.length() > 0 && !isEmptyObject(jsonObject)) {
							JSONObject categoryObj = new JSONObject(categoryRecord);
							if (!categoryObj.isNull("thumbnail_id") && !categoryObj.getString("thumbnail_id").equals(jsonObject.getString("thumbnail_id"))) {
								deleteMetaImage(categoryKey, categoryObj.getString("nid"));
							}
						}
					}

					ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),jsonObject.getString("nid"), categoryKey);
					ContentStore.saveContent(categoryKey, jsonObject.getString("nid"), "content", jsonObject.toString(),adaptive,"");
					if(AppConfig.getInstance().getValue("OBJECT_GROUP")!=null&& !AppConfig.getInstance().getValue("OBJECT_GROUP").equals("")) {
						// A category can belong to several groups
						addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), category, categoryKey, jsonObject.getString("nid"), false, "", adaptive);
						flushRelations();
					}

					// With metasync on, no course lists are requested from here.
					if(!isMetasyncEnabled()) {
						for (int index = 0; index < courses.length(); index++) {
							long time = new Date().getTime();
							// The key returns as an event whose prefix is courseKey+"order". With
							// a course key "course", category 12 and id 34, the key is
							// "courseorder-12-34". download() sends that to downloadPendingCourse,
							// and addOrUpdateCourseRelation reads 12 as the category and 34 as the
							// group.
							downloadCoursesForCategoryAsync(jsonObject.getString("nid"), courses.getString(index), String.valueOf(time), courseKey + "order-" + jsonObject.getString("nid") + "-" + courses.getString(index),adaptive);
						}
					}

					String[] tagdata;
					// Tags arrive as one comma-separated string. "3,8" yields two tag relations,
					// and a null tags field yields none.
					if (jsonObject.isNull("tags")) {
						tagdata = new String[0];
					} else {
						String temp = jsonObject.getString("tags");
						tagdata = temp.split(",");
					}
					ContentStore.setObjectKey(categoryKey, jsonObject.getString("nid"), Constants.KeyConstants.TAG_TYPE);
					//insert tags only if category contains tags
					for (int index = 0; index < tagdata.length; index++) {
						ContentStore.saveRelation(categoryKey, jsonObject.getString("nid"), Constants.KeyConstants.TAG_TYPE, tagdata[index],"",adaptive);
					}
					if(jsonObject.has("tags_details") && jsonObject.getJSONArray("tags_details").length()>0) {
						ContentStore.addTags(jsonObject.getJSONArray("tags_details"), jsonObject.getString("nid"), categoryKey);
					}

				} catch (Exception e) {
					logger.logError("invalid eventData Error: " + e.getMessage());
				}
			}

		} catch (Exception e) {
			logger.logError("Exception in downloadPendingCategories " + e.getMessage());
		} finally {
			// The event is removed whether the categories were saved or not.
			PendingEventQueue.removeEvent(pendingEventId);
		}
	}

	/**
	 * Fetches the breaks of one video. The response's data is a JSON object whose values are
	 * breaks keyed by arbitrary names. Each break is stored and linked to the resource. Question
	 * and quiz breaks also fetch their embedded item, and a quiz break can queue its zip for
	 * download. A non-200 status marks the sync incomplete and saves nothing.
	 */
	private void saveVideoBreaks(String resourceId) {

		try {

			JSONObject jsonObjectBreaks;
			String resultCategory, breakId;
			Iterator keys;
			JSONObject jsonObject;
			String contentType = AppConfig.getInstance().getValue("OBJECT_VIDEO");
			long currentTimeStamp = CommonUtils.getCurrentTimeMillis();
			// "changed" carries the current time in milliseconds, so each request URL differs from
			// the previous one.
			String url = Constants.ApiEndpoints.VIDEO_BREAKS_URL + "&clip_id=" + resourceId+"&changed="+currentTimeStamp + "&requestfrom=syncservice";
			String json = SyncUtil.makeHttpGetCall(url);
			logger.logError(url);
			JSONObject jsonResponseObject = new JSONObject(json);
			if(jsonResponseObject.getInt("status") == 200) {
				resultCategory = jsonResponseObject.getString("data");
				jsonObjectBreaks = new JSONObject(resultCategory);
				keys = jsonObjectBreaks.keys();
			} else {
				syncFailed = false;
				syncIncomplete = true;
				return;
			}

			// Each break has its own try, so a malformed break or a failed embedded fetch skips
			// only that break.
			while(keys.hasNext()) {

				try {
				String key = (String)keys.next();
				jsonObject = (JSONObject) jsonObjectBreaks.get(key);
				breakId = (String) jsonObject.get("breakId");
				//Add breaks to db
				ContentStore.saveContent(contentBreakKey,breakId,"content",jsonObject.toString(),false,"");
				ContentStore.addRelationEntry(contentType, resourceId, contentBreakKey, breakId);
				ContentStore.saveRelation(contentType, resourceId,contentBreakKey,breakId,"",false);
				//add embedded questions of breaks to db
				if(jsonObject.has("type") && jsonObject.getString("type").equals("question")){
					saveQuestionForBreak(jsonObject.getString("question_id"),resourceId);
				}else if(jsonObject.has("type") && jsonObject.getString("type").equals("quiz")){
					String quizId = jsonObject.getString("quiz_id");
					String quizData = saveQuizForBreak(quizId,resourceId);
					JSONObject quizJson = new JSONObject(quizData);
					//add embedded quiz of breaks to db
					if(FileExpiryManager.isFileDownloadComplete(resourceId)) {
						String changed = quizJson.getString("changed");
						// Builds the download row from the stored file-expiry fields. The quiz's
						// "changed" value goes into youtubeid and into the local name. For
						// example, quiz 5 changed at 1700 gets "video/5/5_1700.zip".
						String serverUrl = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/downloadquiz?quizid="+quizId+"&auth=true";
						JSONObject fileJson = getFileDownloadDetails(quizId);
						fileJson.put("message","");
						fileJson.put("sync","false");
						fileJson.put("expiryduration","");
						fileJson.put("onComplete","");
						fileJson.put("serverurl",serverUrl);
						fileJson.put("format","");
						fileJson.put("youtubeid",changed);
						fileJson.put("localurl","video/" + quizId + "/" + quizId + "_" + changed+ ".zip");
						FileManager.addDownloadFile(fileJson);
					}

				}
				}catch (Exception e){
					e.getMessage();
				}
			}


		} catch (JSONException e) {

			LogHolder.getLogger().getLogger().logError("content  "+resourceId);
			LogHolder.getLogger().getLogger().logError("saveBreksForVideo "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Per-item work and event removal are done by downloadPendingChapter, which removes the event
	 * on the last index. An empty payload never reaches it, so it is removed here.
	 */
	private void downloadPendingChapters(JSONArray pendingObjectData, JSONObject pendingEvent, boolean adaptive) {

		try {
			int i;

			for (i = 0; i < pendingObjectData.length(); i++) {
				downloadPendingChapter(pendingObjectData, pendingEvent, i,adaptive);
			}

			if (pendingObjectData.length() == 0) {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			}

		} catch (Exception e) {
			logger.logError("Error downloadPendingChaptersforCourse " + e.getMessage());
		}
	}

	/**
	 * Called by addGroupRelations for each category of a group. It fetches the category with its
	 * courses, stores the category with only course ids, links it to its groups and tags, then
	 * saves each course through processChapter.
	 */
	private void saveCategoryDetails(String userId,String groupId, String nid, int count,boolean adaptive) {

		JSONArray groups;
		JSONObject jsonObject;
		String resultCategory;

		HttpHelper httpHelper;
		HttpResult webResponse;
		String url;

		try {
			url = Constants.ApiEndpoints.CATEGORY_DETAILS_URL + "&uid=" + userId  + "&nid=" + nid+ "&groups=" + groupId +"&requestfrom=syncservice";
			if (adaptive)
				url = url+"&adaptive=true";
			httpHelper = new HttpHelper();
			webResponse = httpHelper.getRequest(url);
			// IllegalStateException is not a JSONException, so it passes this catch and the
			// JSONException catch in addGroupRelations. It reaches syncAllGroupsForUser, which
			// then returns false.
			if (webResponse.getStatusCode() != 200) {
				throw new IllegalStateException(" url " + url + " returned a response of " + webResponse.getStatusCode());
			}
			resultCategory = webResponse.getMessage();
			jsonObject = new JSONObject(resultCategory);

			groups = jsonObject.getJSONArray(courseKey);

			jsonObject.remove(courseKey);
			JSONArray ids = new JSONArray();
			for (int i = 0; i < groups.length(); i++) {
				ids.put(groups.getJSONObject(i).getString("nid"));
			}
			jsonObject.put(courseKey, ids);

			ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),nid, categoryKey);

			ContentStore.saveContent(categoryKey, nid, "content", jsonObject.toString(),adaptive,"");

			if(AppConfig.getInstance().getValue("OBJECT_GROUP")!=null&& !AppConfig.getInstance().getValue("OBJECT_GROUP").equals("")) {
				// Category-to-group links are queued here without offsets.
				addManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), jsonObject.getJSONArray("group"), categoryKey, nid,adaptive);//category group table
				flushRelations();
			}
			ContentStore.setObjectKey(categoryKey, nid, Constants.KeyConstants.TAG_TYPE);
			//insert tags only if category contains tags
			if(jsonObject.has("tags_details") && jsonObject.getJSONArray("tags_details").length()>0) {
				ContentStore.addTags(jsonObject.getJSONArray("tags_details"), nid, categoryKey);
			}
			for (int i = 0; i < groups.length(); i++) {
				// The course's index becomes processChapter's position i, stored as offset i+1
				// under this group.
				processChapter(groupId, groups.getJSONObject(i), i, adaptive);
			}

		} catch (JSONException e) {
			LogHolder.getLogger().getLogger().logError(TAG+" saveCategoryDetails "+e.getMessage());
		}
	}

	/**
	 * processCategoryCourseItem removes the event when it reaches the last index. An empty payload
	 * is removed here instead.
	 */
	private void downloadPendingCoursesForCategory(JSONArray pendingObjectData, JSONObject pendingEvent, boolean adaptive) {
		int i = 0;
		try {
			for (i = 0; i < pendingObjectData.length(); i++) {
				processCategoryCourseItem(pendingEvent, pendingObjectData, i, adaptive);
			}

			if (pendingObjectData.length() == 0) {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			}

		}
		catch (Exception e)
		{
			logger.logError("Exception in downloadPendingCoursesforCategory\n message:" + e.getMessage());
		}
	}

	/**
	 * Fetches a quiz record by id and stores it under quizKey. saveResourcesForChapter passes a
	 * flashcard resource's url field as contentId. A body of the text "null" stores nothing. A
	 * body that is not a JSON array is stored as returned.
	 */
	private void saveContentTypeFlashcard(String contentId, boolean adaptive) {

		JSONArray jsonArray = null;

		HttpResult webResponse;
		String url = Constants.ApiEndpoints.QUIZ_URL + contentId + "&requestfrom=syncservice";

		try {
			HttpHelper httpHelper = new HttpHelper();
			webResponse = httpHelper.getRequest(url);
			if(webResponse.getStatusCode() == 200){
				// Compared case-insensitively, so "NULL" is also treated as no quiz.
				if (!webResponse.getMessage().equalsIgnoreCase("null")){
					String quiz = webResponse.getMessage();
					try {
						jsonArray = new JSONArray(quiz);
						quiz = jsonArray.get(0).toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
					ContentStore.saveContent(quizKey, contentId, "content", quiz,adaptive,"");

				}
			}
		} catch (Exception e) {

			LogHolder.getLogger().getLogger().logError("quiz  "+contentId);
			LogHolder.getLogger().getLogger().logError("saveContentTypeQuiz "+e.getMessage());
		}
	}

	/**
	 * Stale category-course links are handled before the new courses are saved. Doing it later
	 * would compare against links the new items had just written.
	 */
	private void downloadPendingCourse(JSONArray pendingObjectData, JSONObject pendingEvent, boolean adaptive) {
		int i = 0;
		addOrUpdateCourseRelation(pendingEvent);
		for (i = 0; i < pendingObjectData.length(); i++) {
			processCourseItem(pendingEvent, pendingObjectData, i,adaptive);
		}

		if (pendingObjectData.length() == 0) {
			try {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			} catch (JSONException e) {
				logger.logError("Error getting id in downloadPendingCourse " + e.getMessage());
			}
		}
	}

	/**
	 * Same fetch-and-store as saveContentTypeFlashcard. saveResourcesForChapter passes the
	 * resource's url as contentId and its nid as contentUrl.
	 */
	private void saveContentTypeHtml(String contentId, String contentUrl, boolean adaptive) {

		JSONArray jsonArray = null;

		HttpResult webResponse;
		String url = Constants.ApiEndpoints.QUIZ_URL + contentId + "&requestfrom=syncservice";

		try {
			HttpHelper httpHelper = new HttpHelper();
			webResponse = httpHelper.getRequest(url);
			if(webResponse.getStatusCode() == 200){
				if (!webResponse.getMessage().equalsIgnoreCase("null")){
					String quiz = webResponse.getMessage();
					try {
						jsonArray = new JSONArray(quiz);
						quiz = jsonArray.get(0).toString();


					} catch (Exception e) {
						e.printStackTrace();
					}
					ContentStore.saveContent(quizKey, contentId, "content", quiz,adaptive,"");

				}
			}
		} catch (Exception e) {

			LogHolder.getLogger().getLogger().logError("quiz  "+contentId);
			LogHolder.getLogger().getLogger().logError("saveContentTypeQuiz "+e.getMessage());
		}
	}

	/**
	 * Stores each FAQ item under "faq" by nid. A failed save is logged with the item, and the
	 * event is removed after the loop.
	 */
	private void downloadPendingFAQ(JSONArray pendingObjectData, JSONObject pendingEvent) {
		int i = 0;
		JSONObject jsonObject = null;
		try {
			for (i = 0; i < pendingObjectData.length(); i++) {
				jsonObject = pendingObjectData.getJSONObject(i);

				if (jsonObject != null) {
					try {
						ContentStore.saveContent("faq", jsonObject.getString("nid"), "content", jsonObject.toString(),false,"");
					} catch (Exception e) {

						String details = "FOR LOOP : method - downloadPendingFAQ\n nid - " + jsonObject.getString("nid") + " data = " + jsonObject.toString();
						logger.logError(details);
					}
				}
			}

			PendingEventQueue.removeEvent(pendingEvent.getString("id"));

		} catch (Exception e) {
			logger.logError("Exception in downloadPendingFAQ\n message:" + e.getMessage());
		}
	}

	// Saves a course with its chapters, quizzes and books received in one response
	private void processChapter(String groupId,JSONObject chapter, int i, boolean adaptive) throws JSONException {
		// The course object arrives with full chapter, quiz and ebook objects. They are read out
		// and removed, and chapterKey is replaced by the chapter ids, so the stored course holds
		// ids only. The full objects are then saved by the helpers at the end.
		JSONArray resources = chapter.getJSONArray(chapterKey);
		JSONArray quiz = chapter.getJSONArray("quiz");
		JSONArray ebook = chapter.getJSONArray("ebook");

		chapter.remove(chapterKey);
		chapter.remove("quiz");
		chapter.remove("ebook");

		JSONArray ids = new JSONArray();
		for(int j = 0; j< resources.length();j++) {
			ids.put(resources.getJSONObject(j).getString("nid"));
		}
		chapter.put(chapterKey, ids);
		String nid = chapter.getString("nid");
		// Every id SyncUtil.getDeletedObjectIds returns for the course's group list gets a
		// group-type relation entry before the course is saved.
		List<String> groups = (List<String>) SyncUtil.getDeletedObjectIds(nid,chapter.getJSONArray("group"));
		for(String id:groups)
			ContentStore.addRelationEntry(Constants.KeyConstants.GROUP_TYPE, id, this.courseKey, nid);

		ContentStore.saveContent(this.courseKey, nid, "content", chapter.toString(),adaptive,"");
		ContentStore.addRelationEntry(Constants.KeyConstants.GROUP_TYPE,groupId,courseKey,nid);
		// Links the course to the group passed in, with offset i+1 as its order. processChapter is
		// called with "" as the group from the adaptive category path.
		ContentStore.saveRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupId, this.courseKey,nid, String.valueOf(i+1),adaptive);
		// Category links are cleared, queued again from the course's categoryKey array, and
		// flushed before the group links are handled.
		ContentStore.clearRelations(this.categoryKey,nid,this.courseKey);
		addOrderedManyToOneRelation(this.categoryKey,chapter.getJSONArray(this.categoryKey), this.courseKey, nid,false,"",adaptive);
		flushRelations();
		if (AppConfig.getInstance().getValue("OBJECT_GROUP") != null && !AppConfig.getInstance().getValue("OBJECT_GROUP").equals("")) {
			ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),nid,this.courseKey);
			// Any queued removals are written before the new group links are queued, so a removal
			// cannot land after a link it matches.
			flushPendingRemovals();
			addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"),chapter.getJSONArray("group"), this.courseKey, nid,false,"",adaptive);
			flushRelations();
		}
		nid = chapter.getString("nid");
		// The chapters get the course nid and its index i, which saveChaptersForCourse uses as the
		// group-relation offset i+1.
		saveChaptersForCourse(resources, nid, i, adaptive);
		saveQuizzesForCourse(quiz, nid, i, adaptive);
		saveBooksForChapter(ebook, nid, adaptive);
	}

	/**
	 * Handles "quizofcourse-<nid>" events, where courseId comes from the event name. Each quiz is
	 * stored, linked to its groups, and linked to the course with offset i+1. The finally block
	 * removes the event even when a quiz fails, and a failure ends the remaining quizzes.
	 */
	private void downloadPendingQuizOfCourse(JSONArray pendingObjectData, JSONObject pendingEvent, String courseId, boolean adaptive) {
		JSONArray ids;
		try {
			try {
				if (courseId != null && courseId.length() > 0)
					ContentStore.setObjectKey(this.courseKey, courseId, this.quizKey);
				for (int i = 0; i < pendingObjectData.length(); i++) {
					ContentStore.saveContent(this.quizKey, pendingObjectData.getJSONObject(i).getString("nid"), "content", pendingObjectData.getJSONObject(i).toString(),adaptive,"");
					ids = new JSONArray();
					if (pendingObjectData.getJSONObject(i).has("groups") && !pendingObjectData.getJSONObject(i).isNull("groups"))
						ids = pendingObjectData.getJSONObject(i).getJSONArray("groups");
					ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), pendingObjectData.getJSONObject(i).getString("nid"), this.quizKey);
					flushPendingRemovals();
					addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), ids, this.quizKey, pendingObjectData.getJSONObject(i).getString("nid"),false,"",adaptive);
					ContentStore.saveRelation(this.courseKey, courseId, this.quizKey, pendingObjectData.getJSONObject(i).getString("nid"), String.valueOf(i+1),adaptive);
					flushRelations();
				}
			} catch (Exception e) {
				logger.logError("Exception in syncdownloadQuiz message" + e.getMessage());
			}
		} finally {
			try {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			} catch (JSONException e) {
				logger.logError("Exception in syncdownloadQuiz  PendingEvent.removePendingEvent message" + e.getMessage());
			}
		}

	}

	/**
	 * Saves one course from a courseKey+"order" event and links it to its group, categories and
	 * chapters. The group is the third name segment. With "courseorder-12-34" the group is "34",
	 * and a name with fewer parts throws here and is logged.
	 */
	private void processCourseItem(JSONObject pendingEvent, JSONArray pendingObjectData, int i, boolean adaptive) {
		try {
			String groupId = pendingEvent.getString("name").split("-")[2];
			JSONObject course = pendingObjectData.getJSONObject(i);
			try {
				JSONObject existing = getObjectProperty(this.courseKey, course.getString("nid"), "content");
				// isEmptyObject covers a missing record, so the thumbnail comparison runs only for
				// a stored, non-empty course.
				if (!isEmptyObject(existing) && !existing.isNull("thumbnail_id") && !existing.getString("thumbnail_id").equals(course.getString("thumbnail_id"))) {
					deleteMetaImage(this.courseKey, existing.getString("nid"));
				}
				JSONArray groups = getCategoryGroups(course);
				ContentStore.saveContent(this.courseKey, course.getString("nid"), "content", course.toString(), adaptive, "");
				for (String id : (List<String>) SyncUtil.getDeletedObjectIds(course.getString("nid"), groups)) {
					ContentStore.addRelationEntry(Constants.KeyConstants.GROUP_TYPE, id, this.courseKey, course.getString("nid"));
				}
				ContentStore.addRelationEntry(Constants.KeyConstants.GROUP_TYPE, groupId, this.courseKey, course.getString("nid"));
				ContentStore.clearRelations(this.categoryKey, course.getString("nid"), this.courseKey);
				ContentStore.setObjectKey(this.courseKey, course.getString("nid"), this.chapterKey);
				flushPendingRemovals();
				// The offset is the course's 1-based position only when CHAPTER_ORDER_REQUIRED is
				// "true". Otherwise null is passed.
				String offset = Boolean.parseBoolean(AppConfig.getInstance().getValue("CHAPTER_ORDER_REQUIRED")) ? String.valueOf(i + 1) : null;
				ContentStore.saveRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupId, this.courseKey, course.getString("nid"), offset, adaptive);
				addOrderedManyToOneRelation(this.categoryKey, course.getJSONArray(this.categoryKey), this.courseKey, course.getString("nid"), false, "", adaptive);
				// The true flag gives each chapter its position as offset, so chapters ["c1","c2"]
				// are stored with offsets 1 and 2.
				addOneToManyRelation(this.courseKey, course.getString("nid"), this.chapterKey, course.getJSONArray(this.chapterKey), true, adaptive);
				flushRelations();
			} catch (Exception e) {
				String details = "FOR LOOP : method - downloadPendingCoursesforCategory data = " + pendingObjectData.getJSONObject(i) + " message:" + e.getMessage();
				logger.logError(details);
			}
			// Runs after the inner catch, so the event is removed at the last index even if that
			// item failed.
			if (i == pendingObjectData.length() - 1) {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			}
		} catch (Exception e) {
			logger.logError("Exception in downloadPendingCoursesforCategory\n message:" + e.getMessage());
		}
	}

	/**
	 * Handles "resourcecontent-<nid>" events, which carry metadata for one or more resources. Each
	 * item may delete a changed thumbnail and rewrite its url. html5/Scorm items record a version
	 * value, and the item is then saved. mp4 items also fetch subtitles, breaks and index entries.
	 * Failed items are logged, and the event is removed after the loop.
	 */
	private void downloadPendingResourceContentMeta(JSONArray pendingObjectData, JSONObject pendingEvent) {
		int i = 0;
		JSONObject jsonObject = null;
		String resourceId = "";
		try {
			for (i = 0; i < pendingObjectData.length(); i++) {
				try {

					jsonObject = pendingObjectData.getJSONObject(i);
					resourceId = pendingObjectData.getJSONObject(i).getString("nid");
					JSONObject temp = getObjectProperty(AppConfig.getInstance().getValue("OBJECT_VIDEO"),jsonObject.getString("nid") ,"content");
					if (temp != null) {

						// Video Resource
						if (!temp.isNull("thumbnail_id") && !temp.getString("thumbnail_id").equals(jsonObject.getString("thumbnail_id"))) {
							deleteMetaImage(AppConfig.getInstance().getValue("OBJECT_VIDEO"), temp.getString("nid"));
						}
					}
					if(!jsonObject.isNull("filetype") && !jsonObject.getString("filetype").equals("")) {
						if(!jsonObject.getString("filetype").equals("html") && jsonObject.getString("url").contains("sites/default")) {
							jsonObject.put("url",getResourcePathFromUrl(jsonObject.getString("nid"), jsonObject.getString("filetype")));
						}
					}

					// For html5 and Scorm resources that were already stored, the text after the
					// first "_" of the stored youtube_id is kept in the "html5_changed_youtubeids"
					// map under the nid. A stored "123_4" records "4", and a youtube_id equal to
					// the nid records "0".
					if((jsonObject.has("type")&&!jsonObject.isNull("type")&&!jsonObject.get("type").toString().equals("null")&& (jsonObject.getString("type").equalsIgnoreCase("html5") || jsonObject.getString("type").startsWith("Scorm") ) )){
						if (temp!= null) {
							String html5Yids = ContentStore.getNodeJson("html5_changed_youtubeids");
							JSONObject yids;
							if (html5Yids==null || html5Yids.length() ==0) {
									yids = new JSONObject();
							} else {
								yids = new JSONObject(html5Yids);
							}

							if (temp.has("youtube_id")) {
								String youtubeId = temp.getString("youtube_id");
								String youtubeIdValue = "";
								if (youtubeId.contains("_") || !youtubeId.equals(temp.getString("nid")))
									youtubeIdValue = youtubeId.split("_")[1];
								else
									youtubeIdValue = "0";
								yids.put(jsonObject.getString("nid"), youtubeIdValue);
							} else {
								logger.logError("resource does not have youtube id "+temp.toString());
							}

							ContentStore.saveContent("html5", "html5_changed_youtubeids", "content", yids.toString(),false,"");
						}
					}

					ContentStore.saveContent(AppConfig.getInstance().getValue("OBJECT_VIDEO"), jsonObject.getString("nid"), "content", jsonObject.toString(),false,"");

					// Subtitles are fetched only when the item's JSON text contains ".mp4"
					// anywhere and a captions field exists.
					if (jsonObject.toString().contains(".mp4")) {
						if (jsonObject.has("captions")) {
							try {
								downloadContentSubtitles(jsonObject.getJSONArray("captions"), null);
							} catch (Exception e) {
								logger.logError("Content does not have captions");
							}
						}
					}
					String resourceType = CommonUtils.isJsonFieldEmpty(jsonObject, "type")?null:jsonObject.getString("type");
					String recordNid = CommonUtils.isJsonFieldEmpty(jsonObject, "webinar_record_id")?null:jsonObject.getString("webinar_record_id");
					String filetype = null;
					if("webinar".equalsIgnoreCase(resourceType) && recordNid != null) {
						saveWebinar(recordNid, jsonObject.getString("nid"));
					}

					if (!jsonObject.isNull("thumbnail_id")) {
						jsonObject.getString("thumbnail_id");
					}
					filetype = !jsonObject.isNull("filetype") ? jsonObject.getString("filetype") : null;
					// With DELETE_DOC_THROUGH_SYNC on, a previously stored uploaded Document with
					// a url has its local file deleted. An empty url is logged instead.
					boolean deleteDocumentThroughSync = Boolean.parseBoolean(AppConfig.getInstance().getValue("DELETE_DOC_THROUGH_SYNC"));
					if(deleteDocumentThroughSync && temp != null && temp.has("type") && temp.getString("type").equals("Document") && temp.getString("source").equals("Upload")) {

						if(temp.has("url") && !temp.isNull("url") && temp.getString("url").length() > 0) {
							FileManager.deleteVideoFile(temp.getString("nid"));
						}
						else {
							String details = "empty url for delete - downloadPendingResourceContentMeta\n data = " + jsonObject.toString();
							logger.logError(details);
						}
					}

					// Breaks and index are fetched only when the filetype is mp4, compared
					// case-insensitively.
					if(filetype !=null && filetype.equalsIgnoreCase("mp4")) {
						saveVideoBreaks(resourceId);
						downloadIndexForResource(resourceId);
					}
					if(resourceType !=null && resourceType.equalsIgnoreCase("roleplay")) {
						RolePlaySync.saveRoleplayVideoDetails(jsonObject.getString("roleplay_nid"), resourceId);
					}

					String contentType = Constants.KeyConstants.RESOURCE_TYPE;
					ContentStore.setObjectKey(contentType, jsonObject.getString("nid"), Constants.KeyConstants.TAG_TYPE);

					if(jsonObject.has("tags_details") && jsonObject.getJSONArray("tags_details").length()>0) {
						ContentStore.addTags(jsonObject.getJSONArray("tags_details"), jsonObject.getString("nid"), contentType);
					}
				} catch (Exception e) {
					String details = "FOR LOOP : method - downloadPendingResourceContentMeta\n data = " + pendingObjectData.getJSONObject(i).toString() + "\n message:" + e.getMessage();
					logger.logError(details);
				}
			}
			PendingEventQueue.removeEvent(pendingEvent.getString("id"));
		} catch (Exception e) {
			logger.logError("Exception in downloadPendingResourceContentMeta\n message:" + e.getMessage());
		}
	}

	/**
	 * Stores each group object under OBJECT_GROUP by nid. A null or empty array does nothing, and
	 * a failing item is logged without stopping the rest.
	 */
	private void saveGroupMeta(JSONArray jsonArray) {
		if(jsonArray ==null || jsonArray.length() ==0) {
			return;
		}
		for (int i = 0;i<jsonArray.length();i++) {
			try {
				String nid = jsonArray.getJSONObject(i).getString("nid");
				ContentStore.saveContent(AppConfig.getInstance().getValue("OBJECT_GROUP"), nid, "content", jsonArray.getJSONObject(i).toString(), false, "");
			} catch (Exception e) {
				logger.logError("saveGroupMeta: "+e.getMessage());
			}
		}
	}

	/**
	 * Saves one resource. chapterId is null for "content" and OBJECT_VIDEO events and set for
	 * "resourcesforchapter-<nid>" events. Only with a chapter are the chapter and group links
	 * written. The item's position i+1 is the chapter offset.
	 */
	private void processResourceItem(JSONArray pendingObjectData, JSONObject pendingEvent, int i, String chapterId, boolean adaptive) {
		try {
			JSONArray chapters = new JSONArray();
			try {
				JSONObject existing = getObjectProperty(AppConfig.getInstance().getValue("OBJECT_VIDEO"), pendingObjectData.getJSONObject(i).getString("nid"), "content");
				if (!isEmptyObject(existing) && !existing.isNull("thumbnail_id") && !existing.getString("thumbnail_id").equals(pendingObjectData.getJSONObject(i).getString("thumbnail_id"))) {
					deleteMetaImage(AppConfig.getInstance().getValue("OBJECT_VIDEO"), existing.getString("nid"));
				}
				JSONObject jsonObject = pendingObjectData.getJSONObject(i);
				JSONArray group = new JSONArray();
				if (jsonObject.has("group") && !jsonObject.isNull("group")) {
					group = jsonObject.getJSONArray("group");
				}
				// Group links are cleared and pending removals flushed before the record is saved,
				// so stale group links are gone before new ones are queued.
				ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), jsonObject.getString("nid"), AppConfig.getInstance().getValue("OBJECT_VIDEO"));
				flushPendingRemovals();
				if (jsonObject.has("filetype") && !jsonObject.isNull("filetype") && !jsonObject.getString("filetype").equals("html") && jsonObject.getString("url").contains("sites/default")) {
					jsonObject.put("url", getResourcePathFromUrl(jsonObject.getString("nid"), jsonObject.getString("filetype")));
				}
				ContentStore.saveContent(AppConfig.getInstance().getValue("OBJECT_VIDEO"), jsonObject.getString("nid"), "content", jsonObject.toString(), adaptive, "");
				if (chapterId != null) {
					chapters.put(chapterId);
					String offset = String.valueOf(i + 1);
					ContentStore.saveRelation(this.chapterKey, chapterId, Constants.KeyConstants.RESOURCE_TYPE, jsonObject.getString("nid"), offset, adaptive);
					addManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), group, AppConfig.getInstance().getValue("OBJECT_VIDEO"), jsonObject.getString("nid"), adaptive);
					addOrderedManyToOneRelation(this.chapterKey, chapters, AppConfig.getInstance().getValue("OBJECT_VIDEO"), jsonObject.getString("nid"), true, offset, adaptive);
					flushRelations();
				}
				String type = CommonUtils.isJsonFieldEmpty(jsonObject, "type") ? null : jsonObject.getString("type");
				String recordId = CommonUtils.isJsonFieldEmpty(jsonObject, "webinar_record_id") ? null : jsonObject.getString("webinar_record_id");
				if ("webinar".equalsIgnoreCase(type) && recordId != null) {
					saveWebinar(recordId, jsonObject.getString("nid"));
				}
				// Subtitles are fetched for items whose JSON text contains ".mp4" or ".m3u8" and
				// that have a captions field.
				if ((jsonObject.toString().contains(".mp4") || jsonObject.toString().contains(".m3u8")) && jsonObject.has("captions")) {
					try {
						downloadContentSubtitles(jsonObject.getJSONArray("captions"), null);
					} catch (Exception e) {
						logger.logError("Content does not have captions");
					}
				}
				String thumbnailId = jsonObject.isNull("thumbnail_id") ? null : jsonObject.getString("thumbnail_id");
				String filetype = jsonObject.isNull("filetype") ? null : jsonObject.getString("filetype");
				String filename = jsonObject.isNull("thumbnail_filename") ? null : jsonObject.getString("thumbnail_filename");
				queueThumbnailDownload(jsonObject.getString("nid"), AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"), thumbnailId, filename, filetype);
				if (filetype != null && filetype.equalsIgnoreCase("mp4")) {
					saveVideoBreaks(jsonObject.getString("nid"));
					downloadIndexForResource(jsonObject.getString("nid"));
				}
				if (type != null && type.equalsIgnoreCase("roleplay")) {
					RolePlaySync.saveRoleplayVideoDetails(jsonObject.getString("roleplay_nid"), jsonObject.getString("nid"));
				}
				String contentType = Constants.KeyConstants.RESOURCE_TYPE;
				ContentStore.setObjectKey(contentType, jsonObject.getString("nid"), Constants.KeyConstants.TAG_TYPE);
				if (jsonObject.has("tags_details") && jsonObject.getJSONArray("tags_details").length() > 0) {
					ContentStore.addTags(jsonObject.getJSONArray("tags_details"), jsonObject.getString("nid"), contentType);
				}
			} catch (Exception e) {
				String details = "FOR LOOP : method - downloadPendingResourcesforChapters\n data = " + pendingObjectData.getJSONObject(i) + "\n message:" + e.getMessage();
				logger.logError(details);
			}
			// Runs after the inner catch, so the last index removes the event even if its item
			// failed.
			if (i == pendingObjectData.length() - 1) {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			}
		} catch (Exception e) {
			logger.logError("Exception in downloadPendingResourcesforChaptersTimeOut\n message:" + e.getMessage());
		}
	}

	/**
	 * Each folder record is deleted and then saved again, which replaces the stored JSON as a
	 * whole. A failing item is logged with its data, or with null if even the data cannot be read.
	 */
	private void downloadModifiedFolders(JSONArray pendingObjectData) {
		int i = 0;
		JSONObject folderObj = null;
		for (i = 0; i < pendingObjectData.length(); i++) {
			try {

				folderObj = pendingObjectData.getJSONObject(i);
				if (folderObj != null) {
					ContentStore.deleteItem("folder", folderObj.getString("nid"));
					ContentStore.saveContent("folder", folderObj.getString("nid"), "content", folderObj.toString(),false,"");
				}
			} catch (Exception e) {
				String details;
				try {
					details = "FOR LOOP : method - downloadModifiedFolder\n data = " + pendingObjectData.getJSONObject(i).toString();
				} catch (JSONException e1) {
					logger.logError("FOR LOOP : method - downloadModifiedFolder error while building error message: " + e1.getMessage());
					details = null;
				}
				logger.logError(details + "  " + e.getMessage());
			}
		}
	}

	/**
	 * processResourceItem removes the event at the last index. An empty payload is removed here.
	 */
	private void downloadPendingResourcesForChapters(JSONArray pendingObjectData, JSONObject pendingEvent, String chapterId, boolean adaptive) {
		try {
			for (int i = 0; i < pendingObjectData.length(); i++) {
				processResourceItem(pendingObjectData, pendingEvent, i, chapterId, adaptive);
			}
			if (pendingObjectData.length() == 0) {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			}
		} catch (Exception e) {
			logger.logError("Exception in downloadPendingResourcesforChapters\n message:" + e.getMessage());
		}
	}

	private void downloadPendingNotifications(JSONArray pendingObjectData, JSONObject pendingEvent) {
	}

	/**
	 * Handles "supportdoc" events (chapterId null) and "supportdocsforchapter-<nid>" events. Each
	 * document may delete a changed thumbnail, rewrite its url, and relink its groups in payload
	 * order. Documents in the chapter variant are also linked to the chapter.
	 */
	private void downloadPendingSupportDocsForChapter(JSONArray pendingObjectData, JSONObject pendingEvent, String chapterId, boolean adaptive) {
		JSONArray chapters;
		JSONObject jsonObject;
		try {
			chapters = new JSONArray();
			if (chapterId != null) {
				chapters.put(0, chapterId);
				ContentStore.setObjectKey(chapterKey, chapterId, supportDocKey);
			}
			for (int i = 0; i < pendingObjectData.length(); i++) {
				jsonObject = pendingObjectData.getJSONObject(i);
				String temp = jsonObject.getString("nid");
				try {
					JSONObject supportDoc = getObjectProperty(supportDocKey, temp, "content");
					String filetype;
					// A missing, null or "null" filetype becomes "content". It is then not "html",
					// so the url rewrite check still runs.
					if (jsonObject.has("filetype") && !jsonObject.isNull("filetype") && !jsonObject.get("filetype").toString().equals("null")) {
						filetype = jsonObject.getString("filetype");
					} else {
						filetype = "content";
					}
					if (!filetype.equals("html") && jsonObject.getString("url").contains("sites/default")) {
						jsonObject.put("url", getResourcePathFromUrl(temp, filetype));
					}
					if (supportDoc != null) {
						if (!supportDoc.isNull("thumbnail_id") && !supportDoc.getString("thumbnail_id").equals(jsonObject.getString("thumbnail_id"))) {
							deleteMetaImage(supportDocKey, supportDoc.getString("nid"));
						}
					}

					JSONArray group = new JSONArray();
					if (jsonObject.has("group") && !jsonObject.isNull("group"))
						group = jsonObject.getJSONArray("group");

					ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), temp, supportDocKey);
					addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), group, supportDocKey, temp, true, String.valueOf(i + 1), adaptive);
					ContentStore.saveContent(supportDocKey, temp, "content", jsonObject.toString(), adaptive, "");
					if (chapterId != null) {
						chapters.put(0, chapterId);
						addManyToOneRelation(chapterKey, chapters, supportDocKey, temp, adaptive);
					}
					flushRelations();
				} catch (Exception e) {
					String details = "FOR LOOP : method - downloadPendingSupportDocsforChapter\n data = " + jsonObject.toString() + "\n message:" + e.getMessage();
					logger.logError(details);
				}
			}
			PendingEventQueue.removeEvent(pendingEvent.getString("id"));
		} catch (Exception e) {
			logger.logError("Exception in downloadPendingSupportDocsforChapter\n message:" + e.getMessage());
		}
	}

	/**
	 * Fetches each caption's subtitle record for one resource and links it with offset i+1. A
	 * non-200 response returns at once and marks the sync incomplete, so captions after it are not
	 * saved. Null entries in captions are skipped and do not shift later offsets.
	 */
	private void saveSubtitles(JSONObject jsonObject, boolean adaptive) {
		try {
			String subtitles = AppConfig.getInstance().getValue("CONTENT_SUBTITLE");
			String obj = AppConfig.getInstance().getValue("OBJECT_VIDEO");
			String response;
			if (jsonObject.has("captions")) {
				JSONArray captions = jsonObject.getJSONArray("captions");
				JSONObject resultJson;
				String resultString;

				for (int i = 0; i < captions.length(); i++) {

					if (captions.isNull(i)) {
						continue;
					}
					long currentTimeStamp = CommonUtils.getCurrentTimeMillis();
					String url = Constants.ApiEndpoints.SUBTITLE_URL + "&nid=" + captions.getJSONObject(i).getString("nid") + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") +"&changed="+currentTimeStamp+ "&version=" + AppConfig.getInstance().getValue("API_VERSION") + "&format=" + AppConfig.getInstance().getValue("RESOURCE_FORMAT") + "&requestfrom=syncservice";
					response = SyncUtil.makeHttpGetCall(url);
					logger.logError(url);
					resultJson = new JSONObject(response);
					if (resultJson.getInt("status") == 200) {
						resultString = resultJson.getString("data");
						resultJson = new JSONObject(resultString);
					} else {
						syncFailed = false;
						syncIncomplete = true;
						return;
					}
					ContentStore.saveContent(subtitles, resultJson.getString("nid"), "content", resultJson.toString(),adaptive,"");
					ContentStore.addRelationEntry(obj, jsonObject.getString("nid"), subtitles, resultJson.getString("nid"));
					ContentStore.saveRelation(obj, jsonObject.getString("nid"),subtitles,resultJson.getString("nid"),String.valueOf(i+1),adaptive);
				}
			}
		} catch (JSONException e) {
			LogHolder.getLogger().getLogger().logError("content  "+jsonObject.toString());
			LogHolder.getLogger().getLogger().logError("saveSubtitlesForCourse "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Stores the user's product list and the latest expiry among its items as yyyy-MM-dd. With no
	 * usable expiry, today plus two years is saved. Unparseable items are logged and skipped. The
	 * event is removed on both success and failure.
	 */
	private void downloadPendingUserProducts(JSONArray pendingObjectData, JSONObject pendingEvent) {
		String date = "";
		int i = 0;

		try
		{
			String temp;
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			if (pendingObjectData != null) {
				date = "";
				for (i = 0; i < pendingObjectData.length(); i++) {
					try {
						temp = pendingObjectData.getJSONObject(i).getString("expiry");
						if (temp != null && temp.length() > 0) {
							// The first non-empty expiry is kept as given. Each later one replaces
							// it only if it parses to a later day.
							if (date.equals("")) {
								date = temp;
							} else {
								// keep the latest expiry date
								Date date0 = sdf.parse(temp);
								if(sdf.parse(date).before(date0))
								{
									date = sdf.format(date0);
								}
							}
						}
					} catch (Exception e) {
						LogHolder.getLogger().getLogger().logError("downloadPendingUserProducts: " + e.getMessage());
						LogHolder.getLogger().getLogger().logError("pendingObjectData " + pendingObjectData.toString() + " error index " + i);
					}

				}
				if (date.length() == 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					calendar.add(Calendar.YEAR, 2);
					date = sdf.format(calendar.getTime());
				}

				ContentStore.saveProductExpiry(date);
				ContentStore.saveContent("userproducts", userId, "content", pendingObjectData.toString(),false,"");
			}
			PendingEventQueue.removeEvent(pendingEvent.getString("id"));
		} catch (Exception e) {
			try {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			} catch (JSONException e1) {
				logger.logError("Exception in downloadPendingUserProducts\n message:" + e1.getMessage());
			}
			logger.logError("Exception in downloadPendingUserProducts\n message:" + e.getMessage());
		}
	}

	/**
	 * Saves the support documents embedded in a chapter and links each one to its groups, with
	 * 1-based offsets, and to its chapters. Group and chapter arrays are read only when present,
	 * non-null and non-empty as text. A JSONException ends the loop and reaches the caller.
	 */
	private void saveSupportDocs(JSONArray json, boolean adaptive) throws JSONException {
		int i = 0;
		while (i < json.length()) {
			JSONObject supportDoc = json.getJSONObject(i);
			String temp = supportDoc.getString("nid");

			JSONArray group = new JSONArray();
			JSONArray category = new JSONArray();

			if(supportDoc.has(AppConfig.getInstance().getValue("OBJECT_GROUP")) && !supportDoc.isNull(AppConfig.getInstance().getValue("OBJECT_GROUP")) && supportDoc.get(AppConfig.getInstance().getValue("OBJECT_GROUP")).toString().length()>0) {
				group = supportDoc.getJSONArray(AppConfig.getInstance().getValue("OBJECT_GROUP"));
			}
			if(supportDoc.has(this.chapterKey) && !supportDoc.isNull(this.chapterKey) && supportDoc.get(this.chapterKey).toString().length()>0) {
				category = supportDoc.getJSONArray(this.chapterKey);
			}

			ContentStore.saveContent(this.supportDocKey, temp, "content", supportDoc.toString(),adaptive,"");

			ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),temp,this.supportDocKey);
			flushPendingRemovals();
			// Incrementing before the ordered call makes the first document's offset "1".
			i++;
			addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), group, this.supportDocKey, temp,true,String.valueOf(i), adaptive);
			addManyToOneRelation(this.chapterKey,category,this.supportDocKey,temp,adaptive);
			flushRelations();
			GroupSyncManager.getInstance().incrementGroup(this.supportDocKey);
		}
	}

	/**
	 * Handles OBJECT_VIDEO_INDEX events, whose second name segment is the video nid. Each index
	 * entry with a nid is stored and linked to its clipping_nid. The finally block removes the
	 * event when its id could be read.
	 */
	private void downloadPendingVideoIndex(JSONArray pendingObjectData, JSONObject pendingEvent,boolean adaptive){
		JSONObject jsonObject;
		String eventId = null;
		try {
			eventId = pendingEvent.getString("id");
			String videoNid = pendingEvent.getString("name").split("-")[1];

			ContentStore.setObjectKey("content",videoNid,videoIndexKey);
			// The copy is used only for its length. Items are read from pendingObjectData itself.
			JSONArray data = new JSONArray(pendingObjectData.toString());
			for(int i = 0; i<data.length();i++)
			{
				jsonObject = pendingObjectData.getJSONObject(i);
				if(!jsonObject.isNull("nid")) {
					// With LIMIT_BOOTSTRAP "true", the description is removed from the entry
					// before it is stored.
					if (Boolean.parseBoolean(AppConfig.getInstance().getValue("LIMIT_BOOTSTRAP"))) {
						jsonObject.remove("description");
					}
					ContentStore.saveContent(AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX"), jsonObject.getString("nid"), "content", jsonObject.toString(),adaptive,"");
					ContentStore.saveRelation(AppConfig.getInstance().getValue("OBJECT_VIDEO"),jsonObject.getString("clipping_nid"),AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX"),jsonObject.getString("nid"),"",adaptive);
				}
			}
		}catch (Exception e) {
			logger.logError("Exception in downloadPendingVideoIndex\n message:" + e.getMessage());
		}finally {
			if(eventId !=null)
				PendingEventQueue.removeEvent(eventId);
		}
	}

	/**
	 * Fetches a webinar record by its record nid, stores the first array element, and links it to
	 * the resource. An empty array or a non-200 status stores nothing.
	 */
	private static void saveWebinar(String pRecordnid, String pResourceId) {
		try {
			String url = Constants.ApiEndpoints.WEBINAR_URL + "&nid="+pRecordnid;
			HttpHelper httpHelper = new HttpHelper();
			HttpResult webResponse = httpHelper.getRequest(url);
			if(webResponse.getStatusCode() == 200){
				String webinar = webResponse.getMessage();
				JSONArray webinarArray = new JSONArray(webinar);

				if (webinarArray.length()>0){
					ContentStore.saveContent("webinar_record", pRecordnid, "content", webinarArray.getJSONObject(0).toString(),false,"");
					ContentStore.saveRelation("webinar_record", pRecordnid, Constants.KeyConstants.RESOURCE_TYPE, pResourceId,"",false);
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG+" saveWebinar "+e.getMessage());
		}
	}

	/**
	 * Handles "quiz-<nid>" events. Each quiz is stored, and then its group, course and subject
	 * links are rebuilt from its own fields. The finally block removes the event. The first
	 * exception ends the remaining quizzes.
	 */
	private void downloadPendingQuizzes(JSONArray pendingObjectData, JSONObject pendingEvent, boolean adaptive) {
		JSONObject data;
		JSONArray ids;
		try {
			for (int i = 0; i < pendingObjectData.length(); i++) {
				data = pendingObjectData.getJSONObject(i);
				ContentStore.saveContent(this.quizKey, data.getString("nid"), "content", data.toString(),adaptive,"");
				ContentStore.saveQuizDetails(pendingObjectData.getJSONObject(i));
				JSONArray id;
				// Group links are rebuilt only when "groups" is present and non-empty as text.
				// They are queued under the literal type "group".
				if (data.has("groups") && data.get("groups").toString().length() > 0) {
					id = data.getJSONArray("groups");
					ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),data.getString("nid"), this.quizKey);
					addManyToOneRelation("group", id, this.quizKey, data.getString("nid"),adaptive);
					flushRelations();

				}

				// An absent or empty "courses" field still clears the quiz's course links, because
				// clearRelations runs with an empty list.
				if (data.has("courses") && !String.valueOf(data.get("courses")).equals("")) {
					ids = data.getJSONArray("courses");
				} else {
					ids = new JSONArray();
				}
				ContentStore.clearRelations(this.courseKey,data.getString("nid"),this.quizKey);
				for (int j = 0; j < ids.length(); j++)
					ContentStore.saveRelation(this.courseKey,ids.getString(j),this.quizKey, data.getString("nid"),"",adaptive);

				if (data.has("subject") && !String.valueOf(data.get("subject")).equals("")) {
					ids = data.getJSONArray("subject");
				} else {
					ids = new JSONArray();
				}
				ContentStore.clearRelations(this.categoryKey, data.getString("nid"), this.quizKey);
				for (int j = 0; j < ids.length(); j++) {
					// Subject ids are resolved to stored categories. A subject with no stored
					// category gives an empty object, and that subject is skipped.
					JSONObject category = ContentStore.getObjectByKey(this.categoryKey,ids.getString(j));
					if (category.length() > 0)
						ContentStore.saveRelation(this.categoryKey,category.getString("nid"),this.quizKey, data.getString("nid"),"",adaptive);
				}
			}
		} catch (Exception e) {
			logger.logError("Exception in syncdownloadQuiz message" + e.getMessage());
		} finally {
			try {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			} catch (JSONException e) {
				logger.logError("Exception in syncdownloadQuiz " + "  PendingEvent.removePendingEvent message" + e.getMessage());
			}
		}
	}

	/**
	 * Stores each webinar record and links it to the resource nid taken from the event name. The
	 * finally block removes the event, and the first failure ends the loop.
	 */
	private void saveWebinarRecords(JSONArray pendingObjectData, String eventEventNid, String pendingEventId) {
		try {
			try {
				String temp;
				for (int i = 0; i < pendingObjectData.length(); i++) {
					JSONObject jsonObject = pendingObjectData.optJSONObject(i);
					temp = jsonObject.optString("nid");
					ContentStore.saveContent("webinar_record", temp, "content", jsonObject.toString(),false,"");
					ContentStore.saveRelation("webinar_record", temp, Constants.KeyConstants.RESOURCE_TYPE, eventEventNid,"",false);
				}
			} catch (Exception e) {
				LogHolder.getLogger().getLogger().logError(TAG+" saveWebinarRecord "+e.getMessage());
			}
		} finally {
			PendingEventQueue.removeEvent(pendingEventId);
		}
	}

	private void downloadQuizAsync(String nid, String changed, boolean adaptiveGroup)
	{
		try
		{
			long timestamp = new Date().getTime();
			// The response returns as a "quiz-<nid>" event, which download() passes to
			// downloadPendingQuizzes.
			FormSync.downloadFormWithAdaptive(Constants.ApiEndpoints.QUIZ_ASYNC_URL + "&nid=" + nid + "&t=" + timestamp + "&requestfrom=syncservice", "quiz-" + nid,adaptiveGroup);
		}
		catch (Exception e)
		{
			logger.logError("Exception in syncdownloadQuiz message" + e.getMessage());
		}
	}

	private void downloadQuizOfCourseAsync(String nid, boolean adaptiveGroup) {
		try {
			double timestamp = new Date().getTime();
			// The response returns as a "quizofcourse-<nid>" event, and the nid becomes courseId
			// in downloadPendingQuizOfCourse.
			FormSync.downloadFormWithAdaptive(Constants.ApiEndpoints.QUIZ_OF_COURSE_URL + "&nid=" + nid + "&t=" + timestamp + "&requestfrom=syncservice", "quizofcourse-" + nid,adaptiveGroup);
		}
		catch (Exception e) {
			logger.logError("Exception in downloadQuizOfCourseAsync message" + e.getMessage());
		}
	}

	/**
	 * Replaces the stored user's groups with the nids from the server list, but only when
	 * getUserGroupsToUpdate finds something to change. When userId is the signed-in user, the
	 * "currentuser" record is updated the same way.
	 */
	private void updateUserGroups(JSONArray pendingObjectData, String userId, boolean adaptive){
		JSONObject jsonObject;
		try {
			String userJson = ContentStore.getContentJson("user",userId,"content");
			jsonObject = new JSONObject(userJson);
			JSONArray groups = getUserGroupNids(pendingObjectData);
			if(getUserGroupsToUpdate(pendingObjectData,userId).length() > 0) {
				jsonObject.put("groups", groups);
				ContentStore.saveContent("user", userId, "content", jsonObject.toString(),adaptive,"");
				if (LogHolder.getLogger().getPreferences().getUid().equals(userId)) {
					String currentUserJson = ContentStore.getContentJson("currentuser","1","content");
					jsonObject = new JSONObject(currentUserJson);
					jsonObject.put("groups", groups);
					ContentStore.saveContent("currentuser", "1", "content", jsonObject.toString(),adaptive,"");
				}
			}
		} catch (JSONException e) {
			LogHolder.getLogger().getLogger().logError("uid "+userId+" data "+pendingObjectData.toString());
			LogHolder.getLogger().getLogger().logError("updateUserGroup "+e.getMessage());
		}
	}

	private void queueThumbnailDownload(String nid, String preset , String async , String thumbnailId , String filename , String filetype) {
	}

	/**
	 * Boolean.parseBoolean accepts only "true", ignoring case. Any other value, or an exception
	 * from the config lookup, counts as off.
	 */
	private boolean isMetasyncEnabled() {
		try {
			return Boolean.parseBoolean(AppConfig.getInstance().getValue("metasync"));
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * Requests one category with the ids of all stored users. With ids {4,9}, the suffix is
	 * "&userids=&uid=4,9". Both branches send the adaptive URL. The key prefix decides whether
	 * download() handles the result as an adaptive category or as a plain category.
	 */
	private void downloadSingleCategory(String nid, String changed, boolean adaptiveGroup) {

		try {
			String[] ids = ContentStore.getAllUserIds();
			StringBuilder userids = new StringBuilder();
			userids.append("&userids=");
			userids.append("&uid=");
			for (int i = 0; i < ids.length; i++) {
				userids.append(ids[i]);
				if (i < ids.length - 1)
					userids.append(",");
			}
			String metasync = AppConfig.getInstance().getValue("metasync");
			// An empty metasync value is sent as "false".
			metasync = metasync.length() == 0?"false":metasync;
			String url = Constants.ApiEndpoints.CATEGORY_URL + "&nid=" + nid + "&metasync=" + metasync + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&changed=" + changed + userids.toString() + "&version="+AppConfig.getInstance().getValue("API_VERSION") + "&requestfrom=syncservice";
			String adaptiveUrl = url +"&adaptive=true";
			if (adaptiveGroup)
			{
				FormSync.downloadFormWithAdaptive(adaptiveUrl, adaptiveCategoryType + "-" + nid,adaptiveGroup);
			} else {
				FormSync.downloadFormWithAdaptive(adaptiveUrl, categoryKey + "-" + nid,adaptiveGroup);
			}

		} catch (Exception e) {
			logger.logError("Exception in downloadSingleCategory message" + e.getMessage());
		}
	}

	private void downloadSingleCourse(String nid, String changed,boolean created, boolean adaptiveGroup) {
		try {
			String key = "";
			// A created course gets a "-created" suffix. download() dispatches on the first
			// segment only, so both keys reach downloadPendingCoursesForCategory.
			if(created) {
				key = courseKey + "-" + nid + "-created";
			} else {
				key = courseKey + "-" + nid;
			}
			String metasync = AppConfig.getInstance().getValue("metasync");
			metasync = metasync.length() == 0?"false":metasync;
			FormSync.downloadFormWithAdaptive(Constants.ApiEndpoints.COURSE_URL + "&nid=" + nid + "&metasync="+metasync+"&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&changed=" + changed + "&version="+AppConfig.getInstance().getValue("API_VERSION") + "&requestfrom=syncservice", key,adaptiveGroup);
		} catch (Exception e) {
			logger.logError("Exception in downloadSingleCourse message" + e.getMessage());
		}
	}

	/**
	 * Requests metadata for one resource through "/api/get<obj>fromid". The key prefix picks the
	 * handler for the result: "resourcecontent" for videos, "book", "supportdoc", or
	 * "contentSubtitle". Subtitles swap obj for the CLIPPING_CAPTION_API value.
	 */
	private void downloadSingleResourceMeta(String nid, String changed, String resourceType, boolean adaptiveGroup) {
		try {
			new Date().getTime();
			String key = "";
			String obj = AppConfig.getInstance().getValue("OBJECT_VIDEO");
			if (resourceType.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO")))
			{
				key = "resourcecontent-" + nid;
			}
			else if (resourceType.equals(bookKey))
			{
				key = "book-" + nid;
			}
			else if (resourceType.equals(supportDocKey))
			{
				key = "supportdoc-" + nid;
			} else if (resourceType.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))) {
				obj = AppConfig.getInstance().getValue("CLIPPING_CAPTION_API");
				key = "contentSubtitle-" + nid;
			}
			FormSync.downloadFormWithAdaptive(AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + obj + "fromid?nid=" + nid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&changed=" + changed + "&version="+AppConfig.getInstance().getValue("API_VERSION") + "&format=" + AppConfig.getInstance().getValue("RESOURCE_FORMAT") + "&requestfrom=syncservice", key,adaptiveGroup);
		}
		catch (Exception e)
		{
			logger.logError("Exception in downloadSingleResourceMeta message" + e.getMessage());
		}
	}

	private void downloadUserProducts() {
		try
		{
			// The result returns as a "product-<uid>" event for downloadPendingUserProducts.
			FormSync.downloadForm(Constants.ApiEndpoints.USER_PRODUCTS_URL + "&uid=" + userId +"&requestfrom=syncservice", "product-" + userId);
		}
		catch (Exception e)
		{
			logger.logError("Exception in downloadUserProducts message" + e.getMessage());
		}
	}

	private void downloadTagProperties(String nid, String changed) {
		String tag = Constants.ApiEndpoints.TAG_PROPERTIES_URL+ "&tag_id=" + nid + "&ts=" + changed+"&requestfrom=syncservice";
		// The result returns under tagKey, which download() passes to saveTagsForCategory.
		FormSync.downloadForm(tag, tagKey + "-" + nid);
	}

	private void addBatchScheduleForDownload(String nid, String changed) {
		try {
			String batchSchedule = Constants.ApiEndpoints.BATCH_SCHEDULE_URL + "&nid=" + nid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&auth=true&changed=" + changed + "&version=" + AppConfig.getInstance().getValue("API_VERSION")+"&requestfrom=syncservice";
			// The result returns under batchScheduleKey, which download() passes to
			// saveBatchSchedules.
			FormSync.downloadForm(batchSchedule, batchScheduleKey + "-" + nid);
		}catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("addBatchScheduleForDownload: nid: "+nid+" Error: "+e.getMessage());
		}
	}

	private JSONArray getCategoryGroups(JSONObject pendingObjectData) {
		JSONArray groups = null;
		try {
			groups = pendingObjectData.getJSONArray("group");
		}
		catch (Exception e) {
			logger.logError("Exception in getCategoryGroups\n message:" + e.getMessage());
			groups = new JSONArray();
		}
		return groups;
	}

	/**
	 * Reads the file-expiry row for an object. With several rows, the last row's values overwrite
	 * the earlier ones. A null cursor or any exception gives an empty object.
	 */
	private JSONObject getFileDownloadDetails(String objectId) {
		JSONObject details = new JSONObject();
		try {
			Cursor cursor = SqlUtils.rawQuery("select objectid , objecttype , type from fileexpirytable where objectid = ?", new String[]{objectId});
			if (cursor == null) {
				return new JSONObject();
			}
			if (cursor.moveToFirst()) {
				do {
					details.put("objectid", cursor.getString(0));
					details.put("objecttype", cursor.getString(1));
					details.put("type", cursor.getString(2));
				} while (cursor.moveToNext());
			}
			cursor.close();
			return details;
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("getFileDownloadDetails " + e.getMessage());
			e.printStackTrace();
			return new JSONObject();
		}
	}

	/**
	 * For one course of a category event, deletes a changed thumbnail. When groups and chapter
	 * ordering are configured, it requests fresh course lists for each related category the course
	 * belongs to. It then queues the course's books and quizzes, and removes the event at the last
	 * index even when the item failed.
	 */
	private void processCategoryCourseItem(JSONObject pendingEvent, JSONArray pendingObjectData, int i, boolean adaptive) {
		JSONArray courses;
		try {
			JSONObject existing = getObjectProperty(courseKey, pendingObjectData.getJSONObject(i).getString("nid"), "content");
			if (existing != null && !existing.isNull("thumbnail_id") && !existing.getString("thumbnail_id").equals(pendingObjectData.getJSONObject(i).getString("thumbnail_id"))) {
				deleteMetaImage(courseKey, existing.getString("nid"));
			}
			if (pendingObjectData.getJSONObject(i) != null) {
				if (AppConfig.getInstance().getValue("OBJECT_GROUP") != null && AppConfig.getInstance().getValue("OBJECT_GROUP").length() > 0 && Boolean.parseBoolean(AppConfig.getInstance().getValue("CHAPTER_ORDER_REQUIRED")) && pendingEvent.getString("name").split("-")[1] != null) {
					courses = ContentStore.getOrderedCourseIds();
					if (courses != null) {
						for (int j = 0; j < courses.length(); j++) {
							// With AppConstants.skipLegacyGroup set, one fixed id from the ordered
							// list is excluded.
							if(!AppConstants.skipLegacyGroup || !courses.getString(j).equals("396390")) {
								JSONArray userGroupCourses = new JSONArray(ContentStore.getRelatedContent(categoryKey, courses.getString(j)));
								JSONArray categoryGroups = pendingObjectData.getJSONObject(i).getJSONArray(categoryKey);
								JSONArray ids = new JSONArray();
								for (int k = 0; k < userGroupCourses.length(); k++) {
									ids.put(new JSONObject(userGroupCourses.getString(k)).getString("nid"));
								}
								// Only categories of the stored relation that also appear in the
								// course's own categoryKey list, as found by JsonHelper, trigger a
								// new course-list request.
								JSONArray list = JsonHelper.intersect(categoryGroups, ids);
								for (int k = 0; k < userGroupCourses.length(); k++) {
									String categoryNid = new JSONObject(userGroupCourses.getString(k)).getString("nid");
									if (JsonHelper.firstEquals(list,categoryNid)) {
										double timestamp = CommonUtils.getCurrentTimeMillis();
										downloadCoursesForCategoryAsync(categoryNid, courses.getString(j), String.valueOf(timestamp), courseKey + "order-" + categoryNid + "-" + courses.getString(j),adaptive);
									}
								}
							}
						}
					}
				}
				downloadBooksForCourseAsync(pendingObjectData.getJSONObject(i).getString("nid"), adaptive);
				downloadQuizOfCourseAsync(pendingObjectData.getJSONObject(i).getString("nid"), adaptive);
				downloadThumbnail(pendingObjectData.getJSONObject(i).getString("nid"), pendingObjectData.getJSONObject(i).getString("thumbnail_filename"), AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));
			}
		} catch (Exception e) {
			String details;
			try {
				details = "FOR LOOP : method - downloadPendingCoursesforCategory" + "\n data = " + pendingObjectData.getJSONObject(i) + "\n message:" + e.getMessage();
			} catch (Exception e1) {
				logger.logError(e1.getMessage());
				details = null;
			}
			logger.logError(details);
		}
		if (i == pendingObjectData.length() - 1) {
			try {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			} catch (JSONException e) {
				logger.logError(e.getMessage());
			}
		}
	}

	/**
	 * Queues one relation for every pair. Two categories and three courses give six entries, none
	 * with an offset.
	 */
	private void addManyToManyRelations(String fromObjectType, JSONArray fromObjectIds, String toObjectType, JSONArray toObjectIds,boolean adaptive) {
		try {
			for(int i = 0; i< fromObjectIds.length(); i++){
				String adaptiveGroup = adaptive?"1" : "0";
				for(int j = 0;j<toObjectIds.length();j++)
				{
					try {
						String message = "{\"objecttype\":\"" + fromObjectType + "\",\"objectid\":\"" + fromObjectIds.getString(i) + "\",\"relobjecttype\":\"" + toObjectType + "\",\"relobjectid\":\"" + toObjectIds.getString(j) + "\",\"isAdaptive\":\"" + adaptiveGroup + "\"}";
						pendingRelations.add(message);

					} catch (Exception e) {
						e.printStackTrace();
						String details = "FOR LOOP : method - addManyToManyRelation\n data = " + toObjectIds.getString(i);
						logger.logError(details + "  " + e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.logError("Exception in addManyToManyRelation\n message:" + e.getMessage());
		}
	}

	/**
	 * Returns the group ids from the server list that need syncing. It subtracts the stored user's
	 * groups from the server ids. If that leaves nothing, it falls back to ids that have no stored
	 * node JSON. It returns null when the stored user cannot be read as JSON.
	 */
	private JSONArray getUserGroupsToUpdate(JSONArray pendingObjectData, String userId){
		JSONArray groups = null;
		JSONArray userObjectGroups;
		JSONObject jsonObject;

		try {
			JSONArray ids = new JSONArray();

			for (int i = 0; i < pendingObjectData.length(); i++) {
				try {
					ids.put(pendingObjectData.getJSONObject(i).getString("nid"));
				}catch (JSONException e) {
					LogHolder.getLogger().getLogger().logError(TAG+" updateUserGroup "+e.getMessage());
				}
			}
			String userJson = ContentStore.getContentJson("user",userId,"content");
			jsonObject = new JSONObject(userJson);
			userObjectGroups = jsonObject.getJSONArray("groups");
			groups = CommonUtils.subtractJsonArrays(ids, userObjectGroups);
			// no difference: still take groups that were never stored locally
			if(groups.length()==0) {
				for (int i = 0; i < ids.length(); i++) {

					String stored = ContentStore.getNodeJson(ids.getString(i));
					if(CommonUtils.isEmptyJson(stored)) {
						groups.put(ids.getString(i));
					}
				}
			}

		} catch (JSONException e) {
			LogHolder.getLogger().getLogger().logError("uid "+userId+" data "+pendingObjectData.toString());
			LogHolder.getLogger().getLogger().logError("updateUserGroup "+e.getMessage());
		}
		return groups;
	}

	/**
	 * Queues one relation from each id in obectId to relObjectId. Nothing is queued for a null or
	 * empty array or an empty target id. For example, ids ["3","5"] give two entries with
	 * isAdaptive "1" or "0".
	 */
	private void addManyToOneRelation(String entityName, JSONArray obectId, String relObectype, String relObjectId,boolean adaptive) {
		if (obectId == null) {
			return;
		}
		try {
			if(obectId.length() > 0 && relObjectId !=null && !relObjectId.equals("")) {
				String adaptiveGroup = adaptive?"1" : "0";
				for (int i = 0; i < obectId.length(); i++) {
					String message;
					if (obectId.optString(i) != null && obectId.optString(i).length() > 0 && relObjectId.length() > 0)
						try {
							message = "{\"objecttype\":\"" + entityName + "\",\"objectid\":\"" + obectId.optString(i) + "\",\"relobjecttype\":\"" + relObectype + "\",\"relobjectid\":\"" + relObjectId + "\",\"isAdaptive\":\"" + adaptiveGroup + "\"}";
							pendingRelations.add(message);
						} catch (Exception e) {
							e.printStackTrace();
							String details = "FOR LOOP : method - addManyToOneRelation\n nid - " + obectId.getString(i) + " data = " + obectId.getString(i);
							logger.logError(details + "  " + e.getMessage());
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.logError("Exception in addManyToOneRelation\n message:" + e.getMessage());
		}
	}

	/**
	 * Same as addManyToOneRelation, except that an array holding a single null also counts as
	 * empty. isSetRemovalRequired only decides whether the offset field is written. Every entry
	 * from one call carries the same offset.
	 */
	private void addOrderedManyToOneRelation(String from, JSONArray fromIds, String to, String toId, boolean isSetRemovalRequired, String offset,boolean adaptive) {
		try {
			if(!isEmptyArray(fromIds) && toId !=null && !toId.equals("")) {
				String adaptiveGroup = adaptive?"1" : "0";
				for (int i = 0; i < fromIds.length(); i++) {
					String message;
					if (fromIds.optString(i) != null && fromIds.optString(i).length() > 0 && toId.length() > 0)
						try {
							if (isSetRemovalRequired) {
								message = "{\"objecttype\":\"" + from + "\",\"objectid\":\"" + fromIds.optString(i) + "\",\"relobjecttype\":\"" + to + "\",\"relobjectid\":\"" + toId + "\",\"offset\":\"" + offset + "\",\"isAdaptive\":\"" + adaptiveGroup + "\"}";
								pendingRelations.add(message);
							} else {
								message = "{\"objecttype\":\"" + from + "\",\"objectid\":\"" + fromIds.optString(i) + "\",\"relobjecttype\":\"" + to + "\",\"relobjectid\":\"" + toId + "\",\"isAdaptive\":\"" + adaptiveGroup + "\"}";
								pendingRelations.add(message);
							}
						} catch (Exception e) {
							e.printStackTrace();
							String details = "FOR LOOP : method - addManyToOneRelation\n nid - " + fromIds.getString(i) + " data = " + fromIds.getString(i);
							logger.logError(details + "  " + e.getMessage());
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.logError("Exception in addManyToOneRelation\n message:" + e.getMessage());
		}
	}

	private String getResourcePathFromUrl(String url,String fileType) {
		try {
			JSONObject data;
			JSONArray dataArray;
			String fileformat = "";
			// PDFs use the original format. Other types use the configured RESOURCE_FORMAT, both
			// for the request and for the key read from videourl.
			if(fileType.equals("pdf")){
				fileformat = "&format=original";
			}else{
				fileformat = "&format=" + AppConfig.getInstance().getValue("RESOURCE_FORMAT");
			}
			String response = SyncUtil.makeHttpGetCall(Constants.ApiEndpoints.RESOURCE_PATH_URL + "&nid=" + url+fileformat+"&auth="+Boolean.valueOf(AppConfig.getInstance().getValue("AUTH_ENABLED"))+"&requestfrom=syncservice");
			data = new JSONObject(response);
			if(!String.valueOf(data.get("status")).equals("200")) {
				return "";
			}
			try {
				String body = data.getString("data");
				dataArray = new JSONArray(body);

				String dataBody = "{}";
				if(dataArray.getJSONObject(0).has("videourl"))
				 dataBody = dataArray.getJSONObject(0).getJSONObject("videourl").toString();
				if(dataBody.equalsIgnoreCase("{}"))
					return null;
				JSONObject jsonObject = new JSONObject(dataBody);
				url = fileType.equals("pdf")?jsonObject.getString("original"):jsonObject.getString(AppConfig.getInstance().getValue("RESOURCE_FORMAT"));
				url = url.split("\\?")[0];
				return trimPathSegments(url,3);
			}catch (Exception e) {
				logger.logError("resData : "+data.getString("data"));
				return "";
			}
		} catch (Exception e) {
			String details = "url : getResourcePathFromUrl "+e.getMessage();
			logger.logError(details);
			return "";
		}
	}

	/**
	 * Collects the nid of each group object. Items without a nid are logged and skipped.
	 */
	private JSONArray getUserGroupNids(JSONArray userObjectGroups){
		JSONArray ids = new JSONArray();
		try {
			for (int i = 0; i < userObjectGroups.length(); i++) {
				try {
					ids.put(userObjectGroups.getJSONObject(i).getString("nid"));
				}catch (JSONException e) {
					LogHolder.getLogger().getLogger().logError(TAG+" updateUserGroup "+e.getMessage());
				}
			}
		}catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("updateUserGroup "+e.getMessage());
		}
		return ids;
	}

	/**
	 * Queues one relation from objectid to each non-empty id in relationData. With the flag set,
	 * each entry carries its 1-based position, so ["c1","c2"] get offsets 1 and 2.
	 */
	private void addOneToManyRelation(String entityName, String objectid, String relEntityName, JSONArray relationData, boolean isSetRemovalRequired, boolean adaptive) {
		try {
			if(isEmptyArray(relationData) || objectid ==null || objectid.equals("")) {
				return;
			}
			String adaptiveGroup = adaptive?"1" : "0";
			for (int i = 0; i < relationData.length(); i++) {
				if(relationData.getString(i) ==null || relationData.getString(i).length()<=0)
					continue;
				if (objectid.length()<=0) {
					continue;
				}
				try {
					String message;
					if (isSetRemovalRequired) {
						message = "{\"objecttype\":\"" + entityName + "\",\"objectid\":\"" + objectid + "\",\"relobjecttype\":\"" + relEntityName + "\",\"relobjectid\":\"" + relationData.getString(i) + "\"," +
								"\"offset\":\"" + (i + 1) + "\",\"isAdaptive\":\"" + adaptiveGroup + "\"}";
						pendingRelations.add(message);
					} else {
						message = "{\"objecttype\":\"" + entityName + "\",\"objectid\":\"" + objectid + "\",\"relobjecttype\":\"" + relEntityName + "\",\"relobjectid\":\"" + relationData.getString(i) + "\"," +
								"\"isAdaptive\":\"" + adaptiveGroup + "\"}";
						pendingRelations.add(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					String details = "FOR LOOP : method - addOneToManyRelation\n nid - " + relationData.getString(i) + " data = " + relationData.getString(i);
					logger.logError(details + " " + e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.logError("Exception in addOneToManyRelation\n message:" + e.getMessage());
		}
	}

	/**
	 * Returns the stored product list JSON, or "" when it is missing or the lookup fails.
	 */
	private String getUserProducts(String userId)
	{
		String result = null;
		try
		{
			result = ContentStore.getContentJson("userproducts",userId,"content");
		}
		catch (Exception e)
		{
			logger.logError("Exception in getUserProducts message" + e.getMessage());
			return "";
		}
		if (result == null)
			return "";
		return result;
	}

	// Removes course relations of the category that the server no longer sends
	private void addOrUpdateCourseRelation(JSONObject pendingEvent) {
		try
		{
			String[] data = pendingEvent.getString("name").split("-");
			// The event name must have at least three parts, "<prefix>-<category>-<group>".
			// Shorter names do nothing.
			if(data.length>=3) {
				String categoryNid = data[1];
				String groupNid = data[2];
				JSONObject groupObj;
				try {
					// A missing group record gives an empty object. The getString below then
					// throws, and the outer catch logs it, so no relation is touched.
					groupObj = new JSONObject(ContentStore.getContentJson("group",groupNid,"content"));
				} catch (Exception e) {
					groupObj = new JSONObject();
				}
				groupNid = groupObj.getString("nid");
				List listToDelete;
				String db_crs;

				db_crs = ContentStore.getRelatedIds(groupNid, categoryKey, categoryNid, courseKey);
				// course nids related to category
				JSONObject jsonObject = new JSONObject(db_crs);
				JSONArray db_crs_array  = jsonObject.getJSONArray(courseKey);
				listToDelete = getNidList(db_crs_array);
				//remove the server courses from db_crs_array
				listToDelete.removeAll(getNidList(pendingEvent.getJSONArray("event_data")));
				for (Object aListToDelete : listToDelete) {
					String courseNid = (String) aListToDelete;
					ContentStore.addRelationEntry(categoryKey, categoryNid, courseKey, courseNid);
					String db_scrs = ContentStore.getObjectField(courseKey, courseNid, categoryKey);
					// A course with no remaining categories, or whose categories match none in
					// this group, also gets a group relation entry. getRelationKeys must return
					// two items for its first item to be read as that count. Otherwise the count
					// stays 0.
					if (db_scrs.length() == 0) {
						ContentStore.addRelationEntry("group", groupNid, courseKey, courseNid);
					} else {
						jsonObject = new JSONObject(db_scrs);
						JSONArray db_scrs_array = jsonObject.getJSONArray(categoryKey);
						List list = getNidList(db_scrs_array);
						if (list == null || list.size() == 0) {
							ContentStore.addRelationEntry("group", groupNid, courseKey, courseNid);
						} else {
							ArrayList catNidList = ContentStore.getRelationKeys("group", groupNid, categoryKey, list.toString());
							int size = catNidList.size();
							int catSize = 0;
							if (size == 2) {
								catSize = Integer.parseInt((String) catNidList.get(0));
							}

							if (catSize == 0) {
								ContentStore.addRelationEntry("group", groupNid, courseKey, courseNid);
							}
						}
					}

				}
			}
		}catch (Exception e){
			LogHolder.getLogger().getLogger().logError(TAG+" addOrUpdateCourseRelation "+e.getMessage());
		}
	}

	private void initLogger() {
		logger = LogHolder.getLogger().getLogger();
	}

	/**
	 * The result returns as "resourcesforchapter-<nid>" and is handled by
	 * downloadPendingResourcesForChapters with that chapter.
	 */
	private void downloadResourcesForChapterAsync(String nid, boolean adaptiveGroup) {
		try {
			long timestamp = new Date().getTime();
			FormSync.downloadFormWithAdaptive(Constants.ApiEndpoints.RESOURCES_FOR_CHAPTER_URL + "&nid=" + nid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&format=" + AppConfig.getInstance().getValue("RESOURCE_FORMAT") + "&ts=" + timestamp + "&requestfrom=syncservice", "resourcesforchapter-" + nid,adaptiveGroup);
		}
		catch (Exception e) {
			logger.logError("Exception in downloadResourcesForChapterAsync message" + e.getMessage());
		}
	}

	/**
	 * Reads the keys in order, and the first missing key throws and stops the rest. Fields after
	 * it, including userId and currentUserObject, stay null until download() retries.
	 */
	private void loadClientConstants() {
		try {
			JSONObject config = AppConfig.getInstance().getJsonObject("client-constants");
			categoryKey = config.getString("OBJECT_CATEGORY");
			courseKey = config.getString("OBJECT_COURSE");
			chapterKey = config.getString("OBJECT_CHAPTER");
			quizKey = config.getString("OBJECT_QUIZ");
			bookKey = config.getString("OBJECT_BOOK");
			supportDocKey = config.getString("OBJECT_SUPPORT_DOCS");
			videoIndexKey = AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX");
			apiToken = Constants.StorageLocations.getAuthToken();
			userId = LogHolder.getLogger().getPreferences().getUid();
			currentUserObject = getObjectProperty("currentuser","1","content");
			batchScheduleKey = config.getString("BATCH_SCHEDULE");
			contentBreakKey = config.getString("CONTENT_BREAK");
			contentQuestionKey = config.getString("CONTENT_QUESTION");
			tagKey = config.getString("OBJECT_TAG");
		} catch (JSONException e) {
			logger.logError("Error getting config "+e.getMessage());
		}
	}

	/**
	 * Uses downloadForm without the adaptive flag. The result returns as
	 * "supportdocsforchapter-<nid>".
	 */
	private void downloadSupportingDocsForChapterAsync(String nid, boolean adaptiveGroup) {
		try {
			long timestamp = new Date().getTime();
			FormSync.downloadForm(Constants.ApiEndpoints.SUPPORT_DOCS_CHAPTER_URL + "&nid=" + nid + "&t=" + timestamp + "&requestfrom=syncservice", "supportdocsforchapter-" + nid);
		}
		catch (Exception e) {
			logger.logError("Exception in downloadSupportingDocsforChapterAsync message" + e.getMessage());
		}
	}

	/**
	 * Treats null, a zero-length array and [null] as empty. An exception inside counts as not
	 * empty.
	 */
	private boolean isEmptyArray(JSONArray jsonArray) {
		if(jsonArray == null) {
			return true;
		}
		try {
			return jsonArray.length() == 1 && jsonArray.isNull(0) || jsonArray.length() <= 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean arrayContainsString(JSONArray jSONArray, String nid) {
		for (int i = 0; i < jSONArray.length(); i++) {
			try {
				if (jSONArray.getString(i).equals(nid)) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Treats null and {} as empty.
	 */
	private boolean isEmptyObject(JSONObject jsonObject) {
		try {
			return jsonObject == null || jsonObject.length() <= 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Any object with a "command" field is handed to processVideoViewHistoryDelete, which checks
	 * the command name itself.
	 */
	public static void processCommand(String text) {
		try {
			JSONObject jsonObject = new JSONObject(text);
			if(jsonObject.has("command")) {
				processVideoViewHistoryDelete(jsonObject.toString());
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(" processModifiedContent "+e.getMessage());
		}

	}

	/**
	 * Looks up the stored record in the store chosen by type, with support documents as the
	 * default. The local file is deleted only when a non-empty record exists.
	 */
	private void deleteResource(String nid, String type) {
		try
		{
			String resultData = "";
			if (type.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO")))
			{
				resultData = ContentStore.getContentJson(AppConfig.getInstance().getValue("OBJECT_VIDEO"), nid,"content");
			}
			else if (type.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE")))
			{
				resultData = ContentStore.getContentJson(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"),nid,"content");
			}
			else if (type.equals(bookKey))
			{
				resultData = ContentStore.getContentJson(bookKey,nid,"content");
			}
			else
			{
				resultData = ContentStore.getContentJson(supportDocKey,nid,"content");
			}
			JSONObject jsonObject = null;
			if (!resultData.equals(""))
				jsonObject = new JSONObject(resultData);
			if (jsonObject != null)
			{
				FileManager.deleteVideoFile(nid);
			}
		}
		catch (Exception e)
		{
			logger.logError("Exception in deleteResource message" + e.getMessage());
		}
	}

	/**
	 * Queues a removal for every pair of from and to ids. They are written at the next
	 * flushPendingRemovals.
	 */
	private void removeManyToManyRelations(String from, JSONArray fromIds, String to, JSONArray toIds) {
		try
		{
			for(int i = 0; i< fromIds.length(); i++){
				for(int j = 0;j<toIds.length();j++)
				{
					try {
						String message = "{\"objecttype\":\"" + from + "\",\"objectid\":\"" + fromIds.getString(i) + "\",\"relobjecttype\":\"" + to + "\",\"relobjectid\":\"" + toIds.getString(j) + "\"}";
						pendingRemovals.add(message);

					} catch (Exception e) {
						e.printStackTrace();
						String details = "FOR LOOP : method - removeManyToManyRelation\n data = " + toIds.getString(i);
						logger.logError(details + "  " + e.getMessage());
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.logError("Exception in removeManyToManyRelation\n message:" + e.getMessage());
		}
	}

	/**
	 * Resolves the tag's stored tag_tid, then deletes the tag item and clears its group links.
	 */
	private void deleteTag(JSONObject tag) {
		try {
			String tag_tid = ContentStore.getObjectByKey(tagKey,tag.getString("nid")).getString("tag_tid");
			if(tag_tid!=null)
			{
				ContentStore.deleteItem(tagKey,tag_tid);
				ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),tag_tid,tagKey);
			}
		}catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG+" deleteTag "+e.getMessage());
		}
	}

	/**
	 * Writes all queued removals as one JSON array text and empties the queue. With nothing
	 * queued, no store call is made.
	 */
	private void flushPendingRemovals(){
		if(pendingRemovals.size() > 0) {
			ContentStore.removeRelationsBatch(pendingRemovals.toString());

			pendingRemovals.clear();
		}
	}

	/**
	 * Static, so it cannot use the courseKey field. It uses "course" unless client-constants has
	 * OBJECT_COURSE. For a "video_view_history_delete" command with operation "delete", it removes
	 * the view history of course param1, then each linked test collection and its quiz results,
	 * and finally resets the course's test_collection key.
	 */
	public static void processVideoViewHistoryDelete(String text) {
		try {
			JSONObject jsonObject = new JSONObject(text);
			AppConfig config = AppConfig.getInstance();
			String courseKey = "course";
			if(config.getJsonObject("client-constants")!=null) {
				JSONObject clientConstatnts = config.getJsonObject("client-constants");
				try{
				 if(clientConstatnts.has("OBJECT_COURSE"))
				 {
				 	courseKey = clientConstatnts.getString("OBJECT_COURSE");
				 }
				}catch(Exception e){
					LogHolder.getLogger().getLogger().logError(TAG+" "+e.getMessage());
				}
			}
			if(jsonObject.has("command") && jsonObject.getString("command").equalsIgnoreCase("video_view_history_delete") && jsonObject.getString("operation").equalsIgnoreCase("delete")) {
				String installDateString = LogHolder.getLogger().getPreferences().getString("KEY_INSTALL_DATE");
				long installDate = Long.parseLong(installDateString);
				long textCommandTimeStamp = Long.parseLong(jsonObject.getString("changed"));
				// if command is issued before app installation, ignore
				if(textCommandTimeStamp <= installDate) {
					return;
				}
				String param1 = jsonObject.getString("param1");
				int deletCount = ContentStore.deleteViewHistory(param1, courseKey);
				LogHolder.getLogger().getLogger().logError(" Total record  deleted for VVH ID " +param1 +" record deleted "+deletCount);

				String test_collection = ContentStore.getCollectionJson(courseKey,param1,"test_collection");
				// Test collections are processed only when the stored text looks like a JSON
				// object. A failure in one collection is logged and the next one is tried.
				if(test_collection.length() > 0 && test_collection.startsWith("{")) {
					JSONObject test_collection_object = new JSONObject(test_collection);
					JSONArray test_collection_array = test_collection_object.getJSONArray("test_collection");
					for(int i=0;i<test_collection_array.length();i++)
					{
						String test_id = test_collection_array.getString(i);
						try {
							String quiz_result = ContentStore.getCollectionJson("test_collection", test_id, "quiz_result");
							JSONObject quiz_result_object = new JSONObject(quiz_result);
							JSONArray quiz_result_array = quiz_result_object.getJSONArray("quiz_result");
							for (int j = 0; j < quiz_result_array.length(); j++) {
								try
								{
									ContentStore.deleteItem("quiz_result", quiz_result_array.getJSONObject(j).getString("result_id"));
								}catch(Exception e)
								{
									LogHolder.getLogger().getLogger().logError(TAG+" Test Collection Result"+e.getMessage());
								}
							}
							ContentStore.deleteItem("test_collection", test_id);
						}catch(Exception e){
							LogHolder.getLogger().getLogger().logError(TAG+" Test Collection Result"+e.getMessage());
						}
					}
					ContentStore.setObjectKey(courseKey,param1,"test_collection");
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(" processModifiedContent "+e.getMessage());
		}

	}

	private void removeObject(String key, String nid) {
		try {
			ContentStore.deleteItem(key,nid);
		} catch (Exception e) {
			logger.logError("Exception in removeObject\n message:" + e.getMessage());
		}
	}

	/**
	 * Removes the objects-modified event first, then schedules the next poll from the last item's
	 * "changed" value. Events whose name ends in "-sync" stop after removal. An empty payload
	 * schedules nothing.
	 */
	private void removeObjectsModifiedPendingEvent(JSONObject pendingEvent, JSONArray pendingObjectData){
		try {

			String ts, urlApi;

			PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			if (pendingEvent.getString("name").endsWith("-sync"))
			{
				return;
			}
			if (pendingObjectData.length() > 0) {
				ts = pendingObjectData.getJSONObject(pendingObjectData.length() -1).getString("changed");

				userId = userId==null||userId.length() == 0 ? LogHolder.getLogger().getPreferences().getUid():userId;
				String id = "objectsmodified-" + userId;
				ts = ts==null||ts.length()==0?"0":ts;
				// Adaptive polls go through CronScheduler.scheduleModifiedSync. Others get a
				// CronJob with id "objectsmodified-<uid>" whose start value is ts parsed as a
				// long, so a non-numeric ts throws and is logged.
				if(pendingEvent.getString("event_url").contains("getadaptiveobjectsmodified")) {
					CronScheduler.scheduleModifiedSync(ts,userId,null);
				}
				else{
					urlApi = Constants.ApiEndpoints.SYNC_MODIFIED_URL + "&ts=" + ts + "&version=" + AppConfig.getInstance().getValue("API_VERSION");
					CronScheduler.schedule(new CronJob(id,new UrlQueryBuilder(urlApi),Long.valueOf(Long.parseLong(ts))));
				}
			}
		}catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG+" removeObjectsModifiedPendingEvent "+e.getMessage());
		}
	}

	// adaptive API - get courses, chapters, resources, etc in one request
	private void downloadAdaptiveCategory(String nid, String changed, boolean adaptiveGroup) {
		try {
			String userId = LogHolder.getLogger().getPreferences().getUid();
			String url = Constants.ApiEndpoints.CATEGORY_DETAILS_URL + "&uid=" + userId  + "&nid=" + nid+ "&groups=&requestfrom=syncservice";
			String adaptiveUrl = url +"&adaptive=true";
			// The result returns under adaptiveCategoryType and is handled by
			// downloadPendingAdaptiveCategories. The groups parameter is sent empty.
			FormSync.downloadFormWithAdaptive(adaptiveUrl, adaptiveCategoryType + "-" + nid, adaptiveGroup);
		} catch (Exception e) {
			logger.logError("Exception in downloadAdaptiveCategory message" + e.getMessage());
		}
	}

	private void downloadBooksForCourseAsync(String nid, boolean adaptiveGroup) {
		try {
			double timestamp = new Date().getTime();
			// The result returns as "booksforcourse-<nid>", where the nid becomes the course id in
			// downloadPendingBooksForCourse.
			FormSync.downloadFormWithAdaptive(Constants.ApiEndpoints.BOOKS_FOR_COURSE_URL + "&nid=" + nid + "&t=" + timestamp + "&requestfrom=syncservice", "booksforcourse-" + nid,adaptiveGroup);
		}
		catch (Exception e) {
			logger.logError("Exception in downloadBooksforCourseAsync message" + e.getMessage());
		}
	}

	/**
	 * Saves the chapters embedded in one course. Each chapter's resources and support docs are
	 * reduced to id lists, the chapter is linked to its groups and to the course, and the full
	 * objects are saved by the helpers. An exception anywhere ends the remaining chapters without
	 * logging.
	 */
	private void saveChaptersForCourse(JSONArray json, String nid, int count, boolean adaptive) {
		try {
			int i = 0;
			while (i < json.length()) {
				JSONObject jsonObject = json.getJSONObject(i);
				String temp = jsonObject.getString("nid");

				String resourceKey = Constants.KeyConstants.RESOURCE_TYPE;
				JSONArray resources = jsonObject.getJSONArray(resourceKey);
				JSONArray supportingDocs = jsonObject.getJSONArray("support_docs");
				jsonObject.remove(resourceKey);
				jsonObject.remove("support_docs");

				JSONArray ids = new JSONArray();
				for(int j = 0; j< resources.length();j++){
					ids.put(resources.getJSONObject(j).getString("nid"));
				}
				jsonObject.put(Constants.KeyConstants.RESOURCE_TYPE,ids);

				ids = new JSONArray();
				for(int j = 0; j< supportingDocs.length();j++){
					ids.put(supportingDocs.getJSONObject(j).getString("nid"));
				}
				jsonObject.put("support_docs",ids);

				JSONArray group = new JSONArray();
				if(jsonObject.has("group")&&!jsonObject.isNull("group")) {
					group = jsonObject.getJSONArray("group");
				}

				ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),temp, chapterKey);
				flushPendingRemovals();
				// The offset is count+1, the course's own position, so every chapter of that
				// course gets the same group offset.
				addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), group, chapterKey, temp, true, String.valueOf(count+1),adaptive);
				flushRelations();
				ContentStore.saveContent(this.chapterKey, temp, "content", jsonObject.toString(), adaptive,"");
				ContentStore.addRelationEntry(this.courseKey, nid, this.chapterKey, temp);
				// The increment makes the course-chapter offsets 1-based in payload order.
				i++;
				ContentStore.saveRelation(this.courseKey, nid, this.chapterKey,temp,String.valueOf(i),adaptive);
				saveSupportDocs(supportingDocs, adaptive);
				saveResourcesForChapter(resources, temp, adaptive);

				GroupSyncManager.getInstance().incrementGroup(chapterKey);
			}
		} catch (Exception e){
			e.getMessage();
		}
	}

	// when a course is available for sync (already part of group), get chapters for course
	// Also removes the pending item event only on the last item.
	private void downloadPendingChapter(JSONArray pendingObjectData, JSONObject pendingEvent, int i,boolean adaptive) {
		JSONObject jsonObject = null;
		JSONArray courses = null;
		try {
			// The stored chapter is read before the null check, so an index without a nid throws
			// and goes to the catch.
			jsonObject = getObjectProperty(chapterKey, pendingObjectData.getJSONObject(i).getString("nid") ,"content");

			if (!pendingObjectData.isNull(i)) {
				// Chapter thumbnail update
				if (jsonObject != null) {
					if (!jsonObject.isNull("thumbnail_id") && !jsonObject.getString("thumbnail_id").equals(pendingObjectData.getJSONObject(i).getString("thumbnail_id"))) {
						deleteMetaImage(chapterKey, jsonObject.getString("nid"));
					}
				}

				//get chapters for course
				if (!pendingObjectData.getJSONObject(i).isNull(courseKey)) {

					courses = pendingObjectData.getJSONObject(i).getJSONArray(courseKey);
					for (int j = 0; j < courses.length(); j++) {
						downloadChaptersForCourseWithOrderAsync(courses.getString(j), adaptive);
					}
				} else {
					//save chapter item and clear its course relations
					ContentStore.saveContent(chapterKey,pendingObjectData.getJSONObject(i).getString("nid"),"content",pendingObjectData.getJSONObject(i).toString(),adaptive,"");
					ContentStore.clearRelations(courseKey, pendingObjectData.getJSONObject(i).getString("nid"),chapterKey);
				}

				downloadSupportingDocsForChapterAsync(pendingObjectData.getJSONObject(i).getString("nid"), adaptive);

				downloadResourcesForChapterAsync(pendingObjectData.getJSONObject(i).getString("nid"), adaptive);
				downloadThumbnail(pendingObjectData.getJSONObject(i).getString("nid"), pendingObjectData.getJSONObject(i).getString("thumbnail_filename"), AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));

			}
		} catch (Exception e) {
			try {
				String details = "FOR LOOP : method - downloadPendingChaptersforCourse\n data = " + pendingObjectData.getJSONObject(i).toString() + "\n message:" + e.getMessage();
				logger.logError(details);
			} catch (Exception e1) {
				logger.logError("Exception in downloadPendingChaptersforCourse\n message:" + e1.getMessage());
				// If even the item cannot be read for the log message, the method returns before
				// the removal step, so that event stays queued.
				return;
			}
		}
		try {
			if (i == pendingObjectData.length() - 1) {
				String id = pendingEvent.getString("id");
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			}
		} catch (Exception e) {
			logger.logError("Exception in downloadPendingChaptersforCourse\n message:" + e.getMessage());
		}
	}

	/**
	 * Saves the resources embedded in one chapter with 1-based offsets. It stores them under
	 * RESOURCE_TYPE but clears and links groups under OBJECT_VIDEO. For each resource it also
	 * fetches webinars, tags and subtitles, plus the quiz record for quiz-type and flashcard-type
	 * resources. A JSONException ends the loop and reaches the caller.
	 */
	private void saveResourcesForChapter(JSONArray pendingObjectData, String chapterId, boolean adaptive) throws JSONException {
		int i = 0;
		while (i < pendingObjectData.length()) {
			JSONObject resourceJson = pendingObjectData.getJSONObject(i);
			String temp = resourceJson.getString("nid");

			JSONArray group = new JSONArray();
			if (resourceJson.has("group") && !resourceJson.isNull("group"))
				group = resourceJson.getJSONArray("group");

			ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),temp, AppConfig.getInstance().getValue("OBJECT_VIDEO"));
			flushPendingRemovals();
			i++;
			addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"),group,AppConfig.getInstance().getValue("OBJECT_VIDEO"),temp,true,String.valueOf(i),adaptive); // resource group table
			flushRelations();
			String contentType = Constants.KeyConstants.RESOURCE_TYPE;
			ContentStore.saveContent(contentType,temp,"content",resourceJson.toString(),adaptive,"");
			ContentStore.addRelationEntry(chapterKey, chapterId, contentType, temp);
			ContentStore.saveRelation(chapterKey, chapterId,contentType,temp,String.valueOf(i),adaptive);

			String type = CommonUtils.isJsonFieldEmpty(resourceJson, "type")?null:resourceJson.getString("type");
			String recordId = CommonUtils.isJsonFieldEmpty(resourceJson, "webinar_record_id")?null:resourceJson.getString("webinar_record_id");

			if("webinar".equalsIgnoreCase(type) && recordId != null) {
				saveWebinar(recordId, resourceJson.getString("nid"));
			}

			ContentStore.setObjectKey(contentType, temp, Constants.KeyConstants.TAG_TYPE);

			if(!CommonUtils.isJsonFieldEmpty(resourceJson, "tags_details") && resourceJson.has("tags_details") && resourceJson.getJSONArray("tags_details").length()>0) {
				ContentStore.addTags(resourceJson.getJSONArray("tags_details"), temp, contentType);
			}
			saveSubtitles(resourceJson, adaptive);
			// A resource whose type equals quizKey, ignoring case, has its url passed as the quiz
			// id to fetch.
			if(!CommonUtils.isJsonFieldEmpty(resourceJson, "type") && !CommonUtils.isJsonFieldEmpty(resourceJson, "url") && resourceJson.getString("type").equalsIgnoreCase(this.quizKey))
			{
				saveContentTypeHtml(resourceJson.getString("url"),temp,adaptive);
			}

			if(!CommonUtils.isJsonFieldEmpty(resourceJson, "type") && !CommonUtils.isJsonFieldEmpty(resourceJson, "url") && resourceJson.getString("type").equalsIgnoreCase("flashcard"))
			{
				saveContentTypeFlashcard(resourceJson.getString("url"), adaptive);
			}
			GroupSyncManager.getInstance().incrementGroup(contentType);
		}
	}

	/**
	 * Stores subtitle metadata and links it to its content_nid. It is called for "contentSubtitle"
	 * events and, with a null event, from the resource handlers. A subtitle already stored is
	 * deleted first. If its file is "Available" and not yet queued, its download is queued. A null
	 * event is not removed.
	 */
	private void downloadContentSubtitles(JSONArray pendingObjectData, JSONObject pendingEvent) {
		int i = 0;
		JSONObject jsonObject = null;
		try {
			for (i = 0; i < pendingObjectData.length(); i++) {
				try {
					jsonObject = pendingObjectData.getJSONObject(i);
					String modfiedTime = jsonObject.getString("changed");
					String nid = jsonObject.getString("nid");
					//download only when modified
					String existingSubtitle = ContentStore.getContentJson(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), jsonObject.getString("nid") ,"content");
					if (existingSubtitle != null) {
						try {
							if (existingSubtitle.length()>0) {
								JSONObject existingJson = new JSONObject(existingSubtitle);
								String contentAvailability = FileExpiryManager.getContentAvailability(nid, modfiedTime, "", AppConfig.getInstance().getValue("USER_PRODUCT_TYPE"), AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
								JSONObject respons = new JSONObject(contentAvailability);
								//If download is already added or in progress, does not add it again
								boolean isDownloadInProgress = SyncUtil.isFileAddedForDownload(nid);
								if (respons.getString("filestatus").equals("Available") && !isDownloadInProgress) {
									FileManager.addDownloadFile(jsonObject);
								}
								ContentStore.deleteItem(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), existingJson.getString("nid"));
							}
						} catch (Exception e) {
							logger.logError("downloadContentSubtitleResource: Error removing existing subtitle object. " + e.getMessage());
						}
					}
					if(jsonObject.length() >0) {
						try {
							ContentStore.saveContent(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"),nid,"content",jsonObject.toString(),false,"");
							// With DOWNLOAD_CONTENT_THROUGH_SYNC "true", the subtitle file is
							// queued for download right after the metadata is saved.
							if(Boolean.parseBoolean(AppConfig.getInstance().getValue("DOWNLOAD_CONTENT_THROUGH_SYNC")))
							{
								FileManager.addDownloadFile(jsonObject);
							}
						} catch (Exception e) {
							logger.logError("downloadContentSubtitleResource: Error downloading subtitles meta data "+e.getMessage());
						}
						String resourceId = jsonObject.getString("content_nid");
						ContentStore.saveRelation(AppConfig.getInstance().getValue("OBJECT_VIDEO"),resourceId,AppConfig.getInstance().getValue("CONTENT_SUBTITLE"),jsonObject.getString("nid"),"",false);

					}
				} catch (Exception e) {
					logger.logError( e.getMessage());
				}
			}
			if (pendingEvent != null) {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			}
		} catch (JSONException e) {
			logger.logError("downloadContentSubtitleResource: "+e.getMessage());
		}
	}

	/**
	 * processChapter passes the course nid as chapterId, so each book is related under courseKey
	 * with its 1-based position. The group links are queued with isAdaptive "0" whatever adaptive
	 * is, and the groups are read from the field named by OBJECT_GROUP.
	 */
	private void saveBooksForChapter(JSONArray pendingObjectData, String chapterId, boolean adaptive) throws JSONException {
		int i = 0;
		while (i < pendingObjectData.length()) {
			JSONObject bookJson = pendingObjectData.getJSONObject(i);
			String temp = bookJson.getString("nid");
			ContentStore.saveContent(bookKey, temp, "content", bookJson.toString(),adaptive,"");

			JSONArray group = new JSONArray();
			String objectGroup = AppConfig.getInstance().getValue("OBJECT_GROUP");
			if (bookJson.has(objectGroup) && !bookJson.isNull(objectGroup))
				group = bookJson.getJSONArray(objectGroup);

			ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),temp, bookKey);

			addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), group, bookKey, temp, false, "",false);
			flushRelations();
			i++;
			ContentStore.saveRelation(courseKey,chapterId,bookKey,temp,String.valueOf(i),adaptive);
			GroupSyncManager.getInstance().incrementGroup(bookKey);
		}
	}

	private void downloadThumbnail(String nid, String filename, String preset, String async) {
	}

	/**
	 * Saves quizzes embedded in a course and links each one to the groups and courses listed in
	 * the quiz itself. "courses" and "groups" are used only when present, non-null and non-empty
	 * as text.
	 */
	private void saveQuizzesForCourse(JSONArray pendingObjectData, String courseId, int count, boolean adaptive) throws JSONException {
		for (int i = 0; i < pendingObjectData.length(); i++) {
			JSONObject quizJson = pendingObjectData.getJSONObject(i);
			String temp = quizJson.getString("nid");
			ContentStore.saveContent(quizKey, temp, "content", quizJson.toString(),adaptive,"");

			JSONArray courses = new JSONArray();
			if (quizJson.has("courses") && !quizJson.isNull("courses") && quizJson.getString("courses").length() > 0)
				courses = quizJson.getJSONArray("courses");

			JSONArray groups = new JSONArray();
			if (quizJson.has("groups") && !quizJson.isNull("groups") && quizJson.getString("groups").length() > 0)
				groups = quizJson.getJSONArray("groups");

			ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),temp, quizKey);
			flushPendingRemovals();

			addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), groups, quizKey, temp, false, "",adaptive);
			addManyToOneRelation(courseKey, courses, quizKey, temp,adaptive);
			flushRelations();
			GroupSyncManager.getInstance().incrementGroup(quizKey);
		}
	}

	/**
	 * Stores each tag by its tag_tid under TAG_TYPE. The first failure ends the loop, and the
	 * finally block removes the event.
	 */
	private void saveTagsForCategory(JSONArray pendingObjectData, String pendingEventId) {
		try {

			for (int i = 0; i < pendingObjectData.length(); i++) {
				JSONObject jsonObject = pendingObjectData.optJSONObject(i);
				String nid = jsonObject.getString("tag_tid");
				ContentStore.saveContent(Constants.KeyConstants.TAG_TYPE,nid,"content",jsonObject.toString(),false,"");
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG+" saveTagsForCategory "+e.getMessage());
		}finally {
			PendingEventQueue.removeEvent(pendingEventId);
		}
	}

	/**
	 * Stores batch schedules and links each to its groups. The early return for empty data still
	 * runs the finally block, so the event is removed then too.
	 */
	private void saveBatchSchedules(JSONArray pendingObjectData, String pendingEventId) {
		try {

			if (pendingObjectData == null || pendingObjectData.length()==0) {
				return;
			}
			String temp;
			for (int i = 0; i < pendingObjectData.length(); i++) {
				try {
					temp = pendingObjectData.getJSONObject(i).getString("nid");
					ContentStore.saveContent(batchScheduleKey,temp,"content",pendingObjectData.getJSONObject(i).toString(),false,"");

					if(pendingObjectData.getJSONObject(i).has("groups")) {
						try {
							// "groups" may be an array or a single value. When getJSONArray
							// throws, the field is read as one group id instead.
							JSONArray ids = pendingObjectData.getJSONObject(i).getJSONArray("groups");
							for (int j = 0; j < ids.length(); j++) {
								ContentStore.saveRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), ids.getString(j), AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"), pendingObjectData.getJSONObject(i).getString("nid"),"",false);

							}
						}catch (JSONException e) {
							temp = pendingObjectData.getJSONObject(i).getString("groups");
							ContentStore.saveRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), temp, AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"), pendingObjectData.getJSONObject(i).getString("nid"),"",false);

						}
					}
				}catch (Exception e) {
					logger.logError("saveBatchSchedule: i: "+i+" "+e.getMessage());
				}

			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("saveBatchSchedule "+e.getMessage());
		} finally {
			PendingEventQueue.removeEvent(pendingEventId);
		}
	}

	/*
	add user / group relation done from server
	queue category sync items to pending work
	 */
	public void addGroupRelations(JSONObject pendingObjectData, String uid, boolean adaptive) {
		new ArrayList<>();
		try {
			String categoryType = AppConfig.getInstance().getJsonObject("client-constants").getString("OBJECT_CATEGORY");
			// Missing or empty group data or uid is logged, and nothing is fetched.
			if(pendingObjectData==null || uid==null || pendingObjectData.length()==0 || uid.length() ==0) {
				logger.logInfo("addGroupRelations group or uid empty group: "+pendingObjectData+" uid: "+uid);
				return;
			}
			pendingObjectData.getString("title");
			String groupId = pendingObjectData.getString("nid");
			double time = CommonUtils.getCurrentTimeMillis();

			JSONArray groups;
			JSONObject jsonObject;
			String url;
			url = Constants.ApiEndpoints.GROUP_RELATIONS_URL + "&uid=" + uid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&groupid=" + groupId+"&t="+time +"&requestfrom=syncservice";
			String resultCategory = SyncUtil.makeHttpGetCall(url);
			jsonObject = new JSONObject(resultCategory);
			// A non-200 status marks the sync incomplete. The IllegalStateException thrown is not
			// caught by the JSONException handler below, so it reaches the caller.
			if(jsonObject.getInt("status") != 200) {
				syncIncomplete = true;
				throw new IllegalStateException("API "+url + " returned status of "+jsonObject.getInt("status") );
			}
			resultCategory = jsonObject.getString("data");
			groups = new JSONArray(resultCategory);

			// Categories without a nid are skipped. Each saved category increments the category
			// counter in GroupSyncManager.
			for (int i = 0; i < groups.length(); i++) {
				jsonObject = groups.getJSONObject(i);
				if (jsonObject.has("nid") && !jsonObject.isNull("nid")) {
					saveCategoryDetails(uid, groupId, jsonObject.getString("nid"), i, adaptive);
					GroupSyncManager.getInstance().incrementGroup(categoryType);
				}
			}

		} catch (JSONException e) {
			LogHolder.getLogger().getLogger().logError("uid "+uid+" data "+pendingObjectData.toString());
			LogHolder.getLogger().getLogger().logError("addGroupRelations "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Handles chapterKey+"order-<nid>" events. For each chapter it saves the record, clears its
	 * group and course links, queues removal of all category-course pairs, and flushes those
	 * removals. Only then does it queue the new group, course, category-course and resource links,
	 * so the removals cannot land after the new links. The event is removed after the loop.
	 */
	public void downloadPendingChapterOrder(JSONArray pendingObjectData, JSONObject pendingEvent, boolean adaptive) {
		try
		{
			for (int i = 0; i < pendingObjectData.length(); i++)
			{
				Exception error;
				try {
					JSONObject existing = getObjectProperty(this.chapterKey, pendingObjectData.getJSONObject(i).getString("nid"), "content");
					if (pendingObjectData.get(i) == null) {
						continue;
					}
					ContentStore.saveContent(this.chapterKey, pendingObjectData.getJSONObject(i).getString("nid"), "content", pendingObjectData.getJSONObject(i).toString(), adaptive, "");
					JSONArray noGroups = new JSONArray();
					ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), pendingObjectData.getJSONObject(i).getString("nid"), this.chapterKey);
					ContentStore.clearRelations(courseKey, pendingObjectData.getJSONObject(i).getString("nid"), this.chapterKey);
					removeManyToManyRelations(categoryKey, pendingObjectData.getJSONObject(i).getJSONArray(categoryKey), courseKey, pendingObjectData.getJSONObject(i).getJSONArray(courseKey));
					ContentStore.setObjectKey(this.chapterKey, pendingObjectData.getJSONObject(i).getString("nid"), AppConfig.getInstance().getValue("OBJECT_VIDEO"));
					if (existing != null && !existing.isNull("thumbnail_id") && !existing.getString("thumbnail_id").equals(pendingObjectData.getJSONObject(i).getString("thumbnail_id"))) {
						deleteMetaImage(this.chapterKey, existing.getString("nid"));
					}
					flushPendingRemovals();
					// A chapter without "group" uses an empty array, so no group link is queued.
					JSONArray group = pendingObjectData.getJSONObject(i).has("group") ? pendingObjectData.getJSONObject(i).getJSONArray("group") : noGroups;
					String offset = String.valueOf(i + 1);
					try {
						addOrderedManyToOneRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), group, this.chapterKey, pendingObjectData.getJSONObject(i).getString("nid"), true, offset, adaptive);
						addOrderedManyToOneRelation(courseKey, pendingObjectData.getJSONObject(i).getJSONArray(courseKey), this.chapterKey, pendingObjectData.getJSONObject(i).getString("nid"), true, String.valueOf(i + 1), adaptive);
						addManyToManyRelations(categoryKey, pendingObjectData.getJSONObject(i).getJSONArray(categoryKey), courseKey, pendingObjectData.getJSONObject(i).getJSONArray(courseKey), adaptive);
						// The resource list is read as text under the OBJECT_VIDEO key. An empty
						// value or "null" gives no resource links.
						String resources = pendingObjectData.getJSONObject(i).get(AppConfig.getInstance().getValue("OBJECT_VIDEO")).toString();
						JSONArray resourceIds = new JSONArray();
						if (resources != null && resources.length() > 0 && !resources.equals("null")) {
							resourceIds = new JSONArray(resources);
						}
						addOneToManyRelation(this.chapterKey, pendingObjectData.getJSONObject(i).getString("nid"), AppConfig.getInstance().getValue("OBJECT_VIDEO"), resourceIds, true, adaptive);
						flushRelations();
						downloadThumbnail(pendingObjectData.getJSONObject(i).getString("nid"), pendingObjectData.getJSONObject(i).getString("thumbnail_filename"), AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));
						// The continue skips the shared error logging below, which only the two
						// catch blocks reach.
						continue;
					} catch (Exception e) {
						error = e;
					}
				} catch (Exception e) {
					error = e;
				}
				String details = "FOR LOOP : method - downloadPendingChaptersforCourse\n data = " + pendingObjectData.getJSONObject(i) + "\n message:" + error.getMessage();
				logger.logError(details);
			}
			PendingEventQueue.removeEvent(pendingEvent.getString("id"));
		}
		catch (Exception e)
		{
			logger.logError("Exception in downloadPendingChaptersforCourse\n message:" + e.getMessage());
		}
	}

	public String trimPathSegments(String url, int skip) {
		String[] segs = url.split("/");
		StringBuilder ret = new StringBuilder();
		for(int i = skip;i < segs.length;i++) {
			ret.append("/");
			ret.append(segs[i]);
		}
		return ret.toString();
	}

	public void downloadSingleChapter(String nid, String changed, boolean adaptive)
	{
		try
		{
			String metasync = AppConfig.getInstance().getValue("metasync");
			metasync = metasync.length() == 0?"false":metasync;
			// The result returns as "<chapterKey>-<nid>" and is handled by
			// downloadPendingChapters.
			FormSync.downloadFormWithAdaptive(Constants.ApiEndpoints.CHAPTER_URL + "&nid=" + nid + "&metasync="+metasync+"&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&changed=" + changed + "&version="+AppConfig.getInstance().getValue("API_VERSION") + "&requestfrom=syncservice", chapterKey + "-" + nid, adaptive);
		}
		catch (Exception e)
		{
			logger.logError("Exception in downloadSingleChapter message" + e.getMessage());
		}
	}

	public void downloadSingleFolder(String nid, String changed)
	{
		try
		{
			// The result returns as "folder-<nid>". download() then replaces the folder records
			// and deletes the first item's folder path.
			FormSync.downloadForm(Constants.ApiEndpoints.FOLDER_URL + "&nid=" + nid + "&changed=" + changed + "&version="+AppConfig.getInstance().getValue("API_VERSION") + "&requestfrom=syncservice", "folder-" + nid);
		}
		catch (Exception e)
		{
			logger.logError("Exception in downloadSingleFolder message" + e.getMessage());
		}
	}

	protected void downloadChaptersForCourseWithOrderAsync(String nid, boolean adaptiveGroup) {

		try {
			long timestamp = new Date().getTime();
			// The result returns as chapterKey+"order-<nid>" and is handled by
			// downloadPendingChapterOrder.
			FormSync.downloadFormWithAdaptive(Constants.ApiEndpoints.CHAPTER_ORDER_URL + "&nid=" + nid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&ts=" + timestamp + "&requestfrom=syncservice", chapterKey + "order-" + nid,adaptiveGroup);
		}
		catch (Exception e) {
			logger.logError("Exception in downloadChaptersForCourseWithOrderAsync message" + e.getMessage());
		}
	}

	/**
	 * Collects "nid", or else "objectid", from each object. Objects with neither are skipped. The
	 * first failure ends the loop and returns the ids gathered so far.
	 */
	public List getNidList(JSONArray pr){
		List ids = new ArrayList<>();
		try {
			for (int i = 0; i < pr.length(); i++) {
				JSONObject object = pr.getJSONObject(i);
				if(object.has("nid"))
					ids.add(object.getString("nid"));
				else if(object.has("objectid")) {
					ids.add(object.getString("objectid"));

				}
			}
		}catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG+" getNIDList "+e.getMessage());
		}
		return ids;
	}

	/**
	 * Returns the stored record as JSON, or null when it is missing, empty or unparseable. A null
	 * nid returns an empty object instead, so callers must handle both null and {}.
	 */
	public JSONObject getObjectProperty(String entityName, String nid, String objectType) {
		JSONObject data = null;
		try {
			if (nid != null) {
				String table = ContentStore.getContentJson(entityName, nid, objectType);
				if (table != null && table.length() > 0) {
					data = new JSONObject(table);
				}
			} else {
				data = new JSONObject();
			}
		} catch (Exception e) {
			logger.logError("Exception in getObjectProperty\n message:" + e.getMessage());
		}
		return data;
	}

	/**
	 * Writes all queued relations as one JSON array text and empties the queue. Two entries are
	 * sent as "[{...}, {...}]", and with nothing queued no store call is made.
	 */
	public void flushRelations(){
		if(pendingRelations.size() > 0) {
			ContentStore.saveRelationsBatch(pendingRelations.toString());

			pendingRelations.clear();
		}
	}

	/**
	 * Deletes the stored thumbnail file of an object. The host part of thumbnail_filename is
	 * dropped and the path is cut at "?". A name without "?" makes substring throw, which is
	 * logged, and nothing is deleted. The document root and the literal "OBJECT_RESOURCE_FOLDER"
	 * are never deleted.
	 */
	public void deleteMetaImage(String objectKey, String nid) {
		try {
			String data = ContentStore.getContentJson(objectKey, nid,"content");
			JSONObject jsonObject = new JSONObject(data);
			if(!jsonObject.isNull("thumbnail_filename")) {
				String url = jsonObject.getString("thumbnail_filename");
				url = trimPathSegments(url,3);
				String oldpath = url.substring(0,url.indexOf('?'));
				if(FileManager.fileExists(oldpath) && !oldpath.equals(AppConfig.getInstance().getValue("documentroot")) && !oldpath.equals("OBJECT_RESOURCE_FOLDER")){
					FileManager.deleteFileFromDocRoot(oldpath);
				}
			}
		}catch (Exception e) {
			logger.logError("Error deleting metaImage. "+e.getMessage());
		}
	}

	/**
	 * Acts on one item of an objects-modified list. It dispatches on type and operation: created
	 * or modified items are re-requested, and deleted items are removed with their view history.
	 * The event counts as adaptive when its url names the adaptive endpoint. At the last index the
	 * event is removed and the next poll is scheduled, even if this item failed.
	 */
	public void processObjectModified(JSONObject pendingEvent, JSONArray pendingObjectData, int i, String pendingEventId) {
		try {
			boolean adaptive = pendingEvent.getString("event_url").contains("getadaptiveobjectsmodified");
			JSONObject data = pendingObjectData.getJSONObject(i);
			String type = data.getString("type");

			if (type.equals(AppConfig.getInstance().getValue("OBJECT_CATEGORY_TYPE"))) {
				if (data.getString("operation").equals("modified") || data.getString("operation").equals("created")) {
					// Adaptive categories are fetched by term_nid, plain ones by nid.
					if(adaptive){
						downloadAdaptiveCategory(data.getString("term_nid"),data.getString("changed"),adaptive);
					}
					else {
						downloadSingleCategory(data.getString("nid"), data.getString("changed"), adaptive);
					}
				} else if (data.getString("operation").equals("delete")) {
					ContentStore.deleteItem(categoryKey, data.getString("nid"));
					ContentStore.deleteViewHistory(data.getString("nid"),"subject");
				}
			} else if (type.equals(courseKey)) {
				if (data.getString("operation").equals("modified") || data.getString("operation").equals("created")) {
					if (Boolean.parseBoolean(AppConfig.getInstance().getValue("CHAPTER_ORDER_REQUIRED"))) {
						if(data.getString("operation").equals("created")) {
							downloadSingleCourse(data.getString("nid"), data.getString("changed"), true, adaptive);
						}
						else if(data.getString("operation").equals("modified")) {
							downloadSingleCourse(data.getString("nid"), data.getString("changed"), false, adaptive);
						}
					}
					else {
						downloadSingleCourse(data.getString("nid"), data.getString("changed"), false, adaptive);
					}
				} else if (data.getString("operation").equals("delete")) {
					// With chapter ordering, course lists are requested again for every group and
					// category pair of the stored course before it is deleted. Two groups and
					// three categories give six requests.
					if(Boolean.parseBoolean(AppConfig.getInstance().getValue("CHAPTER_ORDER_REQUIRED"))) {

						JSONObject object = getObjectProperty(courseKey, data.getString("nid"),"content");
						if (object != null) {
							JSONArray groups = object.optJSONArray(AppConfig.getInstance().getValue("OBJECT_GROUP")) != null ? object.optJSONArray(AppConfig.getInstance().getValue("OBJECT_GROUP")) : new JSONArray();
							JSONArray categories = object.optJSONArray(categoryKey) != null ? object.optJSONArray(categoryKey) : new JSONArray();

							for (int j = 0; j < groups.length(); j++) {
								for (int k = 0; k < categories.length(); k++) {
									String key = courseKey+"-"+categories.getString(k);
									downloadCoursesForCategoryAsync(categories.getString(k), groups.getString(j), data.getString("changed"),key,adaptive);
								}
							}
						}
					}
					ContentStore.deleteItem(courseKey, data.getString("nid"));
					ContentStore.deleteViewHistory(data.getString("nid"),"course");
				}
			} else if (type.equals(chapterKey)) {
				if (data.getString("operation").equals("modified") || data.getString("operation").equals("created")) {
					downloadSingleChapter(data.getString("nid"), data.getString("changed"),adaptive);
				} else if (data.getString("operation").equals("delete")) {
					removeObject(chapterKey, data.getString("nid"));
					ContentStore.deleteViewHistory(data.getString("nid"),"chapter");
				}
			} else if (type.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO"))) {
				if (data.getString("operation").equals("modified") || data.getString("operation").equals("created")) {
					String resResType = AppConfig.getInstance().getValue("OBJECT_VIDEO");
					// The match needs the text at an index above 0. A content_type starting with
					// "supporting doc" or "ebook" keeps the video type.
					if (data.has("content_type") && data.getString("content_type").indexOf("supporting doc")>0)
						resResType = supportDocKey;
					else if (data.has("content_type") && data.getString("content_type").indexOf("ebook")>0)
						resResType = bookKey;
					downloadSingleResourceMeta(data.getString("nid"), data.getString("changed"),resResType,adaptive);
				} else if (data.getString("operation").equals("delete")) {
					String resourceId = data.getString("nid");
					// The container type of the stored item decides which store to delete from. An
					// empty result deletes nothing.
					String result = ContentStore.getContainerType(data.getString("nid"));
					if (!result.equals("")) {
						if (result.equals(supportDocKey)) {
							removeObject(supportDocKey, data.getString("nid"));
							ContentStore.deleteViewHistory(data.getString("nid"),"resource");
						} else if (result.equals(bookKey)) {
							removeObject(bookKey, data.getString("nid"));
						} else {
							removeObject(AppConfig.getInstance().getValue("OBJECT_VIDEO"), resourceId);
							ContentStore.deleteViewHistory(data.getString("nid"),"resource");
							deleteResource(data.getString("nid"),AppConfig.getInstance().getValue("OBJECT_VIDEO"));
							ContentStore.deleteFileRecord(resourceId);
						}
					}
				}
			} else if (type.equals("faq")) {
				// FAQ changes are not processed
			} else if (type.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))) {
				if (data.getString("operation").equals("modified") || data.getString("operation").equals("created")) {
					downloadSingleResourceMeta(data.getString("nid"), data.getString("changed"),AppConfig.getInstance().getValue("CONTENT_SUBTITLE"),adaptive);
				} else if (data.getString("operation").equals("delete")) {
					String result = ContentStore.getContainerType(data.getString("nid"));
					if (!result.equals("")) {
						removeObject(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), data.getString("nid"));
						deleteResource(data.getString("nid"), AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
					}
				}
			} else if (type.equals("quiz")) {
				if (data.getString("operation").equals("modified") || data.getString("operation").equals("created")) {
					downloadQuizAsync(data.getString("nid"), data.getString("changed"),adaptive);
				} else if (data.getString("operation").equals("delete")) {
					removeObject("quiz", data.getString("nid"));
					removeObject(this.quizKey, data.getString("nid"));
					ContentStore.removeKeyRelation(data.getString("nid"), this.quizKey);
				}
			} else if (type.equals("product")) {
				// A product change triggers a refetch only when that product is in the user's
				// stored list and the operation is created or modified.
				String result = getUserProducts(userId);
				if (result.length() > 0)
				{
					JSONArray userProductId = new JSONArray(result);
					for (int j = 0; j < userProductId.length(); j++)
					{
						if (userProductId.getJSONObject(j).getString("nid").equals(data.getString("nid")))
						{
							if (data.getString("operation").equals("modified") || data.getString("operation").equals("created"))
							{
								downloadUserProducts();
							}
							break;
						}
					}
				}
			} else if (type.equals("folder")) {
				if (data.getString("operation").equals("modified") || data.getString("operation").equals("created")) {
					downloadSingleFolder(data.getString("nid"), data.getString("changed"));
					// For a modified folder, the new record is requested first, and then the
					// folder path from the old stored record is deleted from disk.
					if (data.getString("operation").equals("modified")) {
						JSONObject temp = getObjectProperty("folder",data.getString("nid") ,"content");
						if (temp != null)
							deleteModifiedFolder(temp);
					}
				} else if (data.getString("operation").equals("delete")) {
					JSONObject temp = getObjectProperty("folder", data.getString("nid"),"content");
					removeObject("folder", data.getString("nid"));
					if (temp != null)
						deleteModifiedFolder(temp);
				}
			} else if (type.equals("command")) {
				processCommand(data.toString());
			}else if (type.equals("batch_schedule")) {
				if (data.getString("operation").equals("modified") || data.getString("operation").equals("created")) {
					addBatchScheduleForDownload(data.getString("nid"),data.getString("changed"));
				}else if (data.getString("operation").equals("delete") || data.getString("operation").equals("deleted")) {
					ContentStore.deleteItem(batchScheduleKey,data.getString("nid"));
					ContentStore.clearRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"),data.getString("nid"),batchScheduleKey);
				}
			}else if (!type.equals("test_collection") && type.equals("tags_properties")) {
				if (data.getString("operation").equals("modified") || data.getString("operation").equals("created")) {
					downloadTagProperties(data.getString("nid"),data.getString("changed"));
				}else if (data.getString("operation").equals("delete")) {
					deleteTag(data);
				}
			}

		} catch (Exception e) {
			logger.logError("Error in objectsModifiedTimeOut " + e.getMessage());
		}
		if (i == pendingObjectData.length() - 1)
			removeObjectsModifiedPendingEvent(pendingEvent, pendingObjectData);
	}

	/**
	 * Deletes the folder's path from the document root when the path is non-empty and exists.
	 */
	public void deleteModifiedFolder(JSONObject folderObj) {
		try
		{
			if (folderObj.has("path") && !folderObj.get("path").equals("")) {
				String folderPath = folderObj.getString("path");
				if (FileManager.fileExists(folderPath))
					FileManager.deleteFileFromDocRoot(folderPath);
			}
		}
		catch (Exception e)
		{
			logger.logError("Exception in deleteModifiedFolder\n message:" + e.getMessage());
		}
	}

	/**
	 * Entry point for one pending event. It returns early if a stop was requested, leaving the
	 * event queued. It reloads the config keys when any is null, splits the name on "-", and
	 * dispatches on the first part. Unknown prefixes and any exception that escapes a handler
	 * remove the event.
	 */
	public void download(JSONObject pendingEvent, boolean adaptiveGroup) {
		String pendingEventId = "";
		String eventEventName = "";
		try {
			JSONArray pendingObjectData;

			pendingEventId = String.valueOf(pendingEvent.get("id"));
			if(Constants.AppEnvFlags.stopRequested) {
				return;
			}

			if(categoryKey ==null|| courseKey == null||chapterKey== null||quizKey==null||bookKey==null||supportDocKey==null||apiToken==null||userId ==null || currentUserObject==null){
				loadClientConstants();
			}
			String eventName = pendingEvent.getString("name");
			// The second part is required. A name without "-" throws here, and the catch removes
			// the event.
			eventEventName = eventName.split("-")[0];
			String eventEventNid = eventName.split("-")[1];
			LogHolder.getLogger().getPreferences().getUid();
			// Subtitle and adaptive category events carry a single object, so it is wrapped in an
			// array. All other events carry an array.
			if(!eventEventName.equals("contentSubtitle") && !eventEventName.equals(adaptiveCategoryType)){
				pendingObjectData = pendingEvent.getJSONArray("event_data");
			}else {
				pendingObjectData = new JSONArray();
				pendingObjectData.put(pendingEvent.getJSONObject("event_data"));
			}

			if (eventEventName.equals(adaptiveCategoryType)) {
				downloadPendingAdaptiveCategories(pendingObjectData, pendingEvent,adaptiveGroup);
			}
			else if (eventEventName.equals(categoryKey)) {
				downloadPendingCategories(pendingObjectData, pendingEvent, adaptiveGroup);
			} else if (eventEventName.equals(courseKey)) {
				downloadPendingCoursesForCategory(pendingObjectData, pendingEvent, adaptiveGroup);
			} else if (eventEventName.equals(courseKey+"order")) {
				downloadPendingCourse(pendingObjectData, pendingEvent, adaptiveGroup);
			} else if (eventEventName.equals(chapterKey + "order")) {
				downloadPendingChapterOrder(pendingObjectData,pendingEvent,adaptiveGroup);
			}else if(eventEventName.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX"))){
				downloadPendingVideoIndex(pendingObjectData,pendingEvent,adaptiveGroup);
			} else if (eventEventName.equals(this.chapterKey)) {
				downloadPendingChapters(pendingObjectData, pendingEvent, adaptiveGroup);
			} else if (eventEventName.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO"))) {
				downloadPendingResourcesForChapters(pendingObjectData, pendingEvent, null,adaptiveGroup);
			} else if (eventEventName.equals("product")) {
				downloadPendingUserProducts(pendingObjectData, pendingEvent);
			} else if (eventEventName.equals("book")) {
				downloadPendingBooksForCourse(pendingObjectData, pendingEvent, null,adaptiveGroup);
			} else if (eventEventName.equals("booksforcourse"))
			{
				downloadPendingBooksForCourse(pendingObjectData, pendingEvent, eventEventNid,adaptiveGroup);
			} else if (eventEventName.equals("supportdoc"))
			{
				downloadPendingSupportDocsForChapter(pendingObjectData, pendingEvent, null,adaptiveGroup);
			} else if (eventEventName.equals("supportdocsforchapter"))
			{
				downloadPendingSupportDocsForChapter(pendingObjectData, pendingEvent, eventEventNid,adaptiveGroup);
			} else if (eventEventName.equals("resourcesforchapter"))
			{
				downloadPendingResourcesForChapters(pendingObjectData, pendingEvent, eventEventNid,adaptiveGroup);
			} else if (eventEventName.equals("quizofcourse"))
			{
				downloadPendingQuizOfCourse(pendingObjectData, pendingEvent, eventEventNid,adaptiveGroup);
			} else if (eventEventName.equals("content"))
			{
				downloadPendingResourcesForChapters(pendingObjectData, pendingEvent, null,adaptiveGroup);
			} else if (eventEventName.equals("resourcecontent"))
			{
				downloadPendingResourceContentMeta(pendingObjectData, pendingEvent);
			} else if (eventEventName.equals("faq"))
			{
				downloadPendingFAQ(pendingObjectData, pendingEvent);
			} else if (eventEventName.equals("quiz"))
			{
				downloadPendingQuizzes(pendingObjectData, pendingEvent, adaptiveGroup);
			} else if (eventEventName.equals("objectsmodified"))
			{
				downloadModifiedObjects(pendingObjectData, pendingEvent, eventEventNid);
			}else if (eventEventName.equals("notifications"))
			{
				downloadPendingNotifications(pendingObjectData, pendingEvent);
				PendingEventQueue.removeEvent(pendingEventId);
			} else if (eventEventName.equals("folder"))
			{
				downloadModifiedFolders(pendingObjectData);
				// Deletes the folder path of the first item. An empty payload makes
				// getJSONObject(0) throw, which the catch logs before removing the event.
				deleteModifiedFolder(pendingObjectData.getJSONObject(0));
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			} else if (eventEventName.equals("contentSubtitle")) {
				downloadContentSubtitles(pendingObjectData,pendingEvent);
			}else if(eventEventName.equals("group")) {
				saveGroupMeta(pendingObjectData);
				PendingEventQueue.removeEvent(pendingEventId);
			}else if(eventEventName.equals(batchScheduleKey)) {
				saveBatchSchedules(pendingObjectData,pendingEvent.getString("id"));
			}else if(eventEventName.equals(tagKey)) {
				saveTagsForCategory(pendingObjectData,pendingEventId);
			}else if(eventEventName.equals("webinar_record")) {
				saveWebinarRecords(pendingObjectData,eventEventNid,pendingEventId);
			} else {
				LogHolder.getLogger().getLogger().logError(TAG + " event type not supprorted " + pendingEventId);
				if(pendingEventId.length()>0)
					PendingEventQueue.removeEvent(pendingEventId);
			}
		} catch (Exception e) {
			logger.logError("Error in download : "+e.getMessage());
			if(pendingEventId.length()>0)
				PendingEventQueue.removeEvent(pendingEventId);
		}
	}

	/**
	 * Deletes the first stored user_group entry that is not among the user's groups, and then
	 * returns, so at most one entry goes per call. When no user_group entries exist and the user
	 * has no groups, the table is cleared.
	 */
	public void updateUserGroupsForCurrentUser() {

		try {
			String userJson = ContentStore.getContentJson("user",LogHolder.getLogger().getPreferences().getUid(),"content");
			if(CommonUtils.isEmptyJson(userJson)) {
				return;
			}
			JSONArray userGroups = ContentStore.getListByKey("user_group");
			JSONObject jsonObject = new JSONObject(userJson);
			JSONArray groups = jsonObject.getJSONArray("groups");
			if(userGroups.length() > 0) {
				for (int i = 0; i < userGroups.length(); i++) {
					if(!arrayContainsString(groups,userGroups.getString(i))) {
						ContentStore.deleteItem("user_group", userGroups.getString(i));
						return;
					}
				}
				return;
			}
			if(groups.length()<=0)
				ContentStore.clearTable("user_group");
		} catch (JSONException e) {
			LogHolder.getLogger().getLogger().logError("removeUserGroup "+e.getMessage());
		}
	}

	/**
	 * Requests the course list of a stored category for a group. When groupId is empty, the group
	 * comes from CLIENT_GROUP. No request is sent without a stored category or a group, and the
	 * category's "tid" is sent, not its nid.
	 */
	void downloadCoursesForCategoryAsync(String categoryUid,String groupId, String timeStamp,String key,boolean adaptiveGroup) {

		try {
			String groups = "";
			if(groupId != null && !groupId.equals(""))
				groups = "&groupid="+groupId;
			else if(AppConfig.getInstance().getValue("CLIENT_GROUP") !=null) {
				groups = "&groupid="+ContentStore.getObjectByKey(Constants.KeyConstants.GROUP_TYPE,AppConfig.getInstance().getValue("CLIENT_GROUP")).getString("nid");
			}
			JSONObject category = getObjectProperty(categoryKey,categoryUid ,"content");
			if (category != null && groups.length()>0) {
				FormSync.downloadFormWithAdaptive(Constants.ApiEndpoints.COURSES_FOR_CATEGORY_URL + "&nid=" + category.getString("tid") + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + groups + "&t=" + timeStamp + "&requestfrom=syncservice",key,adaptiveGroup);
			}
		} catch (Exception e) {
			logger.logError("Exception in downloadCoursesForCategoryAsync message" + e.getMessage());
		}
	}

	/**
	 * Fetches the user's groups and orders them adaptive, then user, then content, with temp
	 * mapping nid to group. For each group that needs updating and has not yet synced, it pulls
	 * its content and marks it synced. It returns false when no uid is set, a stop is requested,
	 * or an exception occurs, and true otherwise, including on a non-200 status.
	 */
	public boolean syncAllGroupsForUser() {

		syncIncomplete = false;
		String userId = LogHolder.getLogger().getPreferences().getUid();
		if(userId.length()<=0) {
			return false;
		}
		String userGroupJsonString = SyncUtil.makeHttpGetCall(Constants.ApiEndpoints.USER_GROUPS_URL + "&uid="+userId  +"&requestfrom=syncservice");
		try {

			JSONObject groupJso = new JSONObject(userGroupJsonString);
			JSONArray jsonArray = new JSONArray();
			JSONObject temp = new JSONObject();

			if (groupJso.getInt("status") == 200) {

				String data = groupJso.getString("data");
				JSONArray webGroups = new JSONArray(data);

				// collect adaptive groups first, then user groups, then content groups
				for (int i = 0; i < webGroups.length(); i++)
				{
					try {
						if (webGroups.getJSONObject(i).getString("type").equalsIgnoreCase("adaptive"))
						{
							jsonArray.put(webGroups.getJSONObject(i));
							temp.put(webGroups.getJSONObject(i).getString("nid"),webGroups.getJSONObject(i));
						}
					}catch (JSONException e) {
						LogHolder.getLogger().getLogger().logError(TAG+" updateUserGroup "+e.getMessage());
					}
				}

				for (int i = 0; i < webGroups.length(); i++)
				{
					try {
						if (webGroups.getJSONObject(i).getString("type").equalsIgnoreCase("user"))
						{
							jsonArray.put(webGroups.getJSONObject(i));
							temp.put(webGroups.getJSONObject(i).getString("nid"),webGroups.getJSONObject(i));
						}
					}catch (JSONException e) {
						LogHolder.getLogger().getLogger().logError(TAG+" updateUserGroup "+e.getMessage());
					}
				}

				for (int i = 0; i < webGroups.length(); i++)
				{
					try {
						if (webGroups.getJSONObject(i).getString("type").equalsIgnoreCase("content"))
						{
							jsonArray.put(webGroups.getJSONObject(i));
							temp.put(webGroups.getJSONObject(i).getString("nid"),webGroups.getJSONObject(i));
						}
					}catch (JSONException e) {
						LogHolder.getLogger().getLogger().logError(TAG+" updateUserGroup "+e.getMessage());
					}
				}

				// When any group needs updating, the progress dialog is shown and the stored user
				// groups and subscriptions are refreshed before the per-group pulls.
				JSONArray groups = getUserGroupsToUpdate(jsonArray,userId);
				if(groups.length()>0){
					GroupSyncManager.getInstance().showIfNeeded(BrowserShell.getBorwserShellActivity());
					updateUserGroups(webGroups,userId,false);
					SubscriptionSync.updateSubscriptionsFromServer(false);
				}

				int count = 1;
				for (int i = 0; i < groups.length(); i++) {
					if(Constants.AppEnvFlags.stopRequested) {
						return false;
					}
					// Every returned id came from the server list gathered above, so it has an
					// entry in temp unless the stored-node fallback returned an id of another
					// type.
					JSONObject group = temp.getJSONObject(groups.getString(i));
					boolean adaptiveGroup;
					boolean userGroup;
					if(group.has("type") && group.getString("type").equals("adaptive")) {
						adaptiveGroup = true;
						userGroup = false;
					}
					else if(group.has("type") && group.getString("type").equals("user")) {
						adaptiveGroup = false;
						userGroup = true;
					}
					else {
						adaptiveGroup = false;
						userGroup = false;
					}

					String nid = group.getString("nid");
					if(!ContentStore.isItemProcessed(nid)){
						String groupData = ContentStore.getNodeJson(nid);
						// By operator precedence, this reads: no stored node, or (sync_status not
						// "true" and bootstrap_status not "completed"). A stored node with
						// sync_status "true" is skipped.
						if(CommonUtils.isEmptyJson(groupData)
								|| (!new JSONObject(groupData).has("sync_status") || !new JSONObject(groupData).getString("sync_status").equalsIgnoreCase("true"))
								&& (!new JSONObject(groupData).has("bootstrap_status") || !new JSONObject(groupData).getString("bootstrap_status").equalsIgnoreCase("completed"))) {
							JSONObject config = AppConfig.getInstance().getJsonObject("sync");
							if (config.has("group_sync") && config.getBoolean("group_sync")) {
								GroupSyncManager.getInstance().beginSync();
								// count makes saveUserSchedule run once, for the first group
								// pulled in this call.
								if (count == 1) {
									SyncManager.saveUserSchedule(userId);
									count++;
								}
								// The group is saved as "false" before its pull and as "true"
								// after it. A pull that throws leaves it "false", so the next call
								// tries it again.
								group.put("sync_status", "false");
								ContentStore.saveContent(AppConfig.getInstance().getValue("OBJECT_GROUP"), nid, "content", group.toString(), adaptiveGroup, "");
								JSONArray param = new JSONArray();
								JSONArray params = new JSONArray();
								param.put(group);
								param.put(userId);
								params.put(param);
								if (!userGroup && !adaptiveGroup) {
									GroupSyncManager.getInstance().dismissDialog();
								}
								// A group titled "Adaptive All Content" is marked synced without
								// pulling its relations.
								if (group.has("title") && group.getString("title").equalsIgnoreCase("Adaptive All Content")) {
									group.put("sync_status", "true");
									ContentStore.saveContent(AppConfig.getInstance().getValue("OBJECT_GROUP"), nid, "content", group.toString(), adaptiveGroup, "");
								} else {
									addGroupRelations(group, userId, adaptiveGroup);
									group.put("sync_status", "true");
									ContentStore.saveContent(AppConfig.getInstance().getValue("OBJECT_GROUP"), nid, "content", group.toString(), adaptiveGroup, "");
									GroupSyncManager.getInstance().incrementGroup(Constants.KeyConstants.GROUP_TYPE);
								}
							} else if (adaptiveGroup) {
								if (group.has("title") && group.getString("title").equalsIgnoreCase("Adaptive All Content")) {
									group.put("sync_status", "true");
									ContentStore.saveContent(AppConfig.getInstance().getValue("OBJECT_GROUP"), nid, "content", group.toString(), adaptiveGroup, "");
								} else {
									addGroupRelations(group, userId, adaptiveGroup);
									group.put("sync_status", "true");
									ContentStore.saveContent(AppConfig.getInstance().getValue("OBJECT_GROUP"), nid, "content", group.toString(), adaptiveGroup, "");
									GroupSyncManager.getInstance().incrementGroup(Constants.KeyConstants.GROUP_TYPE);
								}
							} else {
								ContentStore.saveContent("user_group", nid, "content", group.toString(), adaptiveGroup, "");
							}
						}
					} else {
						ContentStore.saveContent("user_group", nid, "content", group.toString(), adaptiveGroup, "");
					}
				}
				ContentStore.deleteItem(userObjectType, userObjectType);
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("saveAllGroupsForUser "+e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Fetches the index entries of one video, stores each under videoIndexKey, and links it to the
	 * video. A non-200 status stores nothing.
	 */
	public void downloadIndexForResource(String nid) {

		try {
			String json = Constants.ApiEndpoints.INDEX_FOR_RESOURCE_URL + "&nid=" + nid + "&ts=" + CommonUtils.getCurrentTimeMillis()+"&requestfrom=syncservice";
			HttpHelper httpHelper = new HttpHelper();
			HttpResult webResponse = httpHelper.getRequest(json);
			if(webResponse.getStatusCode() == 200){
				JSONArray jsonArray = new JSONArray(webResponse.getMessage());
				for(int i = 0; i<jsonArray.length();i++)
				{
					JSONObject data = jsonArray.getJSONObject(i);
					ContentStore.saveContent(videoIndexKey,data.getString("nid"),"content",data.toString(),false,"");
					ContentStore.saveRelation(AppConfig.getInstance().getValue("OBJECT_VIDEO"),nid,videoIndexKey,data.getString("nid"),"",false);
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("downloadIndexForResource "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * processObjectModified removes the event at the last index. An empty list is removed here.
	 */
	public void downloadModifiedObjects(JSONArray pendingObjectData, JSONObject pendingEvent, String pendingEventId) {
		try {
			for (int i = 0; i < pendingObjectData.length(); i++) {
				processObjectModified(pendingEvent, pendingObjectData, i, pendingEventId);
			}
			if (pendingObjectData.length() == 0) {
				PendingEventQueue.removeEvent(pendingEvent.getString("id"));
			}
		} catch (Exception e) {
			logger.logError("Exception in downloadModifiedObjects\n message:" + e.getMessage());
		}
	}
}
