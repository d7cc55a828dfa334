package com.evralin.lb2m.network;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.opengles.LB2M_Activity_Server;
import com.evralin.lb2m.opengles.Opengl_Renderer;
import com.evralin.lb2m.opengles.Rectangle_Texture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * <h1> Maintain connection to server </h1>
 *
 * The connection to server is made with sockets.
 * All necessary transfer over network will done her.
 * The the messages from server are primary encoded binary.
 * The only other encoded values are SHORT.
 *
 * Disconnect message are set with setMsg method. 
 * By check if message starts with 5 the connection will
 * stopped. Other messages will be send after parsing to 
 * the server.
 * 
 * @see Connection_holder
 * @see Connection#setMsg(String)
 *
 */
public class Connection implements Runnable{
	private DataInputStream dis;
	private DataOutputStream dos;
	private Socket s;
	private final Rectangle_Texture recTexture;
	// volatile, since the UI thread sets these while run loops
	private volatile boolean active = true;
	private volatile String msg = "";

    private LB2M_Activity_Server activity;
    private Context context;

	Connection(Opengl_Renderer renderer, Context context) {
        this.activity = (LB2M_Activity_Server) context;
        recTexture = renderer.getRecTexture();

        this.context = context;
	}

	@Override
	public void run() {
		try {
			s = new Socket(Global.Parameter.getSrv_ip(),
					Global.Parameter.getSrv_port());
			dos = new DataOutputStream(s.getOutputStream());
			dis = new DataInputStream(s.getInputStream());

			// Each pass sends a pending message, reads one message if bytes are waiting, and then
			// renders.
			while(active){
				if(!msg.equals("")){
					send();	
				}
				Thread.yield();
				if(s.getInputStream().available() > 0){
					try {
						receive();
					} catch (Exception e) {
						// After the close, the next getInputStream call throws, and run leaves
						// through the IOException handler.
						s.close();
					}
				}
                LB2M_Activity_Server.render();
				Thread.yield();
			}
	
			s.close();
			sendOnUIThread("Connection to Server was closed!");
            activity.finish();

		} catch (UnknownHostException e) {
			System.out.println("Unknown host");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     *
     * Write current message to server. A message starting
     * with 5 ends the main loop of connection. setMsg waits
     * while a message is written, so the clear drops no newer one.
     */
    private synchronized void send() {
		try {
			// writeBytes sends only the low byte of each char.
			dos.writeBytes(msg);
			// msg is never empty here, since run and receive call send only with a non-empty
			// message.
			if(msg.charAt(0)=='5'){
			   active = false;
			}
			msg="";
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     *
     * Parse binary messages.
     */
	private void receive() throws IOException {
		// DataInputStream reads the length prefix as a big-endian 4-byte int.
		int l = dis.readInt();
		// l is compared as long against the frame size, e.g. a 100-entry color array allows at
		// most 9 + 200 = 209 bytes.
		if (l > maxMsgLength()) {
			throw new IOException("Server message too long: " + l);
		}
		if (l > 0) {
			byte[] srv_msg = new byte[l];
			dis.readFully(srv_msg, 0, l);

			// Byte 0 is the message type; types other than 5 and 6 are ignored.
			switch (srv_msg[0]) {
			case 5:
				// The server's disconnect is answered with "5\n" before the loop ends.
				msg = "5\n";
				send();
				active = false;
				break;
			case 6:
				// parse frame message: 4 byte iteration; 4 byte mlups; rest
				// colorarray
				if (srv_msg.length < FRAME_HEADER_LENGTH) {
					throw new IOException("Server frame message too short: " + srv_msg.length);
				}
				// Bytes 1 to 4 hold the iteration.
				long iteration = ByteBuffer
						.wrap(Arrays.copyOfRange(srv_msg, 1, 5))
						.order(ByteOrder.BIG_ENDIAN).getInt();
				Global.Parameter.setIteration(iteration);

				// getFloat reads only bytes 5 to 8, so byte 9 in the copy is not used.
				float mlups = ByteBuffer
						.wrap(Arrays.copyOfRange(srv_msg, 5, 10))
						.order(ByteOrder.BIG_ENDIAN).getFloat();
				Global.Parameter.setMlups(mlups);

				// Color data starts at byte 9; get needs one short per color entry or throws
				// BufferUnderflowException, so with maxMsgLength a frame is exactly 9 + 2n bytes.
				ByteBuffer
						.wrap(Arrays.copyOfRange(srv_msg, FRAME_HEADER_LENGTH, srv_msg.length))
						.order(ByteOrder.BIG_ENDIAN).asShortBuffer()
						.get(recTexture.getColorArray());
				break;
			}
		} else {
			System.out.println("Server send nothing!");
		}
	}

    private static final int FRAME_HEADER_LENGTH = 9;

    /**
     * Largest message the client can process: a frame header
     * followed by the full color array of the texture.
     */
    private long maxMsgLength() {
        return FRAME_HEADER_LENGTH + 2L * recTexture.getColorArray().length;
    }

    /**
     * Notify user of status messages on UI thread
     * @param msg Message
     */
    public void sendOnUIThread(final String msg) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Dump message from server to console.
     * @param bb the byte array from server
     */
	public void dumpSrvMsg(byte[] bb){
        String tmp_msg = "";

        for(int i = 0; i < bb.length; i++) {
            // & 0xff converts signed byte to unsigned byte
            tmp_msg += Integer.toBinaryString(bb[i] & 0xff | 0x100).substring(1)
                    + " ";
            // Breaks after index 0, 10, 20 and so on, so the first line holds a single byte.
            if (i % 10 == 0)
                tmp_msg += "\n";
        }
        System.out.println(tmp_msg);
	}

    /**
     * Stop main loop of connection
     */
	public void stop(){
		active = false;
	}

    /**
     * Set client message
     * @param msg string
     */
	public synchronized void setMsg(String msg) {
		this.msg = msg;
	}
}
