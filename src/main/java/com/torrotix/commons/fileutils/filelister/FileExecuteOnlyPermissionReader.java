/*
 * Wraps another permission reader and cuts its answer down to the execute bits of regular files.
 * For anything that is not a regular file, the delegate is never asked and an empty set is
 * returned. Each UnixPermissions view is rebuilt from its user, group and other execute flags
 * alone, and any other kind of view is dropped.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class FileExecuteOnlyPermissionReader extends PermissionReader {
    private final PermissionReader delegate;

    /**
     * Rejecting a null delegate here means getPermissions never has to check it.
     */
    FileExecuteOnlyPermissionReader(PermissionReader delegate) {
        if (delegate == null) {
            throw new NullPointerException("delegate");
        }
        this.delegate = delegate;
    }

    @Override
    Set<?> getPermissions(File file) throws IOException {
        Set<?> result = Collections.emptySet();
        // Directories and paths that do not exist return the empty set at once.
        if (file.isFile()) {
            Set<?> permissions = delegate.getPermissions(file);
            for (Object view : permissions) {
                if (view instanceof UnixPermissions) {

                    // Keep execute permission bits only.

                    int              mode  = 0;
                    UnixPermissions perms = (UnixPermissions)view;
                    if (perms.isUserExecutable()) {
                        mode |= 0100;
                    }
                    if (perms.isGroupExecutable()) {
                        mode |= 0010;
                    }
                    if (perms.isOtherExecutable()) {
                        mode |= 0001;
                    }
                    // When no execute bit is set the result stays empty. Example: rwxr-xr-- gives
                    // 0100|0010 = 0110, which keeps user and group execute. If several
                    // UnixPermissions views carry execute bits, the last one replaces the earlier
                    // ones.
                    if (mode != 0) {
                        perms  = UnixPermissions.createFromNumeric(mode, "", "");
                        result = Collections.singleton(perms);
                    }
                }
            }
        }
        return result;
    }
}
