package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.Unix;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A mutable builder. build() copies the current settings, so changing the builder afterwards never
 * affects a lister that is already built.
 */
public class FileListerBuilder {
    private static final Logger log = Logger.getLogger(FileListerBuilder.class);

    public static enum Directories {
        /**
         * Recursively include files, exclude all directories.
         */
        EXCLUDE,

        /**
         * Recursively include files, include only non-empty directories.
         */
        INCLUDE_NON_EMPTY,

        /**
         * Recursively include files and directories. Empty directories will be
         * included.
         */
        INCLUDE_ALL
    }

    public static enum Symlinks {
        /**
         * Exclude symbolic links from being included in the lister output.
         */
        EXCLUDE,

        /**
         * Follow symbolic links and list them as their targets.
         */
        FOLLOW,

        /**
         * Include symbolic links in the lister output as links, without
         * following them.
         */
        AS_LINK
    }

    public static enum Permissions {

        /**
         * Fail on any error when reading permissions.
         */
        REQUIRED,

        /**
         * Do our best to read the permission settings.
         */
        BEST_EFFORT,

        /**
         * Read permissions for <em>only the execute bits of regular
         * files</em>.  Directories and other non-regular files will have a
         * return value of empty set.  The permissions are read the same way
         * as for {@link #BEST_EFFORT}.
         */
        FILE_EXECUTE_ONLY,

        /**
         * Don't try to read permissions.
         */
        NONE
    }

    /**
     * Maps the directory rule and the symlink rule to the factory for the matching lister. The
     * static block below fills it with exactly one entry per pair.
     */
    private static final Map<Directories, Map<Symlinks, FileListerFactory>>
        factoryMap = new EnumMap<>(FileListerBuilder.Directories.class);

    /**
     * Rejects nulls and a second registration for the same pair. A duplicated line in the static
     * block therefore fails class initialization instead of silently replacing a factory. The
     * inner map for directories must already exist.
     */
    private static void put(Directories        directories,
                            Symlinks           symlinks,
                            FileListerFactory factory) {
        if (directories == null) {
            throw new NullPointerException("directories");
        }
        if (symlinks == null) {
            throw new NullPointerException("symlinks");
        }
        if (factory == null) {
            throw new NullPointerException("factory");
        }

        if (factoryMap.get(directories).containsKey(symlinks)) {
            throw new IllegalArgumentException("entry already initialized");
        }

        factoryMap.get(directories).put(symlinks, factory);
    }
    static {
        // put() and factory() call get(directories) without a null check, so every inner map has
        // to exist first.
        for (FileListerBuilder.Directories d: FileListerBuilder.Directories.values()) {
            factoryMap.put(d, new EnumMap<Symlinks, FileListerFactory>(Symlinks.class));
        }
        // All nine Directories × Symlinks pairs are registered. A new constant in either enum
        // needs matching entries here, or factory() returns null and build() throws
        // NullPointerException.
        put(Directories.EXCLUDE,           Symlinks.AS_LINK, FileListerExcludeAsLink.FACTORY);
        put(Directories.EXCLUDE,           Symlinks.EXCLUDE, FileListerExcludeExclude.FACTORY);
        put(Directories.EXCLUDE,           Symlinks.FOLLOW,    FileListerExcludeFollow.FACTORY);
        put(Directories.INCLUDE_ALL,       Symlinks.AS_LINK, FileListerIncludeAllAsLink.FACTORY);
        put(Directories.INCLUDE_ALL,       Symlinks.EXCLUDE, FileListerIncludeAllExclude.FACTORY);
        put(Directories.INCLUDE_ALL,       Symlinks.FOLLOW,    FileListerIncludeAllFollow.FACTORY);
        put(Directories.INCLUDE_NON_EMPTY, Symlinks.AS_LINK, FileListerIncludeNonEmptyAsLink.FACTORY);
        put(Directories.INCLUDE_NON_EMPTY, Symlinks.EXCLUDE, FileListerIncludeNonEmptyExclude.FACTORY);
        put(Directories.INCLUDE_NON_EMPTY, Symlinks.FOLLOW,    FileListerIncludeNonEmptyFollow.FACTORY);
    }

