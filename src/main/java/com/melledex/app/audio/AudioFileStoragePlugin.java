/*
 * Exposes native audio file operations to the web layer. Each plugin method reads its object
 * arguments from the call and hands a lambda to submit. submit runs the lambda on one background
 * thread and settles the call with the result or a rejection. The AudioFileStore helper is built
 * in load, so every operation depends on load having run first. With a single worker thread,
 * operations run one at a time in arrival order.
 */
package com.melledex.app.audio;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "AudioFileStorage")
public class AudioFileStoragePlugin extends Plugin {
    /**
     * Lets a lambda throw checked exceptions, which submit turns into rejections instead of making
     * each method handle them.
     */
    private interface Task {
        JSObject run() throws Exception;
    }

    /**
     * One worker thread serialises all file operations, so a move and a remove on the same ref
     * never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AudioFileStore operations;

    @Override
    public void load() {
        // If a method ran before this, operations would be null; the resulting
        // NullPointerException falls into the generic catch in submit.
        operations = new AudioFileStore(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        // Queued operations still run and settle their calls before the worker thread ends.
        executor.shutdown();
    }

    /**
     * The call always settles. An AudioStorageException passes its own message and code through,
     * and any other failure is rejected with one fixed code.
     */
    private void submit(PluginCall call, Task task) {
        executor.execute(() -> {
            try {
                // The call is resolved on the worker thread.
                call.resolve(task.run());
            } catch (AudioFileStore.AudioStorageException error) {
                // code comes from the store's exception, so the web side receives the store's own
                // error code.
                call.reject(error.getMessage(), error.code);
            } catch (Exception error) {
                call.reject("Ошибка нативного хранилища аудио", "AUDIO_STORAGE_IO");
            }
        });
    }

    @PluginMethod
    public void inspect(PluginCall call) {
        submit(call, () -> operations.stat(call.getObject("ref")));
    }

    @PluginMethod
    public void digest(PluginCall call) {
        submit(call, () -> operations.computeMd5(call.getObject("ref")));
    }

    @PluginMethod
    public void copy(PluginCall call) {
        submit(
            call,
            () -> operations.copy(call.getObject("source"), call.getObject("staging"))
        );
    }

    @PluginMethod
    public void move(PluginCall call) {
        // The move is a rename that also receives expectedIdentity for the store to check.
        submit(
            call,
            () -> operations.rename(
                call.getObject("source"),
                call.getObject("target"),
                call.getObject("expectedIdentity")
            )
        );
    }

    @PluginMethod
    public void remove(PluginCall call) {
        submit(
            call,
            () -> operations.delete(call.getObject("ref"), call.getObject("expectedIdentity"))
        );
    }
}
