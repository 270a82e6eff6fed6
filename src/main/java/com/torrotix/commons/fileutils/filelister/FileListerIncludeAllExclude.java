/*
 * Lists every entry except symbolic links, descends only into entries typed DIRECTORY, and passes
 * each entry through normalize unchanged. FACTORY builds instances and reports this class's name
 * as its implementation name.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

final class FileListerIncludeAllExclude
    extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeAllExclude create(File base, FileMatcher matcher, PermissionReader permissionReader)
            throws IOException {
            return new FileListerIncludeAllExclude(base, matcher, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeAllExclude.class.getName();
        }
    };

    FileListerIncludeAllExclude(File base, FileMatcher matcher, PermissionReader permissionReader)
        throws IOException {
        super(base, matcher, permissionReader);
    }

    protected boolean includeInList(final TypedFile file) {
        return file.type() != FileType.SYMLINK;
    }

    protected boolean isTraversable(TypedFile file) {
        // A symbolic link pointing at a directory is typed SYMLINK rather than DIRECTORY, so it is
        // never descended into.
        return file.type() == FileType.DIRECTORY;
    }

    protected TypedFile normalize(TypedFile file) {
        return file;
    }

}
