/*
 * Serves .mp4 files from the mapped file-system location, answering 404 when no regular file
 * exists there and 500 on any exception.
 */
package handlers;

import java.io.File;

import app.FileUtils;
import app.LocalServer.Request;
import app.LocalServer.Response;
import app.LocalServer.Response.HttpStatus;
import app.LogHolder;
import app.PathMapper;
import app.RequestHandler;
import app.Responses;

import app.config.Logger;

public class MediaFileHandler implements RequestHandler
{
	private static Logger logger	= LogHolder.getLogger().getLogger();
	
	@Override
	public Response serve(final String requestPath, final Request request, final PathMapper mapper)
	{
		try
		{
            // matches() tests the whole path, so only paths ending in lowercase ".mp4" qualify;
            // "a.mp4?x=1" or "A.MP4" returns null.
            if (requestPath.matches("(.*)(\\.mp4)") == false)
            {
               	return null; 
            }
        	// The mapped request path is encoded before resolveFile, while uriPath keeps the
        	// mapped path for the response.
        	String pagePath = FileUtils.encodePathForFile(mapper.mapRequestPath(request, requestPath));
    		String uriPath  = mapper.mapPath(requestPath);
    		File file = FileUtils.resolveFile(pagePath);
    		if (file.isFile())
    		{
    			logger.logInfo("Media File serving path = " + pagePath);
    			return Responses.newFileResponse(HttpStatus.OK, uriPath, file);
    		} 
			return Responses.notFoundResponse();
		}
		catch(Exception e)
		{
			logger.logError(" MediaFileHandler Exception " + e.getMessage());
			return Responses.internalErrorResponse("Failed to get media file");
		}
	}
}
