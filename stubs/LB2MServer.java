/*
 * Stand-in for the LB2M simulation server, which is another program and not part of this app.
 * It speaks the protocol of the app's network classes and computes what it sends from what it
 * was sent, without simulating a fluid: every send interval a frame of the sent view, in which
 * the cells of each received rectangle show the wall colour and the rest a colour that follows
 * the colour percentage. Its iteration advances only while started, as it is after a reset.
 * On stop (Ctrl-C) it says goodbye to the client.
 *
 * Start: java stubs/LB2MServer.java PORT   (listens on 127.0.0.1)
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LB2MServer
{
    private int num_x, num_y, srv_x, srv_y, interval = 100;
    private float color_percentage = 0.5f;
    private boolean configured, running, connected = true;
    private long iteration;
    private final List<int[]> rectangles = new ArrayList<>();
    private final DataOutputStream out;
    /** The connected client's session, told goodbye when the server stops. */
    private static volatile LB2MServer session;

    private LB2MServer(Socket client) throws IOException
    {
        out = new DataOutputStream(client.getOutputStream());
    }

    public static void main(String[] args) throws Exception
    {
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
        System.out.println("LB2M server stand-in on 127.0.0.1:" + listener.getLocalPort());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (session != null)
            {
                session.goodbye();
            }
        }));
        while (true)
        {
            Socket client = listener.accept();
            LB2MServer current = new LB2MServer(client);
            session = current;
            new Thread(() -> current.read(client)).start();
            current.sendFrames();
            client.close();
            session = null;
        }
    }

    /** Reads the client's messages: fields separated by ';', each message ended by '\n'. */
    private void read(Socket client)
    {
        StringBuilder message = new StringBuilder();
        try
        {
            InputStream in = client.getInputStream();
            int b;
            while ((b = in.read()) != -1)
            {
                if (b == '\n')
                {
                    handle(message.toString());
                    message.setLength(0);
                }
                else
                {
                    message.append((char) b);
                }
            }
        }
        catch (IOException e)
        {
            System.out.println("read: " + e.getMessage());
        }
        // the disconnect "5" comes without a newline, and the client then closes
        handle(message.toString());
        synchronized (this)
        {
            connected = false;
        }
    }

    private synchronized void handle(String message)
    {
        if (message.isEmpty())
        {
            return;
        }
        System.out.println("client: " + message);
        String[] f = message.split(";", -1);
        switch (f[0])
        {
            case "0": // parameters
            case "3": // reset with the same fields
                num_x = Integer.parseInt(f[1]);
                num_y = Integer.parseInt(f[2]);
                srv_x = Integer.parseInt(f[3]);
                srv_y = Integer.parseInt(f[4]);
                color_percentage = Float.parseFloat(f[7]);
                interval = Integer.parseInt(f[8]);
                iteration = 0;
                rectangles.clear();
                configured = true;
                running = f[0].equals("3");
                break;
            case "1":
                running = true;
                break;
            case "2":
                running = false;
                break;
            case "4": // x, y, width, height in cells of the full grid
                rectangles.add(new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4])});
                break;
            case "7":
                color_percentage = Float.parseFloat(f[1]);
                break;
            case "5":
                connected = false;
                break;
        }
    }

    private void sendFrames() throws Exception
    {
        while (true)
        {
            byte[] frame;
            synchronized (this)
            {
                if (!connected)
                {
                    return;
                }
                frame = configured ? frame() : null;
            }
            if (frame != null)
            {
                try
                {
                    send(frame);
                }
                catch (IOException e)
                {
                    return;
                }
            }
            Thread.sleep(Math.max(1, interval));
        }
    }

    /** Type 6: iteration, MLUPS, then one RGB565 colour per view cell, all big-endian. */
    private byte[] frame()
    {
        if (running)
        {
            iteration++;
        }
        float mlups = running ? num_x * num_y * (1000f / interval) / 1e6f : 0f;
        ByteBuffer frame = ByteBuffer.allocate(9 + 2 * srv_x * srv_y);
        frame.put((byte) 6).putInt((int) iteration).putFloat(mlups);
        short fluid = color(color_percentage);
        int parts_x = num_x / srv_x, parts_y = num_y / srv_y;
        for (int row = 0; row < srv_y; row++)
        {
            for (int col = 0; col < srv_x; col++)
            {
                frame.putShort(inRectangle(col * parts_x, row * parts_y) ? 0x0000 : fluid);
            }
        }
        return frame.array();
    }

    private boolean inRectangle(int x, int y)
    {
        for (int[] r : rectangles)
        {
            if (x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3])
            {
                return true;
            }
        }
        return false;
    }

    /** Blue over green to red as the percentage goes from 0 to 1. */
    private static short color(float p)
    {
        p = Math.max(0f, Math.min(1f, p));
        if (p <= 0.5f)
        {
            return (short) (((int) (p / 0.5f * 63) << 5) | (int) ((0.5f - p) * 2 * 31));
        }
        return (short) (((int) ((p - 0.5f) * 2 * 31) << 11) | ((int) ((1 - p) / 0.5f * 63) << 5));
    }

    private synchronized void send(byte[] message) throws IOException
    {
        out.writeInt(message.length);
        out.write(message);
        out.flush();
    }

    /** Type 5: the server goes away. */
    private void goodbye()
    {
        try
        {
            send(new byte[]{5});
            Thread.sleep(200);
        }
        catch (Exception e)
        {
            System.out.println("goodbye: " + e.getMessage());
        }
    }
}
