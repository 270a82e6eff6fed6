package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.FileFilterToRegex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Selects paths under base once, at construction, as '/'-separated paths relative to base. A path
 * is kept if it fully matches some include and no exclude. Empty includes select nothing; empty
 * excludes drop nothing.
 */
final class FileFilterToRegexFileMatcher implements FileMatcher {
    private static final Logger log = Logger.getLogger(
        FileFilterToRegexFileMatcher.class);

    private final File                 base;
    private final List<String>         matches = new ArrayList<>();

    public FileFilterToRegexFileMatcher(File base,
            Collection<String> includes, Collection<String> excludes) {
        this.base = base;
        
        // First we build a list of patterns out of the incoming include and
        // exclude strings, so that a bad pattern fails before any traversal.
        List<Pattern> includePatterns = new ArrayList<>();
        for (String p: includes) {
            Pattern pattern = FileFilterToRegex.convert(p);
            includePatterns.add(pattern);
            if (log.isTraceEnabled()) {
                log.trace(String.format("Translated include %s to %s", p, pattern));
            }
        }
        List<Pattern> excludePatterns = new ArrayList<>();
        for (String p: excludes) {
            Pattern pattern = FileFilterToRegex.convert(p);
            excludePatterns.add(pattern);
            if (log.isTraceEnabled()) {
                log.trace(String.format("Translated exclude %s to %s", p, pattern));
            }
        }
        
        
        // Match includes first over every file and directory under base, so
        // that only the tentative matches have to be tested against excludes.
        
        Set<String> tentativeMatches = new HashSet<>();
        // A set, so each path is tested against excludes once. The final list follows HashSet
        // order, not traversal order.
        for (Iterator<?> files = FileUtils.getDirectoryFilesAndDirectories(base); files.hasNext();) {
            File file = (File) files.next();
            String path = relativize(file);
            if (log.isDebugEnabled()) {
                log.debug("Matching path " + path);
            }
            
            // The whole path must match; the first matching include is enough.
            for (Pattern pattern: includePatterns) {
                if (pattern.matcher(path).matches()) {
                    tentativeMatches.add(path);
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Tentatively accepting " + path);
                    }
                    
                    break;
                }
            }
        }
        
        
        // Second we filter for excludes to complete the filtering
        
        for (String path: tentativeMatches) {
            boolean keep = true;
            for (Pattern pattern: excludePatterns) {
                if (pattern.matcher(path).matches()) {
                    keep = false;
                    break;
                }
            }
            
            if (keep) {
                matches.add(path);
                
                if (log.isDebugEnabled()) {
                    log.debug("Keeping path " + path);
                }
            }
            else if (log.isDebugEnabled()) {
                log.debug("Discarding path " + path);
            }
        }
    }

    /**
     * @see FileMatcher#matches()
     */
    public Iterable<String> matches() {
        return matches;
    }

    /**
     * @see FileMatcher#getBase()
     */
    public File getBase() {
        return base;
    }

    /**
     * The file must lie strictly below base, since a path no longer than the prefix makes
     * substring throw. For example, base "/home/u" gives a prefix of 8, so "/home/u/a/b" becomes
     * "a/b". Base "/" gives 1, so "/etc" becomes "etc". Base "C:\" gives 3, so "C:\d\f" becomes
     * "d/f".
     */
    private String relativize(File file) {
        final int  SEPARATOR_LENGTH     = 1;
        int        basePathLength       = base.getPath().length() + SEPARATOR_LENGTH;
        if (base.getPath().equals("/")) {
            // Nix hack because its filesystem root is a single character string
            // having no platform-dependent separators.
            --basePathLength;
        }
        else if (base.getPath().endsWith(":\\") && base.getPath().length() == 3) {
            // Windows hack because its filesystem root is a three character string
            // having a platform-dependent separator which must not be duplicated.
            --basePathLength;
        }
        // Backslashes become '/' so patterns see one separator on every platform.
        return file.getPath().substring(basePathLength).replace('\\', '/');
    }
}
