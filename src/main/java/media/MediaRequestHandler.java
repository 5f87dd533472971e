package media;

import java.io.File;
import java.util.regex.Pattern;

import app.FileUtils;
import app.LocalServer.Request;
import app.LocalServer.Response;
import app.LocalServer.Response.HttpStatus;
import app.LogHolder;
import app.PathMapper;
import app.RequestHandler;
import app.Responses;

import app.config.AppConfig;

/**
 * Serves the media files of the document root (paths matching config "medialist": video and
 * audio segments, mp4, images). It runs first, so players can fetch media and HLS segments
 * without signed URLs; the server decrypts and serves byte ranges. A missing file is passed on.
 */
public class MediaRequestHandler implements RequestHandler
{
	@Override
	public Response serve(final String requestPath, final Request request, final PathMapper mapper)
	{
		try
		{
			String medialist = AppConfig.getInstance().getValue("medialist");
			if (medialist.length() == 0 || Pattern.compile(medialist, Pattern.CASE_INSENSITIVE).matcher(requestPath).matches() == false)
			{
				return null;
			}
			String pagePath = FileUtils.encodePathForFile(mapper.mapRequestPath(request, requestPath));
			File file = FileUtils.resolveFile(pagePath);
			if (file.isFile())
			{
				return Responses.newFileResponse(HttpStatus.OK, mapper.mapPath(requestPath), file);
			}
			return null;
		}
		catch (Exception e)
		{
			LogHolder.getLogger().getLogger().logError(" MediaRequestHandler Exception " + e.getMessage());
			return Responses.internalErrorResponse("Failed to get media file");
		}
	}
}
