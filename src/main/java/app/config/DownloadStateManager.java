/*
 * Tracks pause and cancel state for file downloads by combining in-memory flags with the is_paused
 * columns of the filedownload and settings tables. Per-file checks resolve the given path the same
 * way setDownloadState does, then read is_paused from the row whose local_url matches. Global
 * pause lives in allPaused: hasActiveDownloads refreshes it and resumeDownload sets it. Cancelling
 * a folder queues each file's path in pendingFiles and deletes that file's records and folder;
 * isCancelled later consumes a matching entry once. Database and file errors are logged and turn
 * into false or no-op results.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.LogHolder;
import app.db.SqlUtils;

public class DownloadStateManager implements DownloadControl {
	
    private static String TAG = "f";

    /**
     * Global pause flag, returned by isPaused and isStopped.
     */
    private boolean allPaused = false;
    private boolean filePaused = false;
    /**
     * JSONObjects with a "filename" key; addPendingFile adds them and isCancelled removes them
     * when it finds a match.
     */
    private java.util.List pendingFiles;
    private Map pausedStates;
	private Logger logger;

    public DownloadStateManager(){
    	pendingFiles = new java.util.LinkedList();
    	pausedStates = new java.util.HashMap();
    }
	@Override
	public boolean isNetworkBlocked(boolean userInterrupt) {
		// A user interrupt never counts as blocked; otherwise the stored all-paused state decides.
		if (userInterrupt)
			return !userInterrupt;
		else
			return allPaused;
	}
	@Override
	public boolean isInProgress(String uri) {
		Cursor cursor = null;
		String paused = null;
		boolean result = false;
		try {
			// The path is first resolved against the document root. When sdcarddocumentroot is
			// configured it is then mapped to the sd card path, otherwise it is resolved again, so
			// it matches local_url as setDownloadState wrote it.
			uri = CommonUtils.resolveDocumentRootPath(uri);
			cursor = SqlUtils.query("filedownload", new String[] { "is_paused" }, // resulting columns
					"local_url = ? ",// where columns
					new String[] { // arguments for columns
					!AppConfig.getInstance().getValue("sdcarddocumentroot")
									.isEmpty() ? CommonUtils
									.resolveSdcardPath(uri)
									: CommonUtils
											.resolveDocumentRootPath(uri) },
					null, // group by
					null, // having
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					paused = cursor.getString(0);
					cursor.close();
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
				// is_paused is stored as text, and only "true" (case ignored) counts as paused. A
				// missing row leaves paused null, which parses to false; filePaused is updated
				// too.
				filePaused = Boolean.parseBoolean(paused);
				result = Boolean.parseBoolean(paused);
				return result;
			}
		} catch (Exception ex) {
			if (!(ex instanceof FileNotFoundException))
				LogHolder.getLogger()
						.getLogger()
						.logError(
								TAG + " getSavedFilePauseState "
										+ ex.getMessage());
		} finally {
			if (cursor != null)
				if (!cursor.isClosed()) {
					cursor.close();
				}
		}
		// Reached when the query returns no cursor or throws.
		return false;
	}

	@Override
	public boolean isStopped() {
		// With no user interrupt this reduces to allPaused.
		return isNetworkBlocked(false);
	}

	@Override
	public boolean isPaused() {
		return allPaused;
	}

	@Override
	public boolean hasActiveDownloads() {
		 Cursor cursor = null;
		 String paused = null;
		    try {
		        // Reads is_paused from the first settings row. No row leaves paused null, so
		        // allPaused becomes false; a failure keeps the previous allPaused.
		        cursor = SqlUtils.query(
		                "settings",
		                new String[]{"is_paused"},                //resulting columns
		                null,                                     //where columns
		                null,                                     //arguments for columns
		                null,                                     //group by
		                null,                                     //having
		                null                                      //order by
		                );
		        if(cursor == null) return false;
		        if(cursor.moveToFirst()) {
		            paused = cursor.getString(0);
                    cursor.close();
		        }
		        if(!cursor.isClosed()) {
		            cursor.close();
		        }
		        allPaused = Boolean.parseBoolean(paused);
		    } catch(Exception ex) {
		    	LogHolder.getLogger().getLogger().logError("DownloadStateManager getAllFileSavedPauseState " + ex.getMessage());
		    } finally {
			    if(cursor != null && !cursor.isClosed())
			        cursor.close();
			   }
		    return allPaused;
	}


	@Override
	public void cancelDownload(String path) {
		try{
			// Each file is queued as cancelled before its records and folder are removed, so a
			// later isCancelled call for that path reports true.
			ArrayList files = FileManager.getLocalUrlsByFolder(path);
			for(int i=0; i< files.size();i++){
				addPendingFile((String)files.get(i));
				removeDownload((String)files.get(i));
			}
		}catch(Exception ex){
			LogHolder.getLogger().getLogger().logError("DownloadStateManager"+"cancelDownloads"+ex.getLocalizedMessage());
		}
	}


	@Override
	public boolean isCancelled(String path) {
		JSONObject opdata = null;
		try{
		// The match ignores case and removes the entry, so a second call for the same path returns
		// false until the path is queued again. Entries are stored resolved against the document
		// root, so the path given here must be resolved the same way to match.
		for(int i=0; i<pendingFiles.size();i++){
			opdata = (JSONObject) pendingFiles.get(i);
			if(opdata.get("filename").toString().equalsIgnoreCase(path)){
				pendingFiles.remove(i);
				return true;
			}
		}
		}catch(Exception ex){
			LogHolder.getLogger().getLogger().logError("\n"+ex.getLocalizedMessage());
		}
		return false;
	}

	@Override
	public boolean isQueued(String url) { // here url is not actual url but a file path. File to be downloaded 
		filePaused = isInProgress(url);
		return filePaused;
	}
	

	@Override
	public void resumeDownload(String state) {
		try{
			ContentValues args = new ContentValues();
			args.put("is_paused", state);
			// There is no where clause, so every filedownload row gets the new state, and
			// allPaused follows it.
			SqlUtils.updateSafe("filedownload", args, null, null);
			setAllPaused(Boolean.parseBoolean(state));
		}catch(Exception ex){
			LogHolder.getLogger().getLogger().logError("\n"+ex.getLocalizedMessage());
		}
	}

	@Override
	public boolean isDownloadPaused(String path) {
		boolean state = isQueued(path);
		return state;
	}


	@Override
	public void removeDownload(String path) {
		try{
			path = CommonUtils.resolveDocumentRootPath(path);
			String fileId = FileManager.getFileID(path);
			FileManager.deleteFileEntry(fileId,
					"FILEDOWNLOAD");
			FileExpiryManager.deleteFileEntryByFileId(fileId);
			// Delete the subtitles of the content named by the file name's prefix
			try {
				// Example: ".../123/123_video.mp4" gives the last segment "123_video.mp4" and the
				// content prefix "123". A subtitle failure is logged and does not stop the folder
				// delete.
				String [] pathArgs = path.split("/");
				FileExpiryManager.deleteContentAndSubtitles(pathArgs[pathArgs.length-1].split("_")[0]);
			}
			catch (Exception e) {
				LogHolder.getLogger().getLogger().logError("deleteCanceledFile: Error deleting subtitles for url " + path);
				e.printStackTrace();
			}

			// Deletes the file's parent folder, e.g. ".../123". A path with no "/" makes substring
			// throw, and the outer catch logs it.
			FileManager.deleteFile(path.substring(0, path
					.lastIndexOf("/")));
		}catch(Exception ex){
			LogHolder.getLogger().getLogger().logError("\n"+ex.getLocalizedMessage());
		}
	
		
	}
	@Override
	public void setDownloadState(String url,String state){// here url is not actual url but a file path. File to be downloaded 
		Cursor cursor = null;
		try{
			url = !AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty()?CommonUtils.resolveSdcardPath(url):CommonUtils.resolveDocumentRootPath(url);
			ContentValues args = new ContentValues();
			args.put("is_paused", state);
			cursor = SqlUtils.query("filedownload", null, // resulting columns
					"local_url = ?",// where columns
					new String[] {url }, // arguments for columns
					null, // group by
					null, // having
					null);
			// The update runs only when a row for the path already exists; no row is inserted.
			if(cursor==null) return;
			if (cursor.moveToFirst()) {
				cursor.close();
				cursor=null;
				SqlUtils.updateSafe("filedownload", args,
						"local_url = ?",
						new String[] { url });
				setFilePaused(Boolean.parseBoolean(state));
				
			}
		}catch(Exception ex){
			LogHolder.getLogger().getLogger().logError("\n"+ex.getLocalizedMessage());
		}finally{
			if(cursor != null && !cursor.isClosed())
		    cursor.close();
		}
	}

		public void addPendingFile(String file){
			JSONObject obj = new JSONObject();
			try {
				// Stored resolved against the document root so that isCancelled compares like
				// paths.
				obj.put("filename", CommonUtils.resolveDocumentRootPath(file));
				pendingFiles.add(obj);
			} catch (JSONException e) {
				LogHolder.getLogger().getLogger().logError("\n"+e.getLocalizedMessage());
			}
			
		}
		public void setAllPaused(boolean allPaused) {
			this.allPaused = allPaused;
		}
		public void setFilePaused(boolean isFilePaused) {
			this.filePaused = isFilePaused;
		}
		
	
}
