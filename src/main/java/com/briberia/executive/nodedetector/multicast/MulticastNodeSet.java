/*
 * Node set that finds nodes through multicast beacons. init registers our own node, then, unless
 * the machine is a single node, opens a receive socket bound to the beacon port and a separate
 * send socket, joins both to the group, and starts a receive thread and a transmit thread that
 * share the allowedToRun flag. The threads reach the protected NodeSet methods through update and
 * removeInactive. shutdown stops the threads before clearing the table.
 */
package com.briberia.executive.nodedetector.multicast;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.executive.nodedetector.BeaconPacket;
import com.briberia.executive.nodedetector.NodeSet;
import com.briberia.executive.nodedetector.Transmitter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MulticastNodeSet extends NodeSet
{
    private static Log log = LogFactory.getLog(MulticastNodeSet.class);

    KeepAliveReceiveThread receiveThread = null;

    KeepAliveTransmitThread transmitThread = null;

    MulticastSocket mcastSock = null;
    
    private MulticastSocket tsocket;

    private final static String mcastAddrName = "230.8.8.8";
    
    public final static int port = 7572;
    
    public static InetAddress group = null;
    
    private static final int ip_ttl = 64;
    
    public MulticastNodeSet(InetAddress localAddress,InetAddress machineInetAddress)
    {
        super(localAddress,machineInetAddress);
        
        
    }
    
    public void init(int masterReferenceId, int slotNumber)
    {
        // The local node is registered before any thread starts, so it is in the table even in
        // single node mode.
        super.init(masterReferenceId,slotNumber);

        // Single node mode returns here without opening sockets or starting threads.
        if (NativeInfo.isSingleNode())
        {
            log.info("single node configuration: not sending beacon presence");
            return;
        }
        try
        {
            group = InetAddress.getByName(mcastAddrName);
    		// mcastSock binds the beacon port to receive; tsocket takes an ephemeral port and only
    		// sends.
    		mcastSock = new MulticastSocket(port);
    		
    		tsocket = new MulticastSocket();
    		// A TTL of 64 lets beacons pass up to 64 router hops.
    		tsocket.setTimeToLive(ip_ttl);
    		
    		mcastSock.setTimeToLive(ip_ttl);
    		// The argument means disable, so false asks for loopback to be on.
    		mcastSock.setLoopbackMode(false);
    		
    		if (!mcastSock.getLoopbackMode()) {
    		}
    		
            if (log.isDebugEnabled()) log.debug("Loopback mode:"+mcastSock.getLoopbackMode());
            
            mcastSock.joinGroup(group);
    		tsocket.joinGroup(group);
        }
        catch (UnknownHostException e)
        {
            log.error("UnknownHostException cannot setup receive multicast socket");
        }
        catch (IOException e)
        {
            log.error("IOException cannot setup receive multicast socket");
        }

        receiveThread = new KeepAliveReceiveThread(mcastSock,
                                                    port,
                                                    masterReferenceId,
                                                    timePeriod,
                                                    this);

        transmitThread = new KeepAliveTransmitThread(tsocket,
                                                    group,
                                                    port,
                                                    masterReferenceId,
                                                    slotNumber,
                                                    timePeriod,
                                                    this);

        // Set before the threads start, since each loop checks it first and would otherwise exit
        // at once.
        allowedToRun = true;
        receiveThread.start();
        transmitThread.start();
    }

    public void init(int masterReferenceId, int slotNumber, InetAddress[] inetAddresses)
    {
        super.init(masterReferenceId, slotNumber, inetAddresses);
        init(masterReferenceId,slotNumber);
    }

    /**
     * Clears the flag, closes the receive socket so that a receive waiting for a beacon returns,
     * then waits for both threads and closes the transmit socket.
     */
    public void shutdown()
    {
        allowedToRun = false;
        if (mcastSock != null) mcastSock.close();

        try
        {
            // threads are not created in single node configuration
            if (receiveThread != null) receiveThread.join();
            if (transmitThread != null) transmitThread.join();
        }
        catch(InterruptedException e)
        {
            ;
        }
        // The send socket is closed only after the transmit thread has ended, so its last send
        // does not meet a closed socket; the join can wait about one interval while that thread
        // sleeps.
        if (tsocket != null) tsocket.close();

        // Clears the node table last, once no thread can add to it.
        super.shutdown();
    }

    /**
     * These protected wrappers can be reached from the two threads in this package, which cannot
     * call the protected NodeSet methods directly.
     */
    protected void removeInactive(Transmitter transmitter)
    {
        removeInactiveNodes(transmitter);
    }

    protected void update(InetAddress remoteHost, boolean active, BeaconPacket packet)
    {
        updateNode(remoteHost, active, packet);
    }
}
