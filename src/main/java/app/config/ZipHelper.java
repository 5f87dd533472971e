/*
 * Writes one file, or a whole directory tree, into a zip archive at dest. For a directory,
 * zipFiles hands the tree to addDirectoryToZip, which recurses and names entries by their path
 * relative to the source's parent.
 */
package app.config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
    /**
     * Entry names drop the first sourcePathLen characters of each path. With parent "/data"
     * (length 5), "/data/logs/a.txt" becomes "/logs/a.txt". Empty directories produce no entries.
     */
    private void addDirectoryToZip(ZipOutputStream zip, File folder, int sourcePathLen)
            throws IOException {
        File files[] = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                addDirectoryToZip(zip, files[i], sourcePathLen);
            } else {
                final int BUFFER = 2048;
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = files[i].getPath();
                String relativePath = unmodifiedFilePath
                        .substring(sourcePathLen);
                FileInputStream fi = new FileInputStream(
                        unmodifiedFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi,
                        BUFFER);
                ZipEntry entry = new ZipEntry(relativePath);
                zip.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zip.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * Returns the last '/'-separated part, or "" when splitting leaves no parts, as for "/".
     */
    public String getFileName(String path) {
        String[] parts = path.split("/");
        if (parts.length == 0)
            return "";

        return parts[parts.length - 1];
    }

    public boolean zipFiles(String source, String dest) {
        File sourceFile = new File(source);
        try {
            FileOutputStream dest1 = new FileOutputStream(dest);
            ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(dest1));

            // A single file becomes one entry named after the last part of its path.
            if (!sourceFile.isDirectory()) {
                final int BUFFER = 2048;
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = source;
                String relativePath = getFileName(unmodifiedFilePath);
                FileInputStream fi = new FileInputStream(
                        unmodifiedFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi,
                        BUFFER);
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            } else {
                addDirectoryToZip(out, sourceFile, sourceFile.getParent()
                        .length());
            }

            // Closing the stream finishes the archive. Any exception returns false, which can
            // leave a partial file at dest.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
