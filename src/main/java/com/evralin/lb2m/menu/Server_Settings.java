package com.evralin.lb2m.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.evralin.lb2m.R;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.network.Connection_check;
import com.evralin.lb2m.opengles.LB2M_Activity_Server;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <h1> Settings for connection </h1>
 *
 * This Activity starts after user select to connect to
 * external server.
 *
 * After user clicks CONNECT button the Read from edittext will be used to
 * set new parameter in Global.Parameter.
 * To make sure the server is available fro connection there is new thread
 * with Connection_check started.
 *
 * After successful connection a new activity is started the Parameter in
 * Global.Parameter are used to set up lattice correctly.
 *
 * @see Global.Parameter
 * @see Server_Settings#connect(View) 
 */

public class Server_Settings extends Activity {

	/**
	 * Preferences file shared by connect, ip_history and del_history; the IP history is stored
	 * under the key "IP".
	 */
	public static final String PREFS = "settings";
    private final int MY_PERMISSIONS_REQUEST_INTERNET = 0;

	/**
	 * Default constructor
	 */
	public Server_Settings() {
		;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_server_settings);

        // INTERNET is a normal permission granted at install time, so this branch normally does
        // not run.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.INTERNET)) {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.INTERNET},
                        MY_PERMISSIONS_REQUEST_INTERNET);

                // MY_PERMISSIONS_REQUEST_INTERNET is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
	}

	/**
	 * <h1> Fetch user Input in edittext and connect to server if possible </h1>
	 *
	 * Read user input from edittext. If the user input with correct
	 * lattice size are set a connection to a server is made.
	 * The check for availability of server is done in new thread.
	 * If connection succeed new activity is started all read parameter
	 * are written to Global.Parameter. If the server is not available user
	 * is notified with toast.
	 *
	 * @param view
	 */
	public void connect(View view) {

		// Numeric fields go through Float.parseFloat and are then cast, so "8080.9" becomes 8080;
		// empty or non-numeric text throws NumberFormatException, and a toast asks for numbers.
		int port, send_interval, send_x, send_y;
		EditText tmp_et;
		String ip;

		try {
			tmp_et = (EditText) findViewById(R.id.srv_port);
			port = (int) Float.parseFloat(tmp_et.getText().toString());
			tmp_et = (EditText) findViewById(R.id.srv_addr);
			ip = tmp_et.getText().toString();
			tmp_et = (EditText) findViewById(R.id.srv_send_interval);
			send_interval = (int) Float.parseFloat(tmp_et.getText().toString());
			tmp_et = (EditText) findViewById(R.id.srv_x);
			send_x = (int) Float.parseFloat(tmp_et.getText().toString());
			tmp_et = (EditText) findViewById(R.id.srv_y);
			send_y = (int) Float.parseFloat(tmp_et.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, "Port, send interval and send cells must be numbers!", Toast.LENGTH_LONG).show();
			return;
		}

		// The server parameters are written before the check because Connection_check reads the IP
		// and port from Global.Parameter.
		Global.Parameter.setSrv_x(send_x);
		Global.Parameter.setSrv_y(send_y);
		Global.Parameter.setSrv_port(port);
		Global.Parameter.setSrv_ip(ip);
		Global.Parameter.setSrv_send_interval(send_interval);

		Connection_check cc = new Connection_check();
		Thread check = new Thread(cc);
		check.start();
		try {
			// Waits for the check thread, so getAvailability is read only after run has stored its
			// result.
			check.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (cc.getAvailability()) {
			// Mode 0 is MODE_PRIVATE.
			SharedPreferences settings = getSharedPreferences(PREFS, 0);
			SharedPreferences.Editor editor = settings.edit();
			// copy, the set returned by SharedPreferences must not be modified
			Set<String> ip_set = new HashSet<String>(settings.getStringSet("IP", new HashSet<String>()));
			// The history is a set, so reconnecting to the same IP adds no duplicate.
			ip_set.add(ip);
			editor.putStringSet("IP", ip_set);
			editor.commit();

			int x = Global.Parameter.getNum_x(), y = Global.Parameter
					.getNum_y();
			// Each lattice dimension must split evenly into send_x by send_y blocks, e.g. 100x50
			// with send_x 20 and send_y 10 passes, but send_x 30 or 0 fails.
			if (send_x != 0 && send_y != 0 && x % send_x == 0 && y % send_y == 0) {
                startActivity(new Intent(this, LB2M_Activity_Server.class));
            }
			else {
				Toast.makeText(this, "Error something wrong with send_x and send_y cells. x%send_x==0 and y%send_y==0", Toast.LENGTH_LONG).show();
			}

		}else{
			Toast.makeText(this, "Host not available or port wrong!", Toast.LENGTH_LONG).show();
		}
	}

	public void ip_history(View view){
		PopupMenu popup = new PopupMenu(this, findViewById(R.id.ip_history));
		SharedPreferences settings = getSharedPreferences(PREFS, 0);
		// Only read here, so the returned set needs no copy.
		Set<String> ip_set = settings.getStringSet("IP", new HashSet<String>());
		// "Empty" is a placeholder item shown only when there is no history.
		if(ip_set.isEmpty()){
			popup.getMenu().add("Empty");
		}
		Iterator<String> iter = ip_set.iterator();
    	while(iter.hasNext()) {
    		popup.getMenu().add(iter.next());        		
    	} 
         
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        	 
            public boolean onMenuItemClick(MenuItem item) {
            	// Selecting the placeholder leaves the address field unchanged.
            	if(!item.toString().equals("Empty")){
            		EditText et = (EditText) findViewById(R.id.srv_addr);
            		et.setText(item.toString());
            	}
            	return true;
            }
        });
         
        popup.show();//showing popup menu
	}
	
	public void del_history(View view){
		SharedPreferences settings = getSharedPreferences(PREFS, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stores an empty set instead of removing the key, so ip_history then shows "Empty".
		Set<String> ip_set = new HashSet<String>();
		editor.putStringSet("IP", ip_set);
		editor.commit();
	}

}
