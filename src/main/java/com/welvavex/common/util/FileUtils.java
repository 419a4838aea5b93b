package com.welvavex.common.util;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.util.android.FileErrorCode;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

/**
 * File operations shared by the platforms; one instance, installed with setInstance, also does
 * the platform-specific ones. FILE_NOT_FOUND is the result of any file that cannot be found, read,
 * written or deleted.
 */
public abstract class FileUtils {

    /**
     * Outcome of moveFileWithStatus.
     */
    public enum FileMoveStatus {
        MOVED,
        FILE_LOCKED,
        ERROR
    }

    private static final int CHUNK_SIZE_BYTES = 16384;

    private static FileUtils instance;

    public static FileUtils getInstance() {
        return instance;
    }

    public static void setInstance(FileUtils fileUtils) {
        instance = fileUtils;
    }

    /**
     * Free space for this program on the volume of dir.
     */
    public abstract long getRemainingSpaceBytes(File dir);

    public abstract long getTotalSpaceBytes(File dir);

    /**
     * Moves source to target, replacing target.
     */
    public abstract FileMoveStatus moveFileWithStatus(File source, File target);

    /**
     * Deletes the file, or the directory with everything in it. A file that does not exist counts
     * as deleted.
     */
    public FileErrorCode delete(File file) {
        if (file.isDirectory()) {
            FileErrorCode result = delete(file, pathname -> true);
            if (result != FileErrorCode.SUCCESS) {
                return result;
            }
        }
        if (file.exists() && !file.delete()) {
            LogUtils.w("Unable to delete '" + file + "'");
            return FileErrorCode.FILE_NOT_FOUND;
        }
        return FileErrorCode.SUCCESS;
    }

    /**
     * Deletes what the filter accepts in the directory (each accepted directory with everything in
     * it), keeping the directory itself. A directory that does not exist has nothing to delete.
     */
    public FileErrorCode delete(File directory, FileFilter filter) {
        File[] children = directory.listFiles(filter);
        if (children == null) {
            return directory.exists() ? FileErrorCode.FILE_NOT_FOUND : FileErrorCode.SUCCESS;
        }
        FileErrorCode result = FileErrorCode.SUCCESS;
        for (File child : children) {
            if (delete(child) != FileErrorCode.SUCCESS) {
                result = FileErrorCode.FILE_NOT_FOUND;
            }
        }
        return result;
    }

    /**
     * Copies source to target. A copy of a file onto itself leaves it as it is.
     *
     * @param overwrite whether target is replaced; otherwise the copy is added to its end
     */
    public FileErrorCode copyFile(File source, File target, boolean overwrite,
                                  TaskCanceller taskCanceller, StreamProgressTracker streamProgressTracker) {
        InputStream in;
        try {
            // Writing would truncate the file before it is read
            if (target.exists() && Files.isSameFile(source.toPath(), target.toPath())) {
                return FileErrorCode.SUCCESS;
            }
            in = new FileInputStream(source);
        } catch (IOException e) {
            LogUtils.w("Unable to read '" + source + "': " + e.getMessage(), e);
            return FileErrorCode.FILE_NOT_FOUND;
        }
        return saveToFile(in, target, overwrite, false, taskCanceller, streamProgressTracker);
    }

    /**
     * Writes the stream to the file, creating its directory, then closes the stream.
     *
     * @param overwrite whether the file is replaced; otherwise the stream is added to its end
     * @param nomedia   whether the directory is marked (with a ".nomedia" file) so that media
     *                  scanners skip it
     * @return CANCELLED when the canceller stopped the copy, NETWORK_TIMEOUT when reading timed out
     */
    public FileErrorCode saveToFile(InputStream in, File file, boolean overwrite, boolean nomedia,
                                    TaskCanceller taskCanceller, StreamProgressTracker streamProgressTracker) {
        try (InputStream input = in) {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                LogUtils.w("Error from mkdirs() on " + dir);
            }
            if (nomedia && dir != null) {
                File noMediaFile = new File(dir, ".nomedia");
                if (!noMediaFile.exists() && !noMediaFile.createNewFile()) {
                    LogUtils.w("Unable to create '" + noMediaFile + "'");
                }
            }
            try (OutputStream out = new FileOutputStream(file, !overwrite)) {
                StreamUtils.copyStream(input, out, CHUNK_SIZE_BYTES, taskCanceller, streamProgressTracker);
            }
            if (taskCanceller != null && taskCanceller.isCancelled()) {
                return FileErrorCode.CANCELLED;
            }
            return FileErrorCode.SUCCESS;
        } catch (SocketTimeoutException e) {
            LogUtils.w("Timed out writing '" + file + "': " + e.getMessage(), e);
            return FileErrorCode.NETWORK_TIMEOUT;
        } catch (IOException e) {
            LogUtils.w("Unable to write '" + file + "': " + e.getMessage(), e);
            return FileErrorCode.FILE_NOT_FOUND;
        }
    }

    /**
     * The size for display, e.g. "1.5 MB".
     */
    public String getSizeDisplayText(long bytes) {
        return TextUtils.readableDataSize(bytes);
    }

    /**
     * The name without any directory part, e.g. "a.jpg" for "photos/a.jpg" or "C:\photos\a.jpg".
     */
    public String getUnqualifiedFilename(String name) {
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(separator + 1);
    }
}
