package com.evralin.lb2m.network;

import com.evralin.lb2m.helper_classes.Global;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * <h1> Check availability of server </h1>
 * This is executable classes run on separate thread
 * to check if server with certain Ip and port is available.
 *
 *
 *
 */
public class Connection_check implements Runnable{
	private boolean available;

	@Override
	public void run() {
		// Cleared first so that a reused instance never reports a stale result.
		available = false;
		available = hostAvailable();
	}

    /**
     * Check server availability
     * @return
     */
	private boolean hostAvailable() {
		System.out.println("check server");
		try {
			Socket sock = new Socket();
			InetSocketAddress sa = new InetSocketAddress(Global.Parameter.getSrv_ip(), Global.Parameter.getSrv_port());
			// The 3000 ms timeout applies to the connect only; an unresolved host fails with an
			// IOException and yields false.
			sock.connect(sa, 3000);
			sock.close();
			return true;
		} catch(IOException ex) {
			return false;
		}	
	}

    /**
     * Get availability status
     * @return boolean available
     */
	public boolean getAvailability(){
		return available;
	}
}
