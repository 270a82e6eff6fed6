/*
 * Kinds of listed path; createNoSymlinks never yields SYMLINK.
 */
package com.torrotix.commons.fileutils.filelister;

public enum FileType {
    REGULAR,
    DIRECTORY,
    SYMLINK
}
