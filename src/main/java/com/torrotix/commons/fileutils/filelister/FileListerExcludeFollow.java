/*
 * Lists non-directory entries while treating symbolic links as their targets. Unlike the AS_LINK
 * and EXCLUDE listers, both filesystem checks work on the translated java.io.File, whose isFile
 * and isDirectory follow links. As a result, a link to a directory is traversed and a link to a
 * regular file is kept. normalize then rebuilds each kept link entry through
 * TypedFile.createNoSymlinks, with permissions read through the canonical path. The builder
 * reaches this lister through FACTORY for EXCLUDE directories with FOLLOW symlinks.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * File lister for manifests that do not contain directories.  Symbolic links
 * are followed and listed as their targets.
 */
final class FileListerExcludeFollow extends FileListerBase {
    private static final Logger log = Logger.getLogger(FileListerExcludeFollow.class);

    /**
     * Singleton factory.
     */
    static final FileListerFactory FACTORY = new FileListerFactory() {
            /**
             * @see FileListerFactory#create(File, FileMatcher, PermissionReader)
             */
            public FileListerExcludeFollow create(File          base,
                                                     FileMatcher   matcher,
                                                     PermissionReader permissions)
                                                 throws IOException {
                return new FileListerExcludeFollow(base, matcher, permissions);
            }

            /**
             * @see FileListerFactory#implementationName()
             */
            @Override
            public String implementationName() {
                return FileListerExcludeFollow.class.getName();
            }
        };


    FileListerExcludeFollow(File          base,
                            FileMatcher   matcher,
                            PermissionReader permissions)
            throws IOException {
        super(base, matcher, permissions);
    }


   /**
    * @see FileListerBase#includeInList(TypedFile)
    */
    @Override
    protected boolean includeInList(TypedFile file) {
        // translate resolves the relative TypedFile path against base. isFile follows links, so a
        // dangling link or a link to a directory returns false and is left out.
        File translated = file.translate(base());
        boolean  result     = translated.isFile();
        if (log.isTraceEnabled()) {
            log.trace("includeInList: file=" + translated.getAbsoluteFile() + ", result=" + result);
        }
        return result;
    }

    @Override
    protected boolean isTraversable(TypedFile file) {
        File translated = file.translate(base());
        // Because isDirectory follows links, matched paths below a linked directory are still
        // reached.
        boolean  result     = translated.isDirectory();
        if (log.isTraceEnabled()) {
            log.trace("isTraversable: file=" + translated.getAbsoluteFile() + ", result=" + result);
        }
        return result;
    }


    /**
     * @throws IOException if a {@link #getPermissions(TypedFile) system API
     *   error} occurs.
     * @see FileListerBase#normalize(TypedFile)
     */
    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
        if (file.type() == FileType.SYMLINK) {
            // Permissions come from getPermissions(TypedFile), which canonicalizes the translated
            // path, so they are read for the link's target rather than the link.
            return TypedFile.createNoSymlinks(base(), file.path(), getPermissions(file));
        }
        return file;
    }
}
