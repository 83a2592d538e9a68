/*
 * Thread that receives beacon datagrams on the multicast socket and passes each valid one carrying
 * our frame reference id to the node set's update. It runs while the node set's allowedToRun flag
 * is set, reuses one packet buffer for every receive, and closes the socket when it exits.
 */
package com.briberia.executive.nodedetector.multicast;

import com.briberia.executive.nodedetector.BeaconPacket;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeepAliveReceiveThread extends Thread
{
    private static Log log = LogFactory.getLog(KeepAliveReceiveThread.class);
    
    private DatagramSocket socket = null;

    private int frameReferenceId = 0;

    private MulticastNodeSet nodeSet = null;

    private BeaconPacket packet = null;

    private final static String THREAD_NAME = "KeepAliveReceiveThread";

    private int port = 0;

    KeepAliveReceiveThread(MulticastSocket socket,
                           int port,
                           int frameReferenceId,
                           int keepAliveInterval,
                           MulticastNodeSet nodeSet)
    {
        this.socket = socket;
        this.port = port;
        this.frameReferenceId = frameReferenceId;
        this.nodeSet = nodeSet;
        setName(THREAD_NAME);
    }

    public void run()
    {
        // One BeaconPacket is reused; each receive overwrites its datagram, and update finishes
        // with it on this thread before the next receive.
        packet = new BeaconPacket(port);

        try
        {
            // The flag is checked only between receives, so the loop ends only after the next
            // datagram or socket error; shutdown closes the socket for that.
            while (nodeSet.allowedToRun)
            {
                try
                {
                    socket.receive(packet.getDatagram());
                }
                catch (IOException e)
                {
                    // After shutdown closes the socket, receive throws here and continue returns
                    // to the flag check, which ends the loop.
                    log.warn("error on receive keep alive",e);
                    continue;
                }

                InetAddress receivedPacketRemoteAddress = packet.getDatagram().getAddress();

                // Invalid datagrams are dropped without logging.
                if (packet.isValid())
                {
                    int id = packet.getFrameReferenceId();

                    // only accept keep-alives from segment members as
                    // indicated by our frame-id
                    if (id != frameReferenceId)
                    {
                        continue;
                    }
                    nodeSet.update(receivedPacketRemoteAddress, true, packet);
                }
            }
        }
        catch (Exception e)
        {
            log.error(" unexpected error", e);
        }
        finally
        {
            if (socket != null)
            {
                // Runs on every exit, so the socket is closed even when shutdown did not close it
                // first; the isClosed check skips a second close.
                if (socket.isConnected())
                {
                    socket.disconnect();
                }

                if (!socket.isClosed())
                {
                    socket.close();
                }
            }
        }
    }
}
