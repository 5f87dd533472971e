package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.StorageTestSupport;

/** Objects and relations as the sync writes them and the download and bridge read them. */
@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {

    @Before
    public void openStores() throws Exception {
        StorageTestSupport.start();
        StorageTestSupport.openDatabases();
    }

    @Test
    public void savesReadsRelatesAndListsObjects() throws Exception {
        ContentStore.saveContent("course", "31", "content", "{\"nid\":\"31\",\"title\":\"Mechanics\"}", true, "");
        ContentStore.saveContent("course", "31", "content", "{\"nid\":\"31\",\"title\":\"Mechanics II\"}", true, "");
        ContentStore.saveContent("chapter", "41", "content", "{\"nid\":\"41\",\"title\":\"Motion\"}", false, "");
        ContentStore.saveRelation("group", "11", "course", "31", "1", true);
        ContentStore.saveRelation("course", "31", "chapter", "41", "1", false);
        ContentStore.saveRelation("course", "31", "chapter", "41", "1", false);

        assertEquals("Mechanics II", new JSONObject(ContentStore.getContentJson("course", "31", "content")).getString("title"));
        assertEquals("", ContentStore.getContentJson("course", "32", "content"));
        assertEquals("course", ContentStore.getContainerType("31"));
        assertEquals(1, new JSONObject(ContentStore.getObjectsJson("course")).getJSONArray("course").length());
        assertEquals("", ContentStore.getObjectsJson("quiz"));

        JSONArray chapters = new JSONObject(ContentStore.getObjectField("course", "31", "chapter")).getJSONArray("chapter");
        assertEquals(1, chapters.length());
        assertEquals("Motion", chapters.getJSONObject(0).getString("title"));
        // the same relation read from the child's side
        assertEquals("[\"31\"]", ContentStore.getObjectFieldArray("chapter", "41", "course"));
        assertEquals("[\"11\"]", ContentStore.getLinkedIds("group", "31", "course"));

        // the pruning calls: one relation, then every group relation to a course
        ContentStore.addRelationEntry("course", "31", "chapter", "41");
        assertEquals("", ContentStore.getObjectFieldArray("course", "31", "chapter"));
        ContentStore.clearRelations("group", "31", "course");
        assertEquals("", ContentStore.getLinkedIds("group", "31", "course"));

        ContentStore.deleteItem("course", "31");
        assertEquals("", ContentStore.getNodeJson("31"));
        assertEquals("Motion", new JSONObject(ContentStore.getNodeJson("41")).getString("title"));
    }

    @Test
    public void userStoresGoToTheUserDatabase() throws Exception {
        ContentStore.saveContent("user", "101", "content", "{\"uid\":\"101\",\"groups\":[\"11\",\"12\"]}", false, "");
        ContentStore.saveRelationsBatch("[{\"objecttype\":\"group\",\"objectid\":\"11\",\"relobjecttype\":\"course\",\"relobjectid\":\"31\",\"isAdaptive\":\"1\"}]");

        assertTrue(ContentStore.getListByKey("user").toString().contains("101"));
        assertEquals("11", ContentStore.getDefaultGroupId("101"));
        assertEquals("11,12", ContentStore.getGroupIdsForUser("101"));
        assertEquals("[\"31\"]", ContentStore.getObjectFieldArray("group", "11", "course"));
        ContentStore.removeRelationsBatch("[{\"objecttype\":\"group\",\"objectid\":\"11\",\"relobjecttype\":\"course\",\"relobjectid\":\"31\"}]");
        assertFalse(ContentStore.getObjectFieldArray("group", "11", "course").contains("31"));
        assertEquals(1, app.db.SqlUtils.query("userobjectstore", null, "object_id=?", new String[]{"101"}, null, null, null).getCount());
    }
}
