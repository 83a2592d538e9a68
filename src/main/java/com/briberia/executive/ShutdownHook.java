package com.briberia.executive;

/**
 * Invokes frameExecutive.shutdown() when the system shuts down.
 */
public class ShutdownHook extends Thread {
    private FrameExecutive frameExecutive = null;

    @Override
    public void run() {
        // Runs in this thread when the JVM shuts down. Only the one-argument constructor supplies
        // the executive.
        frameExecutive.shutdown();
    }

    public ShutdownHook() {
    }

    /**
     * Constructor for ShutdownHook.
     *
     * @param frameExecutive The executive instance to shut down.
     */
    public ShutdownHook(FrameExecutive frameExecutive) {
        this.frameExecutive = frameExecutive;
    }
}
