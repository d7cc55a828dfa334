package com.evralin.lb2m.opengles;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.evralin.lb2m.R;
import com.evralin.lb2m.TestHost;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.network.Connection;
import com.evralin.lb2m.network.Connection_holder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote simulation, with the test as the server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class LB2M_Activity_ServerTest
{
    private static final String PARAMETERS = ";40;40;20;10;0.6;2;0.5;50;1-38(0.03,0.0);;;;;;;;";
    private ServerSocket server;
    private LB2M_Activity_Server activity;
    private BufferedReader in;
    private DataOutputStream out;

    @Before
    public void setUp() throws IOException
    {
        TestHost.form(40, 40, R.id.core_java);
        TestHost.boundaries(0);
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
        Global.Parameter.setSrv_ip("127.0.0.1");
        Global.Parameter.setSrv_port(server.getLocalPort());
        Global.Parameter.setSrv_x(20);
        Global.Parameter.setSrv_y(10);
        Global.Parameter.setSrv_send_interval(50);
    }

    @After
    public void tearDown() throws IOException
    {
        server.close();
    }

    /** Starts the activity and takes its connection; returns the parameter message. */
    private String open() throws IOException
    {
        activity = TestHost.startWithGles2(LB2M_Activity_Server.class).get();
        Socket peer = server.accept();
        peer.setSoTimeout(20000);
        in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "ISO-8859-1"));
        out = new DataOutputStream(peer.getOutputStream());
        return next();
    }

    /**
     * Reads the next message, once the client has let go of it: the client holds one message,
     * so one set before the last was sent would replace it.
     */
    private String next() throws IOException
    {
        String line = in.readLine();
        Object connection = TestHost.field(null, Connection_holder.class, "conn");
        TestHost.waitFor("the send", () -> "".equals(TestHost.field(connection, Connection.class, "msg")));
        return line;
    }

    private void message(int length, byte[] body) throws IOException
    {
        out.writeInt(length);
        out.write(body);
        out.flush();
    }

    private static byte[] frame(int iteration, float mlups, int colors)
    {
        ByteBuffer frame = ByteBuffer.allocate(9 + 2 * colors).put((byte) 6).putInt(iteration).putFloat(mlups);
        for (int i = 0; i < colors; i++)
        {
            frame.putShort((short) (i * 3));
        }
        return frame.array();
    }

    @Test
    public void framesArriveAndControlsSendTheirMessages() throws IOException
    {
        assertEquals("0" + PARAMETERS, open());

        message(9 + 400, frame(7, 3.5f, 200));
        Opengl_Renderer renderer = (Opengl_Renderer) TestHost.field(null, LB2M_Activity_Server.class, "gl_renderer");
        short[] color = renderer.getRecTexture().getColorArray();
        // the colours are stored last, after the iteration and MLUPS
        TestHost.waitFor("a frame", () -> color[199] == 199 * 3);
        assertEquals(7, Global.Parameter.getIteration());
        assertEquals(3.5f, Global.Parameter.getMlups(), 0f);

        activity.findViewById(R.id.start_button).performClick();
        assertEquals("1", next());
        activity.findViewById(R.id.pause_button).performClick();
        assertEquals("2", next());
        TestHost.clickText(activity, R.string.reset_sim);
        assertEquals("3" + PARAMETERS, next());
        // a tap in zoom mode sends no rectangle and keeps zoom mode
        activity.findViewById(R.id.zoom_button).performClick();
        TestHost.touch(activity, MotionEvent.ACTION_DOWN, 300, 300);
        TestHost.touch(activity, MotionEvent.ACTION_UP, 300, 300);
        TestHost.touch(activity, MotionEvent.ACTION_MOVE, 250, 300);
        assertEquals(12f, (Float) TestHost.field(renderer, Opengl_Renderer.class, "zoom"), 1e-5f);
        ((SeekBar) activity.findViewById(R.id.color_slider)).setProgress(45);
        assertEquals("7;0.45", next());

        // a 3 by 2 rectangle in the centre of the 20 by 10 view covers 6 by 8 cells of the grid
        TestHost.drawRectangle(activity, renderer, 3, 2);
        // the corner maps to view column 9 and row 4
        assertEquals("4;18;16;6;8", next());

        activity.onBackPressed();
        assertEquals("5", in.readLine());
        assertNull(in.readLine());
    }

    @Test
    public void goodbyeIsAnsweredAndClosesTheScreen() throws IOException
    {
        open();
        message(1, new byte[]{5});
        assertEquals("5", in.readLine());
        assertNull(in.readLine());
        TestHost.waitFor("the toast", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return "Connection to Server was closed!".equals(ShadowToast.getTextOfLatestToast());
        });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messagesOfWrongLengthCloseTheConnectionAndUnknownTypesAreSkipped() throws IOException
    {
        // one byte more than a frame of the 20 by 10 view
        open();
        message(9 + 401, new byte[9 + 401]);
        assertNull(in.readLine());

        // a frame shorter than its header
        open();
        message(5, new byte[]{6, 0, 0, 0, 1});
        assertNull(in.readLine());

        // a frame with too few colours
        open();
        message(9 + 10, frame(3, 1f, 5));
        assertNull(in.readLine());

        // an unknown type is passed over, and the next frame arrives
        open();
        message(3, new byte[]{9, 0, 0});
        message(9 + 400, frame(11, 2f, 200));
        Opengl_Renderer renderer = (Opengl_Renderer) TestHost.field(null, LB2M_Activity_Server.class, "gl_renderer");
        short[] color = renderer.getRecTexture().getColorArray();
        TestHost.waitFor("the next frame", () -> color[2] == 6);
        assertEquals(11, Global.Parameter.getIteration());
        assertArrayEquals(new short[]{0, 3, 6}, new short[]{color[0], color[1], color[2]});
        activity.onBackPressed();
    }
}
