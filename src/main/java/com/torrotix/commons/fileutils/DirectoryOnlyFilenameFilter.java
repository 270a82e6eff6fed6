/*
 * Keeps an entry only if dir/name is a directory, following symbolic links.
 */
package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FilenameFilter;

public class DirectoryOnlyFilenameFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        return new File(dir, name).isDirectory();
    }
}
