/*
 * A thread meant for Runtime.addShutdownHook that calls stop on the given service when the JVM
 * exits.
 */
package com.briberia.executive.service.services;

import com.briberia.commons.lang.Serviceable;

public class IPAliasingShutdownHook extends Thread {

	private Serviceable service;

	public IPAliasingShutdownHook(Serviceable service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.stop();
	}
}
