/*
 * Shutdown hook that calls stopThread on its single service when the JVM exits.
 */
package com.mirator.svc;

class ShutdownService extends Thread {
	private Service service = null;
	
	public ShutdownService(Service service) {
		this.service = service;
	}

	public void run() {
		service.stopThread();
	}
}
