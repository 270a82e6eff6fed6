/*
 * Lists every matched entry except directories and keeps symbolic links as link entries.
 * FileListerBase drives the three hooks: isTraversable decides which parent paths may be passed
 * through, includeInList filters, and normalize returns each kept entry unchanged. The builder
 * reaches this lister through FACTORY for the EXCLUDE directories and AS_LINK symlinks pair.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

/**
 * File lister for manifests that do not contain directories and keep
 * symbolic links as links.
 */
final class FileListerExcludeAsLink extends FileListerBase {
    /**
     * Singleton factory.
     */
    static final FileListerFactory FACTORY = new FileListerFactory() {
            public FileListerExcludeAsLink create(File          base,
                                                  FileMatcher   matcher,
                                                  PermissionReader permissions)
                                              throws IOException {
                return new FileListerExcludeAsLink(base, matcher, permissions);
            }

            /**
             * @see FileListerFactory#implementationName()
             */
            @Override
            public String implementationName() {
                return FileListerExcludeAsLink.class.getName();
            }
        };


    FileListerExcludeAsLink(File          base,
                            FileMatcher   matcher,
                            PermissionReader permissions)
            throws IOException {
        super(base, matcher, permissions);
    }

    /**
     * @see FileListerBase#includeInList(TypedFile)
     */
    @Override
    protected boolean includeInList(TypedFile file) {
        // Every type other than DIRECTORY passes, so links and special files are kept as well as
        // regular files.
        return file.type() != FileType.DIRECTORY;
    }

    @Override
    protected boolean isTraversable(TypedFile file) {
        // Only entries typed DIRECTORY can be passed through. A matched path whose parent chain
        // holds anything else, such as a link, is skipped before includeInList is ever asked.
        return file.type() == FileType.DIRECTORY;
    }


    /**
     * @see FileListerBase#normalize(TypedFile)
     */
    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }
}
