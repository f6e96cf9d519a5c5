/*
 * Exercises the AudioFileStorage plugin's inspect, digest, copy, move and remove through
 * MainActivity's bridge, on real files under the app's files and cache directories. Each test gets
 * a fresh activity and the same fixtures from start: a three-byte recording in DATA under
 * audio-recordings, and a copy in the cache that FileProvider serves as a content URI. The
 * resolved and rejected helpers split each call into its payload or its error code, and each
 * asserts that the other side is empty. A ref is either a directory plus a relative path, or a
 * bare uri.
 */
package com.melledex.app.audio;

import static com.melledex.app.MainActivityTest.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.melledex.app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** Each AudioFileStorage method through MainActivity's bridge, on this machine's files. */
@RunWith(RobolectricTestRunner.class)
public class AudioFileStorageTest {
    /**
     * Three ASCII bytes, so every size check expects the text "3". The tests expect digest to
     * return AUDIO_MD5 for these bytes.
     */
    private static final byte[] AUDIO = "abc".getBytes(StandardCharsets.US_ASCII);
    private static final String AUDIO_MD5 = "900150983cd24fb0d6963f7d28e17f72";
    /**
     * The authority matches the one that start registers FileProvider under. The provider never
     * reads the path part.
     */
    private static final String CONTENT_URI = "content://com.melledex.test/a1.m4a";

