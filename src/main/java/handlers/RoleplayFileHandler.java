package handlers;

import java.io.File;

import app.LocalServer.Request;
import app.LocalServer.Response;
import app.LocalServer.Response.HttpStatus;
import app.LogHolder;
import app.PathMapper;
import app.RequestHandler;
import app.Responses;

import app.config.Constants;
import app.config.Logger;
import app.support.AppUtils;

/**
 * Handles role play files
 */
public class RoleplayFileHandler implements RequestHandler
{
	private static Logger logger	= LogHolder.getLogger().getLogger();
	
	@Override
	public Response serve(final String 		requestPath, 
						  final Request 	request, 
						  final PathMapper 	mapper) 
	{
		try
		{
            if (requestPath.contains("/roleplay") == false)
            {
               	return null; 
            }
    		String newfile = requestPath.replace("/roleplay","");
    		String uriPath  = mapper.mapPath(newfile);
    		File file = new File(newfile);
    		// Only recordings are served: shared storage, where the camera saves them, and the temp
    		// directory, where a recording that can't be resolved to a path is copied.
    		if (file.exists() == true && (AppUtils.isInsideDirectory(Constants.StorageLocations.tertiaryStorage(), file)
    				|| AppUtils.isInsideDirectory(new File(Constants.StorageLocations.getTempDirectory()), file)))
    		{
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
