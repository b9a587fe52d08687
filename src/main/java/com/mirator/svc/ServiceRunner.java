/*
 * Runs as a background thread that keeps a set of services alive, started from main with a
 * properties path and a root path. Those two paths are kept in static fields that other code reads
 * through the synchronized getters. Each pass of run calls check, which walks the configured
 * service names. A name not yet in SERVICES has its class loaded by name and instantiated. It is
 * reloaded if checkRun leaves it running and ready, then stored, given a shutdown hook and
 * started. A known name is rechecked and reloaded the same way. removeService drops a name, so the
 * next pass builds a fresh instance.
 */
package com.mirator.svc;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

public class ServiceRunner extends Thread {

	private static String PROP_FILE = null;
	private static String ROOT_PATH = null;
	/**
	 * Maps each trimmed service name to its Service instance; it is shared between the runner
	 * thread and removeService.
	 */
	private static Hashtable SERVICES = new Hashtable();

	/**
	 * The pause in run comes on top of the 10 s sleep at the end of check, so passes start about
	 * 13 s apart, plus 2 s for each service started in that pass.
	 */
	public final int SVC_CHECK_CYCLE = 3 * 1000;
	
	/**
	 * Assigns static fields, so constructing a second runner replaces the paths that every caller
	 * of getPropFile and getRootPath sees.
	 */
	public ServiceRunner(String props, String root_path) {
		PROP_FILE = props;
		ROOT_PATH = root_path;
	}

	public void run() {
		while(true) {
			check();
			try{ Thread.sleep(SVC_CHECK_CYCLE); }catch(Exception e){}
		}
	}
	
	private void check() {
		// Only the first six names are read. An exception at one of them is printed, and the
		// pass goes on with the next.
		for(int loopCnt=0; loopCnt < ServiceConfig.SERVICE_LIST_CNT; loopCnt++) {
			try {
				String svc_name = ServiceConfig.SERVICE_NAME[loopCnt].trim();
				if (SERVICES.containsKey(svc_name)) {
					Service svc = (Service) SERVICES.get(svc_name);
					svc.checkRun();
					if(svc.isRun() && svc.isReady()) {
						svc.Reload();
					}
				} else {
					String className = ServiceConfig.getServiceClass(svc_name);
					Class cls  = LoadClass(className);
					// Needs an accessible no-argument constructor. A class that is not a Service
					// throws here, and the name is never stored, so the next pass tries it again.
					Service svc = (Service) cls.newInstance();
					svc.setName(svc_name);
					
					svc.checkRun();
					if(svc.isRun() && svc.isReady()) {
						svc.Reload();
					}
					
					// Stored before Start, so if Start throws, the name stays registered with its
					// hook and is not retried.
					SERVICES.put(svc_name, svc);
					
					ShutdownService shutdownService = new ShutdownService(svc);
					Runtime.getRuntime().addShutdownHook(shutdownService);
					
					//Start process
					svc.Start();
					
					Thread.sleep(2000);
					
					System.out.println(svc_name +" IS STARTED!!");
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		try{ Thread.sleep(10 * 1000); }catch(Exception e){}
	}
	
	public static synchronized void removeService(String svcName) {
		if(SERVICES.containsKey(svcName)) {
			SERVICES.remove(svcName);
		}
	}
	
	public static synchronized String getPropFile() {
		return PROP_FILE;
	}
	
	public static synchronized String getRootPath() {
		return ROOT_PATH;
	}
	
	public static Class LoadClass(String className) throws Exception {
		return Class.forName(className.trim());
	}

	/**
	 * Each call builds a new URLClassLoader over the given file or directory; check uses only the
	 * single-argument form.
	 */
	public static Class LoadClass(String path, String className) throws Exception {
		URI uri = new File(path).toURI();
		URL[] urls = new URL[] {uri.toURL()};

		ClassLoader loader = new URLClassLoader(urls);
		return(loader.loadClass(className));
	}

	/**
	 * Exits with -1 when fewer than two arguments are given; any arguments after the second are
	 * ignored.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length < 2) {
			System.out.println("PARAMETER IS MISSING");
			System.exit(-1);
		} else {
			Thread thread = new ServiceRunner(args[0], args[1]);
			thread.start();
		}
	}
}
