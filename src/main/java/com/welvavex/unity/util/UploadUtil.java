package com.welvavex.unity.util;

import android.widget.Toast;

import com.welvavex.common.Platform;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.FileUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.UploadFilesTask;
import com.welvavex.util.android.ui.UiMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * Class to handle uploading files
 *
 */
public class UploadUtil {

    /**
     * Folder under the internal document root; upload and clear treat every file in it as a
     * backup.
     */
    public static final String BACKUP_DIR = "backups";

    /**
     * Send the files with the specified credentials.
     * 
     * @param credentials the credentials to use when sending the files
     * @param includeAttachments if true, and attachments are available, they will be sent with the upload.
     * @param includeLatestBackupsOnly if true, only the latest backup is uploaded, otherwise all backups are.
     */
    public static void sendWithCredentials(final Credentials credentials, final boolean includeAttachments,
                                           final boolean includeLatestBackupsOnly) {

        // The finally block dismisses the progress shown below on every path, including each early
        // return.
        Platform.getInstance().background(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseUiUtils.getInstance()
                            .onTaskProgress(new Task.TaskProgress(Platform.getInstance().getString(R.string.ws_file_creating_backup), -1));

                    // Checked before createBackup so no backup is built when there is nowhere to
                    // send it.
                    String artifactsUrl = State.getInstance().getArtifactsServerUrl(null);
                    if (TextUtils.isEmpty(artifactsUrl)) {
                        LogUtils.e("Aborting file upload. Artifacts URL is not set");
                        return;
                    }

                    //backup
                    File latestBackup = createBackup(includeAttachments);

                    //create list to upload
                    List<File> files = new ArrayList<>();
                    long totalSize = 0;

                    if (includeLatestBackupsOnly) {
                        // File.length() is 0 for a missing file as well as an empty one, so this
                        // covers both.
                        if (latestBackup.length() > 0) {
                            LogUtils.i("Adding latest backup for upload: " + latestBackup.getAbsolutePath() + " size " + latestBackup.length());
                            files.add(latestBackup);
                            totalSize += latestBackup.length();
                        } else {
                            LogUtils.e("Failed to add latest backup file, this should never happen because we just created it!");
                            return;
                        }
                    } else {
                        // Get the list of zip backup files
                        File backupDir = getBackupDir();
                        // listFiles() returns null if the folder is missing or unreadable. Every
                        // non-empty file in it is sent, older backups included.
                        File[] backups = backupDir.listFiles();
                        if (backups != null && backups.length > 0) {
                            for (File f : backups) {
                                if (f.length() > 0) {
                                    LogUtils.i("Adding backup for upload: " + f.getAbsolutePath() + " size " + f.length());
                                    files.add(f);
                                    totalSize += f.length();
                                }
                            }
                        } else {
                            LogUtils.e("Failed to find backup dir, this should never happen because we just created a backup!");
                            return;
                        }
                    }

                    if (files.size() > 0) {
                        LogUtils.i("Launching new task to upload files: " + files.size() + " total size: " + totalSize);
                        Task<SimpleTaskResult> task = new UploadFilesTask(artifactsUrl, R.string.ws_file_upload_progress_message, files,
                                false, credentials, true);

                        // Called on the background thread; progress is dismissed in the finally
                        // block once this returns.
                        task.runSynchronously();
                    } else {
                        LogUtils.e("Failed to find any files to backup. Shouldn't happen because we just created a backup!");
                        return;
                    }
                } finally {
                    BaseUiUtils.getInstance().dismissProgress();
                }
            }
        });
    }

    /**
     * Called when the { @link UploadFilesTask} is invoked.
     * 
     * @param uploadFilesTask the upload task that reported progress or a result
     */
    public static void onUploadFilesTask(UploadFilesTask uploadFilesTask) {
        // Removed so EventBus does not redeliver this sticky event to later subscribers.
        EventBus.getDefault().removeStickyEvent(uploadFilesTask);

        // A null result means the task is still running and this event carries progress only.
        if (uploadFilesTask.getResult() != null) {
            BaseUiUtils.getInstance().dismissProgress();
            if (uploadFilesTask.getResult().isError()) {
                BaseUiUtils.getInstance().show(new DialogArgs<>(Platform.getInstance().getString(R.string.pr_send_failed_title),
                        Platform.getInstance().getString(R.string.pr_send_failed)).setError(true)
                        .setOkButtonText(Platform.getInstance().getString(R.string.dialog_ok)).setCancelable(false));
            } else {
                BaseUiUtils.getInstance().show(new DialogArgs<>(Platform.getInstance().getString(R.string.pr_send_successful_title),
                        Platform.getInstance().getString(R.string.pr_send_successful)).setError(false)
                        .setOkButtonText(Platform.getInstance().getString(R.string.dialog_ok)).setCancelable(false));
            }

            //Refresh the data prefs screen
            EventBus.getDefault().postSticky(new RefreshDataPrefsEvent());
        } else {
            Task.TaskProgress taskProgress = uploadFilesTask.getProgress();
            BaseUiUtils.getInstance().onTaskProgress(taskProgress);
        }
    }

    /**
     * Clear all the current backups.
     * 
     * @param showToast whether to show a confirmation toast
     *
     */
    public static void clearBackups(boolean showToast) {
        File backupDir = getBackupDir();
        File[] backups = backupDir.listFiles();
        // File.delete() fails on a non-empty folder; such failures are only logged. The toast and
        // refresh event follow either way.
        if (backups != null) {
            for (File f : backups) {
                if (!f.delete()) {
                    LogUtils.i("UploadUtil.clearBackups() -> Failed to delete file: " + f.getAbsolutePath());
                }
            }
        } else {
            LogUtils.i("Empty Backup Directory:" + backupDir);
        }

        if (showToast) {
            Platform.getInstance().showToast(R.string.pr_clear_backups_confirmation, Toast.LENGTH_SHORT);
        }

        EventBus.getDefault().postSticky(new RefreshDataPrefsEvent());
    }

    /**
     * Get the size of the backup dir in bytes.
     */
    public static long getBackupDirSize() {
        return getSize(getBackupDir());
    }

    /**
     * Get size of a file or directory in bytes.
     * 
     * @param f the file to check size on
     * @return size in bytes
     */
    public static long getSize(File f) {
        // A missing file or folder counts as 0 bytes.
        if (!f.exists()) {
            return 0;
        }

        if (f.isFile()) {
            return f.length();
        } else {
            //handle null if directory does not exist
            File[] files = f.listFiles();
            // listFiles() returns null for an unreadable folder, which then counts as 0.
            if (files == null) {
                return 0;
            }

            // Recursive sum: files of 100 and 250 bytes plus a subfolder holding a 50-byte file
            // give 400.
            long total = 0;
            for (File child : f.listFiles()) {
                total += getSize(child);
            }

            return total;
        }
    }

    /**
     * Not created here; callers must handle its absence.
     */
    public static File getBackupDir() {
        return new File(Platform.getInstance().getInternalDocumentRoot(), BACKUP_DIR);
    }

    /**
     * Backup important files into a zip file, return the file handle. This method must be called before upload/email so the files have a chance to
     * be uploaded/emailed. Generally this method will be called once just before the upload and email tasks are triggered.
     *
     */
    public static File createBackup() {
        return createBackup(false);
    }

    /**
     * Backup important files into a zip file, return the file handle. This method must be called before upload/email so the files have a chance to
     * be uploaded/emailed. Generally this method will be called once just before the upload and email tasks are triggered.
     *
     * @param attachments whether to include the attachments in the backup.
     *
     */
    public static File createBackup(boolean attachments) {

        // get the list of files to add to the zip file
        List<File> files = new ArrayList<>();

        // Add the non-empty SQLite database files to the backup
        files.addAll(getDatabases());

        // add the log files to the backup
        files.add(LogUtils.getLogFile());
        files.add(LogUtils.getADALLogFile());
        files.add(LogUtils.getBackupLogFile());
        files.add(LogUtils.getConsoleLogFile());
        files.add(LogUtils.getConsoleBackupFile());

        // add the attachments to the backup
        if (attachments) {
            files.addAll(getAttachments());
        }

        // setup directories for bak file creation
        File backupDir = getBackupDir();
        // Timestamp has second resolution ("yyyy-MM-dd-HH-mm-ss"), so two backups in the same
        // second share a name.
        String backupName = "bak-" + formatDate();
        File backupZipDir = new File(backupDir, backupName);
        // The zip sits beside the staging folder, named as that folder plus ".zip".
        File backupZipFile = new File(backupZipDir.getAbsolutePath() + ".zip");

        // copy files into backup directory
        for (File file : files) {
            // Missing and empty files are skipped, so an absent log file does no harm.
            if (file.exists() && file.length() != 0) {
                LogUtils.i("Copying file for backup: " + file.getAbsolutePath());
                // Sources are flattened by name, so files with the same name map to the same
                // destination path.
                File destinationFile = new File(backupZipDir, file.getName());
                FileUtils.getInstance().copyFile(file, destinationFile, false, null, null);
            }
        }

        // zip() empties and removes the staging folder as it goes; the delete below clears
        // whatever remains, even if zipping failed.
        zip(backupZipFile, backupZipDir, backupDir, backupName);

        FileUtils.getInstance().delete(backupZipDir);

        // Returned even when zipping failed, since zip() swallows errors; callers check length()
        // before use.
        return backupZipFile;
    }

    /**
     * Returns the files in the attachments directory. If the attachments directory does not exist or cannot be listed,
     * an empty list is returned.
     */
    public static List<File> getAttachments() {
        File attachmentsDir = State.getInstance().getAttachmentsDir();
        if (attachmentsDir.exists() && attachmentsDir.isDirectory()) {
            // Only regular files; subfolders are left out.
            File[] files = attachmentsDir.listFiles(File::isFile);
            if (files != null) {
                // Arrays.asList gives a fixed-size list, so callers must not add or remove
                // entries.
                return Arrays.asList(files);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Exports attachments to a folder for backup or to move to another application.
     */
    public static void exportAttachments() {
        File documentRoot = Platform.getInstance().getExternalDocumentRoot();
        File exportFolder = new File(documentRoot, "attachments");
        if (!exportFolder.exists()) {
            exportFolder.mkdirs();
        }

        int exportedAttachmentCount = 0;

        List<File> attachments = getAttachments();
        if (!attachments.isEmpty()) {
            Platform.getInstance().showToast("Exporting " + attachments.size() + " attachments...", Toast.LENGTH_LONG);

            for (File attachment : attachments) {
                File destination = new File(exportFolder, attachment.getName());
                // Skips copying a file onto itself when the attachments folder is the export
                // folder.
                if (attachment.isFile() && !attachment.equals(destination)) {
                    LogUtils.i("Export attachment to location: " + destination);
                    FileUtils.getInstance().copyFile(attachment, destination, true, null, null);
                    exportedAttachmentCount++;
                }
            }
        } else {
            Platform.getInstance().showToast("Could not find any attachments to export.", Toast.LENGTH_LONG);
        }

        // Always shown, including when the count is 0.
        Platform.getInstance().showToast("Exported " + exportedAttachmentCount + " attachments complete. ", Toast.LENGTH_LONG);
    }

    private static List<File> getDatabases() {
        List<File> files = new ArrayList<>();
        for (File file : DatabaseManager.getInstance().getDatabaseFiles()) {
            // Missing or empty database files are left out of the backup.
            if (file.exists() && file.length() != 0) {
                LogUtils.i("Adding file for backup: " + file.getAbsolutePath());
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Exceptions are logged and swallowed, so the zip may be partial or empty. Closing zipOut
     * writes the zip's central directory and also closes fos.
     */
    private static void zip(File backupZipFile, File backupZipDir, File backupDir, String backupName) {
        FileOutputStream fos = null;
        ZipOutputStream zipOut = null;

        try {
            // create the backup zip file
            fos = new FileOutputStream(backupZipFile);
            zipOut = new ZipOutputStream(fos);

            // zip up the backup directory with the bak name
            addFolderToZip(backupDir.getPath(), backupZipDir.getPath(), zipOut, backupName);
        } catch (FileNotFoundException e) {
            LogUtils.e(e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        } finally {

            // close the zip and file streams when completed
            if (null != zipOut) {
                try {
                    zipOut.close();
                } catch (IOException e) {
                    LogUtils.e(e.getMessage(), e);
                }
            }

            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtils.e(e.getMessage(), e);
                }
            }
        }
    }

    private static String formatDate() {
        Date date = new Date();
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        return format.format(date);
    }

    /**
     * Helper method for adding a file, or recursively a folder, to the backup zip.
     * 
     * @param path path of the containing directory
     * @param srcFile path of the file to add
     * @param zipOut the zip stream to write to
     * @param backupFolder folder name used for the zip entries
     * @throws Exception if reading or writing fails
     */
    private static void addFileToZip(String path, String srcFile, ZipOutputStream zipOut, String backupFolder) throws Exception {
        File folder = new File(srcFile);

        if (folder.isDirectory()) {
            addFolderToZip(path, srcFile, zipOut, backupFolder);
        } else {
            byte[] buf = new byte[1024];
            int len;
            FileInputStream in = null;

            try {
                in = new FileInputStream(srcFile);
                // The entry name is the backup folder plus the bare file name, so files from
                // nested folders all land under the same prefix.
                zipOut.putNextEntry(new ZipEntry(backupFolder + "/" + folder.getName()));
                while ((len = in.read(buf)) > 0) {
                    zipOut.write(buf, 0, len);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Helper method for adding the files of a folder to the backup zip, then deleting the folder.
     * 
     * @param path path of the containing directory
     * @param srcFolder path of the folder to add
     * @param zipOut the zip stream to write to
     * @param backupFolder folder name used for the zip entries
     * @throws Exception if reading or writing fails
     */
    private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zipOut, String backupFolder) throws Exception {
        File folder = new File(srcFolder);

        // add each file in the folder
        for (String fileName : folder.list()) {
            addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zipOut, backupFolder);
        }

        // The folder's files are deleted only after all of them have been written to the zip;
        // subfolders were already emptied and removed by the recursive call.
        if (folder.isDirectory()) {
            String[] list = folder.list();
            for (String child : list) {
                new File(folder, child).delete();
            }
            folder.delete();
        }
    }

    /**
     * Shows a dialog to the user indicating whether the backups were successfully uploaded or not.
     * 
     * @param result The result generated by the module that uploads the backups.
     * @param defaultErrorTitle If no UI message is parsed from the result's payload and neither { @link SimpleTaskResult#getTitle()} nor { @link SimpleTaskResult#getErrorTitle()} is set, this text defines the title for the user.
     * @param defaultErrorMessage If no UI message is parsed from the result's payload and neither { @link SimpleTaskResult#getMessage()} nor { @link SimpleTaskResult#getErrorMessage()} is set, this text defines the message for the user.
     * @param isErrorDialog Set to { @code true} to designate this as an error dialog. This is passed to { @link DialogArgs#setError(boolean)}.
     */
    private static void showUploadCompletedDialog(SimpleTaskResult result, int defaultErrorTitle, int defaultErrorMessage, boolean isErrorDialog) {
        // Priority: server UI message, then the result's own strings, then its resource ids, then
        // the defaults. Title and message fall back independently.
        String title;
        String message;
        // check if the response from the server returned as a UI message
        UiMessage uiMessage = result.parseUiMessageFromPayload();
        if (uiMessage != null) {
            title = uiMessage.getTitle();
            message = uiMessage.getMessage();
        } else {
            if (result.getTitle() != null) {
                title = result.getTitle();
            } else if (result.getErrorTitle() != null) {
                title = Platform.getInstance().getString(result.getErrorTitle());
            } else {
                title = Platform.getInstance().getString(defaultErrorTitle);
            }

            if (result.getMessage() != null) {
                message = result.getMessage();
            } else if (result.getErrorMessage() != null) {
                message = Platform.getInstance().getString(result.getErrorMessage());
            } else {
                message = Platform.getInstance().getString(defaultErrorMessage);
            }
        }
        BaseUiUtils.getInstance().show(new DialogArgs<>(title, message).setError(isErrorDialog));
    }
}
