/*
 * Writes log messages to LogStore with a level prefix; error and debug messages are always
 * written, info messages only when enabled.
 */
package app.platform;

import app.LogHolder;
import app.common.LogStore;
import app.config.CommonUtils;
import app.config.Logger;

public class AppLogger implements Logger
{
	private String tag = "Examplecorp";

	AppLogger()
	{
	}

	@Override
	public void logDebug( String message )
	{
		LogStore.logMessage( "WARN " + message );
	}

	@Override
	public void logInfo( String message )
	{
		try {
			String preference = LogHolder.getLogger()
					.getPreferences()
					.getString("enablelog");
			// A null, blank or undefined value, or any text other than a case-insensitive "true",
			// skips the message; lookup failures are printed, not thrown.
			if(!CommonUtils.isNullOrBlankOrUndefined(preference) && Boolean.parseBoolean(preference)) {
				LogStore.logMessage("INFO " + message);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logError( String message )
	{
		LogStore.logMessage( "ERROR " + message );
	}
}
