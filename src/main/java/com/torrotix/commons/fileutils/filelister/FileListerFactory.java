package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

/**
 * FileListerBuilder's static table holds one implementation per Directories × Symlinks pair. Each
 * lister exposes its implementation as the field-free singleton FACTORY.
 */
interface FileListerFactory {
    /**
     * Creates a {@link FileLister} object initialized with the argument base
     * directory.
     *
     * @param base
     *     Full path to the base directory of the file lister.
     * @param matcher
     *     Used to match files to include or exclude for use by the resulting
     *     file lister.
     * @param permissionReader An object that gets the associated created entry's permissions.
     *
     * @throws IOException
     *     The file lister could not be created.
     */
    FileLister create(File          base,
                      FileMatcher   matcher,
                      PermissionReader permissionReader)
            throws IOException;


    /**
     * For diagnostics, gets the name of the implementation class of the
     * file lister.
     */
    String implementationName();
}
