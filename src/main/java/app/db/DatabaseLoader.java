/*
 * Fetches a zipped SQLite database from a server or from the app's bundled assets, unpacks it and
 * installs the .db file at its final path. downloadDatabase signs the URL and tries a plain
 * download before falling back to a range download. It then unzips into a sibling folder and hands
 * the extracted file to moveFile, which overwrites the target. unzipAssetDatabase follows the same
 * unzip, copy and clean-up steps from an asset stream.
 */
package app.db;

import com.elvonia.core.CoreApplication;

import app.FileUtils;
import app.LogHolder;
import app.config.CommonUtils;
import app.config.HttpHelper;
import app.support.DownloadHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

abstract class DatabaseLoader {
    /**
     * Installs dbName.db from the archive saved at downloadDbPath. With isUpdate, the file goes
     * under an "update" subfolder of DatabaseManager.dbDirectory and is fetched even if it already
     * exists. Otherwise an existing database ends the call at once. Throws IllegalStateException
     * if both download strategies fail, if the unzip fails or if the move fails.
     */
    static void downloadDatabase(String fullUrl, String downloadDbPath, String dbName, boolean isUpdate) {


        String filePath = DatabaseManager.dbDirectory + dbName + ".db";
        if (isUpdate) {
            filePath = DatabaseManager.dbDirectory + "update" + File.separator + dbName + ".db";
        }

        if (new File(filePath).exists() && !isUpdate) {
            return;
        }

        FileUtils.createParentDirectories(downloadDbPath);
        FileUtils.createParentDirectories(filePath);

        boolean downloadStatus;
        int retryCount = 0;

        // Only the plain attempts use the signed URL; the range fallback below is given the
        // unsigned fullUrl.
        String url = DownloadHelper.getAuthUrl(fullUrl, "GET", "");

        // Try normal download up to 3 times
        do {
            downloadStatus = DownloadHelper.downloadFile(url, downloadDbPath);
            if (downloadStatus) LogHolder.getLogger().getLogger().logInfo(String.valueOf(CommonUtils.getUnixTimeSeconds()));

            retryCount++;
        } while (!downloadStatus && retryCount != 3);


        if (!downloadStatus) {
            retryCount = 0;

            // Fall back to a range download, again up to 3 times
            do {
                // Only HTTP 200 counts as success here; any other status, such as 206, leaves
                // downloadStatus false and the loop tries again.
                if (new HttpHelper().rangeDownload(fullUrl, downloadDbPath, false, "").getStatusCode() == 200) {
                    LogHolder.getLogger().getLogger().logInfo(String.valueOf(CommonUtils.getUnixTimeSeconds()));

                    downloadStatus = true;
                }
                retryCount++;
            } while (!downloadStatus && retryCount != 3);

            if (!downloadStatus) {
                throw new IllegalStateException("Database download failed");
            }
        }

        // Removes every ".zip" from the archive path, so "/files/main.zip" extracts into
        // "/files/main".
        String unzipDir = downloadDbPath.replace(".zip", "");
        if (!FileUtils.unzipFile(downloadDbPath, unzipDir)) {
            FileUtils.deleteRecursively(new File(unzipDir));
            FileUtils.deleteRecursively(new File(downloadDbPath));
            LogHolder.getLogger().getLogger().logError(" DatabaseHelper Unzip failed");
            throw new IllegalStateException("Database unzip failed");
        }

        FileUtils.deleteRecursively(new File(downloadDbPath));
        // REPLACE_EXISTING overwrites any existing database. A failed move is printed and then
        // thrown as an IllegalStateException.
        moveFile(Paths.get(unzipDir + "/" + dbName + ".db"), Paths.get(filePath));
        FileUtils.deleteRecursively(new File(unzipDir));
    }

    /**
     * Builds the asset name from dbName by swapping ".db" for ".zip" or appending ".zip", so
     * "main" and "main.db" both open "database/main.zip". Unzips into dbPath without ".db", copies
     * dbName(.db) from there to dbPath, then deletes that folder. An unzip failure is only logged
     * before returning; a missing asset throws IOException from open.
     */
    static void unzipAssetDatabase(String dbName, String dbPath) throws IOException {

        FileUtils.createParentDirectories(dbPath);
        String zipFileName = "database/" + dbName;

        String fakeDb = zipFileName.endsWith(".db") ? zipFileName.replace(".db", ".zip") : zipFileName + ".zip";

        InputStream inputStream = CoreApplication.getAppContext().getAssets().open(fakeDb);

        String realZipFile = dbPath.replace(".db", "");

        boolean success = FileUtils.unzip(inputStream, realZipFile);

        if (!success) {
            LogHolder.getLogger().getLogger().logError(" Error Unzipping asset database.");
            return;
        }

        String extractedDbFile = realZipFile + "/" + dbName;
        if (!extractedDbFile.endsWith(".db")) {
            extractedDbFile += ".db";
        }

        FileUtils.copyFile(new File(extractedDbFile), new File(dbPath));
        FileUtils.deleteRecursively(new File(realZipFile));

    }

    public static void moveFile(Path sourcePath, Path targetPath) {
        try {
            Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("File moved successfully.");
        } catch (IOException e) {
            System.err.println("Error moving file: " + e.getMessage());
            throw new IllegalStateException("Database move failed", e);
        }
    }

}
