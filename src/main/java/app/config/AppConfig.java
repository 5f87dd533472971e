/*
 * Holds the app's configuration as one JSON object that a singleton shares. loadFromStream parses
 * that object once and decrypts the APPKEY and APPSECRET entries in place. Unless systemtype is
 * "windows", it then copies four keys from a per-device JSON file over the loaded values. Readers
 * use getValue, getNestedValue and getJsonObject, which return empty values instead of throwing
 * when a key is absent; getValue also falls back to the overrides map. The read methods need
 * loadFromStream to have set config first.
 */
package app.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.LogHolder;
import crypto.CryptoUtils;

public class AppConfig {
	/**
	 * Null until loadFromStream parses a stream, and it stays null if the first read yields no
	 * bytes.
	 */
	private JSONObject config;
	/**
	 * Second lookup used by getValue and removeValue; loadFromStream creates it only after parsing
	 * and decryption finish without an IO or JSON exception.
	 */
	private Map overrides;
	
	private static AppConfig instance = new AppConfig();
	public static AppConfig getInstance(){
		if(instance == null){
			instance = new AppConfig();
		}
		return instance;
	}
	
	/**
	 * Copies version_url, ALLOW_USB_DEBUGGING, intro_video and database_swap_duration, each only
	 * when present, from the JSON file named after the device name, replacing the loaded values. A
	 * failure is printed, and any keys copied before it stay in config.
	 */
	private void loadRemoteSettings(){
		JSONObject remoteSettings;
		try {
			remoteSettings = CommonUtils.readJsonFile(LogHolder.getLogger().getDeviceInfo().getDeviceName());
			if (remoteSettings != null && remoteSettings.has("version_url")) {
	        	String versionUrl = (String) remoteSettings.getString("version_url");
	        	config.put("version_url", versionUrl);
	        }
			if (remoteSettings != null && remoteSettings.has("ALLOW_USB_DEBUGGING")) {
	        	String usbDebug = (String) remoteSettings.getString("ALLOW_USB_DEBUGGING");
	        	config.put("ALLOW_USB_DEBUGGING", usbDebug);
	        }
			if (remoteSettings != null && remoteSettings.has("intro_video")) {
	        	String introVideoPath = (String) remoteSettings.getString("intro_video");
	        	config.put("intro_video", introVideoPath);
	        }
			if (remoteSettings != null && remoteSettings.has("database_swap_duration")) {
	        	String databaseSwapDuration = (String) remoteSettings.getString("database_swap_duration");
	        	config.put("database_swap_duration", databaseSwapDuration);
	        }
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean putValue(String key, String value){
		try {
			config.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Replaces the stored value with its decrypted text, so each key must be decrypted only once.
	 * A missing key is skipped; a failure is logged and the value is left as it was.
	 */
	public void decryptValue(String key){
		try {
            if(config.has(key)){
                String result =config.getString(key);
                String dec = CryptoUtils.decryptString(CryptoUtils.getKey(), 256, result);
                config.put(key, dec);
            }
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(" decryptConfig failed "+e.getMessage());
		}
	}
	
	/**
	 * Config takes precedence over overrides, and a key found in neither yields "".
	 */
	public String getValue(String key){
		try {
			if(config.has(key)){
				return this.config.getString(key);
			}
			if(overrides != null){
				if(overrides.containsKey(key)){
					return (String) overrides.get(key);
				}
			}
		} catch (JSONException e) {
		}
		return "";
	}
	public String getNestedValue(String jsonName,String key){
		try{
          return this.config.getJSONObject(jsonName).getString(key);
		}catch(Exception ex){
			return "";	
		}	
	}
	/**
	 * An absent key yields a new empty object, so edits made to it are not stored in config.
	 */
	public JSONObject getJsonObject(String key){
		JSONObject temp = new JSONObject();
		try {
			if(config.has(key)){
				return config.getJSONObject(key);
			}
		} catch (Exception e) {}
		return temp;
	}
	public void loadFromStream(InputStream stream){
		// Only the first stream is loaded; later calls keep the existing config.
		if(config != null){
			return;
		}
		try {
			byte[] buffer = new byte[8192];
			// At most 8192 bytes from a single read are parsed as JSON.
			if (stream.read(buffer, 0, 8192) > 0) {
				String configValue = new String(buffer, "UTF-8");
				config = new JSONObject(configValue);
			}
			decryptValue("APPKEY");
			decryptValue("APPSECRET");
			overrides = new HashMap();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Remote settings load after decryption, and only when a config was parsed and systemtype
		// is not "windows" (case ignored). A missing systemtype reads as "", so the settings still
		// load.
		if (config != null && !getInstance().getValue("systemtype")
					.equalsIgnoreCase("windows")){
		loadRemoteSettings();
		}
	}
	public boolean removeValue(String key){
		if(config.has(key)){
			config.remove(key);
		}else if(overrides.containsKey(key)){
			overrides.remove(key);
		}
		return true;
	}
	
	@Override
	public String toString(){
		return  config.toString();
	}
}
