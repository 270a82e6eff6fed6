/*
 * Wraps another PermissionReader so that a read failure yields an empty set instead of an
 * IOException; the cause is logged at debug level.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

class BestEffortPermissionReader extends PermissionReader {
    private static final Logger log = Logger.getLogger(BestEffortPermissionReader.class);

    private final PermissionReader delegate;

    BestEffortPermissionReader(PermissionReader delegate) {
        // The check runs at construction, so a missing delegate fails here rather than on the
        // first read.
        if (delegate == null) {
            throw new NullPointerException("delegate");
        }
        this.delegate = delegate;
    }

    @Override
    Set<?> getPermissions(File file) {
        try {
            return delegate.getPermissions(file);
        }
        catch (IOException e) {
            // The guard skips building the message string when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Unable to read permissions of " + file, e);
            }
            return Collections.emptySet();
        }
    }
}
