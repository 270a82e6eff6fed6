/*
 * Checks SynchronizedDirectory's reader-writer locking across threads: a writer blocks readers,
 * readers run together, and a begin that fails or is interrupted leaves no hold behind. Each actor
 * is a single-thread executor. The lock and accessed files are inspected to see what a begin
 * creates.
 */
package com.torrotix.commons.fileutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.fileutils.sync.SynchronizedDirectory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SynchronizedDirectoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // each action ends on the thread that began it
    private final ExecutorService writer  = Executors.newSingleThreadExecutor();
    private final ExecutorService readerA = Executors.newSingleThreadExecutor();
    private final ExecutorService readerB = Executors.newSingleThreadExecutor();

    @After
    public void stopThreads() {
        // shutdownNow interrupts any action still blocked, so a failing test doesn't leave threads
        // waiting.
        writer.shutdownNow();
        readerA.shutdownNow();
        readerB.shutdownNow();
    }

    @Test
    public void writerExcludesReadersAndReadersShare() throws Exception {
        // The locks directory doesn't exist yet, so beginWriteAction is expected to create it
        // along with both files.
        File lock = new File(tmp.getRoot(), "locks/data.lock");
        File accessed = new File(tmp.getRoot(), "locks/data.accessed");
        SynchronizedDirectory directory = new SynchronizedDirectory(new File(tmp.getRoot(), "data"), lock, accessed);
        Callable<Void> beginRead = () -> {
            directory.beginReadAction();
            return null;
        };
        Callable<Void> endRead = () -> {
            directory.endReadAction();
            return null;
        };

        // Before any action, the directory is not in use and its access time can't be read.
        assertFalse(directory.isInUse());
        assertNotLocked(directory);

        await(writer.submit(() -> {
            directory.beginWriteAction();
            return null;
        }));
        assertTrue(lock.isFile() && accessed.isFile());
        assertTrue(directory.isInUse());
        // The access time read through the directory is the accessed file's modification time.
        assertEquals(accessed.lastModified(), directory.getLastAccessTime());

        Future<Void> readA = readerA.submit(beginRead);
        try {
            // A 300 ms timeout is taken as proof that the reader is blocked.
            readA.get(300, TimeUnit.MILLISECONDS);
            fail("a reader began while the writer held the directory");
        }
        catch (TimeoutException expected) {
        }
        await(writer.submit(() -> {
            directory.endWriteAction();
            return null;
        }));
        // Ending the write lets the waiting reader finish beginning.
        await(readA);
        // readerB begins while readerA still holds its read, which shows that readers share.
        await(readerB.submit(beginRead));
        assertTrue(directory.isInUse());
        assertEquals(accessed.lastModified(), directory.getLastAccessTime());

        await(readerA.submit(endRead));
        await(readerB.submit(endRead));
        assertFalse(directory.isInUse());
        assertNotLocked(directory);
    }

    @Test
    public void aFailedOrInterruptedBeginLeavesTheDirectoryUsable() throws Exception {
        File accessed = tmp.newFolder("accessed"); // a directory where the accessed file belongs
        SynchronizedDirectory directory =
            new SynchronizedDirectory(new File(tmp.getRoot(), "data"), new File(tmp.getRoot(), "data.lock"), accessed);
        try {
            directory.beginWriteAction();
            fail("the accessed time can't be set through a directory");
        }
        catch (IOException expected) {
        }
        // With the obstacle removed the next begin must succeed, so the failed begin must have
        // released whatever it took.
        assertTrue(accessed.delete());

        await(writer.submit(() -> {
            directory.beginWriteAction();
            return null;
        }));
        Future<Void> waiting = readerA.submit(() -> {
            directory.beginReadAction();
            return null;
        });
        try {
            waiting.get(300, TimeUnit.MILLISECONDS);
            fail("a reader began while the writer held the directory");
        }
        catch (TimeoutException expected) {
        }
        // cancel(true) interrupts the blocked reader. The later begin and end on readerB must
        // still work, which shows the interrupted wait left no hold.
        waiting.cancel(true);
        await(writer.submit(() -> {
            directory.endWriteAction();
            return null;
        }));
        await(readerB.submit(() -> {
            directory.beginReadAction();
            directory.endReadAction();
            return null;
        }));
        assertFalse(directory.isInUse());
    }

    private static void await(Future<?> action) throws Exception {
        // Ten seconds bounds each step, so a deadlock fails the test instead of hanging it.
        action.get(10, TimeUnit.SECONDS);
    }

    /**
     * getLastAccessTime is expected to throw IllegalStateException unless an action is in
     * progress.
     */
    private static void assertNotLocked(SynchronizedDirectory directory) {
        try {
            directory.getLastAccessTime();
            fail("the last access time needs a lock");
        }
        catch (IllegalStateException expected) {
        }
    }
}
