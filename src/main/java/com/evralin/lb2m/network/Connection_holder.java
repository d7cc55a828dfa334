package com.evralin.lb2m.network;

import android.content.Context;

import com.evralin.lb2m.opengles.Opengl_Renderer;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <h1> Makes creation and control of Connection class possible. </h1>
 *
 * Work as a holder class for Connection. Connection class
 * get started on special thread.
 *
 */
public class Connection_holder {
	/**
	 * Static, so each new holder replaces the connection that connect, disconnect and send use.
	 */
	private static Connection conn;
	private static Thread conn_thread;
	
	/**
	 * Initialize Connection.
	 * @param renderer used to pass on into send by Connection class
	 * @param context pass on into send by Connection class
	 */
	public Connection_holder(Opengl_Renderer renderer, Context context){
		conn = new Connection(renderer, context);
	}

	public void connect(){
		// Must follow the constructor, which creates conn.
		conn_thread = new Thread(conn);
		conn_thread.start();
	}
	
	public void disconnect(){
		// A message starting with '5' makes Connection stop its loop after sending it.
		conn.setMsg("5");
	}

    /**
     *
     * @param msg message client is sending
     */
	public void send(String msg){
		conn.setMsg(msg);
	}
	
	public void send(ByteBuffer bb){
		System.out.println(Arrays.toString(bb.array()));
	}
	
}
