/*
 * Creates the logger, download-state manager, device-info helper and preference storage once and
 * returns those same objects from the AppContext getters.
 */
package app.platform;

import app.config.AppContext;
import app.config.DeviceInfo;
import app.config.DownloadControl;
import app.config.DownloadStateManager;
import app.config.Logger;
import app.config.Preferences;

public class ServiceRegistry implements AppContext
{
	AppLogger logger;
	DownloadStateManager storage;
	PlatformHelper platform;
	PreferenceStorage network;

	public ServiceRegistry()
	{

		// If any constructor throws, the message is printed and that field and all later ones stay
		// null, so their getters return null.
		try
		{
			logger = new AppLogger();
			storage = new DownloadStateManager();
			platform = new PlatformHelper();
			network = new PreferenceStorage();

		}
		catch ( Exception ex )
		{
			System.out.println( ex.getLocalizedMessage() );
		}
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Preferences getPreferences() {
		return network;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return platform;
	}

	@Override
	public DownloadControl getDownloadManager() {
		return storage;
	}
}
