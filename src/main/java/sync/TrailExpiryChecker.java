/*
 * Decides whether the current user's access to group content has run out and, when it has, deletes
 * that content through FileExpiryManager. checkIsTrailExpired is the entry point: for each of the
 * user's groups it selects the user's products in that group. When the first of those products has
 * a title containing "trial", the trial rule applies, using a configured watch-hour limit and a
 * number of days after account creation. Otherwise only the products with the largest watch-hour
 * allowance for their group set are checked. They are tested against hours watched since purchase,
 * taken from the local view history, and against each product's expiry date.
 */
package sync;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.LogHolder;
import app.config.CommonUtils;
import app.config.FileExpiryManager;
import app.db.SqlUtils;
import app.form.ContentStore;

public class TrailExpiryChecker {

   static private final String tag = "a";

   // Checks whether the trial user watched more than the configured duration or passed the configured
   // number of trial days; if so, deletes all content belonging to the user's groups
   private void checkTrailUserExpiry(String uid) {
        try {
            String configValue;
            String configId = "trailuserinfo";
            // The trial settings live under the content id trailuserinfo with the object id
            // trailuserinfo-123.
            configValue = ContentStore.getContentJson(configId, configId + "-123", "content");

            // Without that config, no trial check is made.
            if(configValue != null && configValue.length() > 0) {
                JSONObject configObject = new JSONObject(configValue);
                String durationHours = configObject.getString("hours");
                String durationDays = configObject.getString("days");
                double watchHoursFromConfig = Double.parseDouble(durationHours);
                double watchHoursFromDb = Double.parseDouble(ContentStore.getWatchedDuration(uid));

                // Config hours become seconds for comparison with the stored watched duration; for
                // example, 2 hours gives 7200.
                double videoDurationFromConfig = watchHoursFromConfig * 60 * 60;

                String userResultString = ContentStore.getContentJson("user", uid, "content");

                JSONObject userObject = new JSONObject(userResultString);
                long created = Long.parseLong(userObject.getString("created"));
                JSONArray groupIds = new JSONArray(userObject.get("groups").toString());
                // Current time in seconds, matching how created is used.
                long currentTime = System.currentTimeMillis()/1000;
                // For example, created 1000000 and days 7 give 1000000 + 604800 = 1604800.
                long expiryTime = created + (Integer.parseInt(durationDays) * 24 * 60 * 60);

                // A limit of 0 hours turns off the watch check, but the day limit always applies.
                if((videoDurationFromConfig > 0 && watchHoursFromDb > videoDurationFromConfig) || expiryTime < currentTime) {
                    LogHolder.getLogger().getLogger().logError(tag +"Deleting content belonging to group "+groupIds.toString());
                    // All groups of the user are cleared, not just the group that led here.
                    FileExpiryManager.deleteAllContentBelongingToGroup(groupIds);
                }

            }

        }catch (Exception e){
            LogHolder.getLogger().getLogger().logError( tag + " checkExpiryOfTrailUser "+e.getMessage());
        }
    }

     /**
      * Returns the products whose groups list contains groupId, in array order; a product that
      * lists the group twice is added twice. An empty or null id returns an empty array, and an
      * error part way returns what has been collected so far.
      */
     private JSONArray getProductsOfGroup(String groupId, JSONArray productsArray) {
         JSONArray filteredProducts = new JSONArray();
         if(groupId == null || groupId.length() == 0) {
             return filteredProducts;
         }
         try {

             for (int i = 0; i < productsArray.length(); i++) {
                 JSONArray productGroups = productsArray.getJSONObject(i).getJSONArray("groups");
                 for (int j = 0; j < productGroups.length(); j++) {
                     if (productGroups.getString(j).equals(groupId)) {
                         filteredProducts.put(productsArray.getJSONObject(i));
                     }
                 }
             }

         }catch (Exception e) {
             e.printStackTrace();
             LogHolder.getLogger().getLogger().logError( tag + " getProductsOfGroup "+ e.getMessage());
         }
         return filteredProducts;
     }

