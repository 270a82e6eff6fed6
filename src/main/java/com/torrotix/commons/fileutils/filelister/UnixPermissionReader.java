/*
 * Reads a file's POSIX permissions through Unix and returns them as a one-element set; read errors
 * propagate as IOException.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.Unix;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

class UnixPermissionReader extends PermissionReader {
    private final Unix unix;

    UnixPermissionReader(Unix unix) {
        // Null is rejected here rather than failing on the first read.
        if (unix == null) {
            throw new NullPointerException("unix");
        }
        this.unix = unix;
    }

    @Override
    Set<?> getPermissions(File file) throws IOException {
        return Collections.singleton(unix.getPermissions(file));
    }
}
