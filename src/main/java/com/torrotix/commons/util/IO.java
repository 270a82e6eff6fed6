package com.torrotix.commons.util;

import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class IO {
    private IO() {
    }

    /**
     * Deletes the file, or the directory with all it holds without following
     * symbolic links.
     *
     * @throws IOException
     *     Something is left.
     */
    public static void delete(File file) throws IOException {
        // A false result is an error only while something is still there, so deleting a missing
        // path succeeds.
        if (!FileUtils.deleteFileSafely(file) && file.exists()) {
            throw new IOException("Unable to delete " + file);
        }
    }

    /**
     * Copies the bytes of the source and forces them to disk before returning.
     *
     * @throws java.io.FileNotFoundException
     *     The source does not exist.
     */
    public static void copySync(File source, File destination) throws IOException {
        // A missing source throws FileNotFoundException before the destination is touched.
        FileUtils.writeInputToFile(new FileInputStream(source), destination);
        // Append mode keeps the copied bytes, where plain opening would truncate them. It only
        // provides a descriptor to sync.
        FileOutputStream output = new FileOutputStream(destination, true);
        try {
            output.getFD().sync();
        }
        finally {
            output.close();
        }
    }
}
