/*
 * Copies, MD5-hashes, stats, renames and deletes audio files in the app's private cache and data
 * directories or behind content URIs, returning JSObject results. Each of the five operations
 * holds one static lock, so calls from every instance run one at a time. Inputs carry either a
 * directory plus relative path, a file URI or a content URI. parseContentUri picks out content
 * URIs first, and resolveFile and resolveAudioFile check everything else component by component,
 * refusing symlinks. Identities from toIdentity (device, inode, size, mtime) are compared before
 * and after the work to detect changes, and failures surface as AudioStorageException carrying a
 * string code.
 */
package com.melledex.app.audio;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class AudioFileStore {
  /**
   * Pairs a code such as AUDIO_STORAGE_PATH with a human-readable message; the code is public so
   * callers can branch on it.
   */
  public static final class AudioStorageException extends Exception {
    public final String code;

    AudioStorageException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  /**
   * Static, so the lock serializes operations across all AudioFileStore instances in the process,
   * not just one.
   */
  private static final Object syncLock = new Object();
  private final Context context;

  public AudioFileStore(Context context) {
    // The application context is kept so the store never holds on to an activity.
    this.context = context.getApplicationContext();
  }

  /**
   * Streams the source into a newly created target. The source may be a content URI or a private
   * file; an existing target fails with AUDIO_STORAGE_CONFLICT because openForWrite uses O_EXCL.
   */
  public JSObject copy(JSObject source, JSObject target)
      throws ErrnoException, AudioStorageException, IOException {
    synchronized (syncLock) {
      Uri sourceUri = parseContentUri(source);
      // For a content URI, sourceFile stays null and only the provider stream is read, so no
      // identity check is possible.
      File sourceFile = sourceUri == null ? resolveFile(source, false) : null;
      // Passing true means the target must match the audio-recordings/.staging name pattern.
      File targetFile = resolveAudioFile(target, true);
      try (
          ManagedFileDescriptor sourceHandle = sourceUri == null ? openForRead(sourceFile) : null;
          InputStream sourceInput =
              sourceHandle == null ? openStream(sourceUri) : new FileInputStream(sourceHandle.fd)) {
        // The source identity is taken before the target file is created.
        JSObject sourceBefore =
            sourceHandle == null ? null : toIdentity(Os.fstat(sourceHandle.fd));
        // The target is opened only after the source stream is ready, so a source that cannot be
        // opened leaves no empty target behind.
        try (
            ManagedFileDescriptor targetHandle = openForWrite(targetFile);
            FileOutputStream targetOutput = new FileOutputStream(targetHandle.fd)) {
          byte[] buffer = new byte[64 * 1024];
          long copiedSize = 0L;
          int count;
          while ((count = sourceInput.read(buffer)) != -1) {
            targetOutput.write(buffer, 0, count);
            // Checking the running total stops the copy once it would pass 2^53 - 1 bytes.
            copiedSize = checkSize(copiedSize + count);
          }
          // Forces the written bytes to storage before success is reported.
          targetHandle.fd.sync();
          // A private source must still match the identity it had before the copy, and the byte
          // count must equal that recorded size; for example, 1200 bytes read against a stored
          // size of "1000" throws SOURCE_CHANGED.
          if (sourceBefore != null) {
            verifyIdentity(sourceBefore, toIdentity(Os.fstat(sourceHandle.fd)));
            if (copiedSize != Long.parseLong(sourceBefore.getString("size"))) {
              throw new AudioStorageException(
                  "AUDIO_STORAGE_SOURCE_CHANGED", "Исходный аудиофайл изменился");
            }
          }
        }
      }
      JSObject result = new JSObject();
      result.put("outcome", "copied");
      result.put("target", statFile(targetFile));
      return result;
    }
  }

  /**
   * Hashes the source with MD5 while counting bytes. A private file gets the same before-and-after
   * checks as copy, and its identity is returned with the hash.
   */
  public JSObject computeMd5(JSObject source) throws ErrnoException, AudioStorageException,
      IOException, NoSuchAlgorithmException {
    synchronized (syncLock) {
      Uri uri = parseContentUri(source);
      MessageDigest digest = MessageDigest.getInstance("MD5");
      long sizeBytes = 0L;
      JSObject identity = null;
      try (
          ManagedFileDescriptor fileHandle =
              uri == null ? openForRead(resolveFile(source, false)) : null;
          InputStream input =
              fileHandle == null ? openStream(uri) : new FileInputStream(fileHandle.fd)) {
        // fstat on the open descriptor describes the exact file being read, even if the path is
        // later pointed elsewhere.
        identity = uri == null ? toIdentity(Os.fstat(fileHandle.fd)) : null;
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          digest.update(buffer, 0, count);
          sizeBytes = checkSize(sizeBytes + count);
        }
        if (identity != null) {
          verifyIdentity(identity, toIdentity(Os.fstat(fileHandle.fd)));
          if (sizeBytes != Long.parseLong(identity.getString("size"))) {
            throw new AudioStorageException(
                "AUDIO_STORAGE_SOURCE_CHANGED", "Исходный аудиофайл изменился");
          }
        }
      }
      // Each digest byte becomes two lowercase hex digits; masking with 0xff turns byte -1 into
      // 255, which prints as "ff".
      StringBuilder md5 = new StringBuilder(32);
      for (byte item : digest.digest()) {
        md5.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      }
      JSObject result = new JSObject();
      result.put("sizeBytes", sizeBytes);
      result.put("md5", md5.toString());
      if (identity != null) {
        result.put("identity", identity);
      }
      return result;
    }
  }

  /**
   * Content URIs are sized through the provider's OpenableColumns.SIZE; files go through statFile,
   * which reports exists false instead of throwing when the file is missing.
   */
  public JSObject stat(JSObject source) throws ErrnoException, AudioStorageException, IOException {
    synchronized (syncLock) {
      Uri uri = parseContentUri(source);
      if (uri != null) {
        Cursor cursor =
            context.getContentResolver().query(
                uri, new String[] {OpenableColumns.SIZE}, null, null, null);
        try (cursor) {
          // A provider with no row or with a null size yields AUDIO_STORAGE_IO instead of a
          // guessed size.
          if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
            throw ioError();
          }
          JSObject result = new JSObject();
          result.put("exists", true);
          result.put("sizeBytes", checkSize(cursor.getLong(0)));
          result.put("uri", uri.toString());
          return result;
        }
      }
      return statFile(resolveFile(source, false));
    }
  }

  /**
   * Moves a private file to a final audio-recordings name only when its current identity matches
   * expectedIdentity; a null expectedIdentity fails as SOURCE_CHANGED.
   */
  public JSObject rename(JSObject source, JSObject target, JSObject expectedIdentity)
      throws ErrnoException, AudioStorageException, IOException {
    synchronized (syncLock) {
      if (parseContentUri(source) != null) {
        throw new AudioStorageException(
            "AUDIO_STORAGE_UNSUPPORTED", "Content URI нельзя переименовать");
      }
      File sourceFile = resolveFile(source, false);
      // false restricts the target to the final, non-staging name pattern.
      File targetFile = resolveAudioFile(target, false);
      JSObject currentIdentity = toIdentity(statOrThrow(sourceFile));
      verifyIdentity(expectedIdentity, currentIdentity);
      // Checked first because a POSIX rename silently replaces an existing target.
      if (statFile(targetFile).getBool("exists")) {
        throw new AudioStorageException("AUDIO_STORAGE_CONFLICT", "Назначение аудио занято");
      }
      try {
        Os.rename(sourceFile.getPath(), targetFile.getPath());
      } catch (ErrnoException error) {
        // EXDEV means source and target lie on different filesystems, so the caller is told to
        // copy rather than given an error.
        if (error.errno == OsConstants.EXDEV) {
          JSObject result = new JSObject();
          result.put("outcome", "copy-required");
          result.put("reason", "CROSS_DEVICE");
          return result;
        }
        throw mapErrno(error);
      }
      JSObject targetStat = statFile(targetFile);
      // After the move the target must exist, the source must be gone, and the moved file must
      // keep the identity seen before the rename.
      if (!targetStat.getBool("exists") || statFile(sourceFile).getBool("exists")) {
        throw new AudioStorageException(
            "AUDIO_STORAGE_SOURCE_CHANGED", "Исходный аудиофайл изменился");
      }
      verifyIdentity(currentIdentity, targetStat.getJSObject("identity"));
      JSObject result = new JSObject();
      result.put("outcome", "renamed");
      result.put("target", targetStat);
      return result;
    }
  }

  /**
   * Deleting a missing file reports outcome missing rather than an error; the identity check runs
   * only when expectedIdentity is given.
   */
  public JSObject delete(JSObject source, JSObject expectedIdentity)
      throws ErrnoException, AudioStorageException, IOException {
    synchronized (syncLock) {
      Uri uri = parseContentUri(source);
      JSObject result = new JSObject();
      if (uri == null) {
        File file = resolveFile(source, false);
        JSObject stat = statFile(file);
        if (!stat.getBool("exists")) {
          result.put("outcome", "missing");
          return result;
        }
        if (expectedIdentity != null) {
          verifyIdentity(expectedIdentity, stat.getJSObject("identity"));
        }
        try {
          Os.remove(file.getPath());
        } catch (ErrnoException error) {
          throw mapErrno(error);
        }
        // A re-stat confirms the removal, and a path that still exists becomes an IO error.
        if (statFile(file).getBool("exists")) throw ioError();
        result.put("outcome", "removed");
        return result;
      }
      // Content URIs have no device or inode identity, so an expected identity cannot be checked.
      if (expectedIdentity != null) {
        throw new AudioStorageException(
            "AUDIO_STORAGE_UNSUPPORTED", "Content URI не имеет private identity");
      }
      // A provider that deletes zero rows counts as a failure.
      if (context.getContentResolver().delete(uri, null, null) <= 0) throw ioError();
      result.put("outcome", "removed");
      return result;
    }
  }

  /**
   * Accepts only DATA paths directly under audio-recordings, such as audio-recordings/take_1.m4a,
   * or, with allowTemporary, only under audio-recordings/.staging with an optional .part suffix,
   * such as audio-recordings/.staging/take_1.m4a.part.
   */
  private File resolveAudioFile(JSObject file, boolean allowTemporary)
      throws ErrnoException, AudioStorageException, IOException {
    if (file == null || !"DATA".equals(file.getString("directory"))) {
      throw invalidPathError();
    }
    String pattern = allowTemporary
        ? "audio-recordings/\\.staging/[A-Za-z0-9_-]+\\.[A-Za-z0-9]+(?:\\.part)?"
        : "audio-recordings/[A-Za-z0-9_-]+\\.[A-Za-z0-9]+";
    String relativePath = validateRelativePath(file.getString("path"));
    if (!relativePath.matches(pattern)) throw invalidPathError();
    // Missing parent directories are created for both name patterns.
    return resolveFile(file, true);
  }

  /**
   * Maps a directory plus path, or a file URI, to a File inside CACHE or DATA. For a URI path
   * <filesDir>/audio-recordings/a.m4a, the walk up the parents stops at the one that canonicalizes
   * to filesDir, leaving audio-recordings/a.m4a as the relative part.
   */
  private File resolveFile(JSObject file, boolean createParent)
      throws ErrnoException, AudioStorageException, IOException {
    if (file == null) throw invalidPathError();
    if (parseContentUri(file) != null) throw invalidPathError();
    File base;
    String relativePath;
    if (file.has("directory")) {
      if (file.has("uri")) throw invalidPathError();
      base = baseDirectory(file.getString("directory"));
      relativePath = validateRelativePath(file.getString("path"));
    } else {
      String rawUri = file.getString("uri");
      if (rawUri == null) throw invalidPathError();
      Uri uri = Uri.parse(rawUri);
      // Percent escapes, backslashes, NULs, hosts, queries and fragments are refused so the raw
      // string and the parsed path cannot disagree.
      if (!"file".equals(uri.getScheme()) ||
          (uri.getAuthority() != null && !uri.getAuthority().isEmpty()) ||
          uri.getQuery() != null ||
          uri.getFragment() != null ||
          rawUri.indexOf('%') >= 0 ||
          rawUri.indexOf('\\') >= 0 ||
          rawUri.indexOf('\0') >= 0) {
        throw invalidPathError();
      }
      String path = uri.getPath();
      if (path == null || !path.startsWith("/")) throw invalidPathError();
      // The whole absolute path is checked for empty, . and .. components before anything is
      // canonicalized.
      validateRelativePath(path.substring(1));
      File target = new File(path);
      File cache = baseDirectory("CACHE");
      File privateData = baseDirectory("DATA");
      File parent = target.getParentFile();
      base = null;
      String derivedRelative = null;
      while (parent != null) {
        File canonicalParent = parent.getCanonicalFile();
        if (canonicalParent.equals(cache) || canonicalParent.equals(privateData)) {
          base = canonicalParent;
          String targetAbsolute = target.getAbsolutePath();
          String baseAbsolute = parent.getAbsolutePath();
          // Cut from the non-canonical absolute strings; the + 1 skips the separator after the
          // parent.
          derivedRelative = targetAbsolute.substring(baseAbsolute.length() + 1);
          derivedRelative = validateRelativePath(derivedRelative);
          // The chain below the matched parent is checked for symlinks without creating anything.
          ensurePath(parent, derivedRelative, false);
          break;
        }
        parent = parent.getParentFile();
      }
      if (base == null) throw invalidPathError();
      relativePath = derivedRelative;
    }
    // With createParent, missing intermediate directories are made with mode 0700; the final
    // component may still be absent.
    ensurePath(base, relativePath, createParent);
    File result = new File(base, relativePath);
    String canonicalBase = base.getPath();
    String canonicalResult = result.getCanonicalPath();
    // The canonical result must lie strictly inside the base; the appended separator rejects the
    // base itself and siblings such as files2 next to files.
    if (!canonicalResult.startsWith(canonicalBase + File.separator)) {
      throw invalidPathError();
    }
    return result;
  }

  /**
   * Rejects null or empty paths, a leading slash, and escape, query or fragment characters. split
   * with -1 keeps trailing empty parts, so "a/" and "a//b" fail on an empty component, as do "."
   * and "..".
   */
  private static String validateRelativePath(String path) throws AudioStorageException {
    if (path == null || path.isEmpty() || path.startsWith("/") ||
        path.indexOf('%') >= 0 || path.indexOf('\\') >= 0 ||
        path.indexOf('\0') >= 0 || path.indexOf('?') >= 0 || path.indexOf('#') >= 0) {
      throw invalidPathError();
    }
    for (String component : path.split("/", -1)) {
      if (component.isEmpty() || component.equals(".") || component.equals("..")) {
        throw invalidPathError();
      }
    }
    return path;
  }

  /**
   * Bases are canonical so resolveFile can compare them with canonicalized parents and results.
   */
  private File baseDirectory(String directory) throws AudioStorageException, IOException {
    if ("CACHE".equals(directory)) return context.getCacheDir().getCanonicalFile();
    if ("DATA".equals(directory)) return context.getFilesDir().getCanonicalFile();
    throw invalidPathError();
  }

  /**
   * Walks each component with lstat so symlinks are never followed. Every existing non-terminal
   * component must be a real directory and an existing terminal a regular file. Missing components
   * are passed over, and with createParent only non-terminal ones are created.
   */
  private void ensurePath(File base, String relativePath, boolean createParent)
      throws ErrnoException, AudioStorageException {
    String[] components = relativePath.split("/");
    File cursor = base;
    for (int index = 0; index < components.length; index += 1) {
      cursor = new File(cursor, components[index]);
      boolean terminal = index == components.length - 1;
      StructStat stat = null;
      try {
        stat = Os.lstat(cursor.getPath());
      } catch (ErrnoException error) {
        if (error.errno != OsConstants.ENOENT) throw mapErrno(error);
        // A missing component skips the type check, and any component below it will also be
        // missing.
        if (!createParent || terminal) continue;
        try {
          Os.mkdir(cursor.getPath(), 0700);
        } catch (ErrnoException mkdirError) {
          throw mapErrno(mkdirError);
        }
        stat = Os.lstat(cursor.getPath());
      }
      if (OsConstants.S_ISLNK(stat.st_mode) ||
          (!terminal && !OsConstants.S_ISDIR(stat.st_mode)) ||
          (terminal && !OsConstants.S_ISREG(stat.st_mode))) {
        throw invalidPathError();
      }
    }
  }

  private Uri parseContentUri(JSObject file) throws AudioStorageException {
    if (file == null) throw invalidPathError();
    String rawUri = file.getString("uri");
    if (rawUri == null || !rawUri.startsWith("content://")) return null;
    if (file.has("directory") || file.has("path") ||
        rawUri.indexOf('\0') >= 0 || rawUri.indexOf('\\') >= 0) {
      throw invalidPathError();
    }
    Uri uri = Uri.parse(rawUri);
    if (uri.getAuthority() == null || uri.getAuthority().isEmpty()) {
      throw invalidPathError();
    }
    return uri;
  }

  /**
   * Identity fields are compared as strings, and a missing expected field fails. Because
   * timestampPrecision must already match, the nanosecond comparison applies only when both sides
   * carry modifiedNsec.
   */
  private void verifyIdentity(JSObject expected, JSObject current)
      throws AudioStorageException {
    if (expected == null) throw sourceChangedError();
    for (String field : new String[] {
      "device", "inode", "size", "modifiedSec", "timestampPrecision"
    }) {
      String expectedValue = expected.getString(field);
      if (expectedValue == null || !expectedValue.equals(current.getString(field))) {
        throw sourceChangedError();
      }
    }
    if ("nanoseconds".equals(current.getString("timestampPrecision")) &&
        !current.getString("modifiedNsec").equals(expected.getString("modifiedNsec"))) {
      throw sourceChangedError();
    }
  }

  /**
   * O_NOFOLLOW makes opening a symlink fail with ELOOP, which mapErrno turns into a path error.
   */
  private ManagedFileDescriptor openForRead(File file) throws AudioStorageException {
    try {
      return new ManagedFileDescriptor(file.getPath(), OsConstants.O_RDONLY |
          OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC, 0);
    } catch (ErrnoException error) {
      throw mapErrno(error);
    }
  }

  /**
   * O_CREAT with O_EXCL fails with EEXIST when the target exists, which maps to
   * AUDIO_STORAGE_CONFLICT; new files get mode 0600.
   */
  private ManagedFileDescriptor openForWrite(File file) throws AudioStorageException {
    try {
      return new ManagedFileDescriptor(file.getPath(), OsConstants.O_WRONLY |
          OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_NOFOLLOW |
          OsConstants.O_CLOEXEC, 0600);
    } catch (ErrnoException error) {
      throw mapErrno(error);
    }
  }

  /**
   * Streams built on the same fd are declared later in try-with-resources and close first, so
   * close skips a descriptor they have already invalidated.
   */
  private static final class ManagedFileDescriptor implements AutoCloseable {
    final FileDescriptor fd;

    ManagedFileDescriptor(String path, int flags, int mode) throws ErrnoException {
      fd = Os.open(path, flags, mode);
    }

    @Override
    public void close() throws ErrnoException {
      if (fd.valid()) Os.close(fd);
    }
  }

  /**
   * Values are strings so 64-bit numbers pass to JS intact. Only regular files within the JS-safe
   * size range qualify, and nanosecond mtime is added on API 27 and above.
   */
  private JSObject toIdentity(StructStat stat) throws AudioStorageException {
    if (!OsConstants.S_ISREG(stat.st_mode)) throw invalidPathError();
    checkSize(stat.st_size);
    JSObject identity = new JSObject();
    identity.put("device", Long.toString(stat.st_dev));
    identity.put("inode", Long.toString(stat.st_ino));
    identity.put("size", Long.toString(stat.st_size));
    identity.put("modifiedSec", Long.toString(stat.st_mtime));
    if (Build.VERSION.SDK_INT >= 27) {
      identity.put("timestampPrecision", "nanoseconds");
      identity.put("modifiedNsec", TimestampHelper.toNanosString(stat));
    } else {
      identity.put("timestampPrecision", "seconds");
    }
    return identity;
  }

  /**
   * Returns the lstat result only for a regular, non-symlink file within the size limit; ENOENT
   * becomes AUDIO_STORAGE_MISSING.
   */
  private StructStat statOrThrow(File file) throws AudioStorageException {
    try {
      StructStat stat = Os.lstat(file.getPath());
      toIdentity(stat);
      return stat;
    } catch (ErrnoException error) {
      throw mapErrno(error);
    }
  }

  /**
   * Only ENOENT yields exists false; a symlink or directory at the path throws a path error
   * through toIdentity.
   */
  private JSObject statFile(File file) throws AudioStorageException {
    JSObject result = new JSObject();
    try {
      StructStat stat = Os.lstat(file.getPath());
      result.put("identity", toIdentity(stat));
      result.put("exists", true);
      result.put("sizeBytes", checkSize(stat.st_size));
      result.put("uri", Uri.fromFile(file).toString());
    } catch (ErrnoException error) {
      if (error.errno != OsConstants.ENOENT) throw mapErrno(error);
      result.put("exists", false);
    }
    return result;
  }

  private InputStream openStream(Uri uri)
      throws AudioStorageException, FileNotFoundException {
    InputStream input = context.getContentResolver().openInputStream(uri);
    if (input == null) throw ioError();
    return input;
  }

  private static long checkSize(long sizeBytes) throws AudioStorageException {
    // 9,007,199,254,740,991 is 2^53 - 1, JavaScript's Number.MAX_SAFE_INTEGER.
    if (sizeBytes < 0L || sizeBytes > 9_007_199_254_740_991L) {
      throw new AudioStorageException(
          "AUDIO_STORAGE_UNSUPPORTED", "Размер аудио вне безопасного диапазона JS");
    }
    return sizeBytes;
  }

  /**
   * ENOENT maps to missing, EEXIST to conflict, ELOOP and ENOTDIR to a path error, and any other
   * errno to a generic IO error.
   */
  private static AudioStorageException mapErrno(ErrnoException error) {
    if (error.errno == OsConstants.ENOENT) return missingError();
    if (error.errno == OsConstants.EEXIST) {
      return new AudioStorageException("AUDIO_STORAGE_CONFLICT", "Назначение аудио занято");
    }
    if (error.errno == OsConstants.ELOOP || error.errno == OsConstants.ENOTDIR) {
      return invalidPathError();
    }
    return ioError();
  }

  private static AudioStorageException sourceChangedError() {
    return new AudioStorageException(
        "AUDIO_STORAGE_SOURCE_CHANGED", "Исходный аудиофайл изменился");
  }

  private static AudioStorageException missingError() {
    return new AudioStorageException("AUDIO_STORAGE_MISSING", "Аудиофайл отсутствует");
  }

  private static AudioStorageException invalidPathError() {
    return new AudioStorageException("AUDIO_STORAGE_PATH", "Недопустимый путь аудио");
  }

  private static AudioStorageException ioError() {
    return new AudioStorageException("AUDIO_STORAGE_IO", "Ошибка нативного хранилища аудио");
  }

  // Reads st_mtim, which is only used on API 27 and above.
  private abstract static class TimestampHelper {
    static String toNanosString(StructStat stat) {
      return Long.toString(stat.st_mtim.tv_nsec);
    }
  }
}
