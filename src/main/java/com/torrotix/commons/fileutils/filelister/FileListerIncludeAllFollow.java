/*
 * Follows symbolic links: includeInList and isTraversable test the entry's path under base() on
 * the file system, where java.io.File checks resolve links, so a link counts according to its
 * target. normalize replaces a SYMLINK entry with a TypedFile built by createNoSymlinks from the
 * same path and the entry's permissions. Other entries pass through unchanged. FACTORY builds
 * instances and reports this class's name.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

final class FileListerIncludeAllFollow
    extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeAllFollow create(File base, FileMatcher matcher, PermissionReader permissionReader)
                throws IOException {
            return new FileListerIncludeAllFollow(base, matcher, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeAllFollow.class.getName();
        }
    };

    FileListerIncludeAllFollow(File base, FileMatcher matcher, PermissionReader permissionReader)
        throws IOException {
        super(base, matcher, permissionReader);
    }

    protected boolean includeInList(final TypedFile file) {
        // exists() follows the link, so a dangling link is left out of the list.
        return file.translate(base()).exists();
    }

    protected boolean isTraversable(TypedFile file) {
        // True for a real directory and for a link whose target is a directory.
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
