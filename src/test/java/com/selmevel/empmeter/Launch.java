/*
 * Drives MainActivity from a script of magnetometer readings and taps under Robolectric, then
 * captures the final screen. start registers a magnetometer with the shadow sensor manager before
 * launching, and read pushes each event through that same sensor, so start must run before any
 * read; MainActivityTest reuses both helpers. The run test replays the script line by line and
 * lets the main looper idle. It then switches to any activity the taps started, and prints and
 * draws that window plus any dialog still showing.
 */
package com.selmevel.empmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

// The start: mvn -q test -Dtest=Launch -Dinput=FILE runs MainActivity with Robolectric as the host.
// Each line of FILE is a magnetometer reading "x y z" in uT, or the id name of a view to tap or of a
// menu item to choose. At the end it prints the top screen and saves it as target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Looks the manager up anew on each call, so start and read always reach the application's one
     * shadowed service.
     */
    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    // Gives the device a magnetometer, then launches MainActivity
    static MainActivity start() {
        // Must come before the build, because the activity looks up its sensor while starting and
        // Robolectric provides no magnetometer by default.
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // setup() runs create, start, resume and makes the window visible, so the views are laid
        // out and listeners are registered on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Sends one magnetometer reading to the listeners
    static void read(float x, float y, float z) {
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Only listeners registered at this moment get the event, so a paused or stopped activity
        // misses it.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build());
    }

    @Test
    public void run() throws Exception {
        Activity activity = start();
        // The input property must be set; without it Paths.get receives null and the test fails
        // before any step.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            // A blank line splits to a single empty word and is skipped below; a line of two or
            // four words is taken as an id name from its first word.
            String[] words = line.trim().split("\\s+");
            if (words.length == 3) {
                // Exactly three words are parsed as floats, so a non-numeric three-word line
                // throws NumberFormatException and ends the run.
                read(Float.parseFloat(words[0]), Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            } else if (!words[0].isEmpty()) {
                // An unknown name yields id 0, which finds no view and falls through to a menu
                // click on id 0.
                int id = activity.getResources().getIdentifier(words[0], "id", activity.getPackageName());
                View view = activity.findViewById(id);
                // A name that is not a view in the layout is tried as a menu item; a disabled view
                // is silently not tapped, like on a device.
                if (view == null)
                    shadowOf(activity).clickMenuItem(id);
                else if (view.isEnabled())
                    view.performClick();
            }
        }
        // Runs posted work and animations for one second of simulated time so the screen settles
        // before capture.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent started = shadowOf(activity).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If a tap started another activity, such as About, that activity is built from the intent
        // and captured instead, and the old dialog is dropped.
        if (started != null) {
            activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            dialog = null;
        }
        View screen = activity.getWindow().getDecorView();
        // Ends pending drawable transitions so checkboxes and switches are drawn in their final
        // state.
        screen.jumpDrawablesToCurrentState();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            print(dialogView);
            // Centres the dialog: a 480x800 screen with a 400x300 dialog translates by (40, 250).
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The target directory must already exist, as it does under a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // Prints each text shown, with its check state and whether its view is disabled
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            // Only compound buttons get an ON or OFF tag; plain text views get none.
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [ON]" : " [OFF]") : "";
            System.out.println(((TextView) view).getText() + state + (view.isEnabled() ? "" : " (disabled)"));
        }
        // Recurses depth-first in child order, so output follows the on-screen view tree.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
