/*
 * Static helpers for deleting, moving, copying, listing, comparing and sizing files and directory
 * trees, plus path normalization, relative-path building, size formatting and zip extraction.
 * Recursive deletes come in a plain form and a "Safely" form. The Safely forms ask isSymlink,
 * which compares a path with its canonical parent joined to its name, and do not descend into what
 * it reports as a link. The results-tracking deletes pass a per-tree deletion callback to
 * retryingDeleteFileWithResults, which repeats whole passes with a pause between them while the
 * failure count keeps falling. Every directory walk lists children through listFiles, so an
 * unlistable directory is treated as having no children. The Unix helper behind readlink is held
 * in a nested holder class, so it is created on first use rather than when FileUtils loads.
 */
package com.torrotix.commons.fileutils;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.Unix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public final class FileUtils {
    private static final Logger log = Logger.getLogger(FileUtils.class);

    /**
     * Milliseconds to sleep between deletion passes in retryingDeleteFileWithResults. It is read
     * once, when the class loads, from a system property and defaults to 1000.
     */
    private static final long DELETE_RETRY_PAUSE =
            Long.getLong("com.torrotix.commons.fileutils.FileUtils.deleteRetryPauseMillis", 1000);

    /**
     * Upper bound on deletion passes in retryingDeleteFileWithResults, default 15. Like the pause,
     * it is read once from a system property when the class loads.
     */
    private static final int MAX_DELETE_ATTEMPT_COUNT =
            Integer.getInteger("com.torrotix.commons.fileutils.FileUtils.maxDeleteAttemptCount", 15);

    /**
     * End offset used by getFileExtension, counted from the dot, so at most 8 characters follow
     * it. For "a.abcdefghij" the dot is at 1 and substring(2, 10) gives "abcdefgh".
     */
    private static final int MAX_EXTENSION_SIZE = 9;

    /**
     * The JVM initializes this holder only when UnixInitializer.unix is first read, which happens
     * in readlink, so new Unix() runs on that first call.
     */
    private static final class UnixInitializer {
        static final Unix unix = new Unix();
    }

    /**
     * One full deletion pass over a file or tree, adding its outcome to the given results. E lets
     * the Safely variant declare IOException while the plain variant throws only unchecked
     * exceptions.
     */
    private interface FileDeletionWithResultsFunction<E extends Throwable> {
        void invoke(FileDeletionResults results, File fileOrDir) throws E;
    }

    private FileUtils() {
        super();
    }

    public static File assertDirectory(String directory) {
        File file = new File(directory);

        return assertDirectory(file);
    }

    /**
     * Returns the directory actually created or found, which may differ from the argument when
     * trailing dot segments were stripped.
     */
    public static File assertDirectory(File directory) {
        // strip any trailing '/.' segments before creating the directory
        while (directory.getPath().endsWith(File.separator + ".")) {
            // Each pass drops one segment: "out/./." becomes "out/." and then "out".
            directory = directory.getParentFile();
        }


        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure. An existing regular file at the path ends in the exception.
        if ((!directory.mkdirs()) && (!directory.isDirectory())) {
            throw new IllegalStateException("Failed to create directory " + directory);
        }

        return directory;
    }

    /**
     * Removes children depth first, because File.delete fails on a non-empty directory. Only the
     * final delete decides the return value; failures among the children are not reported, so
     * false may be the only sign that something inside remained.
     */
    public static boolean deleteFile(File file) {
        // symlinked directories are followed; use deleteFileSafely to avoid that
        if (file.isDirectory()) {
            File[] files = listFiles(file);

            for (File f : files) {
                deleteFile(f);
            }
        }

        return file.delete();
    }

    /**
     * Same walk as deleteFile, but a directory that isSymlink reports as a link is not entered:
     * the link itself is deleted and the target's contents stay. A path that does not exist also
     * counts as a link and simply fails to delete.
     */
    public static boolean deleteFileSafely(File file) throws IOException {
        if ((file.isDirectory()) && (!isSymlink(file))) {
            File[] files = listFiles(file);

            for (File f : files) {
                deleteFileSafely(f);
            }
        }

        return file.delete();
    }

    /**
     * Deletes only the regular files directly inside the directory and leaves subdirectories
     * untouched. Returns true if at least one file was removed, and false for a non-directory, an
     * empty directory, or when every delete failed.
     */
    public static boolean deleteDirectoryFiles(File file) {
        boolean result = false;

        if (file.isDirectory()) {
            File[] files = listFiles(file);

            for (File f : files) {
                if ((f.isFile()) && (deleteFile(f))) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Same as deleteDirectoryFiles, but does nothing when the directory itself looks like a
     * symlink. Its children are regular files, so deleteFileSafely just deletes each one.
     */
    public static boolean deleteDirectoryFilesSafely(File file) throws IOException {
        boolean result = false;

        if ((file.isDirectory()) && (!isSymlink(file))) {
            File[] files = listFiles(file);

            for (File f : files) {
                if ((f.isFile()) && (deleteFileSafely(f))) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Delete a file and all its contents, recording the size of the deleted files.
     */
    public static FileDeletionResults deleteFileWithResults(File file) {
        // The plain pass is wrapped as the retry callback. RuntimeException is used as E, so this
        // method declares no checked exception.
        return retryingDeleteFileWithResults(file,
                new FileDeletionWithResultsFunction<RuntimeException>() {
                    public void invoke(FileDeletionResults results, File fileOrDir) {
                        deleteFileWithResults(results, fileOrDir);
                    }
                });
    }

    @SuppressWarnings("nls")
    private static void deleteFileWithResults(FileDeletionResults results, File file) {
        if (file.isDirectory()) {
            File[] files = listFiles(file);
            if (files != null) {
                for (File f : files) {
                    deleteFileWithResults(results, f);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to list contents of " + file);
                }
            }
        }

        // The length is read before delete, because after a successful delete it is 0.
        long bytes = file.length();
        boolean deleteSuccessful = file.delete();
        // A false delete whose path is already gone, for example one removed concurrently, still
        // counts as deleted, with whatever length was read beforehand.
        if (!deleteSuccessful && file.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to delete " + file);
            }
            results.addFailedDeletionFile(file);
        } else {
            results.filesDeleted++;
            results.bytesDeleted += bytes;
        }
    }

    public static FileDeletionResults deleteFileWithResultsSafely(File file) throws IOException {
        return retryingDeleteFileWithResults(file,
                new FileDeletionWithResultsFunction<IOException>() {
                    public void invoke(FileDeletionResults results, File fileOrDir)
                            throws IOException {
                        deleteFileWithResultsSafely(results, fileOrDir);
                    }
                });
    }

    @SuppressWarnings("nls")
    private static void deleteFileWithResultsSafely(FileDeletionResults results, File file)
            throws IOException {
        // The symlink test has to happen before the delete, because afterwards the path no longer
        // exists and isSymlink would report true for every entry.
        boolean notASymlink = !isSymlink(file);
        if ((file.isDirectory()) && notASymlink) {
            File[] files = listFiles(file);
            if (files != null) {
                for (File f : files) {
                    deleteFileWithResultsSafely(results, f);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to list contents of " + file);
                }
            }
        }

        long bytes = file.length();
        boolean deleteSuccessful = file.delete();
        if (!deleteSuccessful && file.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to delete " + file);
            }
            results.addFailedDeletionFile(file);
        } else {
            results.filesDeleted++;
            // File.length follows a link to its target, so a link's bytes are left out. Missing
            // paths, which isSymlink also flags, add no bytes either.
            if (notASymlink) {
                results.bytesDeleted += bytes;
            }
        }
    }

    /**
     * Retries IO.delete with no pause between attempts until it succeeds or waitTime milliseconds
     * have passed since the start. At least one attempt is made even when waitTime is 0.
     */
    public static void retryDeleteFileWaiting(File file, long waitTime) throws IOException {
        long startTime = System.currentTimeMillis();
        Exception exceptionCaught = null;
        do {
            try {
                IO.delete(file);
                exceptionCaught = null;
            }
            catch (Exception e) {
                exceptionCaught = e;
            }
        }
        while ((exceptionCaught != null) && ((System.currentTimeMillis() - waitTime) < startTime));

        // The exception from the last attempt becomes the cause, so its detail is kept.
        if (exceptionCaught != null) {
            throw new IOException("Unable to delete " + file.getAbsolutePath(), exceptionCaught);
        }
    }

    /**
     * Tries a plain rename first. If the destination exists and blocks it, the old destination is
     * moved aside and the rename is repeated. If neither works, the code falls back to copying and
     * then deleting the source, retrying the deletes for up to waitTime milliseconds.
     */
    public static void moveFileRetryingDelete(File source, File destination, long waitTime)
        throws IOException {

        // When the rename fails and the destination does not exist, the next block is skipped and
        // the copy path below runs.
        boolean renamed = source.renameTo(destination);
        if (!renamed && destination.exists()) {
            // move the existing destination aside and retry the rename
            File tempDestination = new File(destination.getParentFile(), UUID.randomUUID().toString());
            // The aside name is a random UUID in the destination's own directory, so this rename
            // stays within the same directory and does not clash with existing names.
            renamed = destination.renameTo(tempDestination);
            if (renamed) {
                renamed = source.renameTo(destination);
                if (renamed) {
                    try {
                        // At this point the move itself has succeeded. A failure here only leaves
                        // the set-aside old destination behind, but it still reaches the caller as
                        // an IOException.
                        FileUtils.retryDeleteFileWaiting(tempDestination, waitTime);
                    }
                    catch (IOException e) {
                        String message = "Failed to remove temporary destination file " + tempDestination + " after move";
                        if (e.getMessage() != null) {
                            message += ": " + e.getMessage();
                        }
                        throw (IOException)new IOException(message).initCause(e);
                    }
                }
                else {
                    // uh oh. couldn't get source to destination
                    // lets put the destination back.
                    if (!tempDestination.renameTo(destination)) {
                        throw new IOException("Failed to restore " + tempDestination + " to "
                                + destination);
                    }
                }
            }
        }

        // Reached when the first rename failed with no destination present, when moving the
        // destination aside failed, or after a failed second rename whose restore succeeded. In
        // that last case the copy targets the restored destination.
        if (!renamed) {
            // fall back to copying and deleting the source;
            // a FileNotFoundException skips the delete.
            try {
                IO.copySync(source, destination);
            }
            catch (FileNotFoundException e) {
                // source not found
                // we still need to throw this exception to the caller
                throw e;
            }
            catch (IOException e) {
                // Other copy failures are wrapped with both paths while the original cause is
                // kept. A FileNotFoundException, caught above, passes through unchanged.
                String message = "Failed during copy of " + source + " to " + destination;
                if (e.getMessage() != null) {
                    message += ": " + e.getMessage();
                }
                throw (IOException)new IOException(message).initCause(e);
            }

            try {
                // The source is deleted only after the copy has returned normally, so a copy
                // failure never loses the source.
                FileUtils.retryDeleteFileWaiting(source, waitTime);
            }
            catch (IOException e) {
                String message = "Unable to remove source file " + source;
                if (e.getMessage() != null) {
                    message += ": " + e.getMessage();
                }
                throw (IOException)new IOException(message).initCause(e);
            }
        }
    }

    /**
     * Attempts to delete something, potentially retrying to accommodate transient errors.
     *
     * @param file a file or directory to delete
     * @param deletionFunction a function that deletes {@code file} and returns results about its
     *     deletion
     * @param <E> type of any exception {@code deletionFunction} might throw
     * @return a summary of the results of multiple deletion attempts
     * @throws E if {@code deletionFunction} throws it
     */
    private static <E extends Throwable> FileDeletionResults retryingDeleteFileWithResults(
            File file, FileDeletionWithResultsFunction<E> deletionFunction) throws E {
        // Accumulates every pass through FileDeletionResults.update, so the caller sees the
        // combined totals of all passes, not just the last one.
        FileDeletionResults finalResults = new FileDeletionResults();
        // These sentinels make the progress test currentFailureCount < previousFailureCount true
        // before anything has run, so the first pass always happens.
        int currentFailureCount = Integer.MAX_VALUE - 1; // Start out one less than max
        int previousFailureCount = Integer.MAX_VALUE;
        int attemptCount = 0;

        /*
         * Try to delete until
         *     - there are no failures, or
         *     - there is no progress (failure count does not decrease) or
         *     - max attempt count is reached or
         *     - you've been INTERRUPTED
         */
        while ((currentFailureCount > 0) &&
                (currentFailureCount < previousFailureCount) &&
                (attemptCount < MAX_DELETE_ATTEMPT_COUNT)) {
            // The sleep happens only between passes, never before the first one.
            if (attemptCount > 0) { // not the first attempt; pause before retrying
                if (log.isDebugEnabled()) {
                    log.debug("Deletion attempt " + attemptCount + " failed; making another in "
                            + DELETE_RETRY_PAUSE + "ms.");
                }

                try {
                    Thread.sleep(DELETE_RETRY_PAUSE);
                }
                catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller, and the debug check below, can
                    // still see it. Breaking out keeps the results gathered so far.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            attemptCount++;
            // A fresh results object for each pass, so the failure count reflects only this pass.
            // Each pass walks the whole tree again, and entries already deleted no longer appear.
            FileDeletionResults results = new FileDeletionResults();

            deletionFunction.invoke(results, file);

            // Passes leaving 5, 2 and then 2 failures stop after the third pass, because 2 is not
            // below 2.
            previousFailureCount = currentFailureCount;
            currentFailureCount = results.getFailedDeletionCount();
            finalResults.update(results);
        }

        if (log.isDebugEnabled()) {
            if (Thread.currentThread().isInterrupted()) {
                log.debug("Deletion was interrupted after " + attemptCount + " attempts");
            }

            // After an interrupt the loop conditions still held, so that case falls through to the
            // last "unknown reason" branch. The earlier interrupt message is the real explanation.
            if (currentFailureCount <= 0) {
                log.debug("Deletion succeeded after " + attemptCount + " attempts");
            } else if (currentFailureCount >= previousFailureCount) {
                log.debug("Deletion failed after " + attemptCount + " attempts: " +
                        "no progress was made.");
            } else if (attemptCount >= MAX_DELETE_ATTEMPT_COUNT) {
                log.debug("Deletion failed after " + attemptCount + " attempts: " +
                        "max attempt count reached.");
            } else {
                log.debug("Deletion failed after " + attemptCount + " attempts: " +
                        "unknown reason.");
            }
        }

        return finalResults;
    }

    /**
     * Directories are copied recursively, with each target directory created first. A regular file
     * is streamed in 1024-byte chunks into a FileOutputStream, which replaces any existing content
     * of dest.
     */
    public static void copyFile(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            assertDirectory(dest);

            File[] files = listFiles(source);

            for (File file : files) {
                copyFile(file, new File(dest, file.getName()));
            }
        }
        else {
            // getAbsoluteFile makes sure a bare name such as "x.txt" still has a parent, the
            // working directory, instead of null.
            File targetDir = dest.getAbsoluteFile().getParentFile();
            assertDirectory(targetDir);

            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(dest);

                int bytesRead = 0;
                byte[] bytes = new byte[1024];

                while ((bytesRead = in.read(bytes)) > 0) {
                    out.write(bytes, 0, bytesRead);
                }
            }
            finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Returns the destination path of every regular file copied, in walk order. Directories are
     * created but not listed, so an empty source tree yields an empty array.
     */
    public static File[] copyFiles(File source, File dest) throws IOException {
        List<File> destFileList = new ArrayList<File>();
        copyFiles(destFileList, source, dest);
        return destFileList.toArray(new File[destFileList.size()]);
    }

    private static void copyFiles(List<File> destFileList, File source, File dest)
            throws IOException {
        if (source.isDirectory()) {
            assertDirectory(dest);

            File[] files = listFiles(source);

            for (File file : files) {
                copyFiles(destFileList, file, new File(dest, file.getName()));
            }
        }
        else {
            copyFile(source, dest);
            destFileList.add(dest);
        }
    }

    /**
     * Lists regular files at any depth, depth first in listing order. For a path that is not a
     * directory, the iterator is empty.
     */
    public static Iterator getDirectoryFiles(File directory) {
        List files = new ArrayList();
        getDirectoryFiles(files, directory, null);
        return files.iterator();
    }

    public static Iterator getDirectoryFiles(File directory, FileFilter filter) {
        List files = new ArrayList();
        getDirectoryFiles(files, directory, filter);
        return files.iterator();
    }

    private static void getDirectoryFiles(List resultList, File directory, FileFilter filter) {
        if (directory.isDirectory()) {
            File[] files = listFiles(directory);
            for (File file : files) {
                if (file.isDirectory()) {
                    getDirectoryFiles(resultList, file, filter);
                }
                else {
                    // The filter is applied only to files. Directories are always descended into,
                    // so a filter cannot prune a subtree.
                    if (filter == null || filter.accept(file)) {
                        resultList.add(file);
                    }
                }
            }
        }
    }

    /**
     * Directories are offered to the filter like files, and each directory appears before its own
     * contents.
     */
    public static Iterator getFilteredDirectoryFilesAndDirectories(File directory,
            FileFilter filter) {
        List files = new ArrayList();
        getFilteredDirectoryFilesAndDirectories(files, directory, filter);
        return files.iterator();
    }

    private static void getFilteredDirectoryFilesAndDirectories(List resultList, File directory,
            FileFilter filter) {
        if (directory.isDirectory()) {
            File[] files = listFiles(directory);
            for (File file : files) {
                if (filter == null || filter.accept(file)) {
                    resultList.add(file);
                }
                // Recursion does not depend on the filter, so a rejected directory's matching
                // children are still returned.
                if (file.isDirectory()) {
                    getFilteredDirectoryFilesAndDirectories(resultList, file, filter);
                }
            }
        }
    }

    private static DirectoryOnlyFilenameFilter subDirectoryFilter =
        new DirectoryOnlyFilenameFilter();
    
    /**
     * Returns every subdirectory at any depth, each parent before its children. A non-directory
     * argument gives an empty iterator.
     */
    public static Iterator getDirectorySubDirectories(File directory) {
        List<File> dirList = new ArrayList<File>();
        if (directory.isDirectory()) {
            getDirectorySubDirectories(dirList, directory);
        }
        return dirList.iterator();
    }
    
    private static void getDirectorySubDirectories(List dirList, File directory) {
        // list the directories at this level
        File[] files = directory.listFiles(subDirectoryFilter);
        // File.listFiles returns null when the directory cannot be read, and such a directory is
        // simply skipped.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    dirList.add(file);
                    getDirectorySubDirectories(dirList, file);
                }
            }
        }
    }
    
    /**
     * Unfiltered pre-order listing: each directory is added, then its contents. Files and
     * directories are added in the same way.
     */
    public static Iterator getDirectoryFilesAndDirectories(File directory) {
        List files = new ArrayList();
        getDirectoryFilesAndDirectories(files, directory);
        return files.iterator();
    }

    private static void getDirectoryFilesAndDirectories(List fileList, File directory) {
        if (directory.isDirectory()) {
            File[] files = listFiles(directory);

            for (File file : files) {
                if (file.isDirectory()) {
                    fileList.add(file);
                    getDirectoryFilesAndDirectories(fileList, file);
                }
                else {
                    fileList.add(file);
                }
            }
        }
    }

    /**
     * A string test that does not depend on the running platform. "/x" is absolute, and "C:\x" is
     * absolute because ":\" sits at index 1. "C:/x" is not, because it lacks ":\", and a leading
     * "\\" is not either.
     */
    public static boolean isAbsolutePath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path parameter must not be null.");
        }

        boolean absolute = false;

        if (path.startsWith("/")) {
            absolute = true;
        }

        // Requiring an index above 0 rejects a string that begins with ":\".
        if (path.indexOf(":\\") > 0) {
            absolute = true;
        }

        return absolute;
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar", ".profile" gives "", and a name without a
     * dot is returned unchanged.
     */
    public static String getNameMinusExtension(File file) {
        String name = file.getName();

        int index = name.lastIndexOf(".");
        if (index != -1) {
            name = name.substring(0, index);
        }
        
        return name;
    }
    
    /**
     * Works on normalized absolute names and climbs the real parent directories until one is a
     * prefix of the file. With directory /a/b and file /a/c/d, the first parent /a matches and the
     * result is "../c/d". Throws IllegalArgumentException if no existing ancestor contains the
     * file.
     */
    public static String getRelativeFileName(File directory, File file) {
        // make sure the parameters aren't null
        if (directory == null) {
            throw new IllegalArgumentException("The parameter directory must be non-null.");
        }
        if (file == null) {
            throw new IllegalArgumentException("The parameter file must be non-null.");
        }

        // get the normalized paths which will remove any . and .. in the path
        String directoryName = getNormalizedName(directory);
        String fileName = getNormalizedName(file);

        // see if they are equal
        if (fileName.equals(directoryName)) {
            return ".";
        }

        // see if the directory is a base path of the filename
        String directoryPrefix = withTrailingSeparator(directoryName);
        if (fileName.startsWith(directoryPrefix)) {
            return fileName.substring(directoryPrefix.length());
        }

        // the directory and file are not the same and the file must not start with the directory.
        StringBuffer path = new StringBuffer();

        // getParentDirectory throws when the directory does not exist. It returns null for a
        // top-level directory such as "/a", and then the loop is skipped.
        File dirParent = FileUtils.getParentDirectory(directory);

        while (dirParent != null && dirParent.exists()) {
            path.append("..");
            path.append(File.separator);

            directoryName = getNormalizedName(dirParent);
            directoryPrefix = withTrailingSeparator(directoryName);

            if (fileName.startsWith(directoryPrefix)) {
                path.append(fileName.substring(directoryPrefix.length()));
                return path.toString();
            }

            // dirParent already holds a normalized path, so getParentFile keeps climbing through
            // real directories only.
            dirParent = dirParent.getParentFile();
        }

        throw new IllegalArgumentException("No relative path exists.");
    }

    /**
     * The tokenizer keeps separators as tokens, so the stack holds names and separators
     * alternately. For "/a/b/../c" the stack before ".." is "/","a","/","b","/", and popping three
     * leaves "/","a", so the result is "/a/c". A "." pops only the separator before it. More ".."
     * segments than names empty the stack, and Stack.pop then throws EmptyStackException.
     */
    public static String getNormalizedName(File file) {
        if (file == null) {
            throw new IllegalArgumentException("The parameter file must be non-null.");
        }

        String name = file.getAbsolutePath();

        // Unifying both slash kinds first makes the tokenizer split on mixed separators.
        name = fixFileSeparator(name);

        Stack<String> nameStack = new Stack<String>();

        StringTokenizer tokenizer = new StringTokenizer(name, File.separator, true);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            if (token.equals("..")) {
                nameStack.pop();
                nameStack.pop();
                nameStack.pop();
            }
            else if (token.equals(".")) {
                nameStack.pop();
            }
            else {
                nameStack.push(token);
            }
        }

        StringBuilder normal = new StringBuilder();
        // Iterating a Stack walks it from bottom to top, so the parts join in path order.
        for (String part : nameStack) {
            normal.append(part);
        }

        // remove any duplicate separator chars
        String pattern = null;
        // Collapses any run of separators into one, so "/a//b" becomes "/a/b". The backslash
        // pattern is escaped once for the regex and once for the Java literal.
        if (File.separatorChar == '\\') {
            pattern = "(\\\\)\\\\+";
        }
        else {
            pattern = "(/)/+";
        }

        // "$1" puts back the single separator captured by the group.
        return normal.toString().replaceAll(pattern, "$1");
    }

    public static String fixFileSeparator(String filename) {
        String name = filename;

        if (name != null) {
            name = name.replace('/', File.separatorChar);
            name = name.replace('\\', File.separatorChar);
        }

        return name;
    }

    /**
     * The argument must exist. Returns null when the last separator is at index 0, so entries
     * directly under "/", such as "/a", have no parent here.
     */
    public static File getParentDirectory(File file) {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("File is null or does not exist.");
        }

        String filename = getNormalizedName(file);

        int index = filename.lastIndexOf(File.separator);
        if (index > 0) {
            File parent = new File(filename.substring(0, index));
            return parent;
        }
        else {
            return null;
        }
    }

    /**
     * Binary units stored as doubles, so the divisions below keep their fractions.
     */
    public static final double KB = 1024;
    public static final double MB = KB * KB;
    public static final double GB = MB * KB;

    public static String getBytes(long size) {
        return getBytes(size, Locale.getDefault());
    }

    public static String getBytes(File file) {
        return getBytes(file, Locale.getDefault());
    }

    public static String getBytes(File file, Locale locale) {
        return getBytes(file.length(), locale);
    }

    /**
     * Groups digits by locale: 1234 in Locale.US gives "1,234 bytes".
     */
    public static String getBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        return format.format(size) + " bytes";
    }

    public static String getKiloBytes(long size) {
        return getKiloBytes(size, Locale.getDefault());
    }

    public static String getKiloBytes(File file) {
        return getKiloBytes(file.length());
    }

    public static String getKiloBytes(File file, Locale locale) {
        return getKiloBytes(file.length(), locale);
    }

    /**
     * The division is done in double, so 1536 gives 1.5 and, with up to two fraction digits, "1.5
     * KB".
     */
    public static String getKiloBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        return format.format(size / KB) + " KB";
    }

    public static String getMegaBytes(long size) {
        return getMegaBytes(size, Locale.getDefault());
    }

    public static String getMegaBytes(File file) {
        return getMegaBytes(file.length());
    }

    public static String getMegaBytes(File file, Locale locale) {
        return getMegaBytes(file.length(), locale);
    }

    public static String getMegaBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        return format.format(size / MB) + " MB";
    }

    public static String getGigaBytes(long size) {
        return getGigaBytes(size, Locale.getDefault());
    }

    public static String getGigaBytes(File file) {
        return getGigaBytes(file.length());
    }

    public static String getGigaBytes(File file, Locale locale) {
        return getGigaBytes(file.length(), locale);
    }

    public static String getGigaBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        return format.format(size / GB) + " GB";
    }

    public static String getNearestBytes(long size) {
        return getNearestBytes(size, Locale.getDefault());
    }

    public static String getNearestBytes(File file) {
        return getNearestBytes(file.length());
    }

    public static String getNearestBytes(File file, Locale locale) {
        return getNearestBytes(file.length(), locale);
    }

    /**
     * Chooses the largest unit the size reaches: 1048576 gives "1 MB" and 1023 gives "1,023 bytes"
     * in Locale.US. Negative sizes fall through to bytes.
     */
    public static String getNearestBytes(long size, Locale locale) {
        if (size >= GB) {
            return getGigaBytes(size, locale);
        }

        if (size >= MB) {
            return getMegaBytes(size, locale);
        }

        if (size >= KB) {
            return getKiloBytes(size, locale);
        }

        return getBytes(size, locale);
    }

    /**
     * Relative to new File("."). getNormalizedName turns its absolute form "/cwd/." into "/cwd",
     * so names are relative to the working directory.
     */
    public static String getRelativePath(List files) {
        return getRelativePath(getCWD(), files);
    }

    public static String getRelativePath(File directory, List files) {
        if (files == null) {
            return "";
        }

        return getRelativePath(directory, files.iterator());
    }

    public static String getRelativePath(Iterator files) {
        return getRelativePath(getCWD(), files);
    }

    /**
     * Joins each file's relative name with File.pathSeparator, so the result reads like a
     * classpath. A null or empty iterator gives "", and a file with no relative path makes
     * getRelativeFileName throw.
     */
    public static String getRelativePath(File directory, Iterator files) {
        if (files != null && files.hasNext()) {
            StringBuffer path = new StringBuffer("");
            boolean first = true;

            while (files.hasNext()) {
                File file = (File) files.next();

                if (first) {
                    first = false;
                }
                else {
                    // The separator goes only between entries, so there is no leading or trailing
                    // one.
                    path.append(File.pathSeparator);
                }

                path.append(getRelativeFileName(directory, file));
            }

            return path.toString();
        }

        return "";
    }

    /**
     * Both paths are made canonical, so links and ".." are resolved before the prefix test.
     * Passing baseDirectory itself as file throws, because "/a" does not start with "/a/".
     */
    public static String getRelativePath(File baseDirectory,
            File file) throws IOException {
        // first get the canonical paths just in case
        // the user passed something like /test/directory/../subdir ...
        if (!baseDirectory.isDirectory()) {
            throw new IllegalArgumentException("The parameter baseDirectory must be a directory!");
        }

        // The trailing separator stops a sibling such as "/a/bc" from matching base "/a/b".
        String basePath = withTrailingSeparator(baseDirectory.getCanonicalPath());
        String filePath = file.getCanonicalPath();

        // The file name must start with the same as our directory
        if (!filePath.startsWith(basePath)) {
            throw new IllegalArgumentException("The file '" + filePath
                    + "' does not begin with the base directory '" + basePath + "'.");
        }

        // now strip off our base path and return it
        return filePath.substring(basePath.length());
    }

    /**
     * A null list gives "", matching the iterator overload.
     */
    public static String getAbsolutePath(List files) {
        if (files == null) {
            return "";
        }

        return getAbsolutePath(files.iterator());
    }

    /**
     * Joins the normalized absolute name of each file with File.pathSeparator. An empty iterator
     * gives "".
     */
    public static String getAbsolutePath(Iterator files) {
        if (files == null) {
            return "";
        }

        StringBuffer path = new StringBuffer("");
        boolean first = true;

        while (files.hasNext()) {
            File file = (File) files.next();

            if (first) {
                first = false;
            }
            else {
                path.append(File.pathSeparator);
            }

            path.append(getNormalizedName(file));
        }

        return path.toString();
    }

    /**
     * A relative path, so it resolves against the working directory each time it is used.
     */
    public static File getCWD() {
        return new File(".");
    }

    /**
     * Writes each archive entry under deployDir after checking that its canonical path stays
     * inside. The first entry that escapes, for example "../x" with deployDir "/d" resolving to
     * "/x", throws IOException, and entries already written stay on disk.
     */
    public static void expandArchive(File archive, File deployDir) throws Exception {
        ZipFile zipFile = null;
        ZipEntry zipEntry = null;

        try {
            zipFile = new ZipFile(archive);

            // entries must stay inside the deploy directory
            String deployPath = deployDir.getCanonicalPath();
            // The prefix is built once and shared by every entry's containment check.
            String deployPrefix = withTrailingSeparator(deployPath);

            // find all entries in archive
            for (Enumeration en = zipFile.entries(); en.hasMoreElements();) {
                zipEntry = (ZipEntry) en.nextElement();

                if (zipEntry.isDirectory()) {
                    File zipDir = new File(deployDir, zipEntry.getName());
                    String zipDirPath = zipDir.getCanonicalPath();
                    // A directory entry may resolve to deployDir itself, for example "./", which
                    // is why equality is also accepted here.
                    if (!zipDirPath.equals(deployPath) && !zipDirPath.startsWith(deployPrefix)) {
                        throw new IOException("Archive entry is outside of the target directory: "
                                + zipEntry.getName());
                    }
                    if (!zipDir.exists()) {
                        // create directory
                        zipDir.mkdirs();
                    }
                }
                else {
                    File fileOutput = new File(deployDir, zipEntry.getName());
                    // A file entry must lie strictly inside deployDir, so only the prefix test
                    // applies.
                    if (!fileOutput.getCanonicalPath().startsWith(deployPrefix)) {
                        throw new IOException("Archive entry is outside of the target directory: "
                                + zipEntry.getName());
                    }
                    // Parent directories are created here because a file entry may come before its
                    // directory entry, or that entry may be absent.
                    fileOutput.getParentFile().mkdirs();
                    // FileOutputStream replaces an existing file with the same name.
                    OutputStream os = new FileOutputStream(fileOutput);

                    InputStream is = zipFile.getInputStream(zipEntry);

                    int bytesRead = 0;
                    byte[] bytes = new byte[1024];

                    try {
                        while ((bytesRead = is.read(bytes)) > 0) {
                            os.write(bytes, 0, bytesRead);
                        }
                    }
                    finally {
                        is.close();
                        os.close();
                    }
                }
            }
        }
        finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                }
                catch (IOException ioe) {
                    // A failed close is only reported on standard error and is not thrown.
                    System.err.println("Expanded archive not closed: " + archive.getName());
                }
            }
        }
    }

    /**
     * Cheap checks come first: the same object, equal paths, or the same canonical path count as
     * equal without reading anything. Two files are compared byte for byte and two directories
     * recursively. Any other mix, including a missing path, gives false.
     */
    public static boolean compareFiles(File a, File b) throws IOException {
        boolean result = false;
        if (a == b) {
            result = true;
        }
        else if (a.equals(b)) {
            result = true;
        }
        else if (a.getCanonicalPath().equals(b.getCanonicalPath())) {
            result = true;
        }
        else if (a.isFile() && b.isFile()) {
            result = compareFileContents(a, b);
        }
        else if (a.isDirectory() && b.isDirectory()) {
            result = compareDirectoryContents(a, b);
        }

        return result;
    }

    public static boolean compareFiles(String a, String b) throws IOException {
        return compareFiles(new File(a), new File(b));
    }

    /**
     * Reads both files in 64 KiB blocks and stops at the first block pair that differs, or when
     * stream A reaches end of input. Throws IllegalArgumentException unless both are regular
     * files, and ignores errors on close.
     */
    public static boolean compareFileContents(File a, File b) throws IOException {
        boolean result = false;

        if (a.isFile() && b.isFile()) {
            if (a.length() != b.length()) {
                result = false;
            }

            FileInputStream inputStreamA = null;
            FileInputStream inputStreamB = null;

            try {
                inputStreamA = new FileInputStream(a.getAbsoluteFile());
                inputStreamB = new FileInputStream(b.getAbsoluteFile());

                final int BLOCK_SIZE = 64 * 1024;
                byte[] bufferA = new byte[BLOCK_SIZE];
                byte[] bufferB = new byte[BLOCK_SIZE];

                int bytesReadA;
                int bytesReadB;

                // A pair of reads returning different counts ends the loop with false.
                do  {
                    bytesReadA = inputStreamA.read(bufferA);
                    bytesReadB = inputStreamB.read(bufferB);
                    result = (bytesReadA == bytesReadB && Arrays.equals(bufferA, bufferB));
                }
                while (result && (bytesReadA > -1));
            }
            finally {
                if (inputStreamA != null) {
                    try {
                        inputStreamA.close();
                    }
                    catch (Exception ignored) {
                    }
                }

                if (inputStreamB != null) {
                    try {
                        inputStreamB.close();
                    }
                    catch (Exception ignored) {
                    }
                }
            }
        }
        else {
            throw new IllegalArgumentException("Arguments must be files");
        }

        return result;
    }

    /**
     * An extended file compare method to allow optional ignoring of whitespace.
     *
     * @param a a file to compare the contents of
     * @param b another file to compare the contents of
     * @param ignoreWhiteSpace ignore white space where white space is defined for chars with
     *                         {@linkplain Character#isWhitespace(char)}
     * @return true if both files have the same content
     * @throws IOException if there is an error doing any file IO
     */
    public static boolean compareFileContents(File a, File b, boolean ignoreWhiteSpace)
            throws IOException {
        // Reads byte by byte through 64 KiB buffers. With ignoreWhiteSpace, each side skips
        // whitespace runs on its own, so "a b" and "ab" compare equal: after "a", side A skips the
        // space and both sides then read "b".
        boolean result = false;

        if (a.isFile() && b.isFile()) {
            if (a.length() != b.length() && !ignoreWhiteSpace) {
                result = false;
            }

            InputStream inputStreamA = null;
            InputStream inputStreamB = null;

            try {
                inputStreamA = new BufferedInputStream(new FileInputStream(a.getAbsoluteFile()),
                        64 * 1024);
                inputStreamB = new BufferedInputStream(new FileInputStream(b.getAbsoluteFile()),
                        64 * 1024);

                int nextByteA;
                int nextByteB;

                do  {
                    nextByteA = inputStreamA.read();
                    nextByteB = inputStreamB.read();

                    // Each byte is cast to char, so only single-byte whitespace values are
                    // recognized. Multi-byte characters are compared as raw bytes.
                    if (ignoreWhiteSpace) {
                        while (Character.isWhitespace((char) nextByteA) && nextByteA != -1) {
                            nextByteA = inputStreamA.read();
                        }

                        while (Character.isWhitespace((char) nextByteB) && nextByteB != -1) {
                            nextByteB = inputStreamB.read();
                        }
                    }

                    // The comparison also covers end of input: -1 on one side only gives false,
                    // and -1 on both ends the loop with true.
                    result = (nextByteA == nextByteB);
                }
                while (result && (nextByteA > -1));
            }
            finally {
                if (inputStreamA != null) {
                    try {
                        inputStreamA.close();
                    }
                    catch (Exception ignored) {
                    }
                }

                if (inputStreamB != null) {
                    try {
                        inputStreamB.close();
                    }
                    catch (Exception ignored) {
                    }
                }
            }
        }
        else {
            throw new IllegalArgumentException("Arguments must be files");
        }

        return result;
    }

    public static boolean compareFileContents(String a, String b) throws IOException {
        return compareFileContents(new File(a), new File(b));
    }

    /**
     * Sorts both listings by path and pairs entries by position. Each pair must have the same name
     * and pass compareFiles, which recurses into subdirectories. A size mismatch already fixes the
     * result at false, and the pairwise walk can only keep it false.
     */
    public static boolean compareDirectoryContents(File a, File b) throws IOException {
        boolean result = true;

        if (a.isDirectory() && b.isDirectory()) {
            List aElements = Arrays.asList(listFiles(a));
            List bElements = Arrays.asList(listFiles(b));

            if (aElements.size() != bElements.size()) {
                result = false;
            }

            // Arrays.asList gives a fixed-size list, but sorting it in place is allowed, and
            // sorting lines up entries with the same name.
            Collections.sort(aElements);
            Collections.sort(bElements);

            Iterator i = aElements.iterator();
            Iterator j = bElements.iterator();

            while (i.hasNext() && j.hasNext()) {
                File a1 = (File) i.next();
                File b1 = (File) j.next();

                // With sorted lists, a name mismatch means one side has an entry the other lacks,
                // so the walk stops right there.
                if (!a1.getName().equals(b1.getName())) {
                    result = false;
                    break;
                }

                if (!compareFiles(a1, b1)) {
                    result = false;
                    break;
                }
            }
        }
        else {
            throw new IllegalArgumentException("Arguments must be directories");
        }

        return result;
    }

    public static boolean compareDirectoryContents(String a, String b) throws IOException {
        return compareDirectoryContents(new File(a), new File(b));
    }

    /**
     * Walks the tree without recursion. The filter decides only which entries are returned, and
     * every subdirectory is visited whether it passes or not. The base itself is never included,
     * and a non-directory base gives an empty array.
     */
    public static File[] getFilesRecursively(File base, FileFilter filter) {
        if (base == null)
            throw new NullPointerException("base is null");

        // Get out of the logging loops if possible
        boolean traceEnabled = log.isTraceEnabled();
        if (traceEnabled) {
            log.trace("getFilesRecursively - base directory: " + base);
            if (filter instanceof DirectoryFileFilter) {
                DirectoryFileFilter dirFilter = (DirectoryFileFilter)filter;
                log.trace("getFilesRecursively - filter base dir: " + dirFilter.getBaseDir());
                log.trace("getFilesRecursively - include rules: " + dirFilter.getIncludes().length);
                for (String inc : dirFilter.getIncludes()) {
                    log.trace("getFilesRecursively - including: " + inc);
                }
                log.trace("getFilesRecursively - exclude rules: " + dirFilter.getExcludes().length);
                for (String exc : dirFilter.getExcludes()) {
                    log.trace("getFilesRecursively - excluding: " + exc);
                }
            }
        }

        // This will contain our matching files.
        List fileList = new ArrayList();

        // Work through a list of directories, adding directories to that list as we
        // encounter them, instead of making recursive calls down the directory tree.
        List directoryList = new LinkedList();
        directoryList.add(base);
        while (directoryList.size() > 0) {
            // Starts the cursor at the end of the list so that previous() takes the last pending
            // directory.
            ListIterator directoryIter = directoryList.listIterator(directoryList.size());
            while (directoryIter.hasPrevious()) {
                File directory = (File)directoryIter.previous();
                if (traceEnabled) log.trace("getFilesRecursively - directory: " + directory);
                // Removing the directory before listing it means each directory is processed
                // exactly once.
                directoryIter.remove();

                // If we can't list contents, we might encounter some oddness, but lets not blow up.
                // That's for the caller to decide if that is acceptable or not.
                File[] fileArray = listFiles(directory);
                if (fileArray != null) {
                    if (traceEnabled) {
                        log.trace("getFilesRecursively - directory files: " + fileArray.length);
                    }
                    for (int i = 0; i < fileArray.length; i++) {
                        File file = fileArray[i];
                        if (traceEnabled) log.trace("getFilesRecursively - comparing file: " + file);
                        if ((filter == null) || (filter.accept(file))) {
                            fileList.add(file);
                        }

                        // If the file is a directory, add it to the list of directories
                        // at the iterator's current position.
                        if (file.isDirectory()) {
                            // ListIterator.add inserts before the cursor, so the next previous()
                            // returns the directory just added. The walk therefore goes depth
                            // first, taking a directory's subdirectories in reverse listing order.
                            directoryIter.add(file);
                        }
                    }
                }
            }
        }

        // Return the found files in the found order
        return (File[])fileList.toArray(new File[fileList.size()]);
    }

    public static File[] getFilesRecursively(File base) {
        return getFilesRecursively(base, null);
    }

    /**
     * Copies the contents of a file to a stream. The stream is not closed.
     *
     * @param file Required
     * @param output Required
     */
    public static void writeFileToOutput(File file, OutputStream output)
            throws IOException {
        // Streams the file in 4 KiB chunks. The input stream opened here is closed, while the
        // caller's output stream is left open and unflushed.
        if (file == null) {
            throw new NullPointerException("File was null");
        }

        if (output == null) {
            throw new NullPointerException("Output Stream was null");
        }

        byte[] buffer = new byte[4096];
        int len = 0;
        InputStream input = new FileInputStream(file.getAbsolutePath());

        try {
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, len);
            }
        }
        finally {
            input.close();
        }
    }
    
    /**
     * Creates missing parent directories and overwrites existing content. Both streams are closed
     * in the end, including the caller's input.
     */
    public static void writeInputToFile(InputStream input, File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("File was null");
        }
        
        if (input == null) {
            throw new NullPointerException("Input Stream was null");
        }
        
        // A bare file name has no parent, so mkdirs is skipped and the file is created in the
        // working directory.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file.createNewFile();
        
        byte[] buffer = new byte[4096];
        int len = 0;
        FileOutputStream output = new FileOutputStream(file);
        
        try {
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, len);
            }
        }
        finally {
            output.close();
            input.close();
        }
    }
    
    /**
     * A missing path counts as 0 and a regular file gives its length. A directory gives the summed
     * length of its regular files at any depth, since getDirectoryFiles returns no directories. An
     * existing path that is neither file nor directory throws.
     */
    public static long getSize(File file) {
        if (file == null) {
            throw new NullPointerException("File was null");
        }

        if (!file.exists()) {
            return 0;
        }

        if (file.isFile()) {
            return file.length();
        }


        if (file.isDirectory()) {
            long total = 0;
            Iterator itr = getDirectoryFiles(file);

            while (itr.hasNext()) {
                File tempFile = (File) itr.next();
                total += tempFile.length();
            }

            return total;
        }

        throw new IllegalStateException("Problem encountered while determing file size for "
                + file.getPath());
    }

    /**
     * Returns paths relative to baseDir that keep their leading separator: base "/b" and file
     * "/b/x/y.txt" give "/x/y.txt". Null pattern arrays simply add no rules.
     */
    public static String[] getFileArray(File baseDir, String[] includePatternArray,
            String[] excludePatternArray) {

        // Made absolute once, so its length matches the prefix of the absolute file paths cut off
        // below.
        baseDir = baseDir.getAbsoluteFile();

        DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(baseDir);
        if (includePatternArray != null) {
            fileFilter.addIncludes(includePatternArray);
        }
        if (excludePatternArray != null) {
            fileFilter.addExcludes(excludePatternArray);
        }
        Iterator<File> fileIterator = getDirectoryFiles(baseDir, fileFilter);

        List fileNameList = new ArrayList();
        while (fileIterator.hasNext()) {
            File file = fileIterator.next();
            String path = file.getAbsolutePath();

            path = path.substring(baseDir.getAbsolutePath().length());

            fileNameList.add(path);
        }

        String[] fileArray = new String[fileNameList.size()];
        fileNameList.toArray(fileArray);
        return fileArray;
    }

    /**
     * Returns the children of the directory, or an empty array if the directory is null or
     * its contents cannot be listed.
     */
    private static File[] listFiles(File directory) {
        File[] files = (directory == null ? null : directory.listFiles());
        if (files == null) {
            files = new File[0];
        }

        return files;
    }

    /**
     * Used before every prefix test so that matches fall on whole path segments: "/a" becomes
     * "/a/", and "/" is left as is.
     */
    private static String withTrailingSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * Returns the target of the given path if it is a symlink on a unix system.
     *
     * @param path a path that may be a symbolic link
     * @return the link target, or null if the path is not a symlink or the system is not unix
     * @throws IOException if the link cannot be resolved
     */
    public static String readlink(File path) throws IOException {
        // Stays null on a non-unix system or for a path isSymlink does not flag. A missing path is
        // flagged by isSymlink, so it is also handed to Unix.readlink.
        String linkPath = null;
        if (UnixInitializer.unix.isUnix()) {
            if (isSymlink(path)) {
                try {
                    linkPath = UnixInitializer.unix.readlink(path);
                }
                catch (IOException e) {
                    throw (IOException) new IOException(
                            "Unable to resolve link for " + path).initCause(e);
                }

                // A null answer from Unix.readlink is turned into an IOException, so a non-null
                // return always means a resolved link.
                if (linkPath == null) {
                    throw new IOException("Unknown file type for " + path);
                }

                if (log.isDebugEnabled()) {
                    log.debug("Path " + path + " is a symlink to " + linkPath);
                }
            }
        }
        else if (log.isTraceEnabled()) {
            log.trace("Skipping link resolution for path " + path + ": not on unix");
        }

        return linkPath;
    }

    /**
     * <p>
     * Return true if the path does not exist or if it is not canonical in the name. A path that
     * doesn't currently exist is assumed to be a symlink to a file that may exist later.
     * </p>
     *
     * @return true if the supplied File does not exist or is not canonical in the name
     *
     * @throws IOException if the canonical path cannot be determined
     */
    public static boolean isSymlink(final File path) throws IOException {
        // Only the last path element is tested. For /tmp/asdfSym/f, where asdfSym is a link, the
        // canonical parent joined to the name gives /tmp/asdf/f, which equals the canonical path,
        // so the result is false.
        boolean pathDoesNotExist = !path.exists();
        boolean pathIsNotCanonical = !isNameCanonical(path);
        if (log.isTraceEnabled()) {
            if (!pathDoesNotExist && !pathIsNotCanonical) {
                log.trace("Path " + path + " is not a symlink");
            }
            else {
                if (pathDoesNotExist) {
                    log.trace(path + " doesn't exist - assuming symlink to non-existent file");
                }
                if (pathIsNotCanonical) {
                    // The canonical file is computed here only for the trace message.
                    File canonical = path.getCanonicalFile();
                    log.trace(path + " is not canonical in the name (" + canonical + ") - assuming symlink");
                }
            }
        }

        return pathDoesNotExist || pathIsNotCanonical;
    }

    /**
     * <p>
     * Return true if the path name of the file is canonical.
     * </p>
     *
     * <p>
     * For the purpose of calculating symlinkyness, it is only the path name that must be compared
     * and not the entire path. E.g. the canonical path name of a file may be resolved by the OS to
     * a new canonical name but this does not alter the file name.
     * <pre>
     *     <code>
     *             linux$ cd /tmp
     *             linux$ mkdir asdf
     *             linux$ ln -s /tmp/asdf /tmp/asdfSym
     *             linux$ jjs
     *             jjs> cd('/tmp/asdfSym');
     *             /tmp/asdfSym
     *             jjs> pwd();
     *             /tmp/asdf
     *     </code>
     * </pre>
     * Though <code>/tmp/asdfSym</code> and <code>/tmp/asdf</code> both reference the same
     * directory, only one is canonical in the name. The difference between the two names is that
     * one is for a file, the other a symlink.
     * </p>
     *
     * @return true if the file name, i.e. the canonical parent + filename == canonical path.
     */
    private static boolean isNameCanonical(File path) throws IOException {
        // canonicalizeParent resolves links in every element except the last. The full canonical
        // path also resolves the last element, so the two differ only when that element is itself
        // a link.
        File partialCanonical = canonicalizeParent(path);
        File canonical = path.getCanonicalFile();
        if (log.isTraceEnabled()) {
            log.trace("             Path: " + path);
            log.trace("Partial canonical: " + partialCanonical);
            log.trace("        Canonical: " + canonical);
        }

        return partialCanonical.equals(canonical);
    }

    private static File canonicalizeParent(File path) throws IOException {
        File parent = path.getAbsoluteFile().getParentFile();
        // Only a filesystem root has no parent, and it is returned unchanged.
        if (parent == null) {
            return path;
        }

        File canonicalParent = parent.getCanonicalFile();
        return new File(canonicalParent, path.getName());
    }

    /**
     * Takes the text after the last dot: "archive.tar.gz" gives "gz".
     */
    public static String getFileExtension(String path) {
        int index = path.lastIndexOf(".");
        // A missing dot, or a dot as the last character as in "name.", gives "".
        if (index == path.length() - 1 || index == -1) {
            return "";
        }

        // Math.min keeps the end inside the string when the extension is shorter than the cap.
        return path.substring(index + 1, Math.min(index + MAX_EXTENSION_SIZE, path.length()));
    }
}
