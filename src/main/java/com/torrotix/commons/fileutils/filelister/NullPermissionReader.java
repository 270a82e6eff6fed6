/*
 * Permission reader that reads nothing: every file gets an empty set and no exception.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.util.Collections;
import java.util.Set;

class NullPermissionReader extends PermissionReader {

    @Override
    Set<?> getPermissions(File file) {
        return Collections.emptySet();
    }
}
