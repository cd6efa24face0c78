package com.pririnor.taxiapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

/**
 * The start: launches the meter in Robolectric, lets the fares load, writes the screen to
 * target/meter.png and prints its path and the fare shown. Run: mvn -q test -Dtest=StartMeter
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMeter {

    /**
     * Launches TaxiActivity as the system does, with its background tasks run in place, so that
     * the fares have loaded when it returns.
     */
    static ActivityController<TaxiActivity> launch() {
        // Each background task runs on the calling thread, so the fares have loaded by the time
        // create() returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable pTask) {
                pTask.run();
            }
        });
        ActivityController<TaxiActivity> controller = Robolectric.buildActivity(TaxiActivity.class)
                .create().start().resume().visible();
        // Delivers what the tasks posted back to the main thread, such as their results.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        TaxiActivity meter = launch().get();
        View screen = meter.getWindow().getDecorView();
        // The decor view has a size only after visible(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is under target in a Maven run.
        File png = new File("target/meter.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        System.out.println("Fare shown: " + ((TextView) meter.findViewById(R.id.textview_fare)).getText());
    }
}
