/*
 * Coordinates reading and writing of a directory through a FIFO queue of threads inside this
 * process, backed by an OS lock on a separate lock file that other processes also respect. Writers
 * take an exclusive lock. The first reader takes a shared lock that later readers join, and the
 * last reader to finish releases it. Each begin call must be paired with the matching end call on
 * the same thread. mutex guards readerCount, fileLock and lockFileChannel, and every lock
 * acquisition also stamps the accessed file's modification time, which getLastAccessTime reads.
 * The private check methods throw IllegalStateException whenever the count and the lock fields
 * disagree.
 */
package com.torrotix.commons.fileutils.sync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SynchronizedDirectory
    {
    private static final Logger log = Logger.getLogger(SynchronizedDirectory.class);

    /**
     * Number of attempts openChannel makes. It is read from the system property named after this
     * class plus ".maxTryCount" and defaults to 5.
     */
    private static final int MAX_TRY_COUNT =
        Integer.getInteger(SynchronizedDirectory.class.getName() + ".maxTryCount", 5);

    private final File synchronizedDir;
    private final File lockFile;
    private final File accessedFile;
    /**
     * Threads that have begun, or registered, use of the directory. A writer stays here until
     * endWriteAction, a reader until endReadAction, and a failed begin removes its thread at once.
     */
    private final Set threads = Collections.synchronizedSet(new HashSet());
    /**
     * Threads waiting to start, in arrival order. Only the thread at index 0 may go on. A writer
     * keeps that slot until endWriteAction so later arrivals wait behind it, while a reader leaves
     * as soon as it holds the lock.
     */
    private final List queue = Collections.synchronizedList(new LinkedList());
    private final Object mutex = new Object();
    /**
     * Number of readers inside a read action. The shared lock is taken when the count leaves 0 and
     * released when it returns to 0.
     */
    private int readerCount = 0;
    /**
     * Set and cleared together with fileLock. checkLockConsistent requires both to be null, or
     * both to be set with a valid lock.
     */
    private FileChannel lockFileChannel;
    private FileLock fileLock;

    public SynchronizedDirectory(File synchronizedDir, File lockFile, File accessedFile)
        {
        this.synchronizedDir = synchronizedDir;
        this.lockFile = lockFile;
        this.accessedFile = accessedFile;
        }

    /**
     * Makes sure the synchronized directory and the parents of both files exist, and creates the
     * lock and accessed files if they are missing. Every begin action calls this before queuing.
     */
    protected synchronized void createDirectorySynchronizationFiles() throws IOException
        {
        createDirectories(synchronizedDir);
        createDirectories(getLockFile().getParentFile());
        getLockFile().createNewFile();
        createDirectories(getAccessedFile().getParentFile());
        getAccessedFile().createNewFile();
        }

    /**
     * Get the last access timestamp for the directory synchronized by this instance as reported by the accessedFile.
     * A lock must be held on the directory for this method to function.
     * 
     * @return the timestamp
     */
    public long getLastAccessTime()
        {
        // isLocked is true during a write action and while any reader holds the shared lock, so
        // either kind of action satisfies this check.
        if (!isLocked())
            {
            throw new IllegalStateException("not locked");
            }

        return getAccessedFile().lastModified();
        }

    /**
     * Acquires the exclusive lock before the directory is written.
     */
    public void beginWriteAction() throws InterruptedException, IOException
        {
        // Runs before mutex is taken. This method synchronizes on the instance itself, not on
        // mutex.
        createDirectorySynchronizationFiles();

        final Thread thread = Thread.currentThread();

        // Added before entering mutex, so the queue order decides which waiting thread goes first.
        threads.add(thread);
        queue.add(thread);

        synchronized (mutex)
            {
            boolean begun = false;

            try
                {
                checkBeginWriteActionPreCond();

                // Waits until every earlier arrival has left the queue: readers leave once they
                // hold the lock, writers in endWriteAction, and failed begins in their finally
                // block.
                while (!thread.equals(queue.get(0)))
                    {
                    mutex.wait();
                    }

                // Holding the head slot, the writer waits here until all current readers have
                // finished; endReadAction's notifyAll wakes it each time a reader ends.
                for (; ; )
                    {
                    if (readerCount == 0)
                        {
                        checkBeginWriteActionLockPreCond();

                        lockFileChannel = openChannel(getLockFile());
                        boolean successful = false;

                        try
                            {
                            // lock() with no arguments takes an exclusive lock on the whole file
                            // and blocks until no other process holds any lock on it.
                            fileLock = lockFileChannel.lock();
                            updateAccessedTime();
                            successful = true;
                            }
                        catch (FileLockInterruptionException e)
                            {
                            // FileChannel.lock throws FileLockInterruptionException when the
                            // blocked thread is interrupted. It is rethrown as
                            // InterruptedException to fit this method's signature.
                            throw new InterruptedException(e.getMessage());
                            }
                        finally
                            {
                            // On any failure the channel is closed and both fields are cleared, so
                            // the consistency checks still see the unlocked state.
                            if (!successful)
                                {
                                try
                                    {
                                    closeChannel(lockFileChannel, getLockFile());
                                    }
                                catch (Throwable t)
                                    {
                                    // intentionally ignored
                                    }
                                finally
                                    {
                                    lockFileChannel = null;
                                    fileLock = null;
                                    }
                                }
                            }

                        break;
                        }

                    mutex.wait();
                    }

                begun = true;
                }
            finally
                {
                // If anything above threw, including InterruptedException from wait, the thread
                // withdraws from the queue and the use set, and waiters are woken so the next in
                // line can move to the head.
                if (!begun)
                    {
                    queue.remove(thread);
                    threads.remove(thread);
                    mutex.notifyAll();
                    }
                }
            }

        // On success the writer still occupies queue index 0, which holds back every later reader
        // and writer until endWriteAction.
        checkBeginWriteActionPostCond();
        }

    public void endWriteAction() throws IOException
        {
        final Thread thread = Thread.currentThread();

        synchronized (mutex)
            {
            // Requires a held exclusive lock and no readers. It does not check that the caller is
            // the thread that began the write, yet only the current thread is removed from the
            // queue below.
            checkEndWriteActionPreCond();

            try
                {
                try
                    {
                    // Release and close failures are swallowed, so the fields are always cleared
                    // and the queue always advances.
                    unlockChannel(fileLock, getLockFile());
                    }
                finally
                    {
                    lockFileChannel.close();
                    }
                }
            catch (IOException e)
                {
                // intentionally ignored
                }
            finally
                {
                fileLock = null;
                lockFileChannel = null;

                // Notifying before the removals makes no difference, because woken threads cannot
                // run until this block releases mutex; by then the writer has left the queue.
                mutex.notifyAll();

                queue.remove(thread);
                threads.remove(thread);
                }

            checkEndWriteActionPostCond();
            }
        }

    /**
     * Acquires the shared lock before the directory is read.
     */
    public void beginReadAction() throws InterruptedException, IOException
        {
        createDirectorySynchronizationFiles();

        final Thread thread = Thread.currentThread();

        threads.add(thread);
        queue.add(thread);

        synchronized (mutex)
            {
            boolean begun = false;

            try
                {
                checkBeginReadActionPreCond();

                while (!thread.equals(queue.get(0)))
                    {
                    mutex.wait();
                    }

                for (; ; )
                    {
                    // Later readers skip the locking step and only raise the count, sharing the
                    // lock taken by the first reader.
                    checkBeginReadActionLockPreCond();

                    if (readerCount == 0)
                        {
                        final File file = getLockFile();

                        lockFileChannel = openChannel(file);
                        boolean successful = false;

                        try
                            {
                            // Shared lock over the whole file: other processes may hold shared
                            // locks at the same time, but none can hold an exclusive one.
                            fileLock = lockFileChannel.lock(0, Long.MAX_VALUE, true);
                            updateAccessedTime();
                            successful = true;
                            }
                        catch (FileLockInterruptionException e)
                            {
                            throw new InterruptedException(e.getMessage());
                            }
                        finally
                            {
                            if (!successful)
                                {
                                try
                                    {
                                    closeChannel(lockFileChannel, file);
                                    }
                                catch (Throwable t)
                                    {
                                    // intentionally ignored
                                    }
                                finally
                                    {
                                    lockFileChannel = null;
                                    fileLock = null;
                                    }
                                }
                            }
                        }

                    // The reader leaves the queue at once so the next thread can reach the head.
                    // Example, with queue [R1, W, R2]: R1 locks and leaves; W reaches the head but
                    // waits in its loop for readerCount to return to 0; R2 waits behind W.
                    readerCount++;
                    queue.remove(thread);
                    mutex.notifyAll();

                    break;
                    }

                begun = true;
                }
            finally
                {
                if (!begun)
                    {
                    queue.remove(thread);
                    threads.remove(thread);
                    mutex.notifyAll();
                    }
                }
            }

        checkBeginReadActionPostCond();
        }

    public void endReadAction()
        {
        synchronized (mutex)
            {
            checkEndReadActionPreCond();

            // Only the reader that brings the count to 0 releases the shared lock and closes the
            // channel. With two readers, the first end takes the count from 2 to 1 and keeps the
            // lock; the second takes it to 0 and releases it.
            readerCount--;

            if (readerCount == 0)
                {
                try
                    {
                    try
                        {
                        unlockChannel(fileLock, getLockFile());
                        }
                    catch (IOException e)
                        {
                        // intentionally ignored
                        }
                    finally
                        {
                        fileLock = null;
                        }
                    }
                finally
                    {
                    try
                        {
                        closeChannel(lockFileChannel, getLockFile());
                        }
                    catch (IOException e)
                        {
                        // intentionally ignored
                        }
                    finally
                        {
                        lockFileChannel = null;
                        }
                    }
                }

            // Wakes a queued writer that is waiting for readerCount to reach 0.
            mutex.notifyAll();
            threads.remove(Thread.currentThread());

            checkEndReadActionPostCond();
            }
        }

    /**
     * Add the current thread to the set (the one that is keyed on thread) of all threads that are accessing, or may be
     * accessing the synchronizedDirectory.
     */
    public void addCurrentThreadToUseSet()
        {
        // An entry added here is removed only when this thread finishes an end action or a begin
        // action fails. Because threads is a set, a second add has no further effect, and one
        // removal clears it.
        threads.add(Thread.currentThread());
        }

    /**
     * Check the set (the one that is keyed on thread) of all threads that are accessing, or may be accessing the
     * synchronizedDirectory.
     */
    public boolean isInUse()
        {
        return !threads.isEmpty();
        }

    /**
     * Takes an exclusive lock on the accessed file itself while setting its modification time, so
     * updates from several processes do not overlap. Callers already hold mutex, and Java monitors
     * are reentrant.
     */
    protected void updateAccessedTime() throws IOException
        {
        synchronized (mutex)
            {
            final File file = getAccessedFile();
            final FileChannel channel = openChannel(file);

            try
                {
                FileLock lock = lockChannel(channel, getAccessedFile());

                try
                    {
                    file.setLastModified(System.currentTimeMillis());
                    }
                finally
                    {
                    unlockChannel(lock, file);
                    }
                }
            finally
                {
                closeChannel(channel, file);
                }
            }
        }

    protected File getAccessedFile()
        {
        return accessedFile;
        }

    protected File getLockFile()
        {
        return lockFile;
        }

    /**
     * Strips trailing "/." segments first, so "a/b/." becomes "a/b" and "x/./." becomes "x".
     * mkdirs' false result, for a directory that exists or cannot be made, is ignored here.
     */
    protected void createDirectories(final File directory)
        {
        // strip trailing "/." segments before creating the directories
        File d = directory;

        while (d.getPath().endsWith(File.separator + "."))
            {
            d = d.getParentFile();
            }

        d.mkdirs();
        }

    /**
     * Open a read/write channel to the given file, creating its parent directories first.
     * This method makes up to MAX_TRY_COUNT attempts (its fine if one fails) before giving up.
     */
    protected FileChannel openChannel(final File file) throws IOException
        {
        FileChannel result = null;
        final File parent = file.getParentFile();

        if (log.isDebugEnabled())
            {
            log.debug("Opening channel to \"" + file.getAbsolutePath() + "\"");
            }

        int tryCount = 0;

        // Each attempt recreates the parent directories, then opens the file in "rw" mode, which
        // creates it if missing. Only FileNotFoundException is retried; any other IOException
        // propagates at once. With the default of 5, failed attempts 1 to 4 are silent and the
        // fifth throws, keeping the last exception as the cause.
        while (result == null && tryCount < MAX_TRY_COUNT)
            {
            tryCount++;

            try
                {
                createDirectories(parent);
                result = new RandomAccessFile(file, "rw").getChannel();
                }
            catch (FileNotFoundException e)
                {
                if (tryCount >= MAX_TRY_COUNT)
                    {
                    final String message =
                        "Failed to open channel to \"" + file.getAbsolutePath() + "\" after " + tryCount + " tries";

                    throw (IOException)new IOException(message).initCause(e);
                    }
                }
            }

        // Reached only when MAX_TRY_COUNT is 0 or negative. Otherwise the loop ends with either a
        // channel or an exception.
        if (result == null)
            {
            throw new AssertionError("Channel is null");
            }

        if (log.isDebugEnabled())
            {
            log.debug("Opened channel to \"" + file.getAbsolutePath() + "\" after " + tryCount + " tries");
            }

        return result;
        }

    protected void closeChannel(final FileChannel channel, final File file) throws IOException
        {
        channel.close();

        if (log.isDebugEnabled())
            {
            log.debug("Closed channel to \"" + file.getAbsolutePath() + "\"");
            }
        }

    protected FileLock lockChannel(final FileChannel channel, final File file) throws IOException
        {
        if (log.isDebugEnabled())
            {
            log.debug("Locking channel to \"" + file.getAbsolutePath() + "\"");
            }

        // Exclusive whole-file lock (shared is false) that blocks until it is available.
        // updateAccessedTime uses it.
        final FileLock result = channel.lock(0, Long.MAX_VALUE, false);

        if (log.isDebugEnabled())
            {
            log.debug("Locked channel to \"" + file.getAbsolutePath() + "\"");
            }

        return result;
        }

    protected void unlockChannel(final FileLock lock, final File file) throws IOException
        {
        lock.release();

        if (log.isDebugEnabled())
            {
            log.debug("Unlocked channel to \"" + file.getAbsolutePath() + "\"");
            }
        }

    /**
     * A lock that was invalidated, for instance by its channel being closed, counts as
     * inconsistent even though both fields are set.
     */
    private void checkLockConsistent(final String op)
        {
        final boolean consistent = fileLock == null && lockFileChannel == null ||
            fileLock != null && lockFileChannel != null && fileLock.isValid();

        if (!consistent)
            {
            invalidLockState(op);
            }
        }

    private boolean isLocked()
        {
        return fileLock != null && lockFileChannel != null && fileLock.isValid();
        }

    private void invalidLockState(final String op)
        {
        throw new IllegalStateException("Invalid lock state for op " + op +
            ": lockFile=" + lockFile +
            " readerCount=" + readerCount +
            " fileLock=" + fileLock +
            " lockFileChannel=" + lockFileChannel);
        }

    private void checkBeginWriteActionPreCond()
        {
        checkLockConsistent("beginWriteAction");

        if (readerCount < 0)
            {
            invalidLockState("beginWriteAction");
            }
        }

    /**
     * Holds just before a writer takes the lock: there are no readers and no lock yet.
     */
    private void checkBeginWriteActionLockPreCond()
        {
        checkLockConsistent("beginWriteAction");

        if (readerCount != 0 || isLocked())
            {
            invalidLockState("beginWriteAction");
            }
        }

    /**
     * After a write begins, there are no readers and the exclusive lock is held.
     */
    private void checkBeginWriteActionPostCond()
        {
        checkLockConsistent("beginWriteAction");

        if (readerCount != 0 || !isLocked())
            {
            invalidLockState("beginWriteAction");
            }
        }

    private void checkEndWriteActionPreCond()
        {
        checkLockConsistent("endWriteAction");

        if (readerCount != 0 || !isLocked())
            {
            invalidLockState("endWriteAction");
            }
        }

    private void checkEndWriteActionPostCond()
        {
        checkLockConsistent("endWriteAction");

        if (readerCount != 0 || isLocked())
            {
            invalidLockState("endWriteAction");
            }
        }

    /**
     * Only a non-negative count is required here, since another thread may still hold a lock at
     * this point.
     */
    private void checkBeginReadActionPreCond()
        {
        checkLockConsistent("beginReadAction");

        if (readerCount < 0)
            {
            invalidLockState("beginReadAction");
            }
        }

    /**
     * Enforces the reader invariant: a lock is held exactly when readerCount is positive. A count
     * of zero with a lock, or a positive count without one, is an error.
     */
    private void checkBeginReadActionLockPreCond()
        {
        checkLockConsistent("beginReadAction");

        if (readerCount < 0)
            {
            invalidLockState("beginReadAction");
            }
        if (readerCount == 0 && isLocked())
            {
            invalidLockState("beginReadAction");
            }
        if (readerCount > 0 && !isLocked())
            {
            invalidLockState("beginReadAction");
            }
        }

    private void checkBeginReadActionPostCond()
        {
        checkLockConsistent("beginReadAction");

        if (readerCount <= 0 || !isLocked())
            {
            invalidLockState("beginReadAction");
            }
        }

    private void checkEndReadActionPreCond()
        {
        checkLockConsistent("endReadAction");

        if (readerCount <= 0 || !isLocked())
            {
            invalidLockState("endReadAction");
            }
        }

    /**
     * The reader invariant must hold again after a reader ends: a lock is held only while
     * readerCount is above 0.
     */
    private void checkEndReadActionPostCond()
        {
        checkLockConsistent("endReadAction");

        if (readerCount < 0)
            {
            invalidLockState("endReadAction");
            }
        if (readerCount == 0 && isLocked())
            {
            invalidLockState("endReadAction");
            }
        if (readerCount > 0 && !isLocked())
            {
            invalidLockState("endReadAction");
            }
        }
    }
