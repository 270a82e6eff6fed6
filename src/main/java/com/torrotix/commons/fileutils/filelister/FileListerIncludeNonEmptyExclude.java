/*
 * Lists regular files and non-empty directories only; symbolic links and any other entry type are
 * left out. Only entries typed DIRECTORY are descended into, and normalize returns each entry
 * unchanged. FACTORY builds instances and reports this class's name.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

final class FileListerIncludeNonEmptyExclude
    extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeNonEmptyExclude create(File base, FileMatcher matcher,
                PermissionReader permissionReader) throws IOException {
            return new FileListerIncludeNonEmptyExclude(base, matcher, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeNonEmptyExclude.class.getName();
        }
    };

    FileListerIncludeNonEmptyExclude(File base, FileMatcher matcher, PermissionReader permissionReader)
        throws IOException {
        super(base, matcher, permissionReader);
    }

    protected boolean includeInList(TypedFile file) {
        if (file.type() == FileType.REGULAR) {
            // always include regular files
            return true;
        }
        // need to look into the directory 'file' refers to
        String[] files = file.translate(base()).list();
        // A SYMLINK entry fails the type test even when its target is a non-empty directory, so
        // links are excluded whatever they point at. For a directory, a null result from list()
        // means it could not be read and is treated like an empty one.
        return file.type() == FileType.DIRECTORY && files != null && files.length > 0;
    }

    protected boolean isTraversable(TypedFile file) {
        return file.type() == FileType.DIRECTORY;
    }

    protected TypedFile normalize(TypedFile file) {
        return file;
    }

}
