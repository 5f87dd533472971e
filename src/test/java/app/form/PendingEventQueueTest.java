package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.StorageTestSupport;

/** Downloaded sync data waits in pending_event and is taken in queue order. */
@RunWith(RobolectricTestRunner.class)
public class PendingEventQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void openStores() throws Exception {
        StorageTestSupport.start();
        StorageTestSupport.openDatabases();
    }

    private String dataFile(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file.getPath();
    }

    @Test
    public void eventsComeOutInOrderAndTheQueueEmpties() throws Exception {
        assertEquals("", PendingEventQueue.nextEvent());
        String first = dataFile("1.txt", "[{\"nid\":\"31\"}]");
        PendingEventQueue.enqueue("http://x/course", "course-31", "FORMDOWNLOAD", first, "0");
        PendingEventQueue.enqueue("http://x/sub", "contentSubtitle-5", "FORMDOWNLOAD", dataFile("2.txt", "{\"nid\":\"5\"}"), "0");
        PendingEventQueue.enqueue("http://x/adaptive", "adaptivecategory-7", "FORMDOWNLOAD", dataFile("3.txt", "{\"nid\":\"7\"}"), "1");

        JSONObject event = new JSONObject(PendingEventQueue.nextEvent());
        assertEquals("course-31", event.getString("name"));
        assertEquals("31", event.getJSONArray("event_data").getJSONObject(0).getString("nid"));
        assertEquals("adaptivecategory-7", new JSONObject(PendingEventQueue.nextBackgroundEvent()).getString("name"));

        PendingEventQueue.removeEvent(event.getString("id"));
        PendingEventQueue.removeEvent(null);
        assertFalse(new File(first).exists());
        event = new JSONObject(PendingEventQueue.nextEvent());
        assertEquals("5", event.getJSONObject("event_data").getString("nid"));
        PendingEventQueue.removeEvent(event.getString("id"));
        assertEquals("", PendingEventQueue.nextEvent());
    }

    @Test
    public void aMalformedDataFileDoesNotBlockLaterEvents() throws Exception {
        PendingEventQueue.enqueue("http://x/course", "course-31", "FORMDOWNLOAD", dataFile("1.txt", "[{\"nid\":"), "0");
        PendingEventQueue.enqueue("http://x/course", "course-32", "FORMDOWNLOAD", dataFile("2.txt", "[{\"nid\":\"32\"}]"), "0");

        String next = PendingEventQueue.nextEvent();
        assertNotEquals("", next);
        JSONObject event = new JSONObject(next);
        assertEquals("course-31", event.getString("name"));
        PendingEventQueue.removeEvent(event.getString("id"));
        assertEquals("course-32", new JSONObject(PendingEventQueue.nextEvent()).getString("name"));
    }
}
