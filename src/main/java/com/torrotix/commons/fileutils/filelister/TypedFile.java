package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

/**
 * A file found by a {@link FileLister}, by its '/'-separated path relative to
 * the lister's base.
 */
public final class TypedFile {
    private final String   path;
    private final FileType type;
    private final Set<?>   permissions;

    private TypedFile(String path, FileType type, Set<?> permissions) {
        this.path        = path;
        this.type        = type;
        this.permissions = permissions;
    }

    /**
     * Types the path itself: a symbolic link is {@link FileType#SYMLINK}.
     */
    static TypedFile create(File base, String path, Set<?> permissions) {
        // The path is resolved against the given base on every call; nothing is cached.
        File file = new File(base, path);
        // Tests the link itself without following it, so a broken link is still SYMLINK.
        if (Files.isSymbolicLink(file.toPath())) {
            return new TypedFile(path, FileType.SYMLINK, permissions);
        }
        return createNoSymlinks(base, path, permissions);
    }

    /**
     * Types the path by what a symbolic link points to.
     */
    static TypedFile createNoSymlinks(File base, String path, Set<?> permissions) {
        File     file = new File(base, path);
        // isDirectory follows links. Anything else, including a missing path or a broken link, is
        // REGULAR.
        FileType type = file.isDirectory() ? FileType.DIRECTORY : FileType.REGULAR;
        return new TypedFile(path, type, permissions);
    }

    public String path() {
        return path;
    }

    public FileType type() {
        return type;
    }

    public Set<?> permissions() {
        return permissions;
    }

    /**
     * Any base may be passed; listers pass their canonical base.
     */
    public File translate(File base) {
        return new File(base, path);
    }
}
