/*
 * Builds the node set: a multicast one when no node addresses are given, otherwise a unicast one.
 * Each call creates a new instance and overwrites the static field; the address array is only
 * checked for length, and a null array throws NullPointerException.
 */
package com.briberia.executive.nodedetector;

import com.briberia.executive.nodedetector.multicast.MulticastNodeSet;
import com.briberia.executive.nodedetector.unicast.UnicastNodeSet;

import java.net.InetAddress;

public final class NodeSetFactory
{
    private static NodeSet nodeSet = null;

    private NodeSetFactory()
    {
        ;
    }

    public static synchronized NodeSetInterface getInstance(InetAddress localAddress, InetAddress machineInetAddress)
    {
        nodeSet = new MulticastNodeSet(localAddress, machineInetAddress);
        return nodeSet;
    }

    public static NodeSetInterface getInstance(InetAddress localAddress, InetAddress machineInetAddress, InetAddress[] nodeAddresses)
    {
        if (nodeAddresses.length==0)
        {
            nodeSet = new MulticastNodeSet(localAddress, machineInetAddress);
        }
        else
        {
            nodeSet = new UnicastNodeSet(localAddress, machineInetAddress);
        }

        return nodeSet;
    }
}
