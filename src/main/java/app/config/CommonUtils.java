/*
 * Static helpers that the rest of the app calls for date arithmetic, JSON and string handling, URL
 * and query parsing, and reading and writing content files, most of them driven by values read
 * from the AppConfig singleton. File access follows one path: normalizeSeparators turns
 * backslashes into slashes, resolveDocumentRootPath or resolveSdcardPath anchors the path under a
 * configured root, FileUtils.encodePathForFile may rename it, and isEncryptedFile chooses between
 * a CipherFactory stream and a plain FileInputStream. Before any CipherFactory read, the readers
 * call CryptoUtils.initKey("content"). The preferences entry "group-db" is shared state:
 * updateGroupDb writes it and getDatabaseNameFromGroup reads it. Most failures are logged and
 * turned into "", false, null or a partial result instead of being thrown.
 */
package app.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.FileUtils;
import app.LogHolder;
import crypto.AuthUrlBuilder;
import crypto.CipherFactory;
import crypto.CryptoUtils;

/**
 * Declared abstract, so it cannot be instantiated directly, and every member is static.
 */
public abstract class CommonUtils {
    /**
     * Prefix for this class's log messages; some calls append text with no separator after it.
     */
    private static String logTag = "CommonUtils";
    
    /**
     * The pattern puts two spaces between the date and the time, so the text only parses back with
     * a format that accepts that gap; isSystemTimeValid passes this output to
     * getHoursBetweenDateTimes.
     */
    public static String formatMillisInZone(long millis, String timeZoneId) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        calendar.setTimeInMillis(millis);
        
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return format.format(calendar.getTime());
    }

    /**
     * Unlike formatMillisInZone and formatMillisUs, this pattern has a single space between the
     * date and the time, and it uses the default locale.
     */
    public static String getCurrentDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    // HMAC of "magicWord-field-val" with the app secret, hex digest hex-encoded again and cut to 16 chars
    public static String createHmacSignature(String magicWord,String field,String val)
    {
        try
        {
            String magicString  =   magicWord+"-"+field+"-"+val;
            // Three config values drive the signature: APPSECRET gives the key bytes, URL_ENCODING
            // names both the key algorithm and the charset used for the message, and
            // ENCODING_ALGORITHM picks the Mac. A missing value or an unknown algorithm lands in
            // the catch and gives "".
            String secret       =   AppConfig.getInstance().getValue("APPSECRET");
            String encodingType =   AppConfig.getInstance().getValue("URL_ENCODING");
            String encodAlgo    =   AppConfig.getInstance().getValue("ENCODING_ALGORITHM");
            SecretKeySpec key   =   new SecretKeySpec((secret).getBytes(Charset.defaultCharset()), encodingType);
            Mac mac             =   Mac.getInstance(encodAlgo);
            mac.init(key);
            byte[] sigBytes     =   mac.doFinal(magicString.getBytes(AppConfig.getInstance().getValue("URL_ENCODING")));
            StringBuilder sigStr=   new StringBuilder();
            for(byte b:sigBytes)
            {
                sigStr.append(String.format("%02x", b & 0xFF));
            }
            String signature    =   CryptoUtils.toHex(sigStr.toString().getBytes());
            return signature.substring(0,16);
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Whole seconds since the epoch, truncated, so 1999 ms gives 1.
     */
    public static long getUnixTimeSeconds()
    {
        return System.currentTimeMillis()/1000;
    }

    // Split the category string
    public static Set splitTypesWithScormAliases(String res)
    {
        // Parts are not trimmed, so "a, b" yields "a" and " b". Any part containing "Scorm" also
        // adds all three SCORM names. For example, "Video,Scorm 1.2" gives {Video, Scorm 1.2,
        // Scorm 2004, Scorm Resource}, and the set removes duplicates.
        String[] parts = res.split(",");
        Set set = new HashSet<String>();
        for(String p: parts)
        {
            set.add(p);
            if(p.contains("Scorm")) {
                set.add("Scorm 1.2");
                set.add("Scorm 2004");
                set.add("Scorm Resource");
            }
        }
        return set;
    }

    /**
     * Parses both values as yyyy-MM-dd in the default zone and divides the millisecond gap by
     * 3600000, truncating toward zero. Two days apart gives "48"; date2 before date1 gives a
     * negative string.
     */
    public static String getHoursBetweenDates(String date1, String date2)
    {

        //yyyy-MM-dd
        Date d1 = null;
        Date d2 = null;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            d1 = dateFormat.parse(date1);
            d2 = dateFormat.parse(date2);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        //in milliseconds
        long diff = d2.getTime() - d1.getTime();

        long diffHours = diff / (60 * 60 * 1000);
        return String.valueOf(diffHours);
    }

    /**
     * Same calculation with a time of day. A 59-minute gap gives "0", a 61-minute gap gives "1",
     * and -61 minutes gives "-1", because long division truncates toward zero.
     */
    public static String getHoursBetweenDateTimes(String date1, String date2)
    {

        //yyyy-MM-dd HH:mm:ss
        Date d1 = null;
        Date d2 = null;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            d1 = dateFormat.parse(date1);
            d2 = dateFormat.parse(date2);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        //in milliseconds
        long diff = d2.getTime() - d1.getTime();

        long diffHours = diff / (60 * 60 * 1000);
        return String.valueOf(diffHours);
    }

    /**
     * Reads the file in 1024-byte chunks with the default charset and parses the whole text as one
     * JSON object. It returns null when reading or parsing fails.
     */
    public static JSONObject readJsonFile(String path)
    {
        StringBuilder sb = new StringBuilder();
        try {

            FileInputStream file_in = new FileInputStream(path);

            byte[] bytes = new byte[1024];

            int read;
            while ((read = file_in.read(bytes)) > 0) {
                sb.append(new String(bytes, 0, read));
            }

            file_in.close();

            JSONObject jObject = new JSONObject(sb.toString());
            return jObject;
        }
        catch (IOException | JSONException e)
        {
            LogHolder.getLogger().getLogger().logError(logTag + "dataclient Config File" + e.getMessage());
        }
        return null;
    }
    
    /**
     * Returns "" when the key is absent or its string value is empty, so callers can't tell those
     * cases apart.
     */
    public static String optNonEmptyString( JSONObject jsonObject,String key) {
        if (jsonObject.has(key)) {
            try {
                String value = jsonObject.getString(key);
                if (value != null && value.length() > 0) {
                    return value;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Hashes the input's bytes in the platform default charset and writes each of the 16 digest
     * bytes as two lowercase hex digits, giving 32 characters. It returns "" on failure.
     */
    public static String md5Hex(String input) {
        StringBuffer hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());

            byte byteData[] = md.digest();

            //convert the byte to hex format
            hexString = new StringBuffer();
            for (int i=0;i<byteData.length;i++) {
                hexString.append(String.format("%02x", 0xFF & byteData[i]));
            }

            return hexString.toString();

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + "getMD5String " + e.toString());
        }
        return "";
    }
    
    
    /**
     * Interprets the text in the default time zone and returns epoch milliseconds as a string, or
     * "0" when the text does not parse.
     */
    public static String dateStringToMillis(String dateStr) {
        long date = 0l;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            date = formatter.parse(dateStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            System.err.println("Error parsing date: " + e.getMessage());
        }
        return String.valueOf(date);
    }

    /**
     * @param date1 Seconds
     * @param date2 Seconds
     */
    public static long getMinutesDifference(long date1, long date2) {
        // Inputs are seconds and the result is truncated, so a gap of 119 gives 1 and -119 gives
        // -1.
        long seconds = date2-date1;
        return TimeUnit.SECONDS.toMinutes(seconds);
    }

    /**
     * When the lengths differ, the first array itself is returned unchanged, not a copy. With
     * equal lengths it keeps the elements of jArray1 whose string form is not in jarray2, so
     * ["a","b"] against ["b","c"] gives ["a"].
     */
    public static JSONArray subtractJsonArrays(JSONArray jArray1,JSONArray jarray2) throws JSONException {
        JSONArray result = new JSONArray();
        if(jArray1.length() != jarray2.length()) {
            return jArray1;
        }

        for (int i = 0; i < jArray1.length(); i++) {
                if(!jsonArrayContains(jArray1.getString(i), jarray2)) {
                    result.put(jArray1.getString(i));
                }
        }

        return result;

    }

    /**
     * Compares the toString() of each element against the term, so the number 4 matches "4". Any
     * exception is printed and counts as not found.
     */
    private static boolean jsonArrayContains(String searchTerm,JSONArray jArray) {
        try
        {
            for (int i = 0; i < jArray.length(); i ++)
            {
                if (jArray.get(i).toString().equals(searchTerm)) {
                    return true;
                }
            }

            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both values are epoch milliseconds as text. The gap is divided by 86400000 and truncated, so
     * 90000000 ms (25 hours) gives "1". Unparseable input leaves the default "-1", which a real
     * one-day-backwards gap also produces.
     */
    public static  String getDaysBetweenTimestamps(String  timeStamp1,String  timeStamp2){
        String diffInDays = "-1";

        try
        {
            Date date1 = new Date();
            Date date2 = new Date();
            long oldTime = Long.parseLong(timeStamp1);
            long present = Long.parseLong(timeStamp2);


            date1.setTime(oldTime);
            date2.setTime(present);

            long diff = date2.getTime() - date1.getTime();
            diffInDays = String.valueOf((int)(diff/(1000*60*60*24)));

        }
        catch (Exception e)
        {
            LogHolder.getLogger().getLogger().logError(logTag + " Exception getNoOfDaysBetweenTwoTimestamp " + e.getMessage());
        }

        return diffInDays;
    }



    /**
     * Subtracts calendar days in the default zone, so "7" is now minus seven days at the same
     * clock time and "-2" moves forward. Non-numeric input throws NumberFormatException to the
     * caller.
     */
    public static String getDateMillisDaysAgo(String days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -Integer.parseInt(days));
        return String.valueOf(calendar.getTimeInMillis());
    }

    /**
     * The array starts with the Thread.getStackTrace frame and this method, then the caller,
     * rendered by List.toString as "[a, b, ...]".
     */
    public static String getStackTraceString() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        return Arrays.asList(stackTrace).toString();
    }

    /**
     * Doubled backslashes are replaced first, so a path with "\\" between two names becomes one
     * "/" rather than "//"; any single backslashes left are then converted. null becomes "".
     */
    public static String normalizeSeparators(String path) {
        if(path == null) return "";
        if (path.contains("\\\\")) {
            path = path.replace("\\\\", "/");
        }
        if (path.contains("\\")) {
            path = path.replace("\\", "/");
        }
        return path;
    }



    /**
     * Checks run in order. Without a cipher key or with an empty "encryptedfilelist" it returns
     * false. Only paths containing "video/" or ending in .toc or .cid, and not ending in .len, are
     * tested. The config value is compiled on each call as a case-insensitive regex and may match
     * anywhere in the path, so "video/1/a.mp4.len" is always false.
     */
    public static boolean isEncryptedFile(String filename) {
        filename = normalizeSeparators(filename);
        String encryptedfilelist = AppConfig.getInstance().getValue("encryptedfilelist");
        if(!CipherFactory.isKeySet()) {
            LogHolder.getLogger().getLogger().logInfo(logTag+" Crypto is not inizialized ");return false;
        }


        if(encryptedfilelist.length()<=0) {
            LogHolder.getLogger().getLogger().logInfo(logTag+" Encrypt file is not added ");return false;
        }

        if(( filename.contains("video/") ||  filename.endsWith(".toc") || filename.endsWith(".cid")) && !filename.endsWith(".len")) {

            Pattern pattern = Pattern.compile(encryptedfilelist, Pattern.CASE_INSENSITIVE);
            Matcher match = pattern.matcher(filename);

            if (match.find())
                return true;
        }
        return false;
    }

    /**
     * Trims first and ignores case, so null, "  ", " NULL " and "Undefined" all give true; compare
     * isNullOrEmptyValue, which is case-sensitive.
     */
    public static boolean isNullOrBlankOrUndefined(String value) {
        String str = (null == value) ? "" : value.trim();
        return str.length() <= 0 || str.equalsIgnoreCase("null") || str.equalsIgnoreCase("undefined");
    }

    /**
     * "documentrootsize" may be "10MB" (limit 10485760 bytes), "512KB" (524288) or a plain byte
     * count, and the comparison is strict. A value such as "10 MB" leaves "10 " after replace,
     * parseLong throws, and the result is false; any other exception also gives false.
     */
    public static boolean isWithinDocumentRootSize(long length){
        try {
            String currentSize =
                    AppConfig.getInstance().getValue("documentrootsize");
            if (currentSize.contains("MB")
                    && length <
                   (Long.parseLong(currentSize.replace("MB","")) * 1024 * 1024)) {
                return true;
            } else if (currentSize.contains("KB")
                    && length <
                    (Long.parseLong(currentSize.replace("KB","")) * 1024)) {
                return true;
            } else if (length < Long.parseLong(currentSize)) {
               return true;
            }
        } catch (Exception e1) {
            //Do nothing
        }
        return false;
    }

    /**
     * Case-insensitive match on a non-empty stored string. An empty stored value never matches,
     * even when value is "".
     */
    public static boolean jsonValueEquals(JSONObject jsonObject, String key, String value) {
        if (jsonObject.has(key)) {
            try {
                String keyValue = jsonObject.getString(key);
                if (keyValue != null && keyValue.length() > 0) {
                    if (keyValue.equalsIgnoreCase(value)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Only checks the first and last characters without trimming or parsing, so " [1]" is false
     * and "[x" + "]" is true.
     */
    public static boolean isJsonArrayString(String str) {
        return str.startsWith("[") && str.endsWith("]");
    }

    public static boolean isJsonObjectString(String str) {
        return str.startsWith("{") && str.endsWith("}");
    }

    /**
     * No selected language counts as a match. A body that is not a JSON object gives false, and a
     * body without a "locale" object throws inside the try, is logged, and gives false.
     */
    public static boolean hasLocaleKey(String responseBody, String languageSelected) {
        try {
            if (languageSelected == null || languageSelected.equals("null") || languageSelected.length() <= 0) {
                return true;
            }

            if (responseBody.trim().startsWith("{")) {
                JSONObject responseObject = new JSONObject(responseBody);
                JSONObject localState = responseObject.getJSONObject("locale");
                if (localState.has(languageSelected)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag+ " Exception in replaceLangSpecificData " + e.getMessage());
        }
        return false;
    }

    // generic api to check if jsonfield is empty..
    public static boolean isJsonFieldEmpty(JSONObject obj,String key)
    {
        try {
            if(!obj.has(key))
                return true;
            // String.valueOf turns JSON null into "null", so absent keys, JSON null, the string
            // "null", an empty array and "" all count as empty. An empty object "{}" and a blank "
            // " do not.
            if(obj.get(key) ==null || (String.valueOf(obj.get(key)).equals("null")
                    || String.valueOf(obj.get(key)).equals("[]") || String.valueOf(obj.get(key)).equals("")))
                return true;
            else
                return false;
        } catch (JSONException e) {
            // sneakyThrow lets the checked JSONException escape without this method declaring it.
            throw sneakyThrow(e);
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so a missing or other
     * PATH_ENCODE value turns encoding off. Unlike isEncryptedFile, the .toc.len and .cid.len
     * companions also need encoding.
     */
    public static boolean needsPathEncoding(String path) {
        path = normalizeSeparators(path);

        boolean isPathEncode = Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE"));

        if (!isPathEncode) {
            return false;
        }

        String packageName = AppConfig.getInstance().getValue("package");
        String sysType     = AppConfig.getInstance().getValue("systemtype");

        if( path.contains("video/")
                || path.endsWith(".toc")
                || path.endsWith(".toc.len")
                || path.endsWith(".cid")
                || path.endsWith(".cid.len")) {

            return true;
        }
        return false;
    }

    public static void addAsyncFileDownload(String surl, String lurl) {
        try {
            JSONObject queueObject = new JSONObject();
            // The file name is the text after the last "/" of the server URL. The object id is the
            // first segment after "video/" in the local path: ".../video/123/sub/a.zip" gives
            // "123/sub" and then "123". A local path with only one segment after "video/" makes
            // indexOf return -1, the substring throws, and the error is logged.
            String fileName = surl.substring(surl.lastIndexOf("/") + 1);
            String objId = lurl.substring(lurl.indexOf("video/") + 6, lurl.lastIndexOf("/"));
            String objectid = objId.substring(0, objId.indexOf("/"));
            String type = "poster";
            String objecttype = "content";
            // Defaults are type "poster" and objecttype "content". .mp4, .zip and .quiz are
            // content downloads, and .zip and .quiz additionally become "book" and "quiz".
            if (surl.endsWith(".mp4") || surl.endsWith(".zip") || surl.endsWith(".quiz")) {
                type = "content";
                if (surl.endsWith(".zip")) {
                    objecttype = "book";
                } else if (surl.endsWith(".quiz")) {
                    objecttype = "quiz";
                }
            }
            queueObject.put("filename", fileName);
            queueObject.put("serverurl", surl);
            queueObject.put("localurl", lurl);
            queueObject.put("objectid", objectid);
            queueObject.put("objecttype", objecttype);
            queueObject.put("type", type);
            queueObject.put("onComplete", "");
            queueObject.put("message", "");
            // The finished queue entry is handed over as JSON text to the device-info object's
            // getLocalPath.
            LogHolder.getLogger().getDeviceInfo().getLocalPath(queueObject.toString());
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error in addAsyncFileDownload via file handler = " + e.getMessage());
        }
    }

    /**
     * Characters above 0x80 and the listed reserved punctuation, space and "%" included, are
     * percent-encoded by urlEncodeSpecialChars; everything else passes through.
     */
    private static boolean needsUrlEncoding(char ch) {
        if (ch > 0x80 || ch < 0) {
            return true;
        }
        String s = " %$&+,/:;=?@<>#%";
        return s.indexOf(ch) >= 0;
    }
 
    public static String addHoursToDate(String startDate, String hrsToAdd) {
        String result = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date parsedDate = dateFormat.parse(startDate);
            int hours = Integer.parseInt(hrsToAdd);
            // The 1000L literal keeps the product in long arithmetic. Time 23:30:00 plus "2" gives
            // 01:30:00 on the next day, and "-3" moves back. Parse or number failures return "".
            parsedDate = new Date(parsedDate.getTime() + hours * (60 * 60 * 1000L));
            result = dateFormat.format(parsedDate);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " Exception addHoursInDate " + e.getMessage());
        }
        return result;
    }


    /**
     * The key argument is not used. Each element is read with getInt, so a non-numeric element
     * throws, is printed, and gives false. Each non-matching index is logged at error level before
     * the next one is tried.
     */
    public static boolean jsonArrayContainsValue(final JSONArray jsonArray, String key, String keyvalue) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                String tmpValue = String.valueOf(jsonArray.getInt(i));
                if (tmpValue != null && tmpValue.length() > 0) {
                    if (tmpValue.equalsIgnoreCase(keyvalue)) {
                        return true;
                    }
                }
                LogHolder.getLogger().getLogger().logError("json = " + i + "=" + keyvalue);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return false;
    }

    public static String resolveDocumentRootPath(String path)
    {
        // Empty input is returned as is. A path already under documentroot or the non-empty sdcard
        // root is kept. Otherwise it is joined to documentroot with exactly one slash: root
        // "/data/app" and "/docs/a.json" give "/data/app/docs/a.json".
        if(path.length()<=0) return path;

        path = normalizeSeparators(path);

        if(path.startsWith(AppConfig.getInstance().getValue("documentroot")))
        {
            return path;
        }

        // sdcard path check
        String sdcardroot = AppConfig.getInstance().getValue("sdcarddocumentroot");
        if(!sdcardroot.isEmpty() && path.startsWith(sdcardroot))
            return path;

        String documentroot=AppConfig.getInstance().getValue("documentroot");

        if(!documentroot.endsWith("/"))
            documentroot+="/";

        if(path.startsWith("/"))
            return  documentroot+path.replaceFirst("/","");
        else
            return documentroot+path;
    }

    /**
     * An empty array gives "". Same result as joinWithSeparator, with the arguments in the other
     * order.
     */
    public static String joinWithDelimiter(String[] items, String delimiter) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(items[i]);
        }

        return sb.toString();
    }

    // resolve sd card path
    public static String resolveSdcardPath(String path)
    {
        if(path.length()<=0) return path;

        path = normalizeSeparators(path);

        // Unlike resolveDocumentRootPath, both roots are matched with contains, so a root anywhere
        // in the path keeps it unchanged. With an empty sdcard root the join yields "/" followed
        // by the path.
        if(path.contains(AppConfig.getInstance().getValue("documentroot")))
        {
            return path;
        }


        if(!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty() && path.contains(AppConfig.getInstance().getValue("sdcarddocumentroot"))) {
            return path;
        }

        String documentroot=AppConfig.getInstance().getValue("sdcarddocumentroot");

        if(!documentroot.endsWith("/"))
            documentroot+="/";

        if(path.startsWith("/"))
            return  documentroot+path.replaceFirst("/","");
        else
            return documentroot+path;
    }

    public static String joinWithSeparator(String separator, String[] input) {
        // Separator goes only between items: {"a","b","c"} with ", " gives "a, b, c".
        if(input.length==0)return "";
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<input.length;i++) {
            builder.append(input[i]);
            if(i<input.length-1)
                builder.append(separator);
        }
        return builder.toString();
    }

    public static String buildWildcardQuery(String query) {
        if(query.length()<=0) return query;

        // Single quotes are doubled for an SQL string literal, then each space-separated word gets
        // "*". "it's big" gives "it''s* big*", and a double space yields a lone "*" token.
        query = query.replace("'", "''");
        StringBuilder sb= new StringBuilder();
        String[] splits = query.split(" ");
        for(String split: splits)
        {
            sb.append(split);
            sb.append("*");
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Each branch stores the value as a JSON string, so a value "[1]" appears quoted in the output
     * rather than as an array.
     */
    public static String mapToJsonString(Map map) throws JSONException {
        JSONObject jObject = new JSONObject();
        Set<Map.Entry<String,String>> entrySet=map.entrySet();
        for (Map.Entry<String, String> entry:entrySet) {
            String key = entry.getKey();
            String value = entry.getValue();
            if(isJsonObjectString(value)) {
                jObject.put(key, value);
            } else if(isJsonArrayString(value)) {
                jObject.put(key,value);
            } else {
                jObject.put(key, value);
            }
        }
        return jObject.toString();
    }

    public static boolean isNullOrEmptyValue(String value) {
        // Matches "null" and "undefined" case-sensitively and untrimmed, so " null " gives false
        // here but true in isNullOrBlankOrUndefined; blank strings still give true.
        return value == null || value.equals("null") || value.length() == 0
                || value.equals("undefined") || value.trim().length() == 0;
    }

    /**
     * True for no JSON text: null, blank, "null" or an empty object "{}".
     */
    public static boolean isEmptyJson(String json) {
        return isNullOrEmptyValue(json) || json.trim().equals("{}");
    }

    /**
     * True when the path is already a server URL (http or https) rather than a local file.
     */
    public static boolean isRemotePath(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /**
     * True when the name resolves to an address; a failed lookup gives false.
     */
    public static boolean isHostResolvable(String hostName) {
        try {
            // The name lookup can block on the network, and any failure, unknown host included,
            // gives false.
            return java.net.InetAddress.getAllByName(hostName).length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends in place to jArray1, keeping jArray2's order, and returns nothing.
     */
    public static void appendJsonArray(JSONArray jArray1,JSONArray jArray2) throws JSONException{
        for(int i = 0; i< jArray2.length();i++){
            jArray1.put(jArray2.get(i));
        }
    }

    public static URL toEscapedUrl(String urlStr) {
        try {
            // Decoding first turns "%20" into a space and "+" into a space, and the multi-argument
            // URI constructor then quotes illegal characters again. A query "q=a+b" comes out as
            // "q=a%20b". A decode failure is logged and the raw text is used; a malformed URL
            // returns null.
            urlStr = URLDecoder.decode(urlStr, "UTF-8");
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " Exception in convertToURLEscapingIllegalCharacters " + e.getMessage());
        }
        try {
            URL url = new URL(urlStr);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            url = uri.toURL();
            return url;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " Exception in convertToURLEscapingIllegalCharacters " + e.getMessage());
        }
        return null;
    }

    public static void obfuscateFileName(String filePath) {
        try {
            File oldfile = new File(filePath);
            // Runs only when needsPathEncoding holds. The new name is the encoded parent directory
            // plus the segment-encoded file name. The file is created so its directories exist,
            // then deleted so the rename has a free target. Errors are swallowed, and a failed
            // rename leaves the file where it was with nothing reported.
            if(needsPathEncoding(filePath)) {
                String newFileName = FileUtils.encodePathForFile(oldfile.getParent())+"/"+AuthUrlBuilder.encodeSegment(oldfile.getName());
                FileUtils.createParentDirectories(newFileName);
                if(!FileUtils.createFile(newFileName)) {LogHolder.getLogger().getLogger().logError("DIR creation failed..");}

                File newfile = new File(newFileName);
                newfile.delete();
                oldfile.renameTo(newfile);
            }
        }
        catch (Exception e) {

        }
    }

    public static String decodeUrl(String url) {
        try {
            // "+" decodes to a space. A malformed "%" sequence throws IllegalArgumentException
            // from URLDecoder, which this catch does not handle.
            return URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            LogHolder.getLogger().getLogger().logError(logTag + " decodeUrl " + e.getMessage());
            return url;
        }
    }

    public static JSONArray removeDuplicateNids(JSONArray jsonArray)  {
        JSONArray newJsonArray = new JSONArray();
        try {
            Set<String> nids =  new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Keeps the first object for each "nid", in the original order: nids 1, 2, 1 keep
                // the first two objects. An element without "nid" stops the loop and returns what
                // was collected so far.
                String nid = jsonArray.getJSONObject(i).getString("nid");
                if (!nids.contains(String.valueOf(nid))) {
                    nids.add(nid);
                    newJsonArray.put(jsonArray.getJSONObject(i));
                }
            }
        } catch (Exception exception) {
            LogHolder.getLogger().getLogger().logError(logTag + " Exception in removeDuplicateFromJSONArray " + exception.getMessage());
        }
        return newJsonArray;
    }

    public static JSONObject mergeMissingKeys(JSONObject listResponse,JSONObject offlineDetailResponse) {
        try {
            Iterator<String> iterator = listResponse.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = listResponse.get(key);
                // Keys already present in offlineDetailResponse win. That object is changed in
                // place and returned.
                if (!offlineDetailResponse.has(key)) {
                    offlineDetailResponse.put(key,value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offlineDetailResponse;
    }

    public static JSONArray unionJsonArrays(JSONArray jsonArray1, JSONArray jsonArray2) {
        JSONArray joinedArray = new JSONArray();
        // Map keys drop duplicates, but HashMap order is not insertion order, so the union comes
        // out in no fixed order. A non-string element stops the copy, leaving a partial result.
        HashMap< String, String> joinMap= new HashMap<>();
        try {

            // put all values of 1st jsonArray to map
            for(int i=0; i<jsonArray1.length(); i++) {
                String value = jsonArray1.getString(i);
                joinMap.put(value,"");
            }

            // put all values of 2nd jsonArray to map
            for(int i=0; i<jsonArray2.length(); i++) {
                String value = jsonArray2.getString(i);
                joinMap.put(value,"");
            }

            // copy all the members of map to jsonArray
            for(String key:joinMap.keySet()) {
                joinedArray.put(key);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return joinedArray;
    }

    public static void deleteRecursively(String filePath) {
        synchronized(filePath)
        {
            // Children are deleted depth-first before their directory, because File.delete does
            // not remove a non-empty directory. "file:" URLs are stripped to plain paths first.
            File mfile = new File(CommonUtils.stripFilePrefix(filePath));
            if (mfile.exists()) {
                if (mfile.isDirectory()) {
                    final File[] files = mfile.listFiles();
                    if (files != null && files.length > 0) {
                        for (File f : files)
                            deleteRecursively(f.getAbsolutePath());
                    }
                    mfile.delete();
                } else {
                    mfile.delete();
                }
            }
        }
    }

    // Quote each comma-separated item, ex: in -> "abc,xyz" => out -> 'abc','xyz'
    public static String quoteCommaList(String input) {
        List<String> output = new ArrayList<String>();
        for(String each:input.split(",")) output.add("'"+each+"'");
        // All spaces are removed as well, so "a b,c" gives 'ab','c'.
        return output.toString().replace("[","").replace("]","").replace(" ","");
    }

    public static String applyLocaleData(String responseBody, String languageSelected) {
        try {
            // Copies title, description and summary from locale[languageSelected] to the top
            // level. responseBody is reassigned only after all three puts, so a missing key, or a
            // body without that locale, leaves the original text unchanged.
            if(languageSelected != null && !languageSelected.equals("null") && languageSelected.length() > 0) {
                if(responseBody.trim().startsWith("{")) {
                    JSONObject responseObject = new JSONObject(responseBody);
                    JSONObject localState = responseObject.getJSONObject("locale");
                    JSONObject localTranslationObj = localState.getJSONObject(languageSelected);
                    String title = localTranslationObj.getString("title");
                    String description = localTranslationObj.getString("description");
                    String summary = localTranslationObj.getString("summary");
                    responseObject.put("title",title);
                    responseObject.put("description",description);
                    responseObject.put("summary",summary);
                    responseBody = responseObject.toString();
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag+ " Exception in replaceLangSpecificData " + e.getMessage());
        }
        return responseBody;
    }

    public static String urlEncodeSpecialChars(String url) {
        String normalEncoding = "";
        try {
            StringBuilder sb = new StringBuilder();
            for (char ch : url.toCharArray()) {
                if (needsUrlEncoding(ch)) {
                    String hex = URLEncoder.encode(String.valueOf(ch), "UTF-8");
                    // URLEncoder writes a space as "+", and this turns it into "%20". Since "%"
                    // itself is encoded, "a%20" becomes "a%2520". Non-ASCII such as "é" becomes
                    // its UTF-8 bytes "%C3%A9".
                    hex = hex.replaceAll("\\+", "%20");
                    sb.append(hex);
                } else {
                    sb.append(ch);
                }
            }
            normalEncoding = sb.toString();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " encode " + e.getMessage());
        }
        return normalEncoding;
    }

    public static boolean saveDataToInternalFileSystem(String file,String data)
    {
        try {
            // Returns true only when the path resolves, the file is created, and
            // FileUtils.writeStringToFile reports success; an empty documentroot gives false.
            if (AppConfig.getInstance().getValue("documentroot") != "") {
                file = resolveDocumentRootPath(file);
                FileUtils.createParentDirectories(file);
                if (FileUtils.createFile(file)) {
                    if(FileUtils.writeStringToFile(file, data, false)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("saveDataToFileSystem =" + e.getMessage());
            return false;
        }
    }

    public static HashMap parseQueryParams(String encodedQuery) {
        HashMap<String, String> map = new HashMap<String, String>();
        try
        {
            if(encodedQuery.length()==0)
                return map;

            // The whole query is decoded before splitting, so an encoded "&" or "=" inside a value
            // also splits. "a=1&b&c=x=y" gives a=1, b="" and c=x. A later duplicate key overwrites
            // an earlier one, and any exception returns the map built so far.
            String decodedquery = URLDecoder.decode(encodedQuery, "UTF-8");
            String[] queries = decodedquery.split("&");
            for (int numq = 0; numq < queries.length; numq++) {
                final String[] details = queries[numq].split("=");
                if (details.length > 0) {
                    if (details.length == 1) {
                        map.put(details[0], "");
                    } else {
                        map.put(details[0], details[1]);
                    }

                }
            }
        }
        catch (Exception e)
        {

        }

        return map;
    }

    public static boolean saveDataToSdcard(String file, String data) {
        try {
            if (AppConfig.getInstance().getValue("sdcarddocumentroot") != "") {
                file = resolveSdcardPath(file);
                String originpath = file+".len";
                // file1 and origin are the encoded names for the data file and its ".len"
                // companion. An encoded file that already exists returns true without writing
                // anything.
                String file1 = FileUtils.encodePathForFile(file);
                String origin = FileUtils.encodePathForFile(originpath);
                File file_rename = new File(file1);
                if(file_rename.exists()) return true;
                FileUtils.createParentDirectories(file1);
                if(!FileUtils.createFile(file1))
                    return false;
                // Encrypted data is written under the plain path, while the encoded placeholder
                // created just before only ensures the directories exist.
                FileUtils.writeStringToStream(CipherFactory.openOutputStream(file), data, false);

                // write under the plain path first, then move to the encoded path
                File dummy = new File(file1);
                dummy.delete();
                File dest = new File(file);
                File sourcefile = dest;
                // The placeholder is removed, then the plain file and its plain ".len" file are
                // renamed to the encoded names. Rename results are not checked, so the method
                // returns true either way.
                sourcefile.renameTo(dummy);

                File destorigin = new File(origin);
                destorigin.delete();
                originpath = file+".len";
                File originSeekfile = new File(originpath);
                originSeekfile.renameTo(destorigin);

                return true;
            }
            return false;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("saveDataToSDCARD =" + e.getMessage());
            return false;
        }
    }

    /**
     * Util extracts query string from url and constructs a hashmap
     * with query params as map entries
     */
    public static HashMap extractQueryParams(String encodedUrl) {
        HashMap<String, String> map = new HashMap<String, String>();
        try
        {
            if(encodedUrl.length()==0)
                return map;

            // The URL is decoded here, and parseQueryParams decodes the query again, so "%2541"
            // ends up as "A". Only the text between the first and second "?" is parsed:
            // "x?a=1?b=2" yields just a=1.
            String decodedUrl = URLDecoder.decode(encodedUrl, "UTF-8");
            String[] params = decodedUrl.split("\\?");
            if(params.length>1) {
                map = CommonUtils.parseQueryParams( params[1] );
            }
        }
        catch (Exception e)
        {
            LogHolder.getLogger().getLogger().logError("Error in extractQueryParam = "+e.getMessage());
        }

        return map;
    }

    public static String stripFilePrefix(String path) {
        if(path.contains("file:")) {
            String[] arr = path.split(":");
            path = (arr[1].substring(2));
        }
        return path;
    }

    // client message from config, else the default error message
    public static String getClientMessage(String code){
        try {
            // Config "client-message" entries override ErrorMessages for the same code. Any
            // exception returns the code itself.
            JSONObject clientMessages = AppConfig.getInstance().getJsonObject("client-message");
            if (clientMessages.has(code)) {
                return clientMessages.getString(code);
            } else {
                return ErrorMessages.getErrorMessage(code);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return code;
    }

    public static String subtractHoursFromDate(String startDate, String hoursToSubtract) {
        String result = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date parsedDate = dateFormat.parse(startDate);
            int hours = Integer.parseInt(hoursToSubtract);
            // Mirror of addHoursToDate: 01:30:00 minus "2" gives 23:30:00 of the previous day.
            // Negative hours add, and failures return "".
            parsedDate = new Date(parsedDate.getTime() - hours * (60 * 60 * 1000L)); // Subtract milliseconds
            result = dateFormat.format(parsedDate);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " Exception addHoursInDate " + e.getMessage());
        }
        return result;
    }


    /***************************************
     * if we are having data string as json array
     * ["4","23","12"]
     * this method will return 4,23,12
     * ***********************************************/
    public static String parseCommaSeparatedJson(String jsonArrayString) {
        try {
            // Text that is not a JSON array throws JSONException and comes back unchanged, so
            // "4,23" passes straight through. Any other exception is logged and gives "".
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            return joinJsonArrayComma(jsonArray);
        } catch (JSONException jsonExc) {
            // not a JSON array: return the input unchanged
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " getCommaSeparatedString " + jsonArrayString + " err: " + e.getMessage());
            jsonArrayString = "";
        }
        return jsonArrayString;
    }

    public static void updateGroupDb(String databaseName, String groupName) {
        try {
            // Null or empty arguments leave the stored map untouched.
            if (databaseName == null || databaseName.length() == 0) {
                return;
            }
            if (groupName == null || groupName.length() == 0) {
                return;
            }
            String groupDBString = LogHolder.getLogger().getPreferences().getString("group-db");
            JSONObject jsonGroup = new JSONObject();
            if (groupDBString != null && groupDBString.length() > 0) {
                // Stored as JSON text in preferences, each database name mapped to one group.
                // Writing again for the same database replaces its group.
                jsonGroup = new JSONObject(groupDBString);
            }
            jsonGroup.put(databaseName, groupName);
            LogHolder.getLogger().getPreferences().putString("group-db", jsonGroup.toString());
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("updateGroupDB " + e.getMessage());
        }
    }

    /**
     * Format a List of strings with quotes and return a string with comma separated with in each string.
     * Example :
     * List<String> = [abc,xyz]
     * Response = "abc","xyz"
     * @return formatted string
     */
    public static String quoteAndJoinList(List<String> list) {
        StringBuilder sb  = new StringBuilder();
        for(String each : list) {
            sb.append("\"").append(each).append("\"").append(",");
        }
        // Drops the trailing comma; an empty list gives "".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static boolean isSystemTimeValid(long deviceTimeMillis,long serverTimeMillis) {
        try {
            String serverTime = formatMillisUs(serverTimeMillis);
            String deviceTime = formatMillisInZone(deviceTimeMillis,"UTC");

            String timeDiff = getHoursBetweenDateTimes(deviceTime,serverTime);

            // Integer division makes the hour difference 0 whenever the clocks are less than an
            // hour apart, so only 0 passes. A 59-minute gap is valid and a 61-minute gap gives 1
            // and fails.
            if (Integer.parseInt(timeDiff) > -1 && Integer.parseInt(timeDiff) < 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(logTag + "verifySystemTime " + ex.toString());
        }
        // Any failure on the way, parse errors included, is logged and treated as valid.
        return true;
    }

    public static String joinJsonArrayComma(JSONArray jsonArray) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // A comma goes before every element except the first: ["4","23","12"] gives "4,23,12".
            // A failing element stops the loop and returns the partial string.
            for (int i = 0; i < jsonArray.length(); i++) {
                if (i > 0 && i < jsonArray.length()) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(jsonArray.getString(i));
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " getCommaSeparatedString " + e.getMessage());
        }
        return stringBuilder.toString();
    }

    public static long getCurrentTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    /**
     * A file name from the current time, e.g. "1765807621000".
     */
    public static String generateFileName() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Truncated seconds from the Calendar clock; same value as getUnixTimeSeconds.
     */
    public static long getNowSeconds() {
        return getCurrentTimeMillis() / 1000;
    }

    public static String readFromExternalFileSystem(String file) {
        try {
            if (AppConfig.getInstance().getValue("sdcarddocumentroot") != "") {
                // The existence check and the plain reader use the encoded path, while
                // isEncryptedFile tests the readable path, because its regex and "video/" rules
                // are written against readable names. Both paths go to
                // CipherFactory.openInputStream.
                file = resolveSdcardPath(file);
                String original = file;
                file = FileUtils.encodePathForFile(file);

                File src = new File(file);
                if(!src.exists()) {
                    LogHolder.getLogger().getLogger().logError(logTag+"File is not avail in extrenal DIR");
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                InputStream fileInputStream = null;

                if (isEncryptedFile(original)) {
                    CryptoUtils.initKey("content");
                    fileInputStream = CipherFactory.openInputStream(original, file);
                    if(fileInputStream == null) {
                        return "";
                    }
                } else {
                    fileInputStream = new FileInputStream(src);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line;
                // readLine drops line breaks, so lines are joined with nothing between them:
                // "a\nb" reads as "ab". Bytes are decoded with the default charset.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                fileInputStream.close();
                return builder.toString();
            }
            else
                LogHolder.getLogger().getLogger().logError(logTag+"sdcarddocumentroot is not set");
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag+"getDataFromExternalFileSystem =" + e.getMessage());
        }
        return "";
    }

    public static String readFromFileSystem(String path)
    {
        try {

            AppConfig config = AppConfig.getInstance();

            String file  = "";
            String path1 = "";
            boolean fileexist = false;
            File file2 = new File(file);
            // Tries the sdcard root first and falls back to documentroot. Unlike the two
            // single-root readers, the file name is encoded only when PATH_ENCODE is "true".
            if (config.getValue("sdcarddocumentroot") != "") {
                file = resolveSdcardPath(path);
                path1 = file;
                if(Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE")))
                    path1 = FileUtils.encodePathForFile(file);
                file2 = new File(path1);
                if(file2.exists()){fileexist = true;}
            }
            //if sdcard file exist else internal
            if (!fileexist) {
                file = resolveDocumentRootPath(path);
                path1 = file;
                if(Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE")))
                    path1 = FileUtils.encodePathForFile(file);
                file2 = new File(path1);
                if(file2.exists()){fileexist = true;}
            }
            if (fileexist)
            {
                StringBuilder builder = new StringBuilder();
                InputStream fileInputStream = null;

                // file holds the readable path for the encryption check, and path1 holds the
                // on-disk name that is opened.
                if (isEncryptedFile(file)) {
                    CryptoUtils.initKey("content");
                    fileInputStream = CipherFactory.openInputStream(file, path1);
                    if(fileInputStream == null) {
                        return "";
                    }
                } else {
                    fileInputStream = new FileInputStream(file2);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                fileInputStream.close();
                return builder.toString();
            } else {
            return "";
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag+"Exception in getDataFromFileSystem =" + e.getMessage());
        }

        return "";
    }

    public static String readFromInternalFileSystem(String file) {
        try {
            if (AppConfig.getInstance().getValue("documentroot") != "") {
                // Same flow as readFromExternalFileSystem, rooted at documentroot. The name is
                // always encoded, whatever PATH_ENCODE says.
                file = resolveDocumentRootPath(file);
                String original = file;
                file = FileUtils.encodePathForFile(file);

                File src = new File(file);
                if(!src.exists()) {
                    LogHolder.getLogger().getLogger().logError(logTag+"File is not avail in Internal  DIR");
                    return "";
                }

                StringBuilder builder = new StringBuilder();
                InputStream fileInputStream = null;

                if (isEncryptedFile(original)) {
                    CryptoUtils.initKey("content");
                    fileInputStream = CipherFactory.openInputStream(original, file);
                    if(fileInputStream == null) {
                        return "";
                    }
                } else {
                    fileInputStream = new FileInputStream(src);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                fileInputStream.close();
                return builder.toString();
            }
            else
                LogHolder.getLogger().getLogger().logError(logTag+"documentroot is not set");
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag+"getDataFromInternalFileSystem =" + e.getMessage());
        }
        return "";
    }

    public static String getDatabaseNameFromGroup(String group) {
        try {
            // Empty input or no stored map gives "", while no match or an error gives null.
            if (group == null || group.length() == 0) {
                return "";
            }
            String groupDBString = LogHolder.getLogger().getPreferences().getString("group-db");
            if (CommonUtils.isNullOrBlankOrUndefined(groupDBString)) {
                return "";
            }
            JSONObject jsonGroup = new JSONObject(groupDBString);
            Iterator iter = jsonGroup.keys();
            List<String> groupList = new ArrayList<>();
            if (group.contains(",")) {
                // A comma list is split with the surrounding spaces removed: "a , b" gives "a" and
                // "b".
                groupList = Arrays.asList(group.split("\\s*,\\s*"));
            } else {
                groupList.add(group);
            }

            while (iter.hasNext()) {
                String dbName = (String) iter.next();
                String groupValue = jsonGroup.getString(dbName);
                for (String grp : groupList) {
                    // Matching is by substring, so group "ad" finds a database stored with
                    // "admin". The first database hit in key iteration order is returned.
                    if (groupValue.contains(grp)) {
                        return dbName;
                    }
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("getDatabaseNameFromGroup " + e.getMessage());
        }
        return null;
    }

    public static long parseGmtDate(String string) {
        try {
            // Day and month names are parsed in English. A failure returns the current
            // time, which callers cannot tell from a real date.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            return formatter.parse(string).getTime();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + "getDateFromGMT " + e.toString());
            return getCurrentTimeMillis();
        }
    }

    /**
     * Locale.US keeps ASCII digits. Like formatMillisInZone it puts two spaces between date and
     * time, and it formats with the default time zone.
     */
    public static String formatMillisUs(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.US);
        return format.format(calendar.getTime());
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so the compiler asks for no throws
        // clause while the original exception is thrown. The return type lets callers write "throw
        // sneakyThrow(e)", so the compiler sees the branch end.
        throw (T) thrown;
    }

}
