/*
 * Answers content API calls by matching the request path against routes built from configured
 * object type names, with parameters read from the URL-decoded body. Most routes look up by nid
 * and return text from ContentStore or ModifiedObjectSerializer as a 200 text/html reply, while
 * the download route returns the file itself. Unmatched paths, empty bodies and any exception all
 * yield null.
 */
package handlers;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

import app.LocalServer.HttpMethod;
import app.LocalServer.Request;
import app.LocalServer.Response;
import app.LocalServer.Response.HttpStatus;
import app.PathMapper;
import app.RequestHandler;
import app.Responses;

import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.FileExpiryManager;

import app.form.ContentStore;

import content.ModifiedObjectSerializer;

public class ApiListHandler implements RequestHandler 
{
	AppConfig config = AppConfig.getInstance();
	
	public ApiListHandler()
	{
	
	}

	/**
	 * Routes are tested in order and the first hit wins. Most use contains(), so any path holding
	 * the route text matches, while the support-docs and download-list routes need the exact path.
	 */
	@Override
	public  Response serve(final String 		requestPath,
						   final Request 	request,
						   final PathMapper pathMapper) 
	{
		try 
		{
			String response = null;
			String inputData = null;
			Response obResponse = null;
			if(request.getBody() != null)
			{
				inputData = request.getBody();
			}
			if(HttpMethod.POST.equals(request.getMethod()) == true)
			{
				HashMap<String, String> params = new HashMap<String, String>();
				request.readPostParams(params);
				String jsonData = params.get("postData");
				inputData = request.getBody();
			}
			// When the body is null, inputData stays null and length() throws, which the empty
			// catch turns into null.
			if(inputData.length() > 0)
			{
				// The whole body is decoded before it is split, so an encoded '&' or '=' inside a
				// value acts as a separator.
				HashMap<String, String> data = CommonUtils.parseQueryParams(URLDecoder.decode(inputData, "UTF8"));
				ModifiedObjectSerializer mSerializer = new ModifiedObjectSerializer();
				// nid is read once and shared by every id-based route, and it is null when absent.
				String valueId = data.get("nid");
				// This route is checked without the /api prefix, so the text matches anywhere in
				// the path.
				if(requestPath.contains("getmodifiedobjectbytype") == true)
				{
					String objectType = data.get("type");
					response = mSerializer.getModifiedObjectsByType(objectType);
				}
				else if(requestPath.contains("/api/getfolderfromid") == true)
				{
					// Replies with an empty body, and because it is tested first it would shadow a
					// category route whose configured name is "folder".
					response = "";
				}
				else if(requestPath.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_CATEGORY") + "fromid") == true)
				{
					response = ContentStore.getContentJson(AppConfig.getInstance().getValue("OBJECT_CATEGORY"), valueId, "content");
				}
				else if(requestPath.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_COURSE") + "fromid") == true)
				{
					response = ContentStore.getContentJson(AppConfig.getInstance().getValue("OBJECT_COURSE"), valueId, "content");
				}
				else if(requestPath.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_CHAPTER") + "fromid") == true)
				{
					response = ContentStore.getContentJson(AppConfig.getInstance().getValue("OBJECT_CHAPTER"), valueId, "content");
				}
				else if(requestPath.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_VIDEO") + "fromid") == true)
				{
					response = ContentStore.getContentJson(AppConfig.getInstance().getValue("OBJECT_VIDEO"), valueId, "content");
				}
				else if(requestPath.contains("/api/getall" + AppConfig.getInstance().getValue("OBJECT_CATEGORIES")) == true)
				{
					String groupIdsString = data.get("groupid");
					response = ContentStore.getAllByGroup(AppConfig.getInstance().getValue("OBJECT_CATEGORIES"), groupIdsString);
				}
				else if(requestPath.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_COURSE") + "sfor" + AppConfig.getInstance().getValue("OBJECT_CATEGORIES")) == true)
				{
					String groupIdsString = data.get("groups");
					// A missing groups parameter throws here, so the request gets null; an empty
					// one falls back to the unfiltered child list.
					if(groupIdsString.length() > 0)
					{
						AppConfig.getInstance().getValue("OBJECT_COURSE");
						response = mSerializer.getChildObjectsForGroups(groupIdsString,AppConfig.getInstance().getValue("OBJECT_CATEGORIES"), valueId, AppConfig.getInstance().getValue("OBJECT_COURSE"));
					}
					else
					{
						response = mSerializer.getChildObjects(AppConfig.getInstance().getValue("OBJECT_CATEGORIES"), valueId, AppConfig.getInstance().getValue("OBJECT_COURSE"));
					}
				}
				else if(requestPath.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_CHAPTER") + "sfor" + AppConfig.getInstance().getValue("OBJECT_COURSE")) == true)
				{
					// getChildObjects takes the parent type, the parent id and the child type;
					// here it lists chapters under the course whose id is nid.
					response = mSerializer.getChildObjects(AppConfig.getInstance().getValue("OBJECT_COURSE"), valueId, AppConfig.getInstance().getValue("OBJECT_CHAPTER"));
				}
				else if(requestPath.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_VIDEO") + "sfor" + AppConfig.getInstance().getValue("OBJECT_CHAPTER")) == true)
				{
					response = mSerializer.getChildObjects(AppConfig.getInstance().getValue("OBJECT_CHAPTER"), valueId, AppConfig.getInstance().getValue("OBJECT_VIDEO"));
				}
				else if(requestPath.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_BOOK") + "sfor" + AppConfig.getInstance().getValue("OBJECT_COURSE")) == true)
				{
					response = mSerializer.getChildObjects(AppConfig.getInstance().getValue("OBJECT_COURSE"), valueId, AppConfig.getInstance().getValue("OBJECT_BOOK"));
				}
				else if(requestPath.equals("/api/get" + AppConfig.getInstance().getValue("OBJECT_SUPPORT_DOCS")) == true)
				{
					response = mSerializer.getChildObjects(AppConfig.getInstance().getValue("OBJECT_CHAPTER"), valueId, AppConfig.getInstance().getValue("OBJECT_SUPPORT_DOCS"));
				}
				else if(requestPath.equals("/api/getlistofcontenttodownload") == true)
				{
					response = FileExpiryManager.getDownloadedFiles().toString();
				}
				else if(requestPath.contains("/api/downloadcontent") == true)
				{
					String objectType = data.get("type");
					File file =mSerializer.getContentFile(valueId, objectType);
					String uriPath = pathMapper.mapPath(requestPath);
					// Only a regular file is served; a missing file or a directory gets a 500
					// response rather than a 404.
					if(file.isFile())
					{
						return Responses.newFileResponse(HttpStatus.OK, uriPath, file);
					}
					else
					{
						return Responses.internalErrorResponse("Download of resource failed");
					}
				}
				else if(requestPath.contains("/api/getlistoffilestodownload") ==true)
				{
					String pathFolder = data.get("path");
					response = mSerializer.getFileListForPath(pathFolder);
				}
				else
				{
					// No route matched, so no response is built.
					return null;
				}
				// All text routes share this 200 text/html reply.
				obResponse = Responses.newResponse(HttpStatus.OK, "text/html", response);
				return obResponse;
			}
        } 
        catch (Exception e) 
        {
        	
        }
		return null;
	}
}