    private File  base;

    private final Unix unix;


    /**
     * Creates a file lister builder initialized with the argument base
     * directory.  Other properties retain default values.
     */
    public FileListerBuilder(File base) {
        // Uses a default Unix instance. The two-argument constructor takes a caller-supplied one.
        this(base, new Unix());
    }


    /**
     * Creates a file lister builder initialized with the argument base
     * directory and Unix utilities.  Other properties retain default values.
     */
    public FileListerBuilder(File base, Unix unix) {
        if (base == null) {
            throw new NullPointerException("base");
        }
        if (unix == null) {
            throw new NullPointerException("unix");
        }
        this.base = base;
        this.unix = unix;
    }


    /**
     * Sets the base directory
     *
     * @param base
     */
    public void base(File base) {
        if (base == null) {
            throw new NullPointerException("base");
        }
        this.base = base;
    }
    public File base() {
        return this.base;
    }


    /**
     * Returns the set of include patterns.  Add include patterns to the
     * returned set.
     *
     * @see #include(String...)
     */
    private Set<String> includes = new HashSet<>();
    /**
     * Returns the live set. Changes are seen by the next build(), never by listers already built.
     */
    public Set<String> includes() {
        return this.includes;
    }

    /**
     * Adds to the include pattern set.
     *
     * @throws NullPointerException
     *     The argument vararg array is null.
     */
    public void include(String... patterns) {
        if (patterns == null) {
            throw new NullPointerException("patterns");
        }

        if (log.isDebugEnabled()) {
            log.debug("Including patterns " + Arrays.asList(patterns));
        }

        // The set collapses duplicates. Null elements are accepted here and only rejected by
        // build().
        Collections.addAll(this.includes, patterns);
    }


    /**
     * Returns the set of exclude patterns.  Add exclude patterns to the
     * returned set.
     *
     * @see #exclude(String...)
     */
    private Set<String> excludes = new HashSet<>();
    public Set<String> excludes() {
        return this.excludes;
    }

    /**
     * Adds to the exclude pattern set.
     *
     * @throws NullPointerException
     *     The argument vararg array is null.
     */
    public void exclude(String... patterns) {
        if (patterns == null) {
            throw new NullPointerException("patterns");
        }

        if (log.isDebugEnabled()) {
            log.debug("Excluding patterns " + Arrays.asList(patterns));
        }

        // The set collapses duplicates. Null elements are accepted here and only rejected by
        // build().
        Collections.addAll(this.excludes, patterns);
    }


    /**
     * Gets the directory inclusion rule based on when and how directories are
     * included in the file lister's filter result set:
     * <dl>
     * <dt>{@link Directories#EXCLUDE}<dd>
     * Exclude all directories.
     * <dt>{@link Directories#INCLUDE_NON_EMPTY}<dd>
     * Exclude empty directories only.
     * <dt>{@link Directories#INCLUDE_ALL}<dd>
     * Include all directories.
     * </dl>
     * The default value is EXCLUDE.
     */
    private Directories directories = Directories.EXCLUDE;
    public Directories directories() {
        return this.directories;
    }
    public void directories(Directories directories) {
        if (directories == null) {
            throw new NullPointerException("directories");
        }
        this.directories = directories;
    }


    /**
     * Gets how the file lister gets the specified permissions set.  The
     * default value is NONE.
     *
     * @return
     *     The permissions rule.
     *
     * @see #permissions(FileListerBuilder.Permissions)
     */
    private Permissions permissions = Permissions.NONE;
    public Permissions permissions() {
        return this.permissions;
    }
    public void permissions(Permissions permissions) {
        if (permissions == null) {
            throw new NullPointerException("permissions");
        }
        this.permissions = permissions;
    }


