/*
 * Sends the same beacon to a fixed list of peer addresses at a steady interval, and after each
 * interval asks the node set to drop nodes that have gone quiet. Each cycle sends to every
 * address, sleeps keepAliveInterval milliseconds, bumps the packet's age and then runs the removal
 * pass with itself as the transmitter. The loop stops once the node set's allowedToRun flag is
 * cleared, so a shutdown can wait up to one interval.
 */
package com.briberia.executive.nodedetector.unicast;

import com.briberia.executive.nodedetector.BeaconPacket;
import com.briberia.executive.nodedetector.Transmitter;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class KeepAliveTransmitThread extends Thread implements Transmitter {
	
	private DatagramSocket socket = null;
	
	private final int keepAliveInterval;
	
	private BeaconPacket packet = null;	

	private int frameReferenceId = 0;
	private UnicastNodeSet nodeSet = null;
	
	private final static String THREAD_NAME = "KeepAliveTransmitThread";
	
	private InetAddress[] inetAddresses = new InetAddress[0];
	private int port;
	
	private InetAddress localAddress;
	private int slotNumber;
	
	KeepAliveTransmitThread(int port, int frameReferenceId, int slotNumber, int keepAliveInterval, UnicastNodeSet nodeSet, InetAddress[] inetAddresses) {
		this.port = port;
		this.keepAliveInterval = keepAliveInterval;
		this.frameReferenceId = frameReferenceId;
		this.nodeSet = nodeSet;
		this.inetAddresses = inetAddresses;
		
		setName(THREAD_NAME);

		this.slotNumber = slotNumber;
		
		try {
			// If the local host cannot be resolved this stays null, and getInetAddress returns
			// null.
			this.localAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		}
	}
	
	@Override
	public void run() {
		
		packet = new BeaconPacket(port);
		
		try {
			socket = new DatagramSocket();
			packet.initialize(frameReferenceId, slotNumber);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		while(nodeSet.allowedToRun){
			emitKeepAlive();
			
			try {
				sleep(keepAliveInterval);
				// Skipped when the sleep is interrupted, so the age grows only on completed
				// intervals.
				packet.incrementAge();
			}catch (InterruptedException e){}

			nodeSet.removeInactive(keepAliveInterval, this);		
		}
		if (socket != null) socket.close();
	}
	
	void emitKeepAlive(){
		for(int i = 0; i < inetAddresses.length; i++){
			emitKeepAlive(inetAddresses[i]);
		}
	}
	
	public void emitKeepAlive(InetAddress inetAddress){

		try {
			// Send errors are swallowed so one unreachable peer does not stop sends to the rest.
			packet.getDatagram().setAddress(inetAddress);
			socket.send(packet.getDatagram());
		} catch (SocketException e2) {
		} catch (IOException e1) {
		}
	}

	public InetAddress getInetAddress() {
		return localAddress;
	}
	

}
