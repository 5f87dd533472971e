/*
 * Maps two known error keys to readable messages and returns any other key unchanged.
 */
package app.config;

public abstract class ErrorMessages {
	public static String getErrorMessage(String errorKey){
		switch(errorKey){
		case "key_store_download_failed":
			return "Download key store failed";
			
		case "download_user_meta_failed":
			return "Download User meta Failed";
		default:;
		}
		return errorKey;
	}
}
