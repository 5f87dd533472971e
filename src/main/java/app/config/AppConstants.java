package app.config;

/**
 * Evaluated once, when the class initialises, so AppConfig must already be loaded, because
 * getValue reads its config.
 */
public abstract class AppConstants {
	/*
	 * True when the configured client_name selects the client-specific behaviour.
	 */
	public static final boolean isSpecialClient = AppConfig
			.getInstance().getValue("client_name").equals("shahi");
	/*
	 * When set, app.sync2.SyncManager.init prepares but starts no pending-event sync.
	 */
	public static boolean skipAutoSync = false;
	/*
	 * When set, the legacy group 396390 is left out of the category course downloads.
	 */
	public static boolean skipLegacyGroup = false;
}
