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
}
