/*
 * Wraps file I/O for the telemetry service in static helpers that catch most failures and report
 * them through logging and a boolean, null or empty result rather than exceptions. Readers and
 * writers come in two families: ones keyed by a bare name inside the app's private files directory
 * via Context, and ones taking an absolute path. Text reads of absolute paths go through one
 * line-based reader, which falls back to running cat when normal reading fails. Byte helpers
 * produce hex SHA-256 and MD5 digests, and directory helpers create or recursively delete trees.
 */
package com.qualcomm.qti.qms.service.telemetry.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Simple Utility Class for reading/writing important info to files
 */

public final class FileUtils {

    private static final String LOGTAG = "TELEMETRY_FILE_UTILS";

    /**
     * Prevent instantiation
     */
    private FileUtils() {
    }

    /**
     * Write byte array to file under files directory where app is installed
     * (only).
     *
     * @param context  Context needed to retrieve path for the private files
     *                 directory
     * @param filePath path relative to the files directory where app is
     *                 installed (only). will not create directories.
     * @param bytes    bytes to be written
     */
    public static void saveFile(Context context, String filePath,
                                byte[] bytes) {
        // openFileOutput with MODE_PRIVATE creates or truncates the file in the app's files
        // directory. Any failure is only logged, including a name with a path separator, which
        // openFileOutput rejects, so callers cannot tell whether the write happened.
        try (FileOutputStream outStream = context.openFileOutput(filePath,
                Context.MODE_PRIVATE)) {
            outStream.write(bytes);
        } catch (Exception e) {
            Log.e(LOGTAG, e.toString());
        }
    }

    /**
     * Write string to file
     *
     * @param absFilename path to the file. will not create directories.
     * @param content     string to be written to file
     * @return true if it succeeded, false otherwise
     */
    public static boolean writeFile(String absFilename, String content) {
        // getBytes uses the platform default charset, so the bytes on disk follow that encoding.
        return writeFile(absFilename, content.getBytes());
    }

