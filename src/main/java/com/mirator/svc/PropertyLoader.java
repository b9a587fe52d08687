/*
 * Reads settings from the file ServiceRunner names when the class loads, then one background
 * thread started by load() re-reads them every second; get() swaps $SERVICE_HOME for the root
 * path.
 */
package com.mirator.svc;

import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;

public class PropertyLoader extends Thread {
	private static Properties props = load();
	
	public static String getProp(String key, String sub)
	{
		return get(key+"."+sub);
	}
	
	public static String get(String key)
	{
		return get(key,null);
	}
	
	public static String get(String key, String dflt)
	{
		if(props == null)
			return null;
		String s = props.getProperty(key, dflt);
		// Null only when the key is missing and no default was given; a non-null default also gets
		// the substitution below.
		if(s==null){
			s = dflt;
		}
		else{
			s = s.replace("$SERVICE_HOME", ServiceRunner.getRootPath());
		}
		return s;
	}
	
	public static synchronized Properties load() {
		String propFile = ServiceRunner.getPropFile();
		try (FileInputStream in = new FileInputStream(propFile)) {
			Properties properties = new Properties();
			properties.load(in);
			// Replaced only after a full read succeeds, so a failed reload keeps the previous
			// settings.
			props = properties;
		} catch (Exception e) {
			Log(e);
		}
		if (loader == null) {
			loader = new PropertyLoader();
			loader.start();
		}
		return props;
	}
	
	private static synchronized void Log(Object oLog) {
		if (oLog instanceof Exception) {
			System.out.println(new Date());
			((Exception)oLog).printStackTrace();
		} else{
			System.out.println(new Date()+(String)oLog);
		}
	}

	// no initializer: it would reset the loader started during props initialization
	private static PropertyLoader loader;
	public void run() {
		for (;;) {
			try {
				Thread.sleep(1000);
				load();
			} catch (Exception e) {
				Log(e);
			}
		}
	}
}
