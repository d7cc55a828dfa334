package com.evralin.lb2m.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.evralin.lb2m.R;
import com.evralin.lb2m.helper_classes.Global;

/**
 * <h1> Statistic activity </h1>
 *
 * This class shows statistic of the framework.
 * Currently MLUPS, number of cells, ,tau and viscosity will
 * be shown. It get refreshed every second while running.
 *
 * The graph shows the last 100 seconds of MLups performance.
 *
 *
 */

public class Statistic extends Activity {

    private GraphView graph;
    private LineGraphSeries<DataPoint> series;
    private TextView tv_mlups;
    private TextView tv_amountCell;
    private TextView tv_iteration;
    private TextView tv_tau;
    private TextView tv_viscosity;
    private Thread refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_statistic);
        tv_mlups = (TextView) findViewById(R.id.stat_mlups);
        tv_amountCell = (TextView) findViewById(R.id.stat_amount_cells);
        tv_iteration = (TextView) findViewById(R.id.stat_iteration);
        tv_tau = (TextView) findViewById(R.id.stat_tau);
        tv_viscosity = (TextView) findViewById(R.id.stat_viscosity);
        // Views may only be touched on the UI thread, so this thread just posts updateValues about
        // once per second, until onDestroy interrupts it.
        refresh = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Posting from another thread queues the task, so the first updateValues runs
                    // only after onCreate returns and graph and series are set.
                    Statistic.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateValues();
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        refresh.start();

        graph = (GraphView) findViewById(R.id.graph);
        // Starts at (0,0), so the first appended point gets x = 1.
        series = new LineGraphSeries<DataPoint>(new DataPoint[]{
                new DataPoint(0, 0)
        });
        graph.addSeries(series);

        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getGridLabelRenderer().setHorizontalAxisTitle("Seconds");
        graph.setTitle("MLUPS");
        graph.getViewport().setXAxisBoundsStatus(Viewport.AxisBoundsStatus.AUTO_ADJUSTED);
        graph.getViewport().setYAxisBoundsStatus(Viewport.AxisBoundsStatus.AUTO_ADJUSTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        refresh.interrupt();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_statistic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * <h1> Set new TextView values </h1>
     *
     * This method set new values fetched from Global.Parameter
     * in each TextView. In addition to that the series
     * of graph is also updated to the current MLups performance.
     * The graph scrolling followed to the recent value.
     *
     */
    public void updateValues() {
        tv_mlups.setText("" + Global.Parameter.getMlups());
        tv_amountCell.setText("" + Global.Parameter.getNum_x()
                * Global.Parameter.getNum_y());
        tv_iteration.setText("" + Global.Parameter.getIteration());
        tv_tau.setText("" + Global.Parameter.getTau());
        tv_viscosity.setText("" + Global.Parameter.getViscosity());

        // graph draw new point and scroll to the end
        series.appendData(new DataPoint(series.getHighestValueX()+1, Global.Parameter.getMlups()), true, 100);
        // Keeps the right edge of the view on the newest point.
        graph.getViewport().setMaxX(series.getHighestValueX());
    }
}