    /** Serves one file of the cache directory under CONTENT_URI, as a document provider does. */
    public static class FileProvider extends ContentProvider {
        /**
         * Every method ignores its uri and works on this one fixed file, so any content URI under
         * the test authority names shared.m4a.
         */
        File file() {
            return new File(getContext().getCacheDir(), "shared.m4a");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // Only the size column is offered. The cursor has one row while the file exists and no
            // rows once it has been deleted.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
            if (file().exists()) cursor.addRow(new Object[] {file().length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is always opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 for a deleted file and 0 when there was none. The second content remove in
            // removesFilesAndContent gets 0 here and is rejected with AUDIO_STORAGE_IO.
            return file().delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Robolectric.setupContentProvider(FileProvider.class, "com.melledex.test");
        // Both fixtures are rewritten before every test, because Files.write truncates by default.
        // A test that deletes or appends to them therefore leaves the next test starting from the
        // same three bytes.
        File recordings = new File(activity.getFilesDir(), "audio-recordings");
        recordings.mkdirs();
        Files.write(new File(recordings, "a1.m4a").toPath(), AUDIO);
        Files.write(new File(activity.getCacheDir(), "shared.m4a").toPath(), AUDIO);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private static JSObject data(String path) {
        return new JSObject().put("directory", "DATA").put("path", path);
    }

    private static JSObject uri(String uri) {
        return new JSObject().put("uri", uri);
    }

    private JSObject resolved(String method, JSObject arguments) throws Exception {
        PluginCall call = call(activity, "AudioFileStorage", method, arguments);
        // The error message is the assertion text, so an unexpected rejection fails with its
        // reason.
        assertNull(call.getErrorMessage(), call.getErrorCode());
        return call.getResolved();
    }

    private String rejected(String method, JSObject arguments) throws Exception {
        PluginCall call = call(activity, "AudioFileStorage", method, arguments);
        // A rejected call must not have resolved as well. The code is returned so that tests
        // compare exact codes.
        assertNull(call.getResolved());
        return call.getErrorCode();
    }

    private JSObject inspect(JSObject ref) throws Exception {
        return resolved("inspect", new JSObject().put("ref", ref));
    }

    @Test
    public void inspectsFilesAndContent() throws Exception {
        JSObject file = inspect(data("audio-recordings/a1.m4a"));
        assertEquals(true, file.getBool("exists"));
        // The stub getString turns a stored number into its text, so this holds whether sizeBytes
        // is sent as 3 or as "3".
        assertEquals("3", file.getString("sizeBytes"));
        String fileUri = file.getString("uri");
        assertTrue(fileUri, fileUri.startsWith("file:///") && fileUri.endsWith("/a1.m4a"));
        JSObject identity = file.getJSObject("identity");
        assertEquals("3", identity.getString("size"));
        assertNotNull(identity.getString("inode"));
        assertEquals("nanoseconds", identity.getString("timestampPrecision"));

        assertEquals(identity.toString(), inspect(uri(fileUri)).getJSObject("identity").toString());
        assertEquals(false, inspect(data("audio-recordings/none.m4a")).getBool("exists"));
        assertEquals("3", inspect(uri(CONTENT_URI)).getString("sizeBytes"));
    }

    @Test
    public void digestsFilesWithIdentityAndContentWithout() throws Exception {
        JSObject ref = data("audio-recordings/a1.m4a");
        JSObject file = resolved("digest", new JSObject().put("ref", ref));
        assertEquals(AUDIO_MD5, file.getString("md5"));
        assertEquals("3", file.getString("sizeBytes"));
        assertEquals(inspect(ref).getJSObject("identity").toString(),
            file.getJSObject("identity").toString());

        JSObject content = resolved("digest", new JSObject().put("ref", uri(CONTENT_URI)));
        assertEquals(AUDIO_MD5, content.getString("md5"));
        // Only file refs get an identity. The content digest still hashes the provider's bytes to
        // the same MD5.
        assertNull(content.getJSObject("identity"));

        // digest rejects a missing file, while inspect resolves the same kind of ref with exists
        // false.
        assertEquals("AUDIO_STORAGE_MISSING",
            rejected("digest", new JSObject().put("ref", data("audio-recordings/none.m4a"))));
    }

    @Test
    public void copiesIntoStagingOnce() throws Exception {
        // The staging name sits under audio-recordings/.staging, which the last case of this test
        // shows is the only accepted target.
        JSObject staging = data("audio-recordings/.staging/a1.m4a.part");
        JSObject copy = new JSObject()
            .put("source", data("audio-recordings/a1.m4a")).put("staging", staging);
        JSObject copied = resolved("copy", copy);
        assertEquals("copied", copied.getString("outcome"));
        assertEquals("3", copied.getJSObject("target").getString("sizeBytes"));
        File staged = new File(activity.getFilesDir(), "audio-recordings/.staging/a1.m4a.part");
        assertArrayEquals(AUDIO, Files.readAllBytes(staged.toPath()));
        // Copying again onto an existing staging file is refused instead of overwriting it.
        assertEquals("AUDIO_STORAGE_CONFLICT", rejected("copy", copy));

        JSObject fromContent = new JSObject()
            .put("source", uri(CONTENT_URI))
            .put("staging", data("audio-recordings/.staging/b.m4a"));
        assertEquals("copied", resolved("copy", fromContent).getString("outcome"));
        assertArrayEquals(AUDIO, Files.readAllBytes(
            new File(activity.getFilesDir(), "audio-recordings/.staging/b.m4a").toPath()));

        // Only a staging name in DATA is a copy's target.
        JSObject intoFinal = new JSObject()
            .put("source", uri(CONTENT_URI)).put("staging", data("audio-recordings/b.m4a"));
        assertEquals("AUDIO_STORAGE_PATH", rejected("copy", intoFinal));
    }

    @Test
    public void movesOnlyTheFileThatWasInspected() throws Exception {
        JSObject staging = data("audio-recordings/.staging/a1.m4a.part");
        resolved("copy", new JSObject()
            .put("source", data("audio-recordings/a1.m4a")).put("staging", staging));
        JSObject move = new JSObject().put("source", staging)
            .put("target", data("audio-recordings/a2.m4a"))
            .put("expectedIdentity", inspect(staging).getJSObject("identity"));
        File staged = new File(activity.getFilesDir(), "audio-recordings/.staging/a1.m4a.part");
        // Appending grows the staged file from 3 to 6 bytes, so the recorded identity no longer
        // matches and the move is refused.
        Files.write(staged.toPath(), AUDIO, StandardOpenOption.APPEND);
        assertEquals("AUDIO_STORAGE_SOURCE_CHANGED", rejected("move", move));

        // A fresh identity matches the grown file. The conflict case uses it too, so only the
        // existing target can cause that rejection.
        JSObject identity = inspect(staging).getJSObject("identity");
        move.put("expectedIdentity", identity);
        assertEquals("AUDIO_STORAGE_CONFLICT", rejected("move", new JSObject()
            .put("source", staging).put("target", data("audio-recordings/a1.m4a"))
            .put("expectedIdentity", identity)));
        JSObject renamed = resolved("move", move);
        assertEquals("renamed", renamed.getString("outcome"));
        // The inode is unchanged after the move, which shows a rename and not a copy followed by a
        // delete.
        assertEquals(identity.getString("inode"),
            renamed.getJSObject("target").getJSObject("identity").getString("inode"));
        assertFalse(staged.exists());
    }

    @Test
    public void removesFilesAndContent() throws Exception {
        JSObject ref = data("audio-recordings/a1.m4a");
        JSObject identity = inspect(ref).getJSObject("identity");
        JSObject remove = new JSObject().put("ref", ref).put("expectedIdentity", identity);
        assertEquals("removed", resolved("remove", remove).getString("outcome"));
        assertFalse(new File(activity.getFilesDir(), "audio-recordings/a1.m4a").exists());
        // A second remove resolves with missing instead of rejecting.
        assertEquals("missing", resolved("remove", remove).getString("outcome"));

        JSObject content = new JSObject().put("ref", uri(CONTENT_URI));
        assertEquals("removed", resolved("remove", content).getString("outcome"));
        assertFalse(new File(activity.getCacheDir(), "shared.m4a").exists());
        // The provider deleted nothing the second time.
        assertEquals("AUDIO_STORAGE_IO", rejected("remove", content));
    }

    @Test
    public void refusesPathsOutsideTheAllowedForms() throws Exception {
        // outside is a sibling of the files directory, so every ref below points out of DATA by
        // some route.
        File outside = new File(activity.getFilesDir().getParentFile(), "outside");
        outside.mkdirs();
        Files.write(new File(outside, "a1.m4a").toPath(), AUDIO);
        Files.createSymbolicLink(
            new File(activity.getFilesDir(), "link").toPath(), outside.toPath());

        for (JSObject ref : new JSObject[] {
            data("audio-recordings/../a1.m4a"),
            data("audio-recordings/a%31.m4a"),
            data("link/a1.m4a"),
            uri("file://" + outside.getPath() + "/a1.m4a"),
            new JSObject().put("directory", "SDCARD").put("path", "a1.m4a"),
        }) {
            // The ref's JSON is the failure message, so it names the form that got through.
            assertEquals(ref.toString(), "AUDIO_STORAGE_PATH",
                rejected("inspect", new JSObject().put("ref", ref)));
        }
    }
}
