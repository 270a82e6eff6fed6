/*
 * Base for reading a file's permissions as a set of unspecified element type.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Set;

abstract class PermissionReader {

    abstract Set<?> getPermissions(File file) throws IOException;
}
