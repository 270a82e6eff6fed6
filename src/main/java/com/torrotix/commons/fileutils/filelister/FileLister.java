package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The constructor is package-private, so only classes in this package can provide listers.
 */
public abstract class FileLister {
    FileLister() {
    }

    /**
     * The directory under which list() finds its entries.
     */
    public abstract File base();


    /**
     * Returns a List of all matching files and directories under this file
     * lister's base directory.
     *
     * @throws IOException
     *     The list could not be built due to an IO error.
     */
    public abstract List<TypedFile> list() throws IOException;


    /**
     * Gets the permissions for the specified file.
     *
     * @param file
     *     The full path to the file for which to get permissions.
     *
     * @return
     *     Platform-specific permission objects for the given file.
     *
     * @throws IOException
     *     The permission set cannot be derived.
     */
    public abstract Set<?> getPermissions(File file) throws IOException;
}
