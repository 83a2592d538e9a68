package com.briberia.executive.nodedetector;

import java.net.InetAddress;

/**
 * Receives added and removed nodes and maps between hard and logical slot numbers
 * 
 *
 */
public interface MasterObserver
{
    public void addNode(InetAddress inetAddress, int slotNumber);
    public void removeNode(InetAddress inetAddress, int slotNumber);
    /**
     * These two methods convert slot numbers in opposite directions.
     */
    public int mapHardSlotToLogical(int hardSlot);
    public int mapLogicalSlotToHard(int logicalSlot);
}
