/*
 * Callback the inactive-node pass uses to send a keep-alive to one node.
 */
package com.briberia.executive.nodedetector;

import java.net.InetAddress;

public interface Transmitter {
    void emitKeepAlive(InetAddress inetAddress);
}
