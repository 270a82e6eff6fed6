package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Lists the matcher's paths. It drops those under a directory this lister won't traverse and those
 * includeInList rejects, then normalizes each kept entry. Subclasses supply all three rules.
 */
abstract class FileListerBase extends FileLister {
    private static final Logger log = Logger.getLogger(FileListerBase.class);

    private final File             base;
    private final FileMatcher      matcher;
    private final PermissionReader permissionReader;


    FileListerBase(File base, FileMatcher matcher, PermissionReader permissionReader)
            throws IOException {
        if (base == null) {
            throw new NullPointerException("base");
        }
        if (matcher == null) {
            throw new NullPointerException("matcher");
        }
        if (permissionReader == null) {
            throw new NullPointerException("permissionReader");
        }

        // Canonical, so matcher paths are resolved against the real base; an unresolvable base
        // throws IOException here.
        this.base             = base.getCanonicalFile();
        this.matcher          = matcher;
        this.permissionReader = permissionReader;
    }


    @Override
    public File base() {
        return this.base;
    }


    /**
     * @see FileLister#list()
     */
    @Override
    public List<TypedFile> list() throws IOException {
        final List<TypedFile> result = new ArrayList<>();
        list(result, this.base);
        return result;
    }

    /**
     * Invoked for each TypedFile identified by a FileMatcher before invoking
     * {@link #normalize(TypedFile)} to normalize its value.
     *
     * @param file
     *     The file to test.
     *
     * @return
     *     true to keep it in the result set or false to remove it.
     *
     * @throws IOException
     */
    protected abstract boolean includeInList(TypedFile file) throws IOException;

    /**
     * Normalizes a file based upon the rules of this file lister.
     *
     * @param inputFile The file to normalize.
     * @return A normalized file.
     * @throws IOException
     */
    protected abstract TypedFile normalize(TypedFile inputFile) throws IOException;

    /**
     * Determines whether to continue traversal into the argument directory.
     *
     * @param file The directory under consideration.
     * @return true to continue traversal of the directory's members.
     * @throws IOException
     */
    protected abstract boolean isTraversable(TypedFile file) throws IOException;


    /**
     * @see FileLister#getPermissions(File)
     */
    @Override
    public Set<?> getPermissions(File file) throws IOException{
        // Canonicalized before reading. On Unix this resolves symbolic links, so a link reports
        // its target's permissions.
        file = file.getCanonicalFile();
        return permissionReader.getPermissions(file);
    }


    protected Set<?> getPermissions(TypedFile file) throws IOException {
        File actualFile = file.translate(base());
        return getPermissions(actualFile);
    }

    /**
     * The base parameter shadows the field; list() passes the canonical base.
     */
    private void list(List<TypedFile> result, File base) throws IOException {
        Iterable<String> matches = this.matcher.matches();
        if (log.isDebugEnabled()) {
            log.debug(matches);
        }

        Iterator<String>  iter               = matches.iterator();
        while (iter.hasNext()) {
            String  path = iter.next();
            if (log.isTraceEnabled()) {
                log.trace("Base matcher found path " + path);
            }
            // Ancestors are tested before includeInList, so a rejected directory hides every
            // descendant even when the matcher listed them.
            if (!isTraversedTo(path)) {
                continue;
            }

            // Built from this lister's base, whose form may differ from the matcher's own base;
            // only the relative path carries over.
            File      file      = new File(base, path);
            TypedFile typed     = createTypedFile(file);

            if (includeInList(typed)) {
                if (log.isTraceEnabled()) {
                    log.trace(file.getAbsolutePath() + " matched, adding to result");
                }
                result.add(normalize(typed));
            }
        }

    }


    /**
     * Whether each directory above the argument path under the base is
     * traversable by this lister.
     */
    private boolean isTraversedTo(String path) throws IOException {
        // Tests each proper ancestor prefix, so "a/b/c" checks "a" then "a/b". A top-level path
        // has no '/' and always passes. Ancestors carry empty permissions because they are only
        // tested, never listed.
        for (int i = path.indexOf('/'); i >= 0; i = path.indexOf('/', i + 1)) {
            if (!isTraversable(TypedFile.create(base(), path.substring(0, i), Collections.emptySet()))) {
                return false;
            }
        }
        return true;
    }

    private TypedFile createTypedFile(File file) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Creating TypedFile for " + file);
        }
        String         path        = relativize(file);
        Set<?>         permissions = getPermissions(file);
        return TypedFile.create(base(), path, permissions);
    }

    /**
     * Same prefix rule as the matcher's: base "/srv" gives a prefix of 5, so "/srv/x/y" becomes
     * "x/y". "/" and a three-character drive root like "C:\" already end in a separator, so one is
     * subtracted.
     */
    private String relativize(File file) {
        final int  SEPARATOR_LENGTH     = 1;
        int        basePathLength       = base().getPath().length() + SEPARATOR_LENGTH;
        if (this.base.getPath().equals("/")) {
            // Nix hack because its filesystem root is a single character string
            // having no platform-dependent separators.
            --basePathLength;
        }
        else if (this.base.getPath().endsWith(":\\") && this.base.getPath().length() == 3) {
            // Windows hack because its filesystem root is a three character string
            // having a platform-dependent separator which must not be duplicated.
            --basePathLength;
        }
        return file.getPath().substring(basePathLength).replace('\\', '/');
    }

}
