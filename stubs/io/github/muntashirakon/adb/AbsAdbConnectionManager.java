/*
 * STAND-IN for libadb-android's AbsAdbConnectionManager, which no registry here serves. The
 * phone's ADB daemon (Wireless debugging) is a device and is not rebuilt: this plain stand-in
 * has only the members the app calls. The stand-in device is always reachable, so pair takes the
 * port and code it is given and succeeds, and autoConnect succeeds. openStream runs the class
 * that an "app_process" shell command names, with its arguments, in this process, as the
 * device's app_process would run it.
 */
package io.github.muntashirakon.adb;

import android.content.Context;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

public abstract class AbsAdbConnectionManager {
    private volatile int api;
    private volatile boolean connected;

    public abstract Certificate getCertificate();

    public abstract PrivateKey getPrivateKey();

    public abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    /** Pairs with the device's pairing port and code; the stand-in device accepts any. */
    public boolean pair(int port, String pairingCode) {
        return getCertificate() != null && getPrivateKey() != null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean autoConnect(Context context, long timeoutMillis) {
        connected = true;
        return true;
    }

    /** Runs "shell:… app_process <dir> [--options] <class> <args>" as that class's main(args). */
    public AdbStream openStream(String destination) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        List<String> words = Arrays.asList(destination.trim().split("\\s+"));
        int at = words.indexOf("app_process");
        if (!destination.startsWith("shell:") || at < 0) {
            throw new IOException("unsupported destination: " + destination);
        }
        at += 2;
        while (at < words.size() && words.get(at).startsWith("--")) {
            at++;
        }
        if (at >= words.size()) {
            throw new IOException("no class in: " + destination);
        }
        try {
            Class<?> main = Class.forName(words.get(at));
            return new AdbStream(main.getMethod("main", String[].class), words.subList(at + 1, words.size()).toArray(new String[0]));
        } catch (ReflectiveOperationException e) {
            throw new IOException("app_process: " + e, e);
        }
    }
}