    /**
     * Answers true only when the files directory is available and a file with this fixed name
     * exists inside it. The getFilesDir check makes a missing directory answer false before the
     * name is resolved.
     */
    public static boolean hasDebugConfig(Context context) {
        File appDir = context.getFilesDir();
        if (appDir == null) {
            return false;
        }
        File file = context.getFileStreamPath("DebugConfigv2.json");
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Write data to file
     *
     * @param absFilename path to the file. will not create directories.
     * @param data        byte array to be written
     * @return true if it succeeded, false otherwise
     */
    public static boolean writeFile(final String absFilename,
                                    final byte[] data) {
        // FileOutputStream truncates an existing file. It throws FileNotFoundException when
        // the parent directory is missing or the path is a directory, and that lands in the
        // first catch.
        try (FileOutputStream outputStream = new FileOutputStream(absFilename)) {
            outputStream.write(data);
            return true;
        } catch (FileNotFoundException e) {
            Log.e(LOGTAG, "Error opening file for writing '" + absFilename + "': " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOGTAG, "Error writing to '" + absFilename + "': " + e.getMessage());
        }
        return false;
    }

    /**
     * Write Bitmap to a PNG file
     *
     * @param absFilename path to the file. will not create directories.
     * @param bmp         Bitmap to write
     * @return true if saved successfully, false otherwise
     */
    public static boolean writePngFile(final String absFilename,
                                       final Bitmap bmp) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(absFilename)) {
            // The result is whatever compress reports; an exception from opening the stream or
            // from compressing gives false.
            return bmp.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
        } catch (Exception ex) {
            Log.e(LOGTAG, "Error compressing the Bitmap to '" + absFilename + "': " + ex.getMessage());
            return false;
        }
    }

    /**
     * Write string to app's files folder
     *
     * @param context  Context needed to retrieve path for the files directory
     * @param filename path relative to the files directory where app is
     *                 installed(only). will not create directories.
     * @param content  string to be written to file
     * @return true if it succeeded, false otherwise
     */
    public static boolean writePackageFile(Context context, String filename,
                                           String content) {
        // Encodes with the platform default charset and delegates to the byte variant, which
        // reports success.
        return writePackageFile(context, filename, content.getBytes());
    }

    /**
     * Write data to app's files folder
     *
     * @param context  Context needed to retrieve path for the files directory
     * @param filename path relative to the files directory where app is
     *                 installed(only). will not create directories.
     * @param data     contents to be written to file
     * @return true if it succeeded, false otherwise
     */
    public static boolean writePackageFile(Context context, String filename,
                                           byte[] data) {
        // Same private-mode write as saveFile, but the outcome is reported as a boolean
        // instead of being dropped.
        try (FileOutputStream outputStream = context.openFileOutput(filename,
                Context.MODE_PRIVATE)) {
            outputStream.write(data);
            return true;
        } catch (Exception ex) {
            Log.e(LOGTAG, "Error writing '" + filename + "' to data dir: "
                    + ex.getMessage());
            return false;
        }
    }

    /**
     * Write Bitmap as PNG to app's files folder
     *
     * @param context  Context needed to retrieve path for the files directory
     * @param filename path relative to the files directory where app is
     *                 installed(only). will not create directories.
     * @param bmp      Bitmap to write
     * @return true if saved successfully, false otherwise
     */
    public static boolean writePackagePngFile(Context context,
                                              String filename, final Bitmap bmp) {
        try (FileOutputStream fileOutputStream = context.openFileOutput(filename,
                Context.MODE_PRIVATE)) {
            // The boolean comes straight from compress, and a failure to open the private file
            // gives false.
            return bmp.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
        } catch (Exception ex) {
            Log.e(LOGTAG, "Error compressing the Bitmap to '" + filename + "': " + ex.getMessage());
            return false;
        }
    }

    /**
     * Read file from files folder where app is installed (only)
     *
     * @param context  Context needed to retrieve path for the private files
     *                 directory
     * @param filePath path to the file you read. will not retrieve directories.
     * @return byte array with data read, or null if failure
     */
    public static byte[] readBinaryAppDataFile(Context context, String filePath) {
        FileInputStream inputStream = null;
        byte[] bytes = null;
        try {
            // The name is resolved inside the private files directory and the stream is handed to
            // readBinaryFromInputStream. A null result means a missing or unreadable file, while
            // an empty file yields a zero-length array.
            inputStream = context.openFileInput(filePath);
            bytes = readBinaryFromInputStream(inputStream);
        } catch (FileNotFoundException e) {
            Log.d(LOGTAG, "Can't read from unexisting file '" + filePath + "'");
        } catch (IOException e) {
            Log.d(LOGTAG, "Error reading from file '" + filePath + "'");
        } finally {
            // Closing in finally releases the stream whether reading succeeded or threw.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Log.e(LOGTAG, "Error closing '" + filePath + "'");
                }
            }
        }
        return bytes;
    }


    /**
     * Returns the lowercase hex SHA-256 digest, 64 characters for the 32-byte digest, or null for
     * null input.
     */
    public static String getSha256ofBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] mdbytes = md.digest(bytes);

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so a byte of -1 becomes 255
                // and prints as "ff" rather than a negative value.
                int value = (int) mdbytes[i] & 0xFF;
                // Pads single-digit values with a leading zero so every byte takes two characters:
                // 10 prints as "0a", which keeps the string at a fixed length.
                if (Integer.toHexString(value).length() == 1)
                    hexString.append(Integer.toHexString(0));
                hexString.append(Integer.toHexString(value));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            Log.d(LOGTAG, "Error getting checksum: No SHA256 algorithm");
            return null;
        }
    }

    /**
     * Applies the same hex encoding as getSha256ofBytes to an MD5 digest, giving 32 characters for
     * the 16-byte result, or null for null input.
     */
    public static String getMd5ofBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] mdbytes = md.digest(bytes);

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                int value = (int) mdbytes[i] & 0xFF;
                if (Integer.toHexString(value).length() == 1)
                    hexString.append(Integer.toHexString(0));
                hexString.append(Integer.toHexString(value));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            Log.d(LOGTAG, "Error getting checksum: No MD5 algorithm");
            return null;
        }
    }

    /**
     * Read file from files folder where app is installed (only)
     *
     * @param context  Context needed to retrieve path for the private files
     *                 directory
     * @param filePath path to the file you read. will not retrieve directories.
     * @return string with file's content, empty or partial on failure
     */
    public static String readAppDataFile(Context context, String filePath) {
        StringBuilder fileContent = new StringBuilder();
        FileInputStream inputStream = null;

        try {
            // Text is built from 1024-byte chunks, each decoded with the platform default charset.
            // A failure midway keeps whatever was appended so far, so callers may get empty or
            // partial text but never null.
            inputStream = context.openFileInput(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while (-1 != (len = inputStream.read(buffer))) {
                fileContent.append(new String(buffer, 0, len));
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            Log.d(LOGTAG, "Can't read from unexisting file '" + filePath + "'");
        } catch (Exception e) {
            Log.e(LOGTAG, "Error reading from '" + filePath + "'");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Log.e(LOGTAG, "Error closing '" + filePath + "'");
                }
            }
        }

        return fileContent.toString();
    }

    /**
     * Check for existence of file in files folder where app is installed (only)
     *
     * @param context  Context needed to retrieve path for the private files
     *                 directory
     * @param filePath path to the file you read. will not retrieve directories.
     * @return true if the file exists
     */
    public static boolean existsAppDataFile(Context context, String filePath) {
        try {
            // Opening succeeds only when the file exists in the private files directory and can be
            // read. Any exception answers false, and the stream is closed at once because only the
            // open matters.
            FileInputStream inputStream = context.openFileInput(filePath);

            if (inputStream == null) {
                return false;
            }

            inputStream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Delete file from files folder where app is installed (only)
     *
     * @param context  Context needed to retrieve path for the private files
     *                 directory
     * @param filePath path to the file you read. will not retrieve directories.
     */
    public static void deleteAppDataFile(Context context, String filePath) {
        // Context.deleteFile reports whether anything was deleted, but that result is dropped
        // here.
        context.deleteFile(filePath);
    }

    /**
     * Read file content from assets
     *
     * @param context Context needed to retrieve path for the assets directory
     * @return string with file's content, or null if it can't be read
     */
    public static String readAssetsTextFile(Context context, String filename) {
        // Any IOException, such as a missing asset, yields null; the opened stream is read by
        // readFromInputStream and closed here.
        try (InputStream inputStream = context.getAssets().open(filename)) {
            return readFromInputStream(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the stream line by line and joins the lines with no separator between them, so "a\nb"
     * comes back as "ab". I/O errors propagate to the caller.
     */
    public static String readFromInputStream(InputStream inputStream)
            throws IOException {
        StringBuilder textFileStrBuilder = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(
                inputStream));

        String line;
        while ((line = br.readLine()) != null) {
            textFileStrBuilder.append(line);
        }

        return textFileStrBuilder.toString();
    }

    /**
     * Copies the whole stream into memory with 2048-byte reads until read returns -1; a
     * zero-length read just loops again. IOException propagates, and the caller keeps ownership of
     * the stream.
     */
    public static byte[] readBinaryFromInputStream(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024 * 2;
        byte[] buffer = new byte[bufferSize];

        int len;
        while ((len = inputStream.read(buffer)) >= 0) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    //
    // Reads
    //

    public static int readInternalInfoIntIgnoreMissing(String filePath) {
        // The content arrives trimmed, so a file holding "42\n" gives 42. A missing file yields an
        // empty string whose parse throws, and that case, like any non-numeric content, returns 0.
        // Not-found warnings are suppressed.
        try {
            String val = performTextFileRead(filePath, false, false);
            return Integer.parseInt(val);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the whole file, keeping empty lines, and logs a warning if it is missing.
     */
    public static String readInternalInfo(String filePath) {
        boolean trimEmptyLines = false;
        boolean logErrors = true;
        return performTextFileRead(filePath, trimEmptyLines, logErrors);
    }

    public static String readInternalInfo(String filePath, boolean trimEmptyLines) {
        boolean logErrors = true;
        return performTextFileRead(filePath, trimEmptyLines, logErrors);
    }

    public static String readInternalInfoIgnoreMissing(String filePath, boolean trimEmptyLines) {
        // Only the not-found warning is silenced; other read errors are still logged by
        // performTextFileRead.
        boolean logErrors = false;
        return performTextFileRead(filePath, trimEmptyLines, logErrors);
    }

    /**
     * Each kept line is appended with a newline, and the final trim removes the last one along
     * with outer whitespace. Lines "a", "", "b" give "a\nb" with trimEmptyLines and "a\n\nb"
     * without. Only zero-length lines count as empty, so a line of spaces is kept.
     */
    private static String performTextFileRead(String filePath, boolean trimEmptyLines, boolean logMissing) {
        StringBuilder fileContent = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = br.readLine()) != null) {
                if (!trimEmptyLines || line.length() > 0) {
                    fileContent.append(line);
                    fileContent.append('\n');
                }
            }
        } catch (FileNotFoundException e) {
            // FileReader raises FileNotFoundException for any file it cannot open, whether missing
            // or not permitted. Both cases return an empty string, and logMissing only controls
            // this warning.
            if (logMissing) {
                Log.w(LOGTAG, "File not found for reading: '" + filePath + "'");
            }
        } catch (Exception ex) {
            Log.w(LOGTAG, "Error reading from '" + filePath + "'");
            // Any other failure while reading falls back to cat. Its result replaces the lines
            // already gathered rather than adding to them.
            String content = performRead_Compat(filePath, trimEmptyLines);
            fileContent = new StringBuilder().append(content);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fileContent.toString().trim();
    }

    /**
     * Runs cat with the path as a separate argument, with no shell, and reads its standard output
     * using the same empty-line filter and trim as performTextFileRead. An IOException, such as
     * cat failing to start, leaves the text gathered so far, possibly empty.
     */
    private static String performRead_Compat(String filePath, boolean trimEmptyLines) {
        StringBuilder fileContent = new StringBuilder();
        try {

            String[] args = new String[]{"/system/bin/cat", filePath};


            Process process = new ProcessBuilder(args).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;

            while ((line = reader.readLine()) != null) {
                // Same test as in performTextFileRead: keep every line unless trimming is on and
                // the line is empty.
                if ((trimEmptyLines && line.length() != 0) || !trimEmptyLines) {
                    fileContent.append(line);
                    fileContent.append('\n');
                }
            }

            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return fileContent.toString().trim();
    }

    /**
     * Loads the raw resource string from a raw or xml resource
     *
     * @param rawResource Identifier for the desired raw resource
     * @param context     Context needed to access the resources
     * @return The resource content as a String
     */
    public static String readRawResourceString(int rawResource,
                                               Context context) {
        // openRawResource runs before the try, so an unknown id throws straight to the caller.
        // Errors while reading are logged, and the text read so far is returned.
        InputStream inputStream = context.getResources().openRawResource(
                rawResource);

        StringWriter writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            // Decodes as UTF-8 regardless of the platform default, unlike the default-charset
            // readers above.
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, ex.getMessage());
        }

        // Close resources
        try {
            inputStream.close();
        } catch (IOException e) {
        }

        return writer.toString();
    }

    public static boolean mkDirs(String locationPath) {
        File f = new File(locationPath);
        // File.mkdirs also returns false when the directory already exists, so false here does not
        // always mean failure; mkDirsReliably treats that case as success.
        return f.mkdirs();
    }

    /**
     * Answers true only if the path ends up as a directory, whether created now or already
     * present. A failed creation, or a regular file at the path, gives false with a warning.
     */
    public static boolean mkDirsReliably(String path) {
        final boolean result;
        File file = new File(path);
        if (!file.exists()) {
            result = file.mkdirs();
            if (!result) {
                Log.w(LOGTAG, "problem creating folder: " + path);
                return false;
            }
        }
        if (file.isDirectory()) {

            return true;

        }
        Log.w(LOGTAG, "not a folder: " + path);
        return false;
    }


    /**
     * Works depth-first, removing children before their directory, because a non-empty directory
     * cannot be deleted. Throws FileNotFoundException when the path does not exist.
     */
    private static boolean deleteRecursive(String filePath) throws FileNotFoundException {
        final File fileOrDirectory = new File(filePath);
        if (!fileOrDirectory.exists()) {
            throw new FileNotFoundException(fileOrDirectory.getAbsolutePath());
        }
        boolean deleted = true;
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                // The && short-circuits, so after the first failed child the remaining children
                // are not attempted and the directory itself is kept.
                deleted = deleted && deleteRecursive(child.getAbsolutePath());
            }
        }
        return deleted && fileOrDirectory.delete();
    }

    /**
     * Empties a directory but keeps the directory itself. listFiles returns null for a missing
     * path or a non-directory, and then nothing happens. Each entry's deletion result is ignored,
     * and an entry that vanishes after listing makes deleteRecursive throw out of here.
     */
    public static void deleteAllUnderPathIfPossible(String directoryPath) throws FileNotFoundException {
        File file = new File(directoryPath);
        final File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteRecursive(f.getAbsolutePath());
            }
        }
    }

    public static boolean deleteAbsFile(String absPath) {
        File file = new File(absPath);
        // A missing file counts as success, so deleting the same path again still returns true.
        if (file.exists()) {
            return file.delete();
        }

        return true;
    }

    public static boolean existsAbsFile(String absPath) {
        // A null path or one shorter than two characters answers false without touching the
        // filesystem.
        if (absPath != null && absPath.length() >= 2) {
            return (new File(absPath)).exists();
        }
        return false;
    }
}
