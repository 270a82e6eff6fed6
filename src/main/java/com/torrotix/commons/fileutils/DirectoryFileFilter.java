/*
 * Builds a FileFilter from a base directory and glob-like patterns. getFilter makes an empty
 * filter, and addIncludes and addExcludes compile each pattern once as it is added. accept turns
 * each candidate into a path relative to the base and tests it against the compiled lists. The raw
 * strings are kept beside the compiled patterns, in the same order, only so callers can read them
 * back. accept reads the lists live, so patterns added after the filter is handed out take effect
 * on the next call.
 */
package com.torrotix.commons.fileutils;

import com.torrotix.commons.util.FileFilterToRegex;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Accepts the files whose '/'-separated path relative to the base directory
 * matches an include pattern (every path does when there is none) and no
 * exclude pattern, in the syntax of {@link FileFilterToRegex}.
 */
public class DirectoryFileFilter implements FileFilter {
    private final File          baseDir;
    /**
     * includes and includePatterns stay index-aligned because add appends to both in one step; the
     * same holds for the exclude pair.
     */
    private final List<String>  includes        = new ArrayList<String>();
    private final List<String>  excludes        = new ArrayList<String>();
    private final List<Pattern> includePatterns = new ArrayList<Pattern>();
    private final List<Pattern> excludePatterns = new ArrayList<Pattern>();

    private DirectoryFileFilter(File baseDir) {
        this.baseDir = baseDir;
    }

    public static DirectoryFileFilter getFilter(File baseDir) {
        return new DirectoryFileFilter(baseDir);
    }

    /**
     * A null array throws NullPointerException in the for-each loop, and duplicate patterns are
     * kept.
     */
    public void addIncludes(String[] patterns) {
        add(patterns, includes, includePatterns);
    }

    public void addExcludes(String[] patterns) {
        add(patterns, excludes, excludePatterns);
    }

    public File getBaseDir() {
        return baseDir;
    }

    public String[] getIncludes() {
        return includes.toArray(new String[includes.size()]);
    }

    public String[] getExcludes() {
        return excludes.toArray(new String[excludes.size()]);
    }

    public boolean accept(File file) {
        // Separators become '/' so one pattern works on every platform. For example, base w and
        // file w/sub/c.txt give "sub/c.txt", and a file outside the base gives a path starting
        // with "../".
        String path = FileUtils.getRelativeFileName(baseDir, file).replace(File.separatorChar, '/');
        return (includePatterns.isEmpty() || matches(includePatterns, path))
                && !matches(excludePatterns, path);
    }

    private static void add(String[] patterns, List<String> strings, List<Pattern> compiled) {
        for (String pattern : patterns) {
            strings.add(pattern);
            // Each pattern is compiled here, once, rather than on every accept call.
            compiled.add(FileFilterToRegex.convert(pattern));
        }
    }

    /**
     * The loop stops at the first match. An empty list gives false, so a filter without excludes
     * rejects nothing.
     */
    private static boolean matches(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }
}
