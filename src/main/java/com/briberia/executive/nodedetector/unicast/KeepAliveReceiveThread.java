/*
 * Listens for UDP beacons on a fixed port and passes each valid one from the same frame to the
 * shared node set, marking its sender active. The loop runs while the node set's allowedToRun flag
 * is set. A one-second receive timeout lets it notice a cleared flag within about a second. The
 * socket is closed when the loop ends.
 */
package com.briberia.executive.nodedetector.unicast;

import com.briberia.executive.nodedetector.BeaconPacket;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class KeepAliveReceiveThread extends Thread {
	
	private DatagramSocket socket =null;
	private int frameReferenceId = 0;
	private UnicastNodeSet nodeSet = null;
	/**
	 * One packet buffer is reused for every receive, so the sender address must be read right
	 * after each receive.
	 */
	private BeaconPacket packet = null;
	
	private final static String THREAD_NAME = "KeepAliveReceiveThread";
	
	private int port = 0;
	
	KeepAliveReceiveThread(int port, int frameReferenceId, int keepAliveInterval,
			UnicastNodeSet nodeSet) {
		
		this.port = port;
		this.frameReferenceId = frameReferenceId;
		this.nodeSet = nodeSet;
		
		setName(THREAD_NAME);
	}
	
	@Override
	public void run() {
		packet = new BeaconPacket();
		
		try {
			// Binds to the given port so beacons sent to it arrive here, also while an instance that
			// is shutting down still holds it.
			socket = new DatagramSocket(null);
			// The socket is created unbound so that address reuse is already set when bind runs.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
			if (socket != null) socket.setSoTimeout(1000);

		} catch (SocketException e) {
			e.printStackTrace();
		}
		

		
		try{
			while(nodeSet.allowedToRun){
				try {
					socket.receive(packet.getDatagram());
				} catch (IOException e) {
					// Timeouts and other receive errors only restart the loop, which then rechecks
					// the flag.
					continue;
				}
					
				InetAddress receivedPacketRemoteAddress = packet.getDatagram().getAddress();
				if (!packet.isValid()) {
					continue;
				}
				int id = packet.getFrameReferenceId();
				if (id != frameReferenceId){
					continue;
				}
				nodeSet.update(receivedPacketRemoteAddress, true, packet);
			}	
		}finally{
			if (socket != null){
				if (socket.isConnected()) socket.disconnect();
				if (!socket.isClosed()) socket.close();
			}
		}
	}
}
