/*
 * Follows symbolic links and lists only files and non-empty directories, judging each entry by
 * what its path under base() resolves to on the file system. A link is listed if its target is a
 * file or a directory with children, and isTraversable descends into anything that resolves to a
 * directory. normalize turns a SYMLINK entry into a TypedFile built by createNoSymlinks from the
 * same path and its permissions, leaving other entries as they are. FACTORY builds instances and
 * reports this class's name.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

final class FileListerIncludeNonEmptyFollow
    extends
        FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeNonEmptyFollow create(File base, FileMatcher matcher, PermissionReader permissionReader)
                throws IOException {
            return new FileListerIncludeNonEmptyFollow(base, matcher, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeNonEmptyFollow.class.getName();
        }
    };

    FileListerIncludeNonEmptyFollow(File base, FileMatcher matcher, PermissionReader permissionReader)
        throws IOException {
        super(base, matcher, permissionReader);
    }

    protected boolean includeInList(TypedFile file) {
        File actualFile = file.translate(base());
        if (actualFile.isFile()) {
            return true;
        }
        // Reached for directories and for paths that are not files or do not exist. list() gives
        // null for a missing path, so a dangling link is left out; an unreadable directory is also
        // dropped.
        String[] files = actualFile.list();
        return files != null && files.length > 0;
    }

    protected boolean isTraversable(TypedFile file) {
        return file.translate(base()).isDirectory();
    }

    protected TypedFile normalize(TypedFile file) throws IOException {
        if (file.type() == FileType.SYMLINK) {
            // follow the link: treat it as the file it points to
            return TypedFile.createNoSymlinks(base(), file.path(), getPermissions(file));
        }
        else {
            return file;
        }
    }

}
