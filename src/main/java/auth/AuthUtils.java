/*
 * Signs and checks URLs with a keyed HMAC whose secret, algorithm, charset, access key and
 * lifetime come from AppConfig. getAuthenticatedUrl strips a known host, appends accesskey and an
 * expiry timestamp to the query, signs DomainName plus path and query, and appends the hex digest
 * as authtoken. verifyAuthUrl reverses this: it reads authtoken and timestamp through parseQuery,
 * drops the trailing authtoken parameter, re-signs and compares. verifyHash applies the same HMAC
 * to any string.
 */
package auth;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.LogHolder;

import app.config.AppConfig;

public abstract class AuthUtils
{
	/**
	 * Read once at class load; if getInstance returned null, every method below returns an empty
	 * string or false without signing.
	 */
	private static AppConfig config = AppConfig.getInstance();
	private static String logTag = "AuthUtils";
	private static final String simpleName = AuthUtils.class.getSimpleName();
	
	/**
	 * Takes only the text between the first and second '?', split on '&' and then '=';
	 * "/p?a=1&b=&c=3" yields a=1 and c=3, because "b=" splits into one piece and is skipped. A
	 * null query throws inside the try and gives an empty map.
	 */
	public static HashMap parseQuery(final String query)
	{
    	HashMap returnData = new HashMap();
		try
		{
			if (query.length() > 0)
			{
				String[] fn = query.split("\\?");
                if( fn.length > 1 ) 
                {
	            	String[] values = fn[1].split("&");
	            	for (int i = 0; i < values.length; i++)
	            	{
	            		String[] kv = values[i].split("=");
	            		if (kv.length > 1)
	            		{
	            			returnData.put(kv[0], kv[1]);
	            		}
	            	}
                }
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return returnData;
	}

	/**
	 * DomainName is used only inside the signed text, so verifyAuthUrl must later be given the
	 * same value.
	 */
	public static String getAuthenticatedUrl(String CompletePath, String DomainName)
	{
		String returnData = "";
		if (config == null)
		{
			return returnData;
		}
		try
		{
			String HOST = "";
			String domain = "";
			// Each configured host that is found is stripped at its first occurrence and stored as
			// HOST, and when several match the last check wins. replaceFirst reads the host as a
			// regular expression.
			if (AuthUtils.config.getValue("APIDOMAIN") != null && CompletePath.contains(AuthUtils.config.getValue("APIDOMAIN")) == true)
			{
				HOST = AuthUtils.config.getValue("APIDOMAIN");
				domain = AuthUtils.config.getValue("APIDOMAIN");
				CompletePath = CompletePath.replaceFirst(domain,"");
			}
			if (AuthUtils.config.getValue("PORTALDOMAIN") != null && CompletePath.contains(AuthUtils.config.getValue("PORTALDOMAIN")) == true)
			{
				HOST = AuthUtils.config.getValue("PORTALDOMAIN");
				domain = AuthUtils.config.getValue("PORTALDOMAIN");
				CompletePath = CompletePath.replaceFirst(domain,"");
			}
			if ((AuthUtils.config.getValue("LOCALDOMAIN") != null && CompletePath.contains(AuthUtils.config.getValue("LOCALDOMAIN")) == true) && !AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("itutor2"))
			{
				HOST = AuthUtils.config.getValue("LOCALDOMAIN");
				domain = AuthUtils.config.getValue("LOCALDOMAIN");
				CompletePath = CompletePath.replaceFirst(domain,"");
			}
			String queryString = "";
			if (CompletePath.contains("?") == true)
			{
				// The trailing '&' lets accesskey follow the caller's own parameters, so
				// "/v1/items?x=1" becomes path "/v1/items" and query "x=1&accesskey=...".
				queryString = CompletePath.substring(CompletePath.indexOf("?")+1) + "&";
				CompletePath = CompletePath.substring(0,CompletePath.indexOf("?"));
			}
			String encodedApiName = URLEncoder.encode(AuthUtils.config.getValue("APPKEY"),AuthUtils.config.getValue("URL_ENCODING"));
			queryString = queryString + "accesskey=" + encodedApiName;
			// This is an expiry, not the signing time: Unix seconds plus TIMEOUT, e.g. 1000 + 300
			// gives 1300, which verifyAuthUrl accepts while the current time is at most 1300.
			long Unixtime = (System.currentTimeMillis())/1000 + Integer.parseInt(AuthUtils.config.getValue("TIMEOUT"));
			queryString = queryString + "&timestamp=" + Unixtime;
			String encodeData = "";
			encodeData = DomainName + CompletePath + "?" + queryString;
			SecretKeySpec signinKey = new SecretKeySpec(AuthUtils.config.getValue("APPSECRET").getBytes(Charset.defaultCharset()), AuthUtils.config.getValue("URL_ENCODING"));
			Mac mac = Mac.getInstance(AuthUtils.config.getValue("ENCODING_ALGORITHM"));
			mac.init(signinKey);
			byte[] digest = mac.doFinal(encodeData.getBytes(AuthUtils.config.getValue("URL_ENCODING")));
			StringBuilder sigBuilder = new StringBuilder();
			for (byte b : digest)
			{
				// Masking with 0xff prints a negative byte such as -1 as "ff" rather than a
				// sign-extended value, giving two lowercase hex digits per byte.
				sigBuilder.append(String.format("%02x", b & 0xff));
			}
			// authtoken always comes last, and verifyAuthUrl relies on that when it cuts the query
			// at its final '&'.
			if (HOST.length() > 0)
			{
				returnData = HOST + CompletePath.split(Pattern.quote("?"))[0] + "?" + queryString + "&authtoken=" + sigBuilder.toString();
			}
			else
			{
				returnData = CompletePath.split(Pattern.quote("?"))[0] + "?" + queryString + "&authtoken=" + sigBuilder.toString();
			}
		}
		catch(Exception e)
		{
			LogHolder.getLogger().getLogger().logError(logTag + " Get Authendicated URL failed " + e.getMessage());
		}
		return returnData;
	}

	/**
	 * Any exception, such as a missing authtoken or a non-numeric timestamp, ends in false.
	 */
	public static boolean verifyAuthUrl(String domain, String url)
	{
		boolean returnData = false;
		if (config == null)
		{
			LogHolder.getLogger().getLogger().logError(simpleName + "verifyAuthUrl config is null");
			return false;
		}
		try
		{
			String queryString = "";
			HashMap qHash = AuthUtils.parseQuery(url);
			if (qHash.size() == 0)
			{
				return false;
			}
			if (url.contains("?") == true)
			{
				String q1	= url.substring(url.indexOf("?")+1);
				// Cutting at the last '&' removes "&authtoken=..." so the rest matches what was
				// signed; a query with no '&' throws here and yields false.
				queryString = q1.substring(0,q1.lastIndexOf("&"));
				url			= url.substring(0,url.indexOf("?"));
			}
			domain  = domain + url + "?" + queryString;

			// Setting up key for HMAC encoding
			SecretKeySpec signinKey = new SecretKeySpec(config.getValue("APPSECRET").getBytes(Charset.defaultCharset()), config.getValue("URL_ENCODING"));
			Mac mac = Mac.getInstance(config.getValue("ENCODING_ALGORITHM"));
			mac.init(signinKey);
			byte[] digest = mac.doFinal(domain.getBytes(config.getValue("URL_ENCODING")));
			// Encoding done and converting to HEX string
			StringBuilder sigBuilder = new StringBuilder();
			for (byte b : digest)
			{
				sigBuilder.append(String.format("%02x", b & 0xff));
			}
			// The URL passes only if this hex matches authtoken exactly, case included, and the
			// timestamp has not yet passed.
			String checkSum = sigBuilder.toString();
			// Comparing and building final data
			returnData = ((String) qHash.get("authtoken")).equals(checkSum)
					&& Long.parseLong((String) qHash.get("timestamp")) >= System.currentTimeMillis() / 1000;
		}
		catch(Exception e)
		{
			LogHolder.getLogger().getLogger().logError(logTag + " verifyAuthUrl failed " + e.getMessage());
		}
		return returnData;
	}
	
	/**
	 * Compares the hex HMAC of hashedCode with purehash ignoring case, so an uppercase expected
	 * value also matches.
	 */
	public static boolean verifyHash(String hashedCode, String purehash)
	{
		boolean returnData = false;
		if (config == null)
		{
			LogHolder.getLogger().getLogger().logError(simpleName + "verifyHash config is null");
			return false;
		}
		try
		{
			// Setting up key for HMAC encoding
			SecretKeySpec signinKey = new SecretKeySpec(config.getValue("APPSECRET").getBytes(Charset.defaultCharset()), config.getValue("ENCODING_ALGORITHM"));
			Mac mac = Mac.getInstance(config.getValue("ENCODING_ALGORITHM"));
			mac.init(signinKey);
			// getBytes() without a charset uses the platform default, whereas the URL methods
			// encode with URL_ENCODING.
			byte[] digest = mac.doFinal(hashedCode.getBytes());
			// Encoding done and converting to HEX string
			StringBuilder sigBuilder = new StringBuilder();
			for (byte b : digest)
			{
				sigBuilder.append(String.format("%02x", b & 0xff));
			}
			String checkSum = sigBuilder.toString();
			// Comparing and building final data
			returnData = checkSum.equalsIgnoreCase(purehash);
		}
		catch(Exception e2)
		{
			LogHolder.getLogger().getLogger().logError(logTag + " verify hash failed " + e2.getMessage());
		}
		return returnData;
	}
}
