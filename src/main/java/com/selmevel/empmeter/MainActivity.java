package com.selmevel.empmeter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener, SensorEventListener {

	private ProgressBar currentReadingBar;
	private TextView currentReadingTextView, marTextView, mirTextView, avrTextView, maxReadingTextView, minReadingTextView, avgReadingTextView;
	private Interpolator interpolator;

    private CheckBox statChkBox;
    private CheckBox steadyChkBox;
    private Switch sensorSwitch;

	private SensorManager sensorMgr;
    private Sensor sensor;

    private ArrayList<Double> mfReadings;
    private long readingCount;
    private double maxReading, minReading, avgReading;

    private boolean limitReached;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		currentReadingBar = findViewById(R.id.currentReadingBar);
		currentReadingTextView = findViewById(R.id.currentReadingTextView);
		marTextView = findViewById(R.id.marTextView);
		mirTextView = findViewById(R.id.mirTextView);
		avrTextView = findViewById(R.id.avrTextView);
		maxReadingTextView = findViewById(R.id.maxReadingTextView);
		minReadingTextView = findViewById(R.id.minReadingTextView);
		avgReadingTextView = findViewById(R.id.avgReadingTextView);
		interpolator = new DecelerateInterpolator();
        limitReached = false;

        statChkBox = findViewById(R.id.statCheckBox);
        steadyChkBox = findViewById(R.id.steadyModeCheckBox);
        sensorSwitch = findViewById(R.id.sensorSwitch);
        sensorSwitch.setOnCheckedChangeListener(this);

        // Initialize the sensor
		sensorMgr = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Initialize the variables
		mfReadings = new ArrayList<Double>();
		readingCount = 0;
		avgReading = maxReading = 0;
		// MAX_VALUE is used so that the first stats reading always becomes the minimum.
		minReading = Double.MAX_VALUE;

        // Set the layout params of the progress bar
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dMetrics = new DisplayMetrics();
	    display.getMetrics(dMetrics);
		RelativeLayout.LayoutParams crbLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		float dDensity = getResources().getDisplayMetrics().density;
		// The top margin is a quarter of the screen height in dp, less 8, turned back into pixels.
		// For example, 1920 px at density 3.0 gives (640 / 4 - 8) * 3 = 456 px.
		crbLayoutParams.setMargins(0, (int) ((dMetrics.heightPixels / dDensity / 4 - 8) * dDensity), 0, 0);
		crbLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		currentReadingBar.setLayoutParams(crbLayoutParams);

        // Load the ad into the ad view
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Set onCheckedChanged listener for checkboxes
        statChkBox.setOnCheckedChangeListener(this);
        steadyChkBox.setOnCheckedChangeListener(this);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Start reading the sensor at launch and on each return to the screen, while the switch is ON
        if(sensorSwitch.isChecked())
            sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop reading the sensor while the screen is not in front
        sensorMgr.unregisterListener(this);
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isItemSelected = true;

        // Handle item selection
        if(item.getItemId() == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else {
            isItemSelected = super.onOptionsItemSelected(item);
        }

		return isItemSelected;
	}

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Perform according to sensorSwitch's states
        if(buttonView == sensorSwitch) {
            if(isChecked) { // switch is ON
                // Set the initial positions of the progress bar and the result
                setCurrentReadingBar(0);
                // The text and bar are reset before registering the listener again, so the old
                // reading does not stay visible until the first new batch arrives.
                currentReadingTextView.setText("0.0 mG");

                // Set the initial positions of stats readings
                if(!limitReached) {
                    statChkBox.setEnabled(true);
                    statChkBox.setChecked(false);
                    maxReadingTextView.setText("0.0 mG");
                    minReadingTextView.setText("0.0 mG");
                    avgReadingTextView.setText("0.0 mG");
                    readingCount = 0;
                    avgReading = maxReading = 0;
                    minReading = Double.MAX_VALUE;
                }

                // Clearing the old list and reading again
                mfReadings.clear();
                sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            } else { // switch is OFF
                // Stop reading the sensor
                sensorMgr.unregisterListener(this);

                // Unselect statistics mode
                statChkBox.setEnabled(false);
                statChkBox.setChecked(false);
            }
        }

        // Perform according to statChkBox's states
        if(buttonView == statChkBox) {
            if(isChecked) {
                // Enable textviews of stats
                marTextView.setEnabled(true);
                mirTextView.setEnabled(true);
                avrTextView.setEnabled(true);
                maxReadingTextView.setEnabled(true);
                avgReadingTextView.setEnabled(true);
                minReadingTextView.setEnabled(true);
            } else {
                // Disable textviews of stats
                marTextView.setEnabled(false);
                mirTextView.setEnabled(false);
                avrTextView.setEnabled(false);
                maxReadingTextView.setEnabled(false);
                avgReadingTextView.setEnabled(false);
                minReadingTextView.setEnabled(false);
            }
        }

        // Perform according to steadyChkBox's states
        if(buttonView == steadyChkBox) {
            // Turn the sensorSwitch OFF
            sensorSwitch.setChecked(false);
        }

	}

    public void onSensorChanged(SensorEvent event) {

        // Updating the arraylist for the current magnetic field reading
        mfReadings.add(Math.sqrt(
                event.values[SensorManager.DATA_X]*event.values[SensorManager.DATA_X]+
                event.values[SensorManager.DATA_Y]*event.values[SensorManager.DATA_Y]+
                event.values[SensorManager.DATA_Z]*event.values[SensorManager.DATA_Z]
        ));

        // Updating the UI
        if(steadyChkBox.isChecked()) {
            // Steady mode waits for 100 readings per refresh instead of 50, which smooths the
            // deviation and slows updates. The list is cleared after each refresh, so batches
            // never overlap.
            if(mfReadings.size() == 100) {
                refreshUI();
                mfReadings.clear();
            }
        } else {
            if(mfReadings.size() == 50) {
                refreshUI();
                mfReadings.clear();
            }
        }

    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // Get current reading
    private double getCurrentReading() {
        double mfReadingsSum = 0;
        for(double mfReading : mfReadings)
            mfReadingsSum+=mfReading;
        double mfReadingsMean = mfReadingsSum/mfReadings.size();
        double mfReadingDeviationSqSum = 0;
        for (double mfReading : mfReadings) {
            double mfReadingDeviation = mfReading - mfReadingsMean;
            mfReadingDeviationSqSum += mfReadingDeviation * mfReadingDeviation;
        }
        // This divides by n - 1, so it needs at least two readings. The callers only reach here
        // with 50 or 100 readings.
        return Math.sqrt(mfReadingDeviationSqSum/(mfReadings.size()-1));
    }

    // Function for animating the progress bar
    private void setCurrentReadingBar(int fieldStrength) {
        // Starting a new animation on "progress" replaces the bar's value from wherever it
        // currently is. Steady mode uses a longer duration to match its slower refresh.
        ObjectAnimator animation = ObjectAnimator.ofInt(currentReadingBar, "progress", fieldStrength);
        if(steadyChkBox.isChecked())
            animation.setDuration(1000);
        else
            animation.setDuration(500);
        animation.setInterpolator(interpolator);
        animation.start();
    }

    // UI updater function
    private void refreshUI() {
        // The reported value is the sample standard deviation of the field magnitude over one
        // batch, so a constant field reads near zero and only fluctuation raises it. Scaling by 10
        // turns the sensor's microtesla into the milligauss shown (1 uT = 10 mG).
        double currentReading = getCurrentReading()*10.0;

        // Animate the progress bar
        setCurrentReadingBar((int) (currentReading*10));

        // Show the current reading on the screen
        currentReadingTextView.setText(String.format("%.1f mG",currentReading));

        // Calculate the stats
        if(statChkBox.isChecked()) {
            if(currentReading>maxReading) {
                maxReading = currentReading;
                maxReadingTextView.setText(String.format("%.1f mG",maxReading));
            }
            if(currentReading<minReading) {
                minReading = currentReading;
                minReadingTextView.setText(String.format("%.1f mG",minReading));
            }
            // This is a running mean that avoids storing past readings. For example, an average of
            // 10.0 over 2 readings plus a new 16.0 gives (20 + 16) / 3 = 12.0. readingCount must
            // only be incremented after this line.
            avgReading = (avgReading * readingCount + currentReading) / (readingCount + 1);
            avgReadingTextView.setText(String.format("%.1f mG",avgReading));

            // Buy pro if reached the limit
            readingCount++;
            // After 30 stats refreshes, statistics mode is disabled for good. limitReached then
            // stops the switch handler from re-enabling it or resetting the stats.
            if(readingCount==30) {
                statChkBox.setEnabled(false);
                statChkBox.setChecked(false);
                limitReached = true;
                AlertDialog.Builder buyProDialogBuilder = new AlertDialog.Builder(this);
                buyProDialogBuilder
                        .setTitle("Buy Pro")
                        .setMessage("Please buy EMP Meter Pro to continue using this feature")
                        .setCancelable(false)
                        .setPositiveButton("Ok", null);
                AlertDialog buyProDialog = buyProDialogBuilder.create();
                buyProDialog.show();
            }
        }
    }
}
