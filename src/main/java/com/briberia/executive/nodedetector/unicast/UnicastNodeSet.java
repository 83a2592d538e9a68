/*
 * Finds peers through unicast beacons. The three-argument init starts a receiver thread and a
 * transmitter thread, both on port 7571 and both tied to this object. They poll allowedToRun and
 * call back through update and removeInactive. Shutdown clears that flag and waits for both
 * threads before the base class shuts down.
 */
package com.briberia.executive.nodedetector.unicast;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.executive.nodedetector.BeaconPacket;
import com.briberia.executive.nodedetector.NodeSet;
import com.briberia.executive.nodedetector.Transmitter;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UnicastNodeSet extends NodeSet {

	private static Log log = LogFactory.getLog(UnicastNodeSet.class);
	
	KeepAliveReceiveThread receiveThread = null;
	KeepAliveTransmitThread transmitThread = null;

	public final static int port = 7571;

	public UnicastNodeSet(InetAddress localAddress, InetAddress machineAddress) {
		super(localAddress, machineAddress);
	}

	/**
	 * init the node sets
	 * threads are not started. 
	 */

    @Override	
	public void init(int masterReferenceId, int slotNumber) {
		super.init(masterReferenceId, slotNumber);
	}        
	
	
	@Override	
	public void init(int masterReferenceId, int slotNumber, InetAddress[] inetAddresses) {
		super.init(masterReferenceId, slotNumber,inetAddresses);		
		
		// In single-node mode no threads are created, so receiveThread and transmitThread stay
		// null.
		if (NativeInfo.isSingleNode()) {
			log.info("single node configuration: not sending beacon presence");
			return;
		}
		receiveThread = new KeepAliveReceiveThread(port, 
												   masterReferenceId, 
												   timePeriod, 
												   this);

		transmitThread = new KeepAliveTransmitThread(port,
									   				 masterReferenceId, 
									   				 slotNumber, 
									   				 timePeriod, 
									   				 this,
									   				 inetAddresses);

		
		// Set before the threads start so their loops do not exit on the first check.
		allowedToRun = true;
		receiveThread.start();
		transmitThread.start();
		
	}	
	
	@Override
	public void shutdown(){
		allowedToRun = false;
		// The joins can take about a second for the receiver's timeout plus one timePeriod for the
		// transmitter's sleep. An interrupt ends the waiting, but super.shutdown still runs.
		try {
			// threads are not created in single node configuration
			if (receiveThread != null) receiveThread.join();
			if (transmitThread != null) transmitThread.join();
		} catch (InterruptedException e) {
		}	
		super.shutdown();
	}
	
	protected void removeInactive(int keepAliveInterval, Transmitter transmitter){
		removeInactiveNodes(transmitter);
	}
	
	protected void update(InetAddress remoteHost, boolean active, BeaconPacket packet) {
		super.updateNode(remoteHost, active, packet);
	}
}
