package com.briberia.executive.service;

import com.briberia.commons.process.FlushStream;
import com.briberia.executive.ExecutiveException;
import com.briberia.executive.FrameExecutive;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The purpose of this thread is to observe a JVM process, and notify the service executive
 * when the process exits. 
 */
public class JVMObserverThread implements Runnable {
	private Service service;
	private Process process;

	JVMObserverThread(Service service, Process process) {
		this.service = service;
		this.process = process;
	}

	private Log log = LogFactory.getLog(FlushStream.class);

	@Override
	public void run() {
		while (true) {
			int ret = -1;
			try {
				// Blocks until the process ends.
				ret = process.waitFor();
			} catch (InterruptedException ex){
				// An interrupt does not stop the observation; it waits again.
				continue;
			}
			log.warn("JVMservice " + service.getName()
					+ " process exited with return code " + ret);

			try {
				// Sent exactly once per process exit. A failure to notify is logged.
				FrameExecutive.getInstance().getServiceExecutive().jvmDiedNotification(service, ret);
			} catch (ExecutiveException e) {
				log.error("JVMservice " + service.getName() + " exit not notified to the service executive", e);
			}
			// The loop repeats only after an interrupt.
			break;
		}
	}

}
