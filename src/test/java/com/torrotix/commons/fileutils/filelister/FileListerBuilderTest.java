/*
 * Checks how FileListerBuilder settings shape a listing, against one small tree of files,
 * directories and symbolic links that makeTree rebuilds before each test. Most tests turn a
 * listing into a sorted map from relative path to FileType and compare it with an expected map
 * built by map. The lister helper and list(Directories, Symlinks) fix every builder setting except
 * the one under test. Setup needs a file system that supports POSIX permissions and symbolic
 * links.
 */
package com.torrotix.commons.fileutils.filelister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Directories;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Permissions;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Symlinks;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileListerBuilderTest {
    /**
     * These one-letter aliases keep the expected path-to-type maps short.
     */
    private static final FileType R = FileType.REGULAR;
    private static final FileType D = FileType.DIRECTORY;
    private static final FileType L = FileType.SYMLINK;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;

    @Before
    public void makeTree() throws IOException {
        // The tree holds a.txt, run.sh, dir/b.txt, dir/sub/c.log and an empty directory, plus
        // three links whose relative targets resolve against base: link to dir, filelink to a.txt
        // and dangling to the absent "missing".
        base = tmp.newFolder("base");
        Path root = base.toPath();
        Files.createDirectories(root.resolve("dir/sub"));
        Files.createDirectories(root.resolve("empty"));
        Files.write(root.resolve("a.txt"), "a".getBytes());
        Files.write(root.resolve("run.sh"), "#!/bin/sh".getBytes());
        Files.write(root.resolve("dir/b.txt"), "b".getBytes());
        Files.write(root.resolve("dir/sub/c.log"), "c".getBytes());
        // run.sh gets user and group execute but not other, while a.txt gets no execute bit at
        // all; permissionRules relies on this difference.
        Files.setPosixFilePermissions(root.resolve("a.txt"), PosixFilePermissions.fromString("rw-r--r--"));
        Files.setPosixFilePermissions(root.resolve("run.sh"), PosixFilePermissions.fromString("rwxr-x---"));
        Files.createSymbolicLink(root.resolve("link"), Paths.get("dir"));
        Files.createSymbolicLink(root.resolve("filelink"), Paths.get("a.txt"));
        Files.createSymbolicLink(root.resolve("dangling"), Paths.get("missing"));
    }

    @Test
    public void listsWhatIncludesMatchAndExcludesDoNot() throws IOException {
        FileListerBuilder builder = new FileListerBuilder(base);
        builder.symlinks(Symlinks.EXCLUDE);
        builder.include("**/*.txt", "dir/sub/?.log");
        builder.exclude("dir/b*");
        FileLister lister = builder.build();
        assertEquals(base.getCanonicalFile(), lister.base());
        assertEquals(map("a.txt", R, "dir/sub/c.log", R), list(lister));

        builder = new FileListerBuilder(base);
        // A bare "*.txt" reaches only the top level, so dir/b.txt stays out.
        builder.include("*.txt");
        assertEquals(map("a.txt", R), list(builder.build()));

        // A builder with no include pattern lists nothing.
        assertEquals(map(), list(new FileListerBuilder(base).build()));
    }

    @Test
    public void directoryRules() throws IOException {
        Map<String, FileType> files = map("a.txt", R, "run.sh", R, "dir/b.txt", R, "dir/sub/c.log", R);
        assertEquals(files, list(Directories.EXCLUDE, Symlinks.EXCLUDE));

        Map<String, FileType> nonEmpty = new TreeMap<>(files);
        nonEmpty.putAll(map("dir", D, "dir/sub", D));
        // Non-empty directories add dir and dir/sub; "empty" appears only under INCLUDE_ALL.
        assertEquals(nonEmpty, list(Directories.INCLUDE_NON_EMPTY, Symlinks.EXCLUDE));

        Map<String, FileType> all = new TreeMap<>(nonEmpty);
        all.put("empty", D);
        assertEquals(all, list(Directories.INCLUDE_ALL, Symlinks.EXCLUDE));
    }

    @Test
    public void symlinkRules() throws IOException {
        // Symlinks.EXCLUDE is in directoryRules
        Map<String, FileType> files = map("a.txt", R, "run.sh", R, "dir/b.txt", R, "dir/sub/c.log", R);
        Map<String, FileType> asLinks = new TreeMap<>(files);
        asLinks.putAll(map("link", L, "filelink", L, "dangling", L));
        // AS_LINK reports every link as SYMLINK without resolving it, so even dangling is listed.
        assertEquals(asLinks, list(Directories.EXCLUDE, Symlinks.AS_LINK));

        Map<String, FileType> followed = new TreeMap<>(files);
        followed.putAll(map("filelink", R, "link/b.txt", R, "link/sub/c.log", R));
        // FOLLOW lists filelink as its regular-file target and walks link as dir, yielding
        // link/b.txt and link/sub/c.log; dangling is absent from the result.
        assertEquals(followed, list(Directories.EXCLUDE, Symlinks.FOLLOW));

        followed.putAll(map("link", D, "link/sub", D, "dir", D, "dir/sub", D, "empty", D));
        assertEquals(followed, list(Directories.INCLUDE_ALL, Symlinks.FOLLOW));
    }

    @Test
    public void permissionRules() throws IOException {
        // With Permissions.NONE every entry, directories and links included, carries an empty
        // permission set.
        for (TypedFile file : lister(Permissions.NONE, "**").list()) {
            assertEquals(file.path(), Collections.emptySet(), file.permissions());
        }

        // Under REQUIRED each entry carries exactly one UnixPermissions, and only run.sh is
        // user-executable; getPermissions also reads them for a single file.
        FileLister required = lister(Permissions.REQUIRED, "a.txt", "run.sh");
        for (TypedFile file : required.list()) {
            UnixPermissions perms = unix(file.permissions());
            assertEquals(file.path().equals("run.sh"), perms.isUserExecutable());
        }
        assertTrue(unix(required.getPermissions(new File(base, "run.sh"))).isGroupExecutable());

        // A dangling link has no target to read, so REQUIRED must throw, whereas BEST_EFFORT below
        // returns an empty set for it.
        try {
            lister(Permissions.REQUIRED, "dangling").list();
            fail("a dangling link has no permissions to read");
        }
        catch (IOException expected) {
        }
        TypedFile dangling = lister(Permissions.BEST_EFFORT, "dangling").list().get(0);
        assertEquals(Collections.emptySet(), dangling.permissions());

        // Only run.sh gets a permission set here; a.txt, which has no execute bit, and the
        // directory dir come back empty.
        for (TypedFile file : lister(Permissions.FILE_EXECUTE_ONLY, "a.txt", "run.sh", "dir").list()) {
            if (file.path().equals("run.sh")) {
                UnixPermissions perms = unix(file.permissions());
                assertTrue(perms.isUserExecutable() && perms.isGroupExecutable() && !perms.isOtherExecutable());
            }
            else {
                assertEquals(file.path(), Collections.emptySet(), file.permissions());
            }
        }
    }

    /**
     * Lists every directory and reports links as links, so a permission rule meets every kind of
     * entry.
     */
    private FileLister lister(Permissions permissions, String... includes) throws IOException {
        FileListerBuilder builder = new FileListerBuilder(base);
        builder.directories(Directories.INCLUDE_ALL);
        builder.symlinks(Symlinks.AS_LINK);
        builder.permissions(permissions);
        builder.include(includes);
        return builder.build();
    }

    /**
     * Fails the test unless the set holds exactly one element, then casts that element.
     */
    private static UnixPermissions unix(Set<?> permissions) {
        assertEquals(1, permissions.size());
        return (UnixPermissions) permissions.iterator().next();
    }

    private Map<String, FileType> list(Directories directories, Symlinks symlinks) throws IOException {
        FileListerBuilder builder = new FileListerBuilder(base);
        builder.directories(directories);
        builder.symlinks(symlinks);
        builder.include("**");
        return list(builder.build());
    }

    /**
     * A TreeMap makes the comparison independent of listing order.
     */
    private static Map<String, FileType> list(FileLister lister) throws IOException {
        Map<String, FileType> result = new TreeMap<>();
        for (TypedFile file : lister.list()) {
            result.put(file.path(), file.type());
        }
        return result;
    }

    /**
     * Arguments alternate path and type, so map("a.txt", R) gives {a.txt=REGULAR}; an odd count
     * throws at index i + 1.
     */
    private static Map<String, FileType> map(Object... pathsAndTypes) {
        Map<String, FileType> result = new TreeMap<>();
        for (int i = 0; i < pathsAndTypes.length; i += 2) {
            result.put((String) pathsAndTypes[i], (FileType) pathsAndTypes[i + 1]);
        }
        return result;
    }
}
