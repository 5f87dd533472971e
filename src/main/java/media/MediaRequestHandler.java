/*
 * Matches localcast paths against the configured medialist pattern. It answers with a file
 * response when the file exists, and otherwise returns null so later handlers can try.
 */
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
 * Serves "localcast" requests: the rest of the path after "localcast" names a media file of the
 * document root (matching config "medialist": video and audio segments, mp4, images). It runs
 * first; the server decrypts and serves byte ranges. Other requests and missing files are passed on.
 */
public class MediaRequestHandler implements RequestHandler
{
	@Override
	public Response serve(final String requestPath, final Request request, final PathMapper mapper)
	{
		try
		{
			int localcast = requestPath.indexOf("localcast");
			String medialist = AppConfig.getInstance().getValue("medialist");
			// A path without the marker, or an empty medialist, means this handler never serves
			// anything.
			if (localcast < 0 || medialist.length() == 0)
			{
				return null;
			}
			// Everything after the marker is kept, so /x/localcast/video/9/a.mp4 gives
			// /video/9/a.mp4.
			String mediaPath = requestPath.substring(localcast + "localcast".length());
			// matches() requires the whole remaining path to fit the pattern, not just part of it.
			if (Pattern.compile(medialist, Pattern.CASE_INSENSITIVE).matcher(mediaPath).matches() == false)
			{
				return null;
			}
			// The mapped path is encoded the same way stored files are named, so the on-disk name
			// can be found.
			String pagePath = FileUtils.encodePathForFile(mapper.mapRequestPath(request, mediaPath));
			File file = FileUtils.resolveFile(pagePath);
			if (file.isFile())
			{
				return Responses.newFileResponse(HttpStatus.OK, mapper.mapPath(mediaPath), file);
			}
			return null;
		}
		catch (Exception e)
		{
			LogHolder.getLogger().getLogger().logError(" MediaRequestHandler Exception " + e.getMessage());
			// Errors end the request with an internal error response instead of passing it on to
			// other handlers.
			return Responses.internalErrorResponse("Failed to get media file");
		}
	}
}
