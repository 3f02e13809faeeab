package com.melvarex.utils;

import android.text.TextUtils;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is responsible for the issues stored on device
 *
 */
class IssuesOnStorageManager {

    private GenericMagDataHolder genericMagDataHolder;

    public IssuesOnStorageManager() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    /**
     * @param issue the issue to check
     * @return true if the issue is on the local storage, false otherwise
     */
    boolean isIssueOnDevice(Issue issue) {
        // Looks only at the in-memory map, not the files, so it is accurate only after
        // refreshIssuesOnDeviceMap.
        final Issue onDeviceIssue = genericMagDataHolder.getIssueFromLocalIssueMap(issue.contentId);
        return onDeviceIssue != null;
    }


    /**
     * delete the issue from the device
     *
     * @param toBeDeletedIssue the issue to be deleted
     */
    void deleteOnDeviceIssue(Issue toBeDeletedIssue) {
        // The folder is deleted first and the map entry removed after, so the map never lists an
        // issue whose folder is already gone.
        FileProxy.deleteFolderIfExists(toBeDeletedIssue.getLocalStoragePath() + File.separatorChar);
        genericMagDataHolder.removeIssueFromLocalIssueMap(toBeDeletedIssue);
    }

    void refreshIssuesOnDeviceMap() {
        // The map is cleared before the scan, so an issue whose folder or files were removed drops
        // out; until the scan ends, readers see a partial map.
        genericMagDataHolder.clearLocalIssueMap();
        String directoryFilePath = AppParameters.ISSUE_FILES_PATH;
        File directory = new File(directoryFilePath);
        addDownloadedIssuesFromFilePath(directory);

        // When connected to the kiosk, a second folder is scanned, named by the md5 of the
        // corporate login, below the root.
        if (SecureDataHandler.getSecureDataHandler().isConnectedToKiosque()) {
            //Kiosque apps: also parse the private folder named after the md5 of the corporate login.
            directoryFilePath = AppParameters.ISSUE_FILES_PATH + File.separator + Utils.md5(SecureDataHandler.getSecureDataHandler().getCorporateLogin());
            File corporationPrivateDirectory = new File(directoryFilePath);
            addDownloadedIssuesFromFilePath(corporationPrivateDirectory);
        }
    }

    void updateOldIssuesDirectories() {
        String directoryFilePath = AppParameters.ISSUE_FILES_PATH;
        File directory = new File(directoryFilePath);
        moveOldMzIssuesToSeparateFolders(directory);
    }

    /**
     * check if document (.mz) is  downloaded for an issue
     *
     * @param issue the issue to check
     * @return true if document(.mz) exists, false otherwise
     */
    boolean isDocumentDownloadedForIssue(Issue issue) {
        File mzFile = new File(issue.getLocalStoragePath(), issue.documentName);

        // update issue local timestamp based on the timestamp af the file downloaded
        issue.localStorageTimestamp = mzFile.lastModified();
        return mzFile.exists();
    }

    /**
     * check if enrichments are downloaded for an issue
     *
     * @param issue the issue to check
     * @return true if enrichments are downloaded, false otherwise
     */
    boolean areEnrichementsDownloadedForIssue(Issue issue) {
        File enrichementFolder = new File(issue.getLocalStoragePath(),
                Utils.getEnrichementsDirectoryNameFromDocumentType(issue));
        if (enrichementFolder.exists() && enrichementFolder.isDirectory()) {
            // list() can return null on an I/O error even after the directory checks, which would
            // throw here.
            String[] files = enrichementFolder.list();
            if (files.length > 0)
                return true;
        }
        return false;
    }

    /**
     * check if reflow directory is downloaded for an issue
     *
     * @param issue the issue to check
     * @return true if reflow directory exists and is not empty, false otherwise
     */
    boolean isReflowDownloadedForIssue(Issue issue) {
        File reflowFolder = new File(issue.getLocalStoragePath(), "reflow");
        if (reflowFolder.exists() && reflowFolder.isDirectory()) {
            String[] files = reflowFolder.list();
            if (files.length > 0)
                return true;
        }
        return false;
    }

