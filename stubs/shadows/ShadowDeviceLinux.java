// Stand-in for the device's file system calls under Robolectric: a shadow of libcore.io.Linux that
// carries open, fstat, lstat, rename, remove and mkdir out on this machine's file system, and fails
// with the errno that the device gives.
package shadows;

import static android.system.OsConstants.EEXIST;
import static android.system.OsConstants.EIO;
import static android.system.OsConstants.ELOOP;
import static android.system.OsConstants.ENOENT;
import static android.system.OsConstants.ENOTDIR;
import static android.system.OsConstants.EXDEV;
import static android.system.OsConstants.O_ACCMODE;
import static android.system.OsConstants.O_CREAT;
import static android.system.OsConstants.O_EXCL;
import static android.system.OsConstants.O_NOFOLLOW;
import static android.system.OsConstants.O_RDONLY;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructTimespec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowDeviceLinux extends ShadowLinux {
    private static final LinkOption[] NO_FOLLOW = {LinkOption.NOFOLLOW_LINKS};
    /** fstat reads the file that a descriptor was opened on, by its path. */
    private static final Map<FileDescriptor, Path> openPaths =
        Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Path file = Paths.get(path);
        try {
            boolean exclusive = (flags & O_EXCL) != 0;
            if ((flags & O_CREAT) != 0 && (exclusive || Files.notExists(file, NO_FOLLOW))) {
                Files.createFile(file, permissions(mode));
            }
            // Flags other than O_CREAT, O_EXCL, O_NOFOLLOW and the access mode are ignored, so
            // O_TRUNC and O_APPEND have no effect, unlike on the device. A write-only open is also
            // readable.
            LinkOption[] options = (flags & O_NOFOLLOW) != 0 ? NO_FOLLOW : new LinkOption[0];
            int fileMode = (int) Files.getAttribute(file, "unix:mode", options);
            if (OsConstants.S_ISLNK(fileMode)) throw new ErrnoException("open", ELOOP);
            RandomAccessFile handle =
                new RandomAccessFile(path, (flags & O_ACCMODE) == O_RDONLY ? "r" : "rw");
            openPaths.put(handle.getFD(), file);
            return handle.getFD();
        } catch (IOException error) {
            throw errno("open", error);
        }
    }

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        // This stats whatever is at the opened path now. A renamed or replaced file therefore
        // gives ENOENT or another file's stat, whereas the device reads the open file itself.
        Path file = openPaths.get(fd);
        if (file == null) throw new ErrnoException("fstat", OsConstants.EBADF);
        return stat("fstat", file);
    }

    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        return stat("lstat", Paths.get(path));
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw errno("rename", error);
        }
    }

    @Implementation
    protected void remove(String path) throws ErrnoException {
        try {
            Files.delete(Paths.get(path));
        } catch (IOException error) {
            throw errno("remove", error);
        }
    }

    @Implementation
    @Override
    public void mkdir(String path, int mode) throws ErrnoException {
        try {
            Files.createDirectory(Paths.get(path), permissions(mode));
        } catch (IOException error) {
            throw errno("mkdir", error);
        }
    }

    private static StructStat stat(String call, Path file) throws ErrnoException {
        try {
            Map<String, Object> unix = Files.readAttributes(file, "unix:*", NO_FOLLOW);
            // Block size and block count are always zero here, unlike on the device.
            return new StructStat(
                (long) unix.get("dev"), (long) unix.get("ino"), (int) unix.get("mode"),
                (int) unix.get("nlink"), (int) unix.get("uid"), (int) unix.get("gid"),
                (long) unix.get("rdev"), (long) unix.get("size"),
                timespec(unix.get("lastAccessTime")), timespec(unix.get("lastModifiedTime")),
                timespec(unix.get("ctime")), 0L, 0L);
        } catch (IOException error) {
            throw errno(call, error);
        }
    }

    private static StructTimespec timespec(Object time) {
        Instant instant = ((FileTime) time).toInstant();
        return new StructTimespec(instant.getEpochSecond(), instant.getNano());
    }

    /** The permission bits of mode, from 0400 (owner read) down to 0001 (others execute). */
    private static FileAttribute<Set<PosixFilePermission>> permissions(int mode) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission permission : PosixFilePermission.values()) {
            if ((mode & (0400 >> permission.ordinal())) != 0) permissions.add(permission);
        }
        return PosixFilePermissions.asFileAttribute(permissions);
    }

    private static ErrnoException errno(String call, IOException error) {
        String reason = error instanceof FileSystemException
            ? String.valueOf(((FileSystemException) error).getReason()) : "";
        // Errors not matched below, such as denied access or a non-empty directory, give EIO here
        // instead of the device's EACCES or ENOTEMPTY.
        int errno = EIO;
        if (error instanceof NoSuchFileException) errno = ENOENT;
        else if (error instanceof FileAlreadyExistsException) errno = EEXIST;
        else if (error instanceof AtomicMoveNotSupportedException) errno = EXDEV;
        else if (error instanceof NotDirectoryException || reason.startsWith("Not a directory")) {
            errno = ENOTDIR;
        } else if (reason.startsWith("Too many levels of symbolic links")) errno = ELOOP;
        return new ErrnoException(call, errno, error);
    }
}