    /**
     * Groups non-trial products by their comma-joined groups list and keeps the largest
     * watch_hours for each group list. It then returns every product whose group list matches and
     * whose own watch_hours equals that largest value.
     */
    private JSONArray getProductsWithMaxWatchDuration(JSONArray products) {
        Map<String, Float> map = new HashMap<>();
        JSONArray filteredArray = new JSONArray();

        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject currentProduct = products.getJSONObject(i);
                if(products.getJSONObject(i).getString("title").toLowerCase().contains("trial")) {
                    continue;
                }

                String key = CommonUtils.joinJsonArrayComma(currentProduct.getJSONArray("groups"));

                // A missing or null watch_hours counts as "0.0".
                String maxWatchHourStr = (currentProduct.has("watch_hours") && !currentProduct.isNull("watch_hours")? currentProduct.getString("watch_hours") : "0.0");

                // If the first product has "0.0" watch hours, an empty array is returned, so no
                // hour or expiry check runs for this group.
                if(maxWatchHourStr.equals("0.0") && i == 0) return new JSONArray();

                if(currentProduct.has("price") && currentProduct.getString("price").length() > 0){
                    double price = Double.parseDouble(currentProduct.getString("price"));
                    // A positive price records 1000000 instead. For example, price 9.99 with
                    // watch_hours 5 stores 1000000, and since 5 does not equal 1000000 in the
                    // second pass, that product is not returned.
                    if(price > 0.0) maxWatchHourStr = "1000000";
                }

                float maxWatchHourFloat = Float.parseFloat(maxWatchHourStr);
                if (map.containsKey(key)) {
                    if (map.get(key) < maxWatchHourFloat) {
                        map.put(key, maxWatchHourFloat);
                    }
                } else {
                    map.put(key, maxWatchHourFloat);
                }
            }

