package com.torrotix.commons.util.unix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;

public class Unix {

    public boolean isUnix() {
        // Decided from the path separator alone: any system using '/' counts as Unix.
        return File.separatorChar == '/';
    }

    /**
     * Returns the stored target of a symbolic link, or null when the path is
     * not a symbolic link.
     */
    public String readlink(File file) throws IOException {
        Path path = file.toPath();
        // isSymbolicLink does not follow the link, so a dangling link still yields its stored
        // target. A missing path yields null.
        return Files.isSymbolicLink(path) ? Files.readSymbolicLink(path).toString() : null;
    }

    public UnixPermissions getPermissions(File file) throws IOException {
        // Reading follows links, so a dangling link throws. A file system without POSIX attributes
        // throws UnsupportedOperationException.
        PosixFileAttributes attributes = Files.readAttributes(file.toPath(), PosixFileAttributes.class);
        int mode = 0;
        for (PosixFilePermission permission : attributes.permissions()) {
            // the constants run from OWNER_READ (0400) down to OTHERS_EXECUTE (0001)
            mode |= 0400 >> permission.ordinal();
        }
        // Example: rw-r--r-- gives 0644 and rwxr-x--- gives 0750.
        return UnixPermissions.createFromNumeric(mode, attributes.owner().getName(),
                attributes.group().getName());
    }
}
