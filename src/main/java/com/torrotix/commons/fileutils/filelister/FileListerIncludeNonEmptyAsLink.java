/*
 * Lists every entry that is not a directory, symbolic links included as themselves, and lists a
 * directory only when it has at least one child. Only entries typed DIRECTORY are descended into,
 * so links are never followed, and normalize leaves entries unchanged. FACTORY builds instances
 * and reports this class's name.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

final class FileListerIncludeNonEmptyAsLink
        extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeNonEmptyAsLink create(File base, FileMatcher matcher,
                PermissionReader permissionReader) throws IOException {
            return new FileListerIncludeNonEmptyAsLink(base, matcher, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeNonEmptyAsLink.class.getName();
        }
    };

    FileListerIncludeNonEmptyAsLink(File base, FileMatcher matcher, PermissionReader permissionReader)
            throws IOException {
        super(base, matcher, permissionReader);
    }

    protected boolean includeInList( TypedFile file ) {
        if (file.type() != FileType.DIRECTORY) {
            return true;
        }
        // list() returns null when the path cannot be read as a directory or an I/O error occurs,
        // so such a directory is treated as empty and left out.
        String[] files = file.translate(base()).list();
        return files != null && files.length > 0;
    }

    protected boolean isTraversable(TypedFile file) {
        return file.type() == FileType.DIRECTORY;
    }

    protected TypedFile normalize(TypedFile file) {
        return file;
    }

}
