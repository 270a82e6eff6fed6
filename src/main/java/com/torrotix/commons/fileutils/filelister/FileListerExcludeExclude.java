/*
 * Lists only entries typed REGULAR and drops directories, links and any other type. Traversal
 * passes only through DIRECTORY-typed parents, and normalize returns entries unchanged. The
 * builder reaches this lister through FACTORY for the EXCLUDE directories and EXCLUDE symlinks
 * pair.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

/**
 * File lister for manifests that contain only regular files, neither
 * directories nor symbolic links.
 */
final class FileListerExcludeExclude extends FileListerBase {
    /**
     * Singleton factory.
     */
    static final FileListerFactory FACTORY = new FileListerFactory() {
            public FileListerExcludeExclude create(File          base,
                                                   FileMatcher   matcher,
                                                   PermissionReader permissions)
                                               throws IOException {
                return new FileListerExcludeExclude(base, matcher, permissions);
            }

            /**
             * @see FileListerFactory#implementationName()
             */
            @Override
            public String implementationName() {
                return FileListerExcludeExclude.class.getName();
            }
        };


    FileListerExcludeExclude(File          base,
                             FileMatcher   matcher,
                             PermissionReader permissions)
            throws IOException {
        super(base, matcher, permissions);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        // A stricter check than "not a directory": links and special files fail here as well.
        return file.type() == FileType.REGULAR;
    }

    @Override
    protected boolean isTraversable(TypedFile file) {
        // Because a link is not typed DIRECTORY, matched paths under a linked directory are never
        // reached.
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
