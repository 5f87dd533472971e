/*
 * Copies, deletes, unzips, reads and writes files, and rewrites paths under two configured roots
 * ("documentroot" and "sdcarddocumentroot") into per-segment encoded form through
 * AuthUrlBuilder.encodeSegment. The main flow is relocateFile. It unzips an archive into its own
 * folder, re-copies encrypted files through CryptoUtils with recoverTempFiles and records the
 * archive length in a ".len" file. It then copies the folder to its encoded path, renames entries
 * there with encodeDirectory, and deletes the source only when sameSizes confirms the copy. Most
 * methods catch exceptions and log through LogHolder's context, reporting failure as false or an
 * empty string rather than throwing.
 */
package app;

import app.config.AppConfig;
import app.config.CommonUtils;
import crypto.AuthUrlBuilder;
import crypto.CryptoUtils;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class FileUtils {
    /**
     * Prepended only to the error logged by copy; the other methods prefix their log messages with
     * tag instead.
     */
    private static final String prefix = "a";
    /**
     * Configuration singleton, fetched once when the class loads, from which the two document
     * roots are read.
     */
    private static AppConfig settings = AppConfig.getInstance();
    private static String tag = "FileUtils";

    /**
     * Dispatches on the source type. Any exception from either branch is logged and swallowed, so
     * callers learn of a failure only by inspecting the target, as relocateFile does with
     * sameSizes.
     */
    public static void copy(File src, File des) {
        try {
            if (src.isDirectory()) {
                //if directory not exists, create it
                copyDirectory(src, des);
            } else {
                copyFile(src, des);
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(prefix + "copy " + ex.getLocalizedMessage());
        }
    }

    /**
     * mkdir creates only the last level, so the parent of des must already exist; the relocation
     * methods prepare it with createParentDirectories. Subdirectories recurse here directly, and
     * plain files go through copy, which logs instead of throwing.
     */
    public static void copyDirectory(File src, File des) {
        if (!des.exists()) {
            des.mkdir();
        }
        for (String child : src.list()) {
            if (new File(src, child).isDirectory()) {
                copyDirectory(new File(src, child), new File(des, child));
            } else {
                copy(new File(src, child), new File(des, child));
            }
        }
    }

    /**
     * Overwrites des byte for byte in 8 KB chunks until read reports end of stream. Errors are
     * printed and logged and nothing is returned, so a partial copy shows only as a size
     * difference.
     */
    public static void copyFile(File src, File des) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(des);

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHolder.getLogger().getLogger().logError(tag + " Exception in copy file " + ex.getMessage());
        }
    }

    /**
     * Treats the last segment as a file name when it contains a dot and creates only the
     * directories above it; otherwise the whole path is created as directories. Example:
     * "/data/docs/a.txt" gives lastSeg "/a.txt", so "/data/docs" is created, while "/data/docs" is
     * created whole. A path with no "/" after its first character returns false without touching
     * the disk.
     */
    public static boolean createParentDirectories(String filename) {
        boolean result = false;
        filename = CommonUtils.normalizeSeparators(filename);
        File file = new File(filename);
        if(filename.lastIndexOf("/") > 0) {
            String lastSeg = filename.substring(filename.lastIndexOf("/"), filename.length());
            if(lastSeg.length() > 0) {
                if(lastSeg.contains("."))
                    filename = filename.substring(0, filename.lastIndexOf("/"));
            }
            try {
                File f = new File(filename);
                if (!f.exists()) {
                    // mkdirs can return false when the directory appeared in the meantime, so the
                    // result falls back to whether it exists now.
                    if (f.mkdirs()) {
                        result = true;
                    } else {
                        result = new File(filename).exists();
                    }
                } else {
                    result = true;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns true both when the file already existed and when createNewFile made it. A missing
     * parent directory makes createNewFile throw, which is logged and yields false.
     */
    public static boolean createFile(String filename) {
        boolean result = false;
        File file = new File(filename);
        if (file.exists())
            return true;
        try {
            if (file.createNewFile())
                result = true;
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(tag + " Create file failure " + ex.getMessage());
        }

        return result;
    }

    /**
     * Deletes children depth first, so each directory is empty before its own delete. Any child
     * whose absolute path contains "MOEInteractions" is kept, and its ancestors then stay too,
     * because File.delete fails on a non-empty directory. Results of delete are ignored.
     */
    public static void deleteRecursively(File file) {
        File[] listOfFiles = file.listFiles();
        if (listOfFiles != null) {
            for (File f : listOfFiles)
                if (!(f.getAbsolutePath().contains("MOEInteractions"))) {
                    deleteRecursively(f);
                }
        }

        file.delete();
    }

    /**
     * recoverTempFiles relies on this boolean to decide whether the .temp copy may replace the
     * original.
     */
    public static boolean copyToFile(String src, String dst) {
        return CryptoUtils.copyFile(src, dst);
    }

    /*
    Recursively rewrites every encrypted file under the given path through a ".temp" copy,
    which then replaces the original together with its ".len" file.
     */
    public static void recoverTempFiles(String rootpath) {
        // Locks on the given String instance; recursive calls pass new strings from
        // getAbsolutePath, so each level takes its own lock.
        synchronized (rootpath) {
            File f = new File(rootpath);
            if (f.exists()) {
                if (f.isDirectory()) {
                    File[] listOfFiles = f.listFiles();
                    if (listOfFiles != null && listOfFiles.length > 0) {
                        for (File tf : listOfFiles) {
                            recoverTempFiles(tf.getAbsolutePath());
                        }
                    }
                } else {
                    // Only files that CommonUtils reports as encrypted are rewritten; all others
                    // are left untouched.
                    if(CommonUtils.isEncryptedFile(f.getAbsolutePath())) {
                        File tf = new File(f.getAbsolutePath() + ".temp");
                        File lnf = new File(f.getAbsolutePath() + ".len");
                        File tlnf = new File(f.getAbsolutePath() + ".temp" + ".len");
                        File orgf = new File(f.getAbsolutePath());
                        boolean copy = copyToFile(f.getAbsolutePath(), tf.getAbsolutePath());
                        if (copy) {
                            // The original is deleted before the rename because File.renameTo can
                            // fail on some platforms when the target already exists.
                            f.delete();
                            tf.renameTo(orgf);
                            // The .temp.len side file replaces .len only when the copy produced
                            // one; otherwise the existing .len stays.
                            if(tlnf.exists())
                                tlnf.renameTo(lnf);
                        }
                        else {
                            //Copy failed: keep the original file and delete the temp file.
                            CommonUtils.deleteRecursively(tf.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns every file and directory below rootpath: first all direct children, then each
     * subdirectory's own recursive list in listing order. rootpath must name a readable directory
     * so that listFiles returns an array.
     */
    public static List listFilesRecursive(String rootpath) {
        File file = new File(rootpath);
        List<File> filelist = new ArrayList<>();

        File[] listOfFiles = file.listFiles();
        filelist.addAll(Arrays.asList(listOfFiles));
        for (File tfile : listOfFiles) {
            if (!tfile.isFile()) {
                if(tfile.isDirectory())
                    filelist.addAll(listFilesRecursive(tfile.getAbsolutePath()));
            }
        }
        return filelist;
    }

    /**
     * Encodes each non-empty segment after the matched root, and empty segments keep their slash.
     * Example with documentroot "/r": "/r/x/y" leaves "/x/y", which splits to ["", "x", "y"] and
     * builds "/E(x)/E(y)/". The last slash is dropped and the root prefixed, giving
     * "/r/E(x)/E(y)". Paths of one character or less come back unchanged.
     */
    public static String encodePath(String path) {
        String fpath = "";
        String ipath = "";

        if (path.length() <= 1)
            return path;
        path = CommonUtils.normalizeSeparators(path);

        //To encode every directory and file
        try {
            // documentroot is checked before sdcarddocumentroot, so a path that starts with both
            // is treated as under documentroot.
            if(path.startsWith(settings.getValue("documentroot"))) {
                ipath = path.replace(settings.getValue("documentroot"), "");
            } else if(path.startsWith(settings.getValue("sdcarddocumentroot"))) {
                ipath = path.replace(settings.getValue("sdcarddocumentroot"), "");
            } else
                ipath = path;

            String paths[] = ipath.split("/");
            for(int i = 0; i < paths.length; i++) {
                if(paths[i].length() > 0) {
                    fpath = fpath + AuthUrlBuilder.encodeSegment(paths[i]) + "/";
                } else
                    fpath = fpath + "/";
            }
            // Drops the slash added after the final segment. An exception midway leaves fpath
            // partly built, and the root is still prepended below.
            fpath = fpath.substring(0, fpath.lastIndexOf("/"));
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(ex.getMessage());
        }

        if(path.startsWith(settings.getValue("documentroot"))) {
            fpath = settings.getValue("documentroot") + fpath;
        } else if(path.startsWith(settings.getValue("sdcarddocumentroot"))) {
            fpath = settings.getValue("sdcarddocumentroot") + fpath;
        }

        return fpath;
    }

    /**
     * Uses the same segment encoding as encodePath, but returns the normalized path unchanged when
     * CommonUtils.needsPathEncoding reports no encoding is needed; relocateFile compares this
     * result with its folder to detect that case.
     */
    public static String encodePathForFile(String path) {
        String fpath = "";
        String ipath = "";
        String filename = "";

        if (path.length() <= 1)
            return path;
        path = CommonUtils.normalizeSeparators(path);

        if(!CommonUtils.needsPathEncoding(path))
            return path;

        //To encode every directory and file
        try {
            File f = new File(path);
            if ((path.lastIndexOf("/") > 0) && path.contains(".") && f.isFile()) {
                filename = path.substring(path.lastIndexOf("/"));
            } else {
                filename = "";
            }

            if(path.startsWith(settings.getValue("documentroot"))) {
                ipath = path.replace(settings.getValue("documentroot"), "");
            } else if(path.startsWith(settings.getValue("sdcarddocumentroot"))) {
                ipath = path.replace(settings.getValue("sdcarddocumentroot"), "");
            } else
                ipath = path;

            String paths[] = ipath.split("/");
            for(int i = 0; i < paths.length; i++) {
                if(paths[i].length() > 0) {
                    paths[i] = AuthUrlBuilder.encodeSegment(paths[i]);
                    fpath = fpath + paths[i] + "/";
                } else
                    fpath = fpath + "/";
            }
            fpath = fpath.substring(0, fpath.lastIndexOf("/"));
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(ex.getMessage());
        }

        if(filename != null && !(filename.contains("&iqp=true")) && !(filename.contains("?iqp=true"))) {
            // the file name needs no further handling
        }


        if(path.startsWith(settings.getValue("documentroot"))) {
            fpath = settings.getValue("documentroot") + fpath;
        } else if(path.startsWith(settings.getValue("sdcarddocumentroot"))) {
            fpath = settings.getValue("sdcarddocumentroot") + fpath;
        }

        return fpath;
    }

    /**
     * Strips either root from the normalized path, then looks first under documentroot and then
     * under sdcarddocumentroot. When neither exists it returns the documentroot candidate, so the
     * result is never null and callers must check exists() themselves.
     */
    public static File resolveFile(String filepath) {
        filepath = CommonUtils.normalizeSeparators(filepath);
        String purePath = filepath.replace(settings.getValue("sdcarddocumentroot"), "");
        purePath = purePath.replace(settings.getValue("documentroot"), "");
        filepath = settings.getValue("documentroot") + purePath;
        File encf = new File(filepath);
        File decf = new File(filepath);
        if(encf.exists()) {
            return encf;
        } else {
            purePath = filepath;
            purePath = purePath.replace(settings.getValue("sdcarddocumentroot"), "");
            purePath = purePath.replace(settings.getValue("documentroot"), "");
            filepath = settings.getValue("sdcarddocumentroot") + purePath;
            File encsf = new File(filepath);
            if(encsf.exists()) {
                return encsf;
            }
            else
                return decf;
        }
    }

    /**
     * Expects a zip archive. After extraction the archive itself is deleted, whether or not
     * unzipping succeeded.
     */
    public static void relocateFile(String decfilepath) {
        File tempFile = new File(decfilepath);
        if(!tempFile.exists())
            return;
        // Falls back to "/" when the platform separator is absent or appears only at the start, so
        // that folder becomes the archive's parent directory.
        int lastSeparatorIndex = decfilepath.lastIndexOf(File.separator);
        if(lastSeparatorIndex < 1)
            lastSeparatorIndex = decfilepath.lastIndexOf("/");
        String folder = decfilepath.substring(0, lastSeparatorIndex);
        boolean result = unzipFile(decfilepath, folder);
        // The length is read before the archive is deleted, because File.length returns 0 for a
        // missing file.
        long archiveLength = tempFile.length();
        CommonUtils.deleteRecursively(decfilepath);
        if(result) {
            recoverTempFiles(folder);
            File lnf = new File(decfilepath + ".len");
            // createFile leaves an existing .len in place, and writeStringToFile is called with
            // true, which opens in append mode, so the length is added after any earlier contents.
            createFile(lnf.getAbsolutePath());
            if (lnf.exists()) {
                String flen = "" + archiveLength;
                writeStringToFile(lnf.getAbsolutePath(), flen, true);
            }
        }

        // The parent of decfilepath is the extraction folder, so the relocation target is that
        // folder under its encoded path.
        String encpath = encodePathForFile(new File(decfilepath).getParent());
        // Without path encoding the target is the folder itself, which must not be cleared.
        if (encpath.equals(folder))
            return;
        // Clears any earlier copy at the target so stale entries do not survive. The parents are
        // then created because copyDirectory makes only one level.
        CommonUtils.deleteRecursively(encpath);
        createParentDirectories(encpath);
        copy(new File(folder), new File(encpath));
        // Sizes are compared before names are encoded, because sameSizes looks up children by
        // their original names.
        boolean copied = sameSizes(new File(folder), new File(encpath));
        // Entries in the copy are renamed only when the PATH_ENCODE setting parses as true; a
        // missing or other value leaves the plain names.
        if (Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE")))
            encodeDirectory(new File(encpath));
        // The source folder is removed only after a matching copy, so a failed copy leaves the
        // extracted data where it was.
        if (copied)
            CommonUtils.deleteRecursively(folder);
    }

    /**
     * Runs only for paths that need encoding. It copies the file or tree to its encoded path,
     * encodes the names inside, then deletes the source once the copy matches it. All exceptions
     * are ignored.
     */
    public static void relocateEncodedFile(String encfilepath) {
        try {
            if (CommonUtils.needsPathEncoding(encfilepath)) {
                String encpath = encodePathForFile(encfilepath);
                CommonUtils.deleteRecursively(encpath);
                createParentDirectories(encpath);
                copy(new File(encfilepath), new File(encpath));
                boolean copied = sameSizes(new File(encfilepath), new File(encpath));
                // Runs after the size check for the same reason as in relocateFile: sameSizes
                // matches entries by their unencoded names.
                encodeDirectory(new File(encpath));
                if (copied)
                    CommonUtils.deleteRecursively(encfilepath);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Compares recursively by name. Every entry of src must exist in des as the same kind, and
     * files must have equal length; extra entries in des are ignored. A src that cannot be listed,
     * or a des that is not a directory, fails the check.
     */
    private static boolean sameSizes(File src, File des) {
        if (src.isDirectory()) {
            String[] children = src.list();
            if (children == null || !des.isDirectory())
                return false;
            for (String child : children) {
                if (!sameSizes(new File(src, child), new File(des, child)))
                    return false;
            }
            return true;
        }
        return des.isFile() && des.length() == src.length();
    }

    /**
     * Decodes with the platform default charset in 1024-char chunks until read returns -1. The
     * stream is closed on every path. On failure the partial text is discarded and an empty string
     * is returned, so an empty result does not tell an empty stream from an error.
     */
    public static String readStreamToString(InputStream in) {
        BufferedReader rdr = null;

        StringBuilder sb = new StringBuilder();
        try {
            rdr = new BufferedReader(new InputStreamReader(in));
            int len;
            char[] tmp = new char[1024];
            do {
                len = rdr.read(tmp, 0, 1024);
                if (len > 0)
                    sb.append(tmp, 0, len);
            } while (len >= 0);

            if (in != null)
                in.close();

            return sb.toString();
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("file to string to data convestion failed" + ex.getMessage());
        } finally {
            try {
                if (rdr != null)
                    rdr.close();
                if (in != null)
                    in.close();
            } catch (Exception ex) {
                LogHolder.getLogger().getLogger().logError("file to string to data convestion failed" + ex.getMessage());
            }
        }
        return "";
    }

    /**
     * Uses the same reading loop as readStreamToString; a missing file returns an empty string
     * without logging.
     */
    public static String readFileToString(String path) {
        File file = new File(path);
        InputStream is = null;
        BufferedReader rdr = null;

        StringBuilder sb = new StringBuilder();

        try {
            if (!file.exists()) {
                return "";
            }

            is = new FileInputStream(file);
            rdr = new BufferedReader(new InputStreamReader(is));

            int len;
            char[] tmp = new char[1024];
            do {
                len = rdr.read(tmp, 0, 1024);
                if (len > 0)
                    sb.append(tmp, 0, len);
            } while (len >= 0);

            is.close();
            return sb.toString();
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("file to string to data convestion failed" + ex.getMessage());
        } finally {
            try {
                if (rdr != null)
                    rdr.close();
                if (is != null)
                    is.close();
            } catch (Exception ex) {
                LogHolder.getLogger().getLogger().logError("file to string to data convestion failed" + ex.getMessage());
            }
        }
        return "";
    }

    /**
     * Each directory is renamed first and then walked under its new name, using the File that
     * renameToEncoded returns. The directory passed in keeps its own name; only the entries inside
     * it are renamed.
     */
    public static void encodeDirectory(File dir) {
        File[] listOfFiles = dir.listFiles();
        if (listOfFiles != null) {
            for (File f : listOfFiles) {
                if(f.isDirectory())
                    encodeDirectory(renameToEncoded(f));
                else
                    renameToEncoded(f);
            }
        }
    }

    /**
     * Builds the target as parent + "/" + encoded name, deletes whatever sits there, then renames.
     * The new File is returned whether or not the rename succeeded, so callers get the intended
     * name.
     */
    public static File renameToEncoded(File file) {
        String eName = AuthUrlBuilder.encodeSegment(file.getName());
        String f2str = file.getParent() + "/" + eName;
        File f2 = new File(f2str);
        f2.delete();
        file.renameTo(f2);
        return f2;
    }

    /**
     * Extracts each entry under targetDir, creating that directory if needed. Returns true once
     * the stream ends, including when entries were skipped, and false after any IOException.
     */
    public static boolean unzip(InputStream is, String targetDir) {
        boolean result = true;
        File target = new File(targetDir);
        if (!target.exists()) {
            target.mkdirs();
        }

        byte[] buf = new byte[8192];
        List<String> extractedFiles = new ArrayList<String>();
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(is);
            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                // entry.getName() may contain "../" parts. The canonical check that follows
                // requires the result to lie strictly inside target, and the trailing separator
                // stops a sibling such as "/t2" from matching "/t".
                String filePath = target + File.separator + entry.getName();
                // skip entries that would be written outside the target directory
                if (!new File(filePath).getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    // ZipEntry.isDirectory means the name ends in "/", so the last segment is just
                    // "/" and createParentDirectories creates the full path even if a folder name
                    // contains a dot.
                    createParentDirectories(filePath);
                } else {
                    new File(filePath).getParentFile().mkdirs();
                    // Bytes go to a ".part" file first and are renamed only after that stream
                    // closes, so a final name never holds half-written data.
                    File tempfile = new File(filePath + ".part");
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempfile))) {
                        int len;
                        // read returns -1 at the end of the current entry, which ends this loop.
                        while ((len = zipInputStream.read(buf)) > 0) {
                            bos.write(buf, 0, len);
                        }
                    }
                    tempfile.renameTo(new File(filePath));
                    extractedFiles.add(filePath);
                }
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            // On failure, ".part" files left for the recorded paths are removed and false is
            // returned. Files already renamed to their final names stay on disk.
            LogHolder.getLogger().getLogger().logError(tag + "Unzip failed" + e.getMessage());

            for (String filename : extractedFiles) {
                File extractedFile = new File(filename + ".part");
                if(extractedFile.exists())
                    extractedFile.delete();
            }
            result = false;
        } finally {
            if (zipInputStream != null) {
                try {
                    // Closing the ZipInputStream also closes the stream passed in.
                    zipInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Opens the archive and hands the stream to unzip, which closes it; a file that cannot be
     * opened gives false.
     */
    public static boolean unzipFile(String filepath, String targetDir) {
        boolean result = false;

        try {
            InputStream in = new FileInputStream(filepath);
            result = unzip(in, targetDir);
        } catch(Exception ex) {
            LogHolder.getLogger().getLogger().logError(tag + "Unzip failed" + ex.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Writes the string's bytes, in the platform default charset, to os in 1 KB chunks and then
     * closes os. True means every byte was written and the stream closed. os is closed here, so
     * callers must not use it afterwards.
     */
    public static boolean writeStringToStream(OutputStream os, String sb, boolean isBase64) {
        boolean result = false;
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(sb.getBytes());

            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            is.close();
            os.close();

            LogHolder.getLogger().getLogger().logInfo("File is copied successful!");
            result = true;
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(tag + " Write file failure " + ex.getMessage());
            result = false;
        }
        finally{
            try {
                if(os != null) {
                    os.close();
                    is.close();
                }
            } catch (Exception ex1) {
                result = false;
            }
        }
        return result;
    }

    /**
     * isBase64 is passed as FileOutputStream's append flag: true appends to an existing file and
     * false truncates it. Bytes use the platform default charset, and false is returned if
     * opening, writing or closing fails.
     */
    public static boolean writeStringToFile(String filepath, String sb, boolean isBase64) {
        boolean result = false;

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(filepath, isBase64);
            os.write(sb.getBytes());
            result = true;
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(tag + " Write file failure " + ex.getMessage());
            result = false;
        }
        finally{
            try {
                if(os != null) {
                    os.close();
                }
            } catch (Exception ex1) {
                result = false;
            }
        }
        return result;
    }
}
