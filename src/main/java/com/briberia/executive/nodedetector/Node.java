/*
 * Holds what is known about one detected node: its address, frame reference, slot number, master
 * flag, age and the time it was last seen, matching the fields carried in a BeaconPacket. The
 * constructor stamps the last-seen time, and every other field keeps its default (0 or false)
 * until its setter is called.
 */
package com.briberia.executive.nodedetector;

import java.net.InetAddress;

/**
 * Consists of the features of a {@link Node}
 * 
 */
public class Node
{
    private InetAddress inetAddress = null;
    private int frameReferenceId = 0;
    private int slotNumber;
    private boolean master;
    private long lastSeenTimeMilliSec = 0L;
    private int age;
    
    /**
     * Refreshes the stamp to the current wall-clock time in milliseconds; it is protected, so only
     * package code and subclasses can mark the node as seen.
     */
    protected void updateTime()
    {
        lastSeenTimeMilliSec = System.currentTimeMillis();
    }

    protected long getLastSeen()
    {
        return lastSeenTimeMilliSec;
    }

    public Node(InetAddress inetAddress)
    {
        this.inetAddress = inetAddress;
        updateTime();
    }

    public InetAddress getInetAddress()
    {
        return inetAddress;
    }

    public int getSlotNumber()
    {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber)
    {
        this.slotNumber = slotNumber;
    }


    public void setAge(int age)
    {
        this.age = age;
    }

    public int getAge()
    {
        return age;
    }

    public int getFrameReferenceId()
    {
        return frameReferenceId;
    }

    public void setFrameReferenceId(int frameReferenceId)
    {
        this.frameReferenceId = frameReferenceId;
    }

    public boolean isMaster()
    {
        return master;
    }

    public void setMaster(boolean master)
    {
        this.master = master;
    }
    
    @Override
    public String toString()
    {
        return " InetAddress=" + inetAddress.toString() + " frameReferenceId=" + getFrameReferenceId()
                + " slotNumber=" + getSlotNumber() + " master=" + isMaster() + " age=" + getAge()
                + " lastSeen=" + lastSeenTimeMilliSec;
    }
}
