/*
 * Runnable that stops the bridge through BridgeController.stopBridge on whatever thread or handler
 * runs it.
 */
package app.renlelin.callbacks;

public final class BridgeRunnable implements Runnable {
    @Override
    public final void run() {
        BridgeController.stopBridge();
    }
}
