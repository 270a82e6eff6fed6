/*
 * Tallies one deletion run: the files and bytes deleted, and the files that could not be removed.
 */
package com.torrotix.commons.fileutils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDeletionResults {
    /**
     * These counters are package-private so deletion code in this package can add to them
     * directly.
     */
    int  filesDeleted;
    long bytesDeleted;
    private List<File> failedDeletionFiles = new ArrayList<File>();

    void addFailedDeletionFile(File file) {
        failedDeletionFiles.add(file);
    }

    public int getFailedDeletionCount() {
        return failedDeletionFiles.size();
    }

    /**
     * Adds a later deletion attempt's counts; its failed files replace these.
     */
    void update(FileDeletionResults later) {
        // Example: 3 deleted with 1 failure, followed by a retry that deletes 1 with no failures,
        // leaves 4 deleted and 0 failed.
        filesDeleted += later.filesDeleted;
        bytesDeleted += later.bytesDeleted;
        failedDeletionFiles = later.failedDeletionFiles;
    }

    public int getFilesDeleted() {
        return filesDeleted;
    }

    public long getBytesDeleted() {
        return bytesDeleted;
    }

    public List<File> getFailedDeletionFiles() {
        // Returns the live list, not a copy.
        return failedDeletionFiles;
    }
}
