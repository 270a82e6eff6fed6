/*
 * Declares a base File and an iterable of path strings, both supplied by implementations.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;

interface FileMatcher {

    File getBase();

    Iterable<String> matches();

}
