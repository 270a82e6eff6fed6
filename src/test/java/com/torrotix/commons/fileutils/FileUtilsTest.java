/*
 * Exercises FileUtils against trees built in a TemporaryFolder: deletion with and without
 * following symbolic links, moving, copying, walking, path naming, size formatting, content
 * comparison, archive expansion and link reading. Helpers write files, links and zip archives
 * under root. names turns listed Files into sorted paths relative to a base, so results compare as
 * sets whatever the listing order. The link tests need a file system that supports symbolic links.
 */
package com.torrotix.commons.fileutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() {
        root = tmp.getRoot();
    }

    @Test
    public void deletesTreesFollowingLinksOnlyWhenAsked() throws IOException {
        // kept lies outside tree and is reachable only through the absolute link tree/link, so
        // whether it survives shows whether a call followed the link.
        File kept = write("outside/keep.txt", "12345");
        File tree = new File(root, "tree");
        write("tree/a.txt", "abc");
        write("tree/sub/b.txt", "de");
        link("tree/link", kept.getParentFile().getPath());

        // The safe variant is expected to return false when handed a link to a directory.
        assertFalse(FileUtils.deleteDirectoryFilesSafely(new File(tree, "link")));
        // Only the plain files directly in tree are expected to go: a.txt is removed, while
        // sub/b.txt and the link stay, as the count of 4 below confirms.
        assertTrue(FileUtils.deleteDirectoryFiles(tree));
        assertFalse(new File(tree, "a.txt").exists());
        assertTrue(new File(tree, "sub/b.txt").exists());

        FileDeletionResults results = FileUtils.deleteFileWithResultsSafely(tree);
        assertFalse(tree.exists());
        assertTrue(kept.exists());
        assertEquals(4, results.getFilesDeleted()); // sub/b.txt, sub, link, tree
        assertEquals(0, results.getFailedDeletionCount());

        File single = write("single.bin", "123456");
        // A single file is reported as one file of 6 bytes.
        results = FileUtils.deleteFileWithResults(single);
        assertEquals(1, results.getFilesDeleted());
        assertEquals(6, results.getBytesDeleted());

        link("tree2/link", kept.getParentFile().getPath());
        assertTrue(FileUtils.deleteFileSafely(new File(root, "tree2")));
        assertTrue(kept.exists());

        write("retry/sub/c.txt", "c");
        link("retry/link", kept.getParentFile().getPath());
        // With a wait of 0 the tree still goes on the first pass, without following the link
        // inside.
        FileUtils.retryDeleteFileWaiting(new File(root, "retry"), 0);
        assertFalse(new File(root, "retry").exists());
        assertTrue(kept.exists());

        // This step runs last because deleteFile is expected to follow the link and destroy kept,
        // which the earlier steps depend on.
        link("tree3/link", kept.getParentFile().getPath());
        assertTrue(FileUtils.deleteFile(new File(root, "tree3")));
        assertFalse("deleteFile follows links", kept.exists());
    }

    @Test
    public void movesOverAnExistingDestination() throws IOException {
        File source = write("source.txt", "new");
        File destination = write("destination.txt", "old");
        // The destination already exists with other content and is expected to be replaced.
        FileUtils.moveFileRetryingDelete(source, destination, 0);
        assertFalse(source.exists());
        assertEquals("new", read(destination));

        try {
            // With the source gone, FileNotFoundException is expected and the destination must
            // stay as it was.
            FileUtils.moveFileRetryingDelete(source, destination, 0);
            fail("the source is gone");
        }
        catch (FileNotFoundException expected) {
        }
        assertEquals("new", read(destination));
    }

    @Test
    public void copiesTreesAndStreams() throws IOException {
        write("src/a.txt", "a");
        write("src/sub/b.txt", "bb");
        FileUtils.copyFile(new File(root, "src"), new File(root, "copy"));
        assertTrue(FileUtils.compareDirectoryContents(new File(root, "src"), new File(root, "copy")));

        File[] copies = FileUtils.copyFiles(new File(root, "src"), new File(root, "copy2"));
        // Only the two files are expected back, with no entry for the sub directory.
        assertEquals(names(new File(root, "copy2"), Arrays.asList(copies).iterator()),
                new TreeSet<>(Arrays.asList("a.txt", "sub/b.txt")));
        assertEquals("bb", read(new File(root, "copy2/sub/b.txt")));

        // a bare file name lies in the working directory
        File bare = new File("fileutils-test-copy.txt");
        try {
            FileUtils.copyFile(new File(root, "src/a.txt"), bare);
            assertEquals("a", read(bare));
        }
        finally {
            // The finally block keeps the file from lingering in the working directory.
            bare.delete();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FileUtils.writeFileToOutput(new File(root, "src/sub/b.txt"), output);
        assertEquals("bb", new String(output.toByteArray(), StandardCharsets.UTF_8));

        // made/here doesn't exist yet, so writeInputToFile must create the parent directories.
        File target = new File(root, "made/here/c.txt");
        FileUtils.writeInputToFile(new ByteArrayInputStream("ccc".getBytes(StandardCharsets.UTF_8)), target);
        assertEquals("ccc", read(target));
    }

    @Test
    public void walksTrees() throws IOException {
        write("w/a.txt", "a");
        write("w/b.log", "b");
        write("w/sub/c.txt", "c");
        write("w/sub/deep/d.txt", "d");
        File w = new File(root, "w");
        FileFilter txt = file -> file.getName().endsWith(".txt");

        // Files only, from every depth: 4 of them.
        assertEquals(set("a.txt", "b.log", "sub/c.txt", "sub/deep/d.txt"), names(w, FileUtils.getDirectoryFiles(w)));
        assertEquals(set("a.txt", "sub/c.txt", "sub/deep/d.txt"), names(w, FileUtils.getDirectoryFiles(w, txt)));
        assertEquals(set("sub", "sub/deep"), names(w, FileUtils.getDirectorySubDirectories(w)));
        assertEquals(set("a.txt", "b.log", "sub", "sub/c.txt", "sub/deep", "sub/deep/d.txt"),
                names(w, FileUtils.getDirectoryFilesAndDirectories(w)));
        FileFilter dirs = File::isDirectory;
        assertEquals(set("sub", "sub/deep"), names(w, FileUtils.getFilteredDirectoryFilesAndDirectories(w, dirs)));
        assertEquals(set("sub", "sub/deep"), names(w, Arrays.asList(FileUtils.getFilesRecursively(w, dirs)).iterator()));
        // 4 files plus 2 directories.
        assertEquals(6, FileUtils.getFilesRecursively(w).length);

        assertEquals(set("/a.txt", "/sub/c.txt"),
                set(FileUtils.getFileArray(w, new String[] {"**/*.txt"}, new String[] {"sub/deep/**"})));
        assertEquals(set("/b.log", "/sub/c.txt"),
                set(FileUtils.getFileArray(w, null, new String[] {"?.txt", "sub/*/*"})));
    }

    @Test
    public void namesPaths() throws IOException {
        assertTrue(FileUtils.isAbsolutePath("/x/y"));
        // A drive-letter path is expected to count as absolute on whatever platform runs the test.
        assertTrue(FileUtils.isAbsolutePath("C:\\x"));
        assertFalse(FileUtils.isAbsolutePath("x/y"));
        assertEquals("gz", FileUtils.getFileExtension("a/b.tar.gz"));
        // Only the text after the last dot is the extension, so no dot or a trailing dot gives an
        // empty string.
        assertEquals("", FileUtils.getFileExtension("a/noext"));
        assertEquals("", FileUtils.getFileExtension("dot."));
        assertEquals("report", FileUtils.getNameMinusExtension(new File("x/report.pdf")));
        // ".." cancels b and "." is dropped, so /a/b/../c/./d becomes /a/c/d.
        assertEquals("/a/c/d", FileUtils.getNormalizedName(new File("/a/b/../c/./d")));
        assertEquals("a/b/c", FileUtils.fixFileSeparator("a\\b/c"));
        assertEquals(new File("."), FileUtils.getCWD());

        // assertDirectory is expected to create d/sub and return it without the trailing ".".
        File dir = FileUtils.assertDirectory(new File(root, "d/sub/."));
        assertEquals(new File(root, "d/sub"), dir);
        assertTrue(dir.isDirectory());
        File file = write("d/sub/f.txt", "f");
        File top = write("top.txt", "t");
        File d = new File(root, "d");

        assertEquals("sub/f.txt", FileUtils.getRelativeFileName(d, file));
        assertEquals(".", FileUtils.getRelativeFileName(d, d));
        assertEquals("../top.txt", FileUtils.getRelativeFileName(d, top));
        // dd merely starts with the name d, so it is a sibling reached through "../", not a child.
        assertEquals("../dd/x.txt", FileUtils.getRelativeFileName(d, write("dd/x.txt", "x")));
        assertEquals("sub/f.txt", FileUtils.getRelativePath(d, file));
        // Several paths are joined with File.pathSeparator, in list order.
        assertEquals("sub/f.txt" + File.pathSeparator + "sub", FileUtils.getRelativePath(d, Arrays.asList(file, dir)));
        assertEquals(file.getPath() + File.pathSeparator + top.getPath(),
                FileUtils.getAbsolutePath(Arrays.asList(file, top)));
        assertEquals(dir, FileUtils.getParentDirectory(file));
        try {
            // Unlike getRelativeFileName, getRelativePath rejects a file outside the base.
            FileUtils.getRelativePath(d, top);
            fail("top.txt is not under d");
        }
        catch (IllegalArgumentException expected) {
        }
        try {
            FileUtils.assertDirectory(file);
            fail("a file is no directory");
        }
        catch (IllegalStateException expected) {
        }
    }

    @Test
    public void sizes() throws IOException {
        write("s/a", "12345");
        write("s/sub/b", "123");
        // Sizes add up through subdirectories, 5 + 3 = 8, and a missing path counts as 0.
        assertEquals(8, FileUtils.getSize(new File(root, "s")));
        assertEquals(0, FileUtils.getSize(new File(root, "missing")));

        // Locale.US fixes the grouping comma and decimal point that the strings are compared with.
        assertEquals("1,536 bytes", FileUtils.getBytes(1536, Locale.US));
        // 1536 / 1024 = 1.5, and 512 * 1024 bytes is half of 1048576.
        assertEquals("1.5 KB", FileUtils.getKiloBytes(1536, Locale.US));
        assertEquals("0.5 MB", FileUtils.getMegaBytes(512 * 1024, Locale.US));
        assertEquals("2.25 GB", FileUtils.getGigaBytes((long) (2.25 * FileUtils.GB), Locale.US));
        // The largest unit the value reaches is used: 1023 stays in bytes, 1024 becomes 1 KB, and
        // 3 * 1024^3 becomes 3 GB.
        assertEquals("1,023 bytes", FileUtils.getNearestBytes(1023, Locale.US));
        assertEquals("1 KB", FileUtils.getNearestBytes(1024, Locale.US));
        assertEquals("5 MB", FileUtils.getNearestBytes(5 * 1024 * 1024, Locale.US));
        assertEquals("3 GB", FileUtils.getNearestBytes(3L * 1024 * 1024 * 1024, Locale.US));
    }

    @Test
    public void comparesContents() throws IOException {
        File a = write("a/x.txt", "a b\nc");
        File b = write("b/x.txt", "a b\nc");
        assertTrue(FileUtils.compareFiles(a.getParentFile(), b.getParentFile()));
        assertTrue(FileUtils.compareFileContents(a, b));

        File spaced = write("spaced.txt", " ab c\n");
        // The spaces and line breaks differ from a's text, but with whitespace ignored both read
        // "abc", so only the true flag makes them equal.
        assertFalse(FileUtils.compareFileContents(a, spaced));
        assertFalse(FileUtils.compareFileContents(a, spaced, false));
        assertTrue(FileUtils.compareFileContents(a, spaced, true));
        // The whitespace is the same, but the extra d makes the files differ.
        assertFalse(FileUtils.compareFileContents(a, write("longer.txt", "a b\ncd")));

        write("b/y.txt", "y");
        // One extra y.txt on one side is enough for the directories to differ.
        assertFalse(FileUtils.compareDirectoryContents(a.getParentFile(), b.getParentFile()));
        try {
            FileUtils.compareFileContents(a.getParentFile(), b);
            fail("a directory is no file");
        }
        catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void expandsArchivesInsideTheTargetOnly() throws Exception {
        // The arguments pair entry names with contents. "dir/" is an empty directory entry, and
        // "no/dir/entry.txt" has no entries for its parents, so expansion must create them.
        File archive = zip("good.zip", "dir/", null, "dir/f.txt", "inside", "no/dir/entry.txt", "nested");
        File target = new File(root, "out");
        FileUtils.expandArchive(archive, target);
        assertEquals("inside", read(new File(target, "dir/f.txt")));
        assertEquals("nested", read(new File(target, "no/dir/entry.txt")));

        try {
            // An entry reaching above the target must fail with IOException and write nothing
            // outside the target.
            FileUtils.expandArchive(zip("evil.zip", "../evil.txt", "outside"), target);
            fail("the entry points outside the target");
        }
        catch (IOException expected) {
        }
        assertFalse(new File(root, "evil.txt").exists());
    }

    @Test
    public void readsSymbolicLinks() throws IOException {
        File file = write("target.txt", "t");
        // The relative target resolves against the link's own directory, which is root.
        File link = link("link", "target.txt");
        assertTrue(FileUtils.isSymlink(link));
        assertFalse(FileUtils.isSymlink(file));
        assertEquals("target.txt", FileUtils.readlink(link));
        // A dangling link still yields its stored target.
        assertEquals("gone", FileUtils.readlink(link("dangling", "gone")));
        // A regular file gives null, while a missing path is expected to throw.
        assertNull(FileUtils.readlink(file));
        try {
            FileUtils.readlink(new File(root, "missing"));
            fail("a missing path is no link");
        }
        catch (IOException expected) {
        }
    }

    private File write(String path, String content) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The target is stored exactly as given: a relative target resolves from the link's directory,
     * and an absolute one does not.
     */
    private File link(String path, String target) throws IOException {
        File link = new File(root, path);
        link.getParentFile().mkdirs();
        Files.createSymbolicLink(link.toPath(), Paths.get(target));
        return link;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments come in name/content pairs. A null content writes an entry with no bytes, and an
     * odd count throws ArrayIndexOutOfBoundsException.
     */
    private File zip(String name, String... entriesAndContents) throws IOException {
        File archive = new File(root, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < entriesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(entriesAndContents[i]));
                if (entriesAndContents[i + 1] != null) {
                    out.write(entriesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return archive;
    }

    private static Set<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    /**
     * Each element is cast to File, and the resulting paths use the platform separator that
     * relativize produces.
     */
    private static Set<String> names(File base, Iterator<?> files) {
        Set<String> names = new TreeSet<>();
        while (files.hasNext()) {
            names.add(base.toPath().relativize(((File) files.next()).toPath()).toString());
        }
        return names;
    }
}
