/*
 * STAND-IN for libadb-android's AdbStream: a shell stream on the stand-in device of
 * AbsAdbConnectionManager. It runs a main method on its own thread; its input carries what the
 * "process" reports on failing and ends when main returns, and close stops it.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class AdbStream implements Closeable {
    private final PipedInputStream input = new PipedInputStream();
    private final Thread process;

    AdbStream(Method main, String[] args) throws IOException {
        PipedOutputStream output = new PipedOutputStream(input);
        process = new Thread(() -> {
            try (output) {
                try {
                    main.invoke(null, (Object) args);
                } catch (InvocationTargetException e) {
                    output.write((e.getCause() + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IllegalAccessException e) {
                    output.write((e + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // The reader has gone.
            }
        }, "app_process");
        process.setDaemon(true);
        process.start();
    }

    public InputStream openInputStream() {
        return input;
    }

    @Override
    public void close() {
        process.interrupt();
    }
}
