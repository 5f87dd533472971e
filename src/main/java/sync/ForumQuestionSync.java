/*
 * Uploads forum questions stored locally to the server, one pending record at a time.
 * uploadQuestionsToServer reads each pending record; when its JSON contains an img tag,
 * replaceImagesWithUrls uploads the referenced local image and rewrites the content to point at
 * the returned server path, and the rewritten record is saved back. submitQuestion then posts the
 * JSON and removes the local record depending on the response status. Records whose image file is
 * missing are deleted, while records whose image upload fails stay stored and are skipped for this
 * pass.
 */
package sync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.LogHolder;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.FileManager;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;

abstract class ForumQuestionSync {
    private static final String TAG = "f";

    /**
     * Only the first img element's src is returned, so content with several images has only its
     * first image handled per call.
     */
    private static String extractImageSource(String html) {
        Document doc = Jsoup.parse(html);
        Element imageElement = doc.select("img").first();
        return imageElement.attributes().get("src");
    }

    private static void submitQuestion(String inputfiels, String content_id) {
        HttpHelper httpHelper = new HttpHelper();
        HttpResult res = httpHelper.postRequest(Constants.ApiEndpoints.forumQuestionUrl, inputfiels);
        // Statuses 200, 400, 401 and 205 all reach the delete below, and 400, 401 and 205 are
        // logged first. Any other status returns early, so the record stays in the store.
        switch (res.getStatusCode()) {
            case 200:
                break;
            case 400:
                // FALLTHROUGH
            case 401:
                // FALLTHROUGH
            case 205:
                LogHolder.getLogger().getLogger().logError(TAG + " submitQuestion user limit crossed");
                break;
            default:
                LogHolder.getLogger().getLogger().logError(TAG + " error submitting question res: " + res.getStatusCode());
                return;
        }
        ContentStore.deleteItem("forum_topic", content_id);
    }

    private static String replaceImagesWithUrls(String content, String uid) throws FileNotFoundException, UnsupportedEncodingException, JSONException {
        String filePath = extractImageSource(content);

        // A src that already starts with http is treated as already uploaded, and the content is
        // returned unchanged.
        if (filePath.startsWith("http")) {
            return content;
        }

        // The question is JSON text parsed as HTML, so the src can carry escape backslashes and
        // quotes, and these are stripped. srcInContent keeps this text before the file prefix is
        // cut, so the later replace matches what appears in the content.
        String imageSrc = filePath.replace("\\", "").replace("\"", "");
        String srcInContent = imageSrc;
        // The prefix "file:," is six characters long, so substring(6) leaves only the path after
        // it.
        if (imageSrc.startsWith("file:,")) {
            imageSrc = imageSrc.substring(6);
        }

        File fileToUpload = new File(CommonUtils.resolveDocumentRootPath(imageSrc.trim()));

        if (!fileToUpload.exists()) {
            throw new FileNotFoundException("Image file for forum question not found! Deleing the question ");
        }

        String url = Constants.ApiEndpoints.fileUploadUrl + "&type=forum&uid=" + uid;

        HttpResult res = FileManager.fetchResponse(url, fileToUpload.getAbsolutePath());
        if(res.getStatusCode() == HttpResult.STATUS_OK){
            String responseMsg = res.getMessage();
            JSONArray array = new JSONArray(responseMsg);
            JSONObject responseObject = array.getJSONObject(0);
            String imgPathOnServer = responseObject.getString("filepath");
            // URLEncoder encodes spaces as '+', so each '+' is swapped for %20. For example, "a
            // b.png" becomes "a+b.png" and then "a%20b.png".
            String encodedImgpath = URLEncoder.encode(imgPathOnServer, StandardCharsets.UTF_8.name()).replace("+", "%20");
            return content.replace(srcInContent, encodedImgpath);
        }
        // An empty string signals a failed upload. The caller then skips the record without
        // submitting or deleting it.
        return "";
    }

    static void uploadQuestionsToServer() {
        try {
            JSONArray pendingQuestions = ContentStore.getPendingForumQuestions();
            for (int i = 0; i < pendingQuestions.length(); i++) {
                // content_id is declared outside the inner try so the FileNotFoundException
                // handler can delete the record by its id.
                String content_id = "";
                try {
                    JSONObject questionDetails = pendingQuestions.getJSONObject(i);
                    String questionJson = questionDetails.getString("object_value");
                    content_id = questionDetails.getString("object_id");
                    if(questionJson.contains("<img")){
                        JSONObject jsonObject = new JSONObject(questionJson);
                        String uid = jsonObject.getString("uid");
                        questionJson = replaceImagesWithUrls(questionJson, uid);
                        if(questionJson.length() == 0){
                            continue;
                        }
                        if(questionJson.length() > 0){
                            // The rewritten JSON is stored before submission, so the stored copy
                            // carries the server path even if the post below fails.
                            ContentStore.saveContent("forum_topic", content_id, "content", questionJson, false, "");
                        }
                    }
                    submitQuestion(questionJson, content_id);
                }catch (FileNotFoundException e){
                    LogHolder.getLogger().getLogger().logError(TAG+e.getMessage());
                    ContentStore.deleteItem("forum_topic", content_id);
                }
                catch (Exception e) {
                    LogHolder.getLogger().getLogger().logError(TAG + " uploadQuestionsToServer " + e.getMessage());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