            //Looking for all those products which has max duration in each group
            for(String key: map.keySet()) {
                for(int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    String productGroupKey = CommonUtils.joinJsonArrayComma(product.getJSONArray("groups"));
                    if(productGroupKey.equals(key)) {
                        // Products with empty watch_hours are never returned, and the rest need an
                        // exact float match with the recorded maximum.
                        if(!CommonUtils.isJsonFieldEmpty(product, "watch_hours")) {
                            if(Float.parseFloat(product.get("watch_hours").toString()) == map.get(key)) {
                                filteredArray.put(product);
                            }
                        }
                    }
                }
            }


        } catch (Exception e) {
            // On error, the products matched so far are returned.
            LogHolder.getLogger().getLogger().logError( tag + " getProductsWithMaxWatchDuration "+e.getMessage());
            e.printStackTrace();
        }

        return filteredArray;
    }

    /**
     * Sums server_duration and duration over the view history rows of one group whose server_time
     * is after purchasedDate or unset, and returns 0 on any error.
     */
    private float getTotalDurationOfVideoWatched(String groupId, long purchasedDate) {
        Cursor cursor;
        float serverDurationNotSynced, durationNotSynced;
        try {
            // group_id in (?) binds a single value, so only rows whose group_id equals groupId
            // match; the date is bound as text and cast to integer.
            String whereClause ="group_id in (?) and (server_time > CAST(? as integer) OR server_time is NULL OR server_time = '')";
            String whereParams[] = {groupId, purchasedDate + ""};
            cursor =  SqlUtils.query("videoviewhistory",
                    new String[]{"sum(server_duration)"
                            , "sum(duration)"}, whereClause, whereParams,
                    null, null, null);
            String serverDurationNotSyncedString = "0.0",  durationNotSyncedString = "0.0";
            if (cursor != null && cursor.moveToFirst()) {
                serverDurationNotSyncedString = cursor.getString(0);
                durationNotSyncedString = cursor.getString(1);
            }

            // An SQL sum over no rows yields NULL, which is read here as null and turned into 0.0.
            if ((serverDurationNotSyncedString == null) ||
                    (serverDurationNotSyncedString.length() == 0))
                serverDurationNotSyncedString = "0.0";

            if ((durationNotSyncedString == null) || (durationNotSyncedString.length() == 0))
                durationNotSyncedString = "0.0";

            serverDurationNotSynced = Float.parseFloat(serverDurationNotSyncedString);
            durationNotSynced = Float.parseFloat(durationNotSyncedString);


        }catch (Exception e) {
            LogHolder.getLogger().getLogger().logError( tag + " getTotalDurationOfVideoWatched "+e.getMessage());
            e.printStackTrace();
            return 0.0f;
        }
        return serverDurationNotSynced + durationNotSynced;
    }

    /**
     * Adds the per-group durations and divides by 3600, so a sum of 5400 becomes 1.5 hours.
     */
    private Float getTotalWatchedHours(JSONArray groupIds, long purchasedDate) throws JSONException {
        float totalDurationFloat = 0;
        float totalDuration1;
        for(int i = 0; i < groupIds.length(); i++) {
            String groupId = groupIds.getString(i);
            totalDurationFloat = totalDurationFloat + getTotalDurationOfVideoWatched(groupId, purchasedDate);
        }

        //To convert in hours
        totalDuration1 = (float)(totalDurationFloat/60)/60;
        return totalDuration1;
    }

    // Deletes the content of a product's groups when the watched hours exceed the product's watch hours
    // or the product has expired
    private void checkMaxHoursExpired(JSONArray productsOfSameGroup, String uid) {
        try {
            // Only products holding their group set's largest allowance are checked.
            JSONArray filteredProductsArray = getProductsWithMaxWatchDuration(productsOfSameGroup);
            long purchasedDate;
            for(int i = 0; i < filteredProductsArray.length(); i++) {
                JSONObject product = filteredProductsArray.getJSONObject(i);
                JSONArray groupIds = product.getJSONArray("groups");

                String maxDurationStr = (product.has("watch_hours") && !product.isNull("watch_hours")? product.getString("watch_hours") : "0.0");
                // Products without created are skipped unless the title contains trial. Such a
                // trial product gets purchase date 0, so rows with any positive or unset
                // server_time count.
                if(!product.has("created") && !product.getString("title").toLowerCase().contains("trial")) {
                    continue;
                } else {
                    String userResultString = ContentStore.getContentJson("user", uid, "content");
                    // A missing or non-numeric created in the user record throws to the outer
                    // catch, ending the check of all remaining products.
                    Long.parseLong(new JSONObject(userResultString).getString("created"));
                    purchasedDate = (product.has("created")? Long.parseLong(product.get("created").toString()) : 0);
                }

                // An empty watch_hours string skips the product.
                if(maxDurationStr == null || maxDurationStr.length() == 0) {
                    continue;
                }

                boolean isProductExpired = false;
                if(product.has("expiry")) {
                    // The expiry text is read in the device's default time zone; an unparseable
                    // value throws to the outer catch.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date expiry = format.parse(product.getString("expiry"));

                    isProductExpired = expiry.compareTo(new Date()) < 0;
                }

                Float totalWatchedDuration = getTotalWatchedHours(groupIds, purchasedDate);
                float maxDurationFloat = Float.parseFloat(maxDurationStr);
                // For example, an allowance of 10 hours with 10.5 watched deletes the groups,
                // while an allowance of 0 relies only on expiry.
                if((maxDurationFloat > 0 && totalWatchedDuration > maxDurationFloat) || isProductExpired) {
                    LogHolder.getLogger().getLogger().logError(tag +"Deleting content belonging to group "+groupIds.toString());
                    FileExpiryManager.deleteAllContentBelongingToGroup(groupIds);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHolder.getLogger().getLogger().logError( tag + " isMaxHoursExpired "+ e.getMessage());
        }
    }

    public void checkIsTrailExpired() {
         try {
             String uid = LogHolder.getLogger().getPreferences().getUid();
             String userProductString = ContentStore.getContentJson("userproducts", uid, "content");
             // No stored products means there is nothing to check.
             if(userProductString == null || userProductString.length() == 0 ) return;

             JSONArray productsArray = new JSONArray(userProductString);
             String userResultString = ContentStore.getContentJson("user", uid, "content");

             JSONObject userObject = new JSONObject(userResultString);
             JSONArray groupIds = userObject.getJSONArray("groups");

             for (int i = 0; i < groupIds.length(); i++) {
                 // An empty selection makes getJSONObject(0) throw; the outer catch logs it,
                 // ending the loop over the remaining groups.
                 JSONArray filteredProductsArray = getProductsOfGroup(groupIds.getString(i), productsArray);
                 if(filteredProductsArray.getJSONObject(0).getString("title").toLowerCase().contains("trial")) {
                     // The trial check covers the whole user, so it may run once for each trial
                     // group.
                     checkTrailUserExpiry(uid);
                 }else {
                     checkMaxHoursExpired(filteredProductsArray, uid);
                 }
             }

         } catch (Exception e) {
             e.printStackTrace();
             LogHolder.getLogger().getLogger().logError( tag + " checkIsTrailExpired "+e.getMessage());
         }

     }
}
