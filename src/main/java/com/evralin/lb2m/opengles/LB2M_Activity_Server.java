/*
 * Gives the same surface, gestures and title-bar controls as the local activity, but the
 * simulation runs remotely through Connection_holder. No worker exists here. Each control sends a
 * text message with a numeric tag first, fields separated by ';' and ending in a newline. onCreate
 * connects and sends the full parameter set. Reset resends that set under another tag, and start
 * and pause send bare tags. Shape placement sends the rectangle from getCellsRect_srv instead of
 * editing cells locally.
 */
package com.evralin.lb2m.opengles;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.evralin.lb2m.R;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.LB2M_ShapeChooser;
import com.evralin.lb2m.menu.Statistic;
import com.evralin.lb2m.network.Connection_holder;

public class LB2M_Activity_Server extends Activity{

	private static GLSurfaceView glSV;
	private static Opengl_Renderer gl_renderer;
	private static boolean rendererSet = false;
	/**
	 * Created after the slider listener is attached. It is nulled on disconnect so onDestroy and
	 * onBackPressed disconnect only once.
	 */
	private Connection_holder ch;
	/**
	 * Starts false because the remote run begins only when start_sim sends its message.
	 */
	private static boolean sim_running = false;

	private enum modes {
		DRAW, MOVE, ZOOM, NONE
	};
	private float prev_x, prev_y;
	boolean pressed = false;
	private modes mode = modes.NONE;
	float x_old, y_old;
	long time_pressed;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo ci = am.getDeviceConfigurationInfo();
		// emulators report no ES 2.0 support but can still run it
		final boolean opengles2 = ci.reqGlEsVersion >= 0x20000 || (Build.VERSION.SDK_INT >= 15
				&& (Build.FINGERPRINT.startsWith("generic")
						|| Build.FINGERPRINT.startsWith("unknown")
						|| Build.MODEL.contains("google_sdk")
						|| Build.MODEL.contains("Emulator")
						|| Build.MODEL.contains("Android SDK built for x86")));

		if (opengles2) {
			rendererSet = true;
			glSV = new GLSurfaceView(this);

			glSV.setEGLContextClientVersion(2);
			glSV.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

			gl_renderer = new Opengl_Renderer();
			// Set the Renderer for drawing on the GLSurfaceView
			glSV.setRenderer(gl_renderer);
			// render only if requested
			glSV.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			setContentView(glSV);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.main_titlebar);

			// call rendering to fill the viewport initially
			render();

			SeekBar color_bar = (SeekBar) findViewById(R.id.color_slider);
			color_bar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							TextView color_text = (TextView) findViewById(R.id.color_value);
							color_text.setText(progress + " %");
							Global.Parameter.setColorPercentage(progress / 100.f);
							
