/*
 * Lists every matched entry, including directories and links, and keeps links as links.
 * includeInList accepts everything, traversal passes only through DIRECTORY-typed parents, and
 * normalize returns entries unchanged. The builder reaches this lister through FACTORY for the
 * INCLUDE_ALL directories and AS_LINK symlinks pair.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

/**
 * File lister for manifests that contain directories and keep symbolic links
 * as links.
 */
final class FileListerIncludeAllAsLink extends FileListerBase {
    /**
     * Singleton factory.
     */
    static final FileListerFactory FACTORY = new FileListerFactory() {
        /**
         * @see FileListerFactory#create(File, FileMatcher, PermissionReader)
         */
        public FileListerIncludeAllAsLink create(
                File          base,
                FileMatcher   matcher,
                PermissionReader permissions)
            throws IOException {
            return new FileListerIncludeAllAsLink(
                    base, matcher, permissions);
        }

        /**
         * @see FileListerFactory#implementationName()
         */
        @Override
        public String implementationName() {
            return FileListerIncludeAllAsLink.class.getName();
        }
    };


    FileListerIncludeAllAsLink(File          base,
                               FileMatcher   matcher,
                               PermissionReader permissions)
        throws IOException {
        super(base, matcher, permissions);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        // Nothing is filtered here, so empty directories are listed too. An entry is missing only
        // if the matcher did not yield it or one of its parents is not traversable.
        return true;
    }

    @Override
    protected boolean isTraversable(TypedFile file) {
        // A matched path under a link is skipped, even though the link itself is listed.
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
