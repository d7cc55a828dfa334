/*
 * Shows a fluid simulation on an OpenGL ES 2.0 surface and runs it locally on a background thread.
 * Opengl_Renderer draws only when render() requests a frame. A Worker, given the renderer and this
 * activity, computes the steps on its own thread. Title-bar buttons pick a gesture mode, and
 * onTouchEvent sends the drag deltas to the renderer's zoom, pan or shape-resize calls. In draw
 * mode a tap pauses the worker and writes the chosen rectangle of cells into its core. The
 * surface, renderer, worker and thread are static, so one set is shared by every instance.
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
import com.evralin.lb2m.Worker;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.LB2M_ShapeChooser;
import com.evralin.lb2m.menu.Statistic;

public class LB2M_Activity extends Activity {
	

	/**
	 * Null when ES 2.0 is unavailable, and then rendererSet stays false and the lifecycle calls
	 * skip the surface.
	 */
	private static GLSurfaceView glSV;
	private static Opengl_Renderer gl_renderer;
	private static Worker worker;
	private static Thread thread;

	private static boolean rendererSet = false;
	/**
	 * Mirrors the worker's run state, which switch_state toggles. It starts true because a new
	 * Worker starts running.
	 */
	private static boolean sim_running = true;

	private enum modes {
		DRAW, MOVE, ZOOM, NONE
	};
	private float prev_x, prev_y;
	/**
	 * Set on the first ACTION_DOWN so a second down before the release does not move the tap
	 * origin in x_old/y_old.
	 */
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
			// Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil buffer.
			glSV.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

			gl_renderer = new Opengl_Renderer();
			// Set the Renderer for drawing on the GLSurfaceView
			glSV.setRenderer(gl_renderer);
			// render only if requested
			glSV.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			setContentView(glSV);
			// The start button and the color slider are looked up only after this title bar layout
			// is installed.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.main_titlebar);

			// call rendering to fill the viewport initially
			render();

			// The worker gets the renderer so it can hand results to it. The thread starts right
			// away, so the simulation runs without a press of start.
			worker = new Worker(gl_renderer, this);
			thread = new Thread(worker);
			thread.start();
			sim_running = true;


			findViewById(R.id.start_button).setBackgroundColor(
					Color.RED);

			SeekBar color_bar = (SeekBar) findViewById(R.id.color_slider);
			color_bar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							TextView color_text = (TextView) findViewById(R.id.color_value);
							color_text.setText(progress + " %");
							// Maps slider progress 0–100 to a fraction, for example 42 to "42 %"
							// and 0.42.
							Global.Parameter.setColorPercentage(progress / 100.f);

						}

						public void onStartTrackingTouch(SeekBar seekBar) {
							return;
						}

						public void onStopTrackingTouch(SeekBar seekBar) {
							return;
						}
					});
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

			// Deltas are taken from the previous event, not from the press point. With prev_x 300
			// and x 250, dx is 50, which gives a zoom step of 2 or a pan of 1.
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

			// In draw mode, a release exactly at the press position counts as a tap and places the
			// shape. Any movement skips it.
			if (x_old == x && y_old == y && mode == modes.DRAW) {
				draw = true;
			}

			if (draw) {
				setInnerCells();
			}
			pressed = false;
			break;
		}

		// Updated after every event, including ACTION_DOWN, so the first move measures from the
		// touch-down point.
		prev_x = x;
		prev_y = y;
		// Returning true keeps the move and up events coming for this gesture.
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

	/**
	 * Static so other classes can trigger a redraw. In when-dirty mode nothing is drawn until this
	 * is called.
	 */
	public static void render() {

		glSV.requestRender();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The worker is null if ES 2.0 setup was skipped.
		if (worker != null)
			worker.stop();
		finish();
	}

	@Override
	public void onBackPressed() {

		if (worker != null)
			worker.stop();
		finish();
	}
	
	public void start_statistic(View view) {

		Intent intent = new Intent(this, Statistic.class);
		startActivity(intent);
	}

	public void zoom(View view) {
		// Pressing the active mode's button again returns to NONE. Choosing zoom or move clears
		// the draw-shape flag so no shape is shown.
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
	 * Toggles the worker's run state, spins until it reports no step in progress, then writes the
	 * cells. The second switch_state returns the worker to its earlier state.
	 */
	public void setInnerCells() {


		this.worker.switch_state();
		
		Global.Parameter.setDrawShape(false);
		mode = modes.NONE;
		
		findViewById(R.id.draw_button).setBackgroundColor(Color.BLACK);
		Integer[] cell_ids = gl_renderer.getCellsRect();

		if (cell_ids != null) {
			// wait until the worker has finished its current step
			while (this.worker.getComputingState()) {
				Thread.yield();
			}
			this.worker.getCore().setRectangle(cell_ids);
		} else {
			System.out.println("wrong cell ids");
		}
		worker.switch_state();
	}

	public void draw(View view) {
		if (mode != modes.DRAW) {
			mode = modes.DRAW;
			findViewById(R.id.zoom_button).setBackgroundColor(Color.BLACK);
			findViewById(R.id.move_button).setBackgroundColor(Color.BLACK);
			findViewById(R.id.draw_button).setBackgroundColor(Color.GRAY);

			// start select dialog

			DialogFragment shapeChooser = new LB2M_ShapeChooser();
			shapeChooser.show(getFragmentManager(), "Shape_chooser");
			// Starts the shape at its default square so the drag resizes a fresh rectangle.
			gl_renderer.resetSquare();

		} else {
			mode = modes.NONE;
			findViewById(R.id.draw_button).setBackgroundColor(Color.BLACK);
			Global.Parameter.setDrawShape(false);

		}
	}

	public void reset_sim(View view) {
		worker.stop();
		Global.Parameter.setDrawShape(false);
		mode = modes.NONE;
		findViewById(R.id.draw_button).setBackgroundColor(Color.BLACK);
		findViewById(R.id.move_button).setBackgroundColor(Color.BLACK);
		findViewById(R.id.zoom_button).setBackgroundColor(Color.BLACK);

		try {
			// Waits for the old worker thread to end before a new one is created on the same
			// renderer, so two workers never run at once.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		worker = null;
		thread = null;

		System.gc();

		// The new worker starts running, so the flag and the button colors are set to the running
		// state.
		sim_running = true;
		findViewById(R.id.pause_button).setBackgroundColor(Color.BLACK);
		findViewById(R.id.start_button).setBackgroundColor(Color.RED);

		worker = new Worker(gl_renderer, this);
		thread = new Thread(worker);
		thread.start();
	}

	public void start_sim(View view) {
		// Acts only on a change of state, because each switch_state call flips the worker and a
		// repeated press would pause it again.
		if (!sim_running) {
			worker.switch_state();
			sim_running = true;
			findViewById(R.id.pause_button).setBackgroundColor(Color.BLACK);
			findViewById(R.id.start_button).setBackgroundColor(Color.RED);

		}

	}

	public void pause_sim(View view) {

		if (sim_running) {
			worker.switch_state();
			sim_running = false;

			findViewById(R.id.pause_button).setBackgroundColor(Color.GRAY);
			findViewById(R.id.start_button).setBackgroundColor(Color.BLACK);
		}

	}

}
