/*
 * Thread that multicasts this card's beacon to the group once per keep-alive interval and, after
 * each send, runs the node set's inactive-node pass with itself as the Transmitter. Each cycle
 * clears the master flag, sends, sleeps for what remains of the interval and increments the beacon
 * age, until the node set's allowedToRun flag is cleared.
 */
package com.briberia.executive.nodedetector.multicast;

import com.briberia.executive.nodedetector.BeaconPacket;
import com.briberia.executive.nodedetector.Transmitter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeepAliveTransmitThread extends Thread implements Transmitter
{
    protected static Log log = LogFactory.getLog(KeepAliveTransmitThread.class);

    private MulticastSocket mcastSock = null;

    private final int keepAliveInterval;

    private InetAddress group = null;

    private BeaconPacket packet = null;

    private int frameReferenceId;

    private MulticastNodeSet nodeSet = null;

    private final static String THREAD_NAME = "KeepAliveTransmitThread";

    private int port;

    private int slotNumber;


    KeepAliveTransmitThread(   MulticastSocket mcastSock,
                                InetAddress group,
                                int port,
                                int frameReferenceId,
                                int slotNumber,
                                int keepAliveInterval,
                                MulticastNodeSet nodeSet)
    {
        this.mcastSock = mcastSock;
        this.group = group;
        this.port = port;
        this.keepAliveInterval = keepAliveInterval;
        this.frameReferenceId = frameReferenceId;
        this.nodeSet = nodeSet;
        setName(THREAD_NAME);
        this.slotNumber=slotNumber;
    }

    public void run()
    {
        // One packet addressed to the group and port is built once and resent each cycle.
        packet = new BeaconPacket(group, port);

        long nextTransmit = 0L;

        try
        {
            packet.initialize(frameReferenceId, slotNumber);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        while (nodeSet.allowedToRun)
        {
            packet.setMaster(false);

            // The deadline is taken before the send, so the sleep covers only what the send left
            // of the interval. Example: with 500 ms and a 20 ms send, the delay is 480.
            nextTransmit = System.currentTimeMillis() + keepAliveInterval;

            emitKeepAlive();

            try
            {
                long delay = nextTransmit-System.currentTimeMillis();
                // A delay of zero or less means the send used up the interval; one above the
                // interval means the clock moved backwards. Both skip the sleep and log an
                // underrun.
                if (delay > 0 && delay <= keepAliveInterval) {
                    Thread.sleep(delay);
                } else {
                    log.warn("underrun "+delay);
                }

                // Skipped when the sleep is interrupted, so the age advances only on cycles that
                // were not interrupted.
                packet.incrementAge();
            }
            catch(InterruptedException e)
            {
                ;
            }

            // Expiry runs once per beacon cycle, on this thread.
            nodeSet.removeInactive(this);
        }
    }

    void emitKeepAlive()
    {
        try
        {
            // Send failures are logged and the loop goes on with the next cycle.
            mcastSock.send(packet.getDatagram());

            if (log.isDebugEnabled()) log.debug("send multicast keepalive. Len "+packet.getDatagram().getLength()+ " dest "+packet.getDatagram().getSocketAddress().toString());
        }
        catch (SocketException e)
        {
            if (log.isWarnEnabled()) {
                log.warn("SocketException", e);
                log.warn("dest inet address " + packet.getDatagram().getAddress().getHostAddress());
            }
            e.printStackTrace();
        }
        catch (IOException e)
        {
            if (log.isWarnEnabled()) {
                log.warn("IOException", e);
                log.warn("dest inet address " + packet.getDatagram().getAddress().getHostAddress());
            }
        }
    }

	/**
	 * Called for each remote node by the inactive-node pass; it sends nothing, so the group beacon
	 * from emitKeepAlive() is the only transmission.
	 */
	public void emitKeepAlive(InetAddress inetAddress) {
	}
}