    private void addDownloadedIssuesFromFilePath(File directory) {
        if (!directory.isDirectory()) {
            return;
        }
        // Expected layout is root/<folder>/<contentId>.json; files named with "published" are
        // skipped.
        for (final File issueFolder : directory.listFiles()) {
            if (!issueFolder.isDirectory()) {
                continue;
            }
            for (File issueFile : issueFolder.listFiles()) {
                if (!issueFile.isFile() || !issueFile.getName().endsWith(".json") || issueFile.getName().contains("published")) {
                    continue;
                }
                final String contentIdFromFileName = issueFile.getName().replace(".json", "");

                try {
                    String data = FileProxy.readEncryptedDataFromLocalFile(issueFile.getParentFile().getPath(), issueFile.getName());
                    final JSONObject currentIssueJson = new JSONObject(data);
                    final Issue currentIssue = new Issue();
                    currentIssue.fillObjectFromJSON(currentIssueJson);

                    // The path set is the scanned root, not the issue subfolder;
                    // getLocalStoragePath is expected to add the issue part.
                    currentIssue.setLocalStoragePath(directory.getPath());
                    // backwards compatibility for issues without a document name
                    if (TextUtils.isEmpty(currentIssue.documentName)) {
                        // For example, file "abc.json" with no document name gets "abc.mz".
                        currentIssue.documentName = String.format("%s.mz", contentIdFromFileName);
                    }
                    // JSON whose contentId differs from its file name is ignored, and an issue is
                    // listed only when its document file exists.
                    if (TextUtils.equals(contentIdFromFileName, currentIssue.contentId)) {
                        if (isDocumentDownloadedForIssue(currentIssue)) {
                            genericMagDataHolder.addIssueToLocalIssueMap(currentIssue);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * moving files of issues a new file structure
     * @param parentDirectory this directory should contains <contentId>.json file
     */
    private void moveOldMzIssuesToSeparateFolders(File parentDirectory) {
        if (!parentDirectory.isDirectory()) {
            return;
        }
        for (final File currentFile : parentDirectory.listFiles()) {
            //parse issue directory  in case for app upgrade
            if (currentFile.isDirectory() && currentFile.getName().length() == 32) {
                // go through all folders in license directory
                moveOldMzIssuesToSeparateFolders(currentFile);
                continue;
            }
            if (!currentFile.isFile() || !currentFile.getName().endsWith(".json")) {
                continue;
            }
            try {
                String contentIdFromFileName = currentFile.getName().replace(".json", "");
                File issueDirectory = new File(parentDirectory, contentIdFromFileName);
                if (issueDirectory.exists()) {
                    // An existing <id> folder is moved into <id>/<id>, and then every other child
                    // of <id> is deleted.
                    File enrichementsDirectory = new File(parentDirectory + File.separator + contentIdFromFileName, contentIdFromFileName);
                    FileProxy.moveDirectoryFromOneLocationToAnotherLocation(issueDirectory, enrichementsDirectory);
                    File[] children = issueDirectory.listFiles();
                    for (int i = 0; i < children.length; i++) {
                        if (!TextUtils.equals(issueDirectory.getName(), children[i].getName())) {
                            FileProxy.deleteFolderRecursively(children[i]);
                        }
                    }

                } else
                    issueDirectory.mkdirs();

                currentFile.renameTo(new File(issueDirectory.getAbsolutePath(), currentFile.getName()));
                File mzFile = new File(parentDirectory, String.format("%s.mz", contentIdFromFileName));
                if (mzFile.exists()) {
                    mzFile.renameTo(new File(issueDirectory.getAbsolutePath(), mzFile.getName()));
                }

                final File oldReflowDirectory = new File(parentDirectory, String.format("%s_reflow", contentIdFromFileName));
                if (oldReflowDirectory.exists()) {
                    File reflowDirectory = new File(parentDirectory, "reflow");
                    oldReflowDirectory.renameTo(reflowDirectory);
                    FileProxy.moveFileToFilePath(reflowDirectory.getAbsolutePath(), issueDirectory.getAbsolutePath());
                }
                // The full map is rebuilt after every migrated issue, so the cost grows with the
                // number of issues.
                refreshIssuesOnDeviceMap();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * will clean the directory by deleting incompleted downloads containing tmp or zip in names and older that 72 hours from files and folders
     *
     * @param path path to root directory to clean
     */

    void cleanIncompletedDownloadsInDirectory(String path) {
        File root = new File(path);
        File[] list = root.listFiles();
        if (list == null) return;

        for (File current : list) {
            if (current.isDirectory()) {
                cleanIncompletedDownloadsInDirectory(current.getAbsolutePath());
                continue;
            }
            if (!(current.getName().contains("tmp") || current.getName().contains(".zip")))
                continue;
            long lastModfiedFileTimeStamp = current.lastModified();

            // Only files whose name contains "tmp" or ".zip" and that are at least 72 hours old
            // are deleted. For example, a file touched 71.9 hours ago is kept, since toHours
            // truncates to 71.
            if (TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - lastModfiedFileTimeStamp) >= 72L) {
                current.delete();
            }
        }
    }
}
