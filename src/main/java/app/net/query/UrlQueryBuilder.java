/*
 * Holds a URL and edits its query string one parameter at a time. The constructor parses the query
 * into an insertion-ordered map of decoded names and values. setQueryField and a successful
 * removeQueryField update the map and rebuild url from it, and getUrlString returns the current
 * url.
 */
package app.net.query;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.LogHolder;

public class UrlQueryBuilder {
    private static final String TAG = "a";
    private URL url;
    /**
     * Insertion order keeps parameters in their original order when the query is rebuilt; a
     * repeated name keeps its first position but takes its last value.
     */
    private Map queryParams;
    public UrlQueryBuilder(URL url) {
        this.url = url;
        initParameters();
    }
    public UrlQueryBuilder(String url) throws MalformedURLException {
        this(new URL(url));
    }
    /**
     * Encodes every name and value as UTF-8 form text, joins them with & and keeps the path before
     * any ?. For example, /p with {a=1, b=x y} becomes /p?a=1&b=x+y, and an empty map leaves a
     * bare ?. getFile excludes the fragment, so a #fragment is dropped.
     */
    private void rebuildUrl() {
        try{
            StringBuilder newQueryString = new StringBuilder();
            Iterator paramIter = queryParams.keySet().iterator();
            boolean moreParams=paramIter.hasNext();
            while (moreParams) {
                String nextParamName = (String) paramIter.next();
                newQueryString.append(URLEncoder.encode(nextParamName, "UTF-8")).append("=");
                newQueryString.append(
                        URLEncoder.encode((String) queryParams.get(nextParamName), "UTF-8"));
                moreParams=paramIter.hasNext();
                if(moreParams) {
                    newQueryString.append("&");
                }
            }
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();
            String fileName = url.getFile();
            String[] pathArray = fileName.split("\\?");
            fileName = pathArray[0] + "?" + newQueryString.toString();
            url = new URL(protocol, host, port, fileName);
        }catch(Exception e){
            LogHolder.getLogger().getLogger().logError(TAG+" buildUrl "+e.getMessage());
        }
    }


    private void initParameters() {

        parseQueryParameters();
    }

/**
 * Each pair splits at its first =, so a=b=c gives name a and value b=c. A pair with no = becomes a
 * name with an empty value, and empty pieces from && are skipped. A URL with no query, or a bad %
 * escape, throws into the catch, which keeps whatever was parsed before.
 */
private void parseQueryParameters() {

        queryParams = new LinkedHashMap();

        try{
            String queryString = url.getQuery();
            String[] nameValuePairArray = queryString.split("&");
            for (int i = 0; i < nameValuePairArray.length; i++) {
                String nextPair = nameValuePairArray[i];
                int firstDelim = nextPair.indexOf("=");
                if (firstDelim < 0) {
                    if (nextPair.length() > 0) {
                        queryParams.put(URLDecoder.decode(nextPair, "UTF-8"), "");
                    }
                    continue;
                }
                String nextParamName = URLDecoder.decode(
                        nextPair.substring(0, firstDelim), "UTF-8");
                String nextParamValue = URLDecoder.decode(
                        nextPair.substring(firstDelim + 1), "UTF-8");
                queryParams.put(nextParamName, nextParamValue);
            }
        }catch(Exception e){
            LogHolder.getLogger().getLogger().logError(TAG+" parseParameters "+e.getMessage());
        }
    }
/**
 * An existing name keeps its position and takes the new value; a new name goes last.
 */
public void setQueryField(String name, String value) {

        queryParams.put(name, value);
        rebuildUrl();
    }
public boolean removeQueryField(String name) {
            boolean deleted=false;
        try{
             if (queryParams.containsKey(name)) {
                    queryParams.remove(name);
                    rebuildUrl();
                    deleted=true;
             }
        }catch(Exception e){
            LogHolder.getLogger().getLogger().logError(TAG+" deleteQueryField "+e.getMessage());
        }
        return deleted;
    }

    public String getQueryField(String name) {
            return hasQueryField(name)==false?null:(String) queryParams.get(name);
    }

    public String getUrlString() {

        return url.toString();
    }

    public boolean hasQueryField(String name) {

        return queryParams != null && queryParams.containsKey(name);
    }
}
