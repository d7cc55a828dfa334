/*
 * Robolectric tests of Server_Settings. setUp fills the first screen with a 40-by-40 grid and the
 * Java core, grants INTERNET, and opens the settings. connect types a loopback address, a port, a
 * send interval of 50 and the send sizes, then presses Connect. A ServerSocket on a free loopback
 * port lets the settings find a listener. The tests check the stored sizes and interval, the next
 * activity, the address history popup and its clearing, and the toasts for bad sizes, missing
 * numbers and an unreachable port.
 */
package com.evralin.lb2m.menu;

import android.Manifest;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.evralin.lb2m.R;
import com.evralin.lb2m.TestHost;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.opengles.LB2M_Activity_Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server settings, their check of the server and the address history.
 */
@RunWith(RobolectricTestRunner.class)
public class Server_SettingsTest
{
    private Server_Settings settings;

    @Before
    public void setUp()
    {
        TestHost.form(40, 40, R.id.core_java);
        // INTERNET is granted at install time on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        settings = Robolectric.buildActivity(Server_Settings.class).setup().get();
        // The first screen's Next left a started intent behind; clearing it means later checks see
        // only what Connect starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private void connect(int port, int srv_x, int srv_y)
    {
        ((EditText) settings.findViewById(R.id.srv_addr)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.srv_port)).setText(Integer.toString(port));
        ((EditText) settings.findViewById(R.id.srv_send_interval)).setText("50");
        ((EditText) settings.findViewById(R.id.srv_x)).setText(Integer.toString(srv_x));
        ((EditText) settings.findViewById(R.id.srv_y)).setText(Integer.toString(srv_y));
        TestHost.clickText(settings, R.string.connect);
    }

    /**
     * Tapping the history view opens a popup, and its menu is returned for inspection.
     */
    private Menu history()
    {
        settings.findViewById(R.id.ip_history).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    @Test
    public void connectChecksTheServerAndOpensTheRemoteSimulation() throws Exception
    {
        // Port 0 takes a free port with a backlog of 1. connect runs inside the try, so the socket
        // is still listening while the settings check it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            connect(server.getLocalPort(), 20, 10);
        }
        // 20 and 10 divide the 40-by-40 grid, so the sizes are accepted and stored.
        assertEquals(20, Global.Parameter.getSrv_x());
        assertEquals(10, Global.Parameter.getSrv_y());
        assertEquals(50, Global.Parameter.getSrv_send_interval());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LB2M_Activity_Server.class.getName(), next.getComponent().getClassName());

        // the address is in the history, and picking it fills the address field
        ((EditText) settings.findViewById(R.id.srv_addr)).setText("");
        // One successful connect leaves exactly one address in the history.
        Menu menu = history();
        assertEquals(1, menu.size());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the first item, just as a tap would, and it
        // must put the address back into the field.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
        assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.srv_addr)).getText().toString());

        TestHost.clickText(settings, R.string.del_history);
        // After the history is deleted, the popup shows a single item titled "Empty".
        assertEquals("Empty", history().getItem(0).getTitle().toString());
    }

    @Test
    public void noServerSizesThatDoNotDivideOrNoNumberShowAToast() throws Exception
    {
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = server.getLocalPort();
            // 40 % 30 = 10, so send_x 30 does not divide the grid and the size toast appears.
            connect(port, 30, 10);
            assertEquals("Error something wrong with send_x and send_y cells. x%send_x==0 and y%send_y==0",
                    ShadowToast.getTextOfLatestToast());
            // A send_x of 0 gets the same toast instead of an exception.
            connect(port, 0, 10);
            assertEquals("Error something wrong with send_x and send_y cells. x%send_x==0 and y%send_y==0",
                    ShadowToast.getTextOfLatestToast());
        }
        ((EditText) settings.findViewById(R.id.srv_port)).setText("");
        // An empty port field is reported as not being a number.
        TestHost.clickText(settings, R.string.connect);
        assertEquals("Port, send interval and send cells must be numbers!", ShadowToast.getTextOfLatestToast());
        // The socket was closed when the try ended, so the same port now has no listener and the
        // host toast appears.
        connect(port, 20, 10);
        assertEquals("Host not available or port wrong!", ShadowToast.getTextOfLatestToast());
        // None of the failed attempts started an activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
