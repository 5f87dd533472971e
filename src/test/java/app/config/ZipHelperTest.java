/*
 * Checks ZipHelper.zipFiles and FileUtils.unzipFile on temporary folders: a zip keeps the source
 * folder's name in its entries, a missing source gives false, and a file with no extension comes
 * back out of a round trip as a file, not a directory.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.FileUtils;

/** The database folder is zipped by ZipHelper before it is mailed or uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ZipHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsAFolderUnderItsOwnName() throws Exception {
        // The folder is named databases so its name can be found in the entry paths.
        File databases = tmp.newFolder("databases");
        try (FileOutputStream out = new FileOutputStream(new File(databases, "user.db"))) {
            out.write("rows".getBytes("UTF-8"));
        }
        File zip = new File(tmp.getRoot(), "db.zip");

        assertTrue(new ZipHelper().zipFiles(databases.getPath(), zip.getPath()));

        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Backslashes are changed to slashes so the check works with either path separator
                // in entry names.
                names.add(e.getName().replace('\\', '/'));
            }
        }
        // endsWith allows any leading prefix but needs the folder name right before the file name.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("databases/user.db")));
    }

    @Test
    public void missingSourceGivesFalse() {
        // A source that does not exist gives false instead of throwing.
        assertEquals(false, new ZipHelper().zipFiles(new File(tmp.getRoot(), "none").getPath(),
                new File(tmp.getRoot(), "x.zip").getPath()));
    }

    @Test
    public void aFileWithoutAnExtensionIsUnzippedAsAFile() throws Exception {
        File course = tmp.newFolder("course");
        // LICENSE has no extension, which is the case under test.
        try (FileOutputStream out = new FileOutputStream(new File(course, "LICENSE"))) {
            out.write("MIT License".getBytes("UTF-8"));
        }
        File zip = new File(tmp.getRoot(), "course.zip");
        assertTrue(new ZipHelper().zipFiles(course.getPath(), zip.getPath()));
        File target = tmp.newFolder("unpacked");

        assertTrue(FileUtils.unzipFile(zip.getPath(), target.getPath()));

        // The entries keep the folder name, so the file lands under target/course.
        File license = new File(target, "course/LICENSE");
        // The message reports isDirectory, so a failure shows that the entry became a folder.
        assertTrue("LICENSE is a directory: " + license.isDirectory(), license.isFile());
        assertEquals("MIT License", new String(Files.readAllBytes(license.toPath()), "UTF-8"));
    }
}