							// Sends tag 7 with the percentage read back from Global.Parameter. At
							// 42 % this is "7;" followed by that value and a newline.
							ch.send("7;" + Global.Parameter.getColorPercentage() + "\n");

						}

						public void onStartTrackingTouch(SeekBar seekBar) {
							return;
						}

						public void onStopTrackingTouch(SeekBar seekBar) {
							return;
						}
					});
			
			ch = new Connection_holder(gl_renderer, this);
			// Connects before the first send. The parameter message that follows uses tag 0 and 16
			// fields in this order: grid x and y, server x and y, tau, thread count, color
			// percentage, send interval, then inflow and outflow for the top, right, bottom and
			// left edges. Each field is followed by ';'.
			ch.connect();
			
			// send the initial simulation parameters to the server
			ch.send("0;" + Global.Parameter.getNum_x() + ";" + Global.Parameter.getNum_y() + ";" + Global.Parameter.getSrv_x() + ";" +
					Global.Parameter.getSrv_y() + ";" + Global.Parameter.getTau() + ";" + Global.Parameter.getOmpThreads() +
					";" + Global.Parameter.getColorPercentage() + ";" + Global.Parameter.getSrv_send_interval() + ";" + 
					Global.Parameter.getTmp_top_inflow() + ";" + Global.Parameter.getTmp_top_outflow() + ";" + Global.Parameter.getTmp_right_inflow() +
					";" + Global.Parameter.getTmp_right_outflow() + ";" + Global.Parameter.getTmp_bot_inflow() + ";" + 
					Global.Parameter.getTmp_bot_outflow() + ";" + Global.Parameter.getTmp_left_inflow() + ";" + 
					Global.Parameter.getTmp_left_outflow() + ";\n");
			
			// The start button is not marked here, because nothing runs remotely until start is
			// pressed.
			sim_running = false;
			
		} else {
			
			Toast.makeText(
					this,
					"Failed to start LB2M. OpenGL ES2.0 is not supported by this device",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		float dx, dy;

		// Gestures are handled as in LB2M_Activity. Deltas are taken against the previous event,
		// and in draw mode a release exactly at the press point counts as a tap.
		switch (e.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (!pressed) {
				x_old = x;
				y_old = y;
				time_pressed = System.currentTimeMillis();
				pressed = true;
			}
			break;

		case MotionEvent.ACTION_MOVE:

			dx = prev_x - x;
			dy = prev_y - y;

			if (mode == modes.ZOOM)
				gl_renderer.updateZoom(dx / 25);

			else if (mode == modes.MOVE)
				gl_renderer.updateDomain(dx / 50, dy / (-50));
			else if (mode == modes.DRAW)
				gl_renderer.updateRec(dx / (-50), dy / (50));
			break;

		case MotionEvent.ACTION_UP:
			boolean draw = false;

			if (x_old == x && y_old == y && mode == modes.DRAW) {
				draw = true;
			}

			if (draw) {
				setInnerCells();
			}
			pressed = false;
			break;
		}

		// Stores this event's position for the next move's delta.
		prev_x = x;
		prev_y = y;
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (rendererSet)
			glSV.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (rendererSet)
			glSV.onResume();
	}

	public static void render() {
 
		glSV.requestRender();
 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onBackPressed already disconnects and clears ch. The null check keeps the later
		// onDestroy from disconnecting again.
		if (ch != null) {
			ch.disconnect();
			ch = null;
		}
		finish();
	}

	@Override
	public void onBackPressed() {

		if (ch != null) {
			ch.disconnect();
			ch = null;
		}

		finish();
	}

	public void start_statistic(View view) {

		Intent intent = new Intent(this, Statistic.class);
		startActivity(intent);
	}

	public void zoom(View view) {
		// Pressing the active mode's button again returns to NONE. Choosing zoom clears the
		// draw-shape flag.
		if (mode != modes.ZOOM) {
			mode = modes.ZOOM;
			findViewById(R.id.zoom_button).setBackgroundColor(Color.GRAY);
			findViewById(R.id.move_button).setBackgroundColor(Color.BLACK);
			findViewById(R.id.draw_button).setBackgroundColor(Color.BLACK);
			Global.Parameter.setDrawShape(false);

		} else {
			findViewById(R.id.zoom_button).setBackgroundColor(Color.BLACK);
			mode = modes.NONE;
		}

	}

	public void move(View view) {
		if (mode != modes.MOVE) {
			mode = modes.MOVE;
			findViewById(R.id.zoom_button).setBackgroundColor(Color.BLACK);
			findViewById(R.id.move_button).setBackgroundColor(Color.GRAY);
			findViewById(R.id.draw_button).setBackgroundColor(Color.BLACK);
			Global.Parameter.setDrawShape(false);

		} else {
			findViewById(R.id.move_button).setBackgroundColor(Color.BLACK);
			mode = modes.NONE;
		}

	}

	/**
	 * Cells are not written locally, so nothing pauses or waits. The rectangle is sent as tag 4
	 * and its values in order: {3, 5, 10, 12} gives "4;3;5;10;12\n". If getCellsRect_srv returns
	 * null, nothing is sent and the mode still returns to NONE.
	 */
	public void setInnerCells() {

		Global.Parameter.setDrawShape(false);
		mode = modes.NONE;
		findViewById(R.id.draw_button).setBackgroundColor(Color.BLACK);
		Integer[] rect_p = gl_renderer.getCellsRect_srv();
		
		if (rect_p != null) {
			String msg = "4";
			for(int i = 0; i < rect_p.length; i++){
				msg += ";" + rect_p[i];
			}
			msg += "\n";
			ch.send(msg);
		} else {
			System.out.println("wrong cell ids");
		}
	}

	public void draw(View view) {
		if (mode != modes.DRAW) {
			mode = modes.DRAW;
			findViewById(R.id.zoom_button).setBackgroundColor(Color.BLACK);
			findViewById(R.id.move_button).setBackgroundColor(Color.BLACK);
			findViewById(R.id.draw_button).setBackgroundColor(Color.GRAY);

			// start select dialog

			DialogFragment shapeChooser = new LB2M_ShapeChooser();
			// Starts the shape at its default square so the drag resizes a fresh rectangle.
			shapeChooser.show(getFragmentManager(), "Shape_chooser");
			gl_renderer.resetSquare();

		} else {
			mode = modes.NONE;
			findViewById(R.id.draw_button).setBackgroundColor(Color.BLACK);
			Global.Parameter.setDrawShape(false);

		}
	}

	public void reset_sim(View view) {

		Global.Parameter.setDrawShape(false);
		mode = modes.NONE;
		findViewById(R.id.draw_button).setBackgroundColor(Color.BLACK);
		findViewById(R.id.move_button).setBackgroundColor(Color.BLACK);
		findViewById(R.id.zoom_button).setBackgroundColor(Color.BLACK);

		System.gc();

		// After a reset the remote run is treated as running, so the flag and the button colors
		// are set to match.
		sim_running = true;
		findViewById(R.id.pause_button).setBackgroundColor(Color.BLACK);
		findViewById(R.id.start_button).setBackgroundColor(Color.RED);
		
		// Uses tag 3 with the same 16 fields, in the same order, as the message sent in onCreate.
		// Parameter values changed since then reach the server on each reset.
		ch.send("3;" + Global.Parameter.getNum_x() + ";" + Global.Parameter.getNum_y() + ";" + Global.Parameter.getSrv_x() + ";" +
				Global.Parameter.getSrv_y() + ";" + Global.Parameter.getTau() + ";" + Global.Parameter.getOmpThreads() +
				";" + Global.Parameter.getColorPercentage() + ";" + Global.Parameter.getSrv_send_interval() + ";" + 
				Global.Parameter.getTmp_top_inflow() + ";" + Global.Parameter.getTmp_top_outflow() + ";" + Global.Parameter.getTmp_right_inflow() +
				";" + Global.Parameter.getTmp_right_outflow() + ";" + Global.Parameter.getTmp_bot_inflow() + ";" + 
				Global.Parameter.getTmp_bot_outflow() + ";" + Global.Parameter.getTmp_left_inflow() + ";" + 
				Global.Parameter.getTmp_left_outflow() + ";\n");
	}

	public void start_sim(View view) {
		// Sends "1\n" only when moving from paused to running, so repeated presses send nothing.
		if (!sim_running) {
			
			ch.send("1\n");
			sim_running = true;
			findViewById(R.id.pause_button).setBackgroundColor(Color.BLACK);
			findViewById(R.id.start_button).setBackgroundColor(Color.RED);

		}

	}

	public void pause_sim(View view) {

		// Sends "2\n" only when running, so the state and the button colors stay in step with what
		// was sent.
		if (sim_running) {
			
			ch.send("2\n");
			sim_running = false;

			findViewById(R.id.pause_button).setBackgroundColor(Color.GRAY);
			findViewById(R.id.start_button).setBackgroundColor(Color.BLACK);
		}

	}

}
