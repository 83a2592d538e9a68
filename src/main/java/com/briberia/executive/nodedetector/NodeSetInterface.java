/*
 * Contract the node sets share: start with init, stop with shutdown, register observers and look
 * up node addresses by slot.
 */
package com.briberia.executive.nodedetector;

import java.net.InetAddress;

public interface NodeSetInterface
{
    void init(int masterReferenceId, int slotNumber);

    void init(int masterReferenceId, int slotNumber, InetAddress[] inetAddresses);

    void shutdown();

    void registerObserver(MasterObserver observer);

    InetAddress getInetAddress(int hardSlotId);

    InetAddress[] getInetAddresses();
}