    /**
     * Gets the symbolic link inclusion rule:
     * <dl>
     * <dt>{@link Symlinks#EXCLUDE}<dd>
     * Exclude all symbolic links.
     * <dt>{@link Symlinks#FOLLOW}<dd>
     * Follow symbolic links to their targets.
     * <dt>{@link Symlinks#AS_LINK}<dd>
     * Include symbolic links as links.
     * </dl>
     * The default value is FOLLOW.
     *
     * @return
     *     The symbolic link rule.
     */
    private Symlinks symlinks = Symlinks.FOLLOW;
    public Symlinks symlinks() {
        return this.symlinks;
    }
    public void symlinks(Symlinks symlinks) {
        if (symlinks == null) {
            throw new NullPointerException("symlinks");
        }
        this.symlinks = symlinks;
    }


    /**
     * Creates a new FileLister based on the current property value of this
     * builder.  Only a snapshot of the include and exclude patterns is used.
     *
     * @return A new FileLister instance.
     * @throws IOException
     */
    public FileLister build() throws IOException {
        // Work on a snapshot of the current settings.

        File base  = this.base.getCanonicalFile();

        // The base above is canonicalized, which can throw IOException. The rules are copied as
        // well, so everything below uses one consistent set of values.
        Directories directories = this.directories;
        Symlinks    symlinks    = this.symlinks;
        Permissions permissions = this.permissions;

        // Copies, so the matcher never sees later additions made through includes() or excludes().
        Set<String> includes = new HashSet<>(this.includes);
        Set<String> excludes = new HashSet<>(this.excludes);

        // Nulls can arrive through the varargs or the live sets. They are reported as a state
        // error before any matcher or lister is created.
        if (includes.contains(null)) {
            throw new IllegalStateException(
                    "Invalid includes: contains null");
        }
        if (excludes.contains(null)) {
            throw new IllegalStateException(
                    "Invalid excludes: contains null");
        }

        // The matcher and the lister both receive the canonical base, not the configured one.
        FileMatcher    matcher          = new FileFilterToRegexFileMatcher(base, includes, excludes);
        PermissionReader permissionReader = permissionReader(permissions);

        // Never null for the current enums, because the static block registers every pair.
        FileListerFactory factory = factory(directories, symlinks);

        if (log.isDebugEnabled()) {
            log.debug("Building FileLister subtype " + factory.implementationName());
            log.debug("base = " + base);
            log.debug("directories = " + directories);
            log.debug("symlinks = " + symlinks);
            log.debug("permissions = " + permissions);
            log.debug("includes = " + includes);
            log.debug("excludes = " + excludes);
        }

        return factory.create(base, matcher, permissionReader);
    }

    private FileListerFactory factory(Directories directories, Symlinks symlinks) {
        return factoryMap.get(directories).get(symlinks);
    }

    /**
     * REQUIRED uses the platform reader directly. BEST_EFFORT wraps it, and FILE_EXECUTE_ONLY
     * wraps the best-effort reader.
     */
    private PermissionReader permissionReader(Permissions permissions) {
        switch (permissions) {
            case REQUIRED:
                return newRequiredReader();

            case BEST_EFFORT:
                return newBestEffortReader();

            case FILE_EXECUTE_ONLY:
                return newFileExecuteOnlyReader();

            case NONE:
                return newNoneReader();

            default:
                // Reached only if Permissions gains a constant without a case here.
                throw new AssertionError();
        }
    }


    private PermissionReader newRequiredReader() {
        return newPlatformReader();
    }

    private PermissionReader newBestEffortReader() {
        return new BestEffortPermissionReader(newPlatformReader());
    }

    private PermissionReader newFileExecuteOnlyReader() {
        // Built on the best-effort reader, so execute-only permissions are read the same way as
        // for BEST_EFFORT.
        return new FileExecuteOnlyPermissionReader(newBestEffortReader());
    }

    private PermissionReader newNoneReader() {
        return new NullPermissionReader();
    }

    /**
     * On non-Unix platforms REQUIRED gets the same reader class as NONE.
     */
    private PermissionReader newPlatformReader() {
        PermissionReader result = new NullPermissionReader();
        if (this.unix.isUnix()) {
            result = new UnixPermissionReader(this.unix);
        }
        return result;
    }
}
