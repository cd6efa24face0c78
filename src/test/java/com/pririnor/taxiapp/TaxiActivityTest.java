/*
 * Drives the meter end to end under Robolectric and checks what it shows, starts and logs. Most
 * tests launch it through StartMeter.launch, which runs background work in place so the fares are
 * loaded. They then push the main looper's clock forward with idle to let timers, broadcasts and
 * dialogs run. GPS fixes reach the screen through the same path as on a device: a GPSService built
 * from the intent the meter started, fed simulated fixes. Analytics events are read from the log
 * after the meter is destroyed, and the version check is pointed at a local server through a
 * system property.
 */
package com.pririnor.taxiapp;

import static com.pririnor.taxiapp.StartMeter.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.espian.showcaseview.ShowcaseView;
import com.pririnor.taxiapp.Common.Common;
import com.pririnor.taxiapp.Common.LastVersionCheckHelper;
import com.pririnor.versionserver.VersionServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TaxiActivityTest {

    /**
     * Advances the main looper's fake clock by pMillis and runs every task that falls due; idle(0)
     * only runs what is already queued.
     */
    private static void idle(final long pMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
    }

    private static String text(final Activity pActivity, final int pId) {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    /**
     * Joins the messages logged under the "MixpanelAPI" tag, one per line; the tests treat these
     * as the analytics events that have been sent.
     */
    private static String flushedEvents() {
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MixpanelAPI")) {
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }

    private static ShadowLocationManager locationManager(final Context pContext) {
        return shadowOf((LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void opensWithTheRegularFareAndEnablesStartOnceFaresLoad() {
        // A paused executor holds the fare-loading task, so the screen can be checked in the state
        // it shows before the fares arrive.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        TaxiActivity meter = Robolectric.buildActivity(TaxiActivity.class).setup().get();
        // 640 is the regular first-kilometre fare, shown even before the table loads.
        assertEquals("640", text(meter, R.id.textview_fare));
        assertFalse(meter.findViewById(R.id.button_start).isEnabled());
        assertEquals(View.VISIBLE, meter.findViewById(R.id.progressBar).getVisibility());

        // Runs the held background work; idle(0) then delivers its result on the main thread.
        background.runAll();
        idle(0);
        assertEquals("640", text(meter, R.id.textview_fare));
        assertTrue(meter.findViewById(R.id.button_start).isEnabled());
        assertEquals(View.INVISIBLE, meter.findViewById(R.id.progressBar).getVisibility());
        // Leaving before the fares load must not crash.
        Robolectric.buildActivity(TaxiActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void tutorialWalksNineStepsOnceAndNotOnTheNextLaunch() {
        ActivityController<TaxiActivity> controller = launch();
        TaxiActivity meter = controller.get();
        ViewGroup decor = (ViewGroup) meter.getWindow().getDecorView();
        int[] titles = {R.string.walkthrought_start_button_title, R.string.walkthrought_stop_button_title,
                R.string.walkthrought_fare_title, R.string.walkthrought_time_title,
                R.string.walkthrought_speed_title, R.string.walkthrought_distance_title,
                R.string.walkthrought_signal_title, R.string.walkthrought_configuration_title,
                R.string.walkthrought_info_title};
        for (int title : titles) {
            // Each tutorial step is added as the decor's last child; child 0 holds its title and
            // clicking child 2 moves to the next step.
            ShowcaseView step = (ShowcaseView) decor.getChildAt(decor.getChildCount() - 1);
            assertEquals(meter.getString(title), ((TextView) step.getChildAt(0)).getText().toString());
            step.getChildAt(2).performClick();
        }
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof ShowcaseView);
        assertEquals(View.VISIBLE, meter.findViewById(R.id.button_start).getVisibility());
        assertEquals(View.INVISIBLE, meter.findViewById(R.id.button_stop).getVisibility());

        controller.pause().stop().destroy();
        // The second launch shows no step, so the tutorial is shown only once.
        ViewGroup again = (ViewGroup) launch().get().getWindow().getDecorView();
        assertFalse(again.getChildAt(again.getChildCount() - 1) instanceof ShowcaseView);
    }

    @Test
    public void startWithGpsOffAsksToOpenTheLocationSettings() {
        TaxiActivity meter = launch().get();
        // With GPS off, Start asks to open the location settings instead of starting a trip.
        locationManager(meter).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        View start = meter.findViewById(R.id.button_start);
        start.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(meter.getString(R.string.GPS_DISABLED), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(meter).getNextStartedActivity().getAction());

        start.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining closes the dialog, starts no GPS service and leaves Start visible for another
        // try.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(meter).getNextStartedService());
        assertEquals(View.VISIBLE, start.getVisibility());
    }

    /**
     * The longitude is fixed, so the distance between two fixes depends only on the latitude
     * change.
     */
    private static Location fix(final double pLatitude, final float pSpeed, final float pAccuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(pLatitude);
        location.setLongitude(-84.08);
        location.setSpeed(pSpeed);
        location.setAccuracy(pAccuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void tripTurnsFixesIntoDistanceSpeedAndFareAndIsTracked() {
        ActivityController<TaxiActivity> controller = launch();
        TaxiActivity meter = controller.get();
        // The first account whose name is an e-mail address becomes the "Email" value in the trip
        // events.
        shadowOf(AccountManager.get(meter)).addAccount(new Account("driver@example.com", "com.google"));
        ShadowLocationManager gps = locationManager(meter);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ImageView configuration = meter.findViewById(R.id.imageButtonConfiguration);

        meter.findViewById(R.id.button_start).performClick();
        assertEquals(View.INVISIBLE, meter.findViewById(R.id.button_start).getVisibility());
        assertEquals(View.VISIBLE, meter.findViewById(R.id.button_stop).getVisibility());
        assertFalse(configuration.isEnabled());
        assertEquals(R.drawable.config_icon_disabled, shadowOf(configuration.getDrawable()).getCreatedFromResId());
        Intent started = shadowOf(meter).getNextStartedService();
        assertEquals(new ComponentName(meter, GPSService.class), started.getComponent());
        // 0 is REGULAR_TAXI's ordinal, the type used when none has been chosen.
        assertEquals(0, started.getIntExtra("taxi_fare_type", -1));
        // 5.5 s of fake time reads "00:05".
        idle(5500);
        assertEquals("00:05", text(meter, R.id.chronometer_time));

        // Runs the real service with the meter's intent; startCommand registers its GPS listener
        // with the shadow location manager.
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class, started)
                .create().startCommand(0, 1);
        // The service asks for a fix a second at most, so the fixes come a second apart.
        gps.simulateLocation(fix(9.93, 10f, 40f));
        idle(1000);
        // 0.0045 degrees of latitude is about 0.5 km, shown as "0.50".
        gps.simulateLocation(fix(9.9345, 10f, 40f));
        idle(1000);
        // Within the first kilometre the fare is the first-kilometre fare.
        assertEquals("0.50", text(meter, R.id.textview_distance));
        assertEquals("640", text(meter, R.id.textview_fare));
        // A further 0.0226 degrees adds about 2.5 km for "3.00", and 12.5 m/s shows as 45.00 km/h.
        gps.simulateLocation(fix(9.9571, 12.5f, 3f));
        idle(0);
        assertEquals("3.00", text(meter, R.id.textview_distance));
        assertEquals("45.00", text(meter, R.id.textview_speed));
        // 640 for the first kilometre and 615 for each of the other two: 1870.
        assertEquals("1870", text(meter, R.id.textview_fare));

        meter.findViewById(R.id.button_stop).performClick();
        assertEquals(started.getComponent(), shadowOf(meter).getNextStoppedService().getComponent());
        // Stopping unregisters the meter's receiver for the GPS broadcast.
        assertTrue(shadowOf(meter.getApplication()).getReceiversForIntent(
                new Intent("com.pririnor.taxiapp.gpsdata")).isEmpty());
        idle(5500);
        // The clock stopped at 7 s (5.5 + 1 + 1 elapsed before Stop), so another 5.5 s leaves it
        // at "00:07".
        assertEquals("00:07", text(meter, R.id.chronometer_time));
        assertEquals(View.VISIBLE, meter.findViewById(R.id.button_start).getVisibility());
        assertEquals(View.INVISIBLE, meter.findViewById(R.id.button_stop).getVisibility());
        assertTrue(configuration.isEnabled());
        assertEquals(R.drawable.config_icon, shadowOf(configuration.getDrawable()).getCreatedFromResId());
        service.destroy();
        // Destroying the service removes its GPS listener.
        assertTrue(gps.getRequestLocationUpdateListeners().isEmpty());

        // Nothing is logged until the meter is destroyed, and the trip events appear only after
        // that.
        assertEquals("", flushedEvents());
        controller.pause().stop().destroy();
        String events = flushedEvents();
        assertTrue(events, events.contains("Start Taxi trip {\"Email\":\"driver@example.com\",\"Fare Type\":\"Regular taxi\"}"));
        assertTrue(events, events.contains("Stop Taxi trip {\"Email\":\"driver@example.com\",\"Distance\":3,"
                + "\"Time\":\"00:07\",\"Fare\":\"1870\",\"Fare Type\":\"Regular taxi\"}"));
    }

    @Test
    public void signalBarsFollowTheAccuracyBands() {
        TaxiActivity meter = launch().get();
        locationManager(meter).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        meter.findViewById(R.id.button_start).performClick();
        int[] shadows = {R.id.signal_bar_1_shadow, R.id.signal_bar_2_shadow, R.id.signal_bar_3_shadow,
                R.id.signal_bar_4_shadow};
        // Each accuracy is paired with the number of bars it should light: 0 and 30 light none, 24
        // one, 12 two, 5 three, 4.9 all four.
        float[] accuracies = {0f, 30f, 24f, 12f, 5f, 4.9f};
        int[] litBars = {0, 0, 1, 2, 3, 4};
        for (int i = 0; i < accuracies.length; i++) {
            // The broadcast carries only "accuracy", so this test exercises the signal bars on
            // their own.
            meter.sendBroadcast(new Intent("com.pririnor.taxiapp.gpsdata").putExtra("accuracy", accuracies[i]));
            idle(0);
            for (int bar = 0; bar < shadows.length; bar++) {
                // A lit bar has its shadow hidden, so bars below the lit count must have an
                // invisible shadow.
                assertEquals("accuracy " + accuracies[i] + ", bar " + (bar + 1),
                        bar < litBars[i] ? View.INVISIBLE : View.VISIBLE,
                        meter.findViewById(shadows[bar]).getVisibility());
            }
        }
    }

    @Test
    public void chosenFareTypeComesBackAndResetsTheMeter() {
        TaxiActivity meter = launch().get();
        meter.findViewById(R.id.imageButtonConfiguration).performClick();
        ShadowActivity.IntentForResult request = shadowOf(meter).getNextStartedActivityForResult();
        assertEquals(new ComponentName(meter, DialogTaxiFareActivity.class), request.intent.getComponent());
        DialogTaxiFareActivity picker = Robolectric.buildActivity(DialogTaxiFareActivity.class, request.intent).setup().get();
        ListView fareTypes = picker.findViewById(R.id.listview_fare_types);
        assertEquals(5, fareTypes.getCount());
        assertEquals("Rural area taxi", fareTypes.getItemAtPosition(1));
        // Row 1 is RURAL_AREA_TAXI; the picker returns 1 and finishes.
        fareTypes.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(meter).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // 655 is the rural first-kilometre fare, and the taxi image and background switch to the
        // rural animations.
        assertEquals("655", text(meter, R.id.textview_fare));
        assertEquals(R.drawable.rural_taxi_animation,
                shadowOf(((ImageView) meter.findViewById(R.id.image_taxi)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.background_rural_animation,
                shadowOf(((ImageView) meter.findViewById(R.id.image_taxi_background)).getDrawable()).getCreatedFromResId());

        meter.findViewById(R.id.imageButtonConfiguration).performClick();
        Intent again = shadowOf(meter).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(DialogTaxiFareActivity.class, again).setup().get();
        // The meter passes its current type to the picker, so row 1 is checked when it reopens.
        assertEquals(1, ((ListView) picker.findViewById(R.id.listview_fare_types)).getCheckedItemPosition());
    }

    @Test
    public void missingOrOutOfRangeFareTypeKeepsTheType() {
        TaxiActivity meter = launch().get();
        meter.findViewById(R.id.imageButtonConfiguration).performClick();
        Intent request = shadowOf(meter).getNextStartedActivityForResult().intent;
        // Ordinal 3, AIRPORT_REGULAR_TAXI, shows its first-kilometre fare of 880.
        shadowOf(meter).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("taxi_fare_type", 3));
        assertEquals("880", text(meter, R.id.textview_fare));
        // 5 is past the last ordinal (4), and the result after it carries no extra; in both cases
        // the meter stays on 880.
        shadowOf(meter).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("taxi_fare_type", 5));
        assertEquals("880", text(meter, R.id.textview_fare));
        shadowOf(meter).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals("880", text(meter, R.id.textview_fare));
    }

    @Test
    public void informationScreenOpensAndIsTracked() {
        ActivityController<TaxiActivity> controller = launch();
        TaxiActivity meter = controller.get();
        meter.findViewById(R.id.imageButtonInformationLink).performClick();
        Intent opened = shadowOf(meter).getNextStartedActivity();
        // The started intent is handed to a real InformationActivity to check that its text is the
        // first child of the content view.
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class, opened).setup().get();
        assertEquals(new ComponentName(meter, InformationActivity.class), opened.getComponent());
        ViewGroup content = information.findViewById(android.R.id.content);
        assertEquals(information.getString(R.string.information_text),
                ((TextView) content.getChildAt(0)).getText().toString());
        controller.pause().stop().destroy();
        // The information event, like the trip events, is logged only once the meter is destroyed.
        assertTrue(flushedEvents().contains("Go To Information Screen"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        ActivityController<TaxiActivity> controller = launch();
        TaxiActivity meter = controller.get();
        locationManager(meter).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        meter.findViewById(R.id.button_start).performClick();
        // The first back press shows a toast and does not leave.
        meter.onBackPressed();
        assertEquals(meter.getString(R.string.BACK_MESSAGE), ShadowToast.getTextOfLatestToast());
        assertFalse(meter.isFinishing());
        // After 2.1 s the earlier press no longer counts, so the next press only shows the toast
        // again.
        idle(2100);
        meter.onBackPressed();
        assertFalse(meter.isFinishing());
        // A second press right after the first finishes the meter.
        meter.onBackPressed();
        assertTrue(meter.isFinishing());
        // Leaving mid-trip ends the trip.
        controller.pause().stop().destroy();
        // Destroying the meter mid-trip stops the GPS service and unregisters its receiver.
        assertEquals(new ComponentName(meter, GPSService.class), shadowOf(meter).getNextStoppedService().getComponent());
        assertTrue(shadowOf(meter.getApplication()).getReceiversForIntent(
                new Intent("com.pririnor.taxiapp.gpsdata")).isEmpty());
    }

    @Test
    public void newerVersionShowsTheUpdateDialogOnceADay() throws Exception {
        // Robolectric's wall clock starts in 1970; the meter saves the date of its last check
        // from the real clock, so the two are brought together for "today" to mean one day.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // The port is read back from the server's address rather than fixed, and the property
        // points the version check at it.
        HttpServer server = VersionServer.start(0, Paths.get("stubs/versions.properties"));
        System.setProperty(LastVersionCheckHelper.VERSION_SERVER_PROPERTY,
                "http://localhost:" + server.getAddress().getPort());
        try {
            ActivityController<TaxiActivity> controller = launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("New version available", shadowOf(dialog).getTitle().toString());
            // The positive button opens the store page for this package.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            assertEquals("market://details?id=com.pririnor.taxiapp",
                    shadowOf(controller.get()).getNextStartedActivity().getDataString());

            controller.pause().stop().destroy();
            // Clears the recorded dialogs so the check below sees only what the second launch
            // shows.
            ShadowAlertDialog.reset();
            launch();
            // The same day's second launch shows no dialog, so the check runs at most once a day.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.stop(0);
            System.clearProperty(LastVersionCheckHelper.VERSION_SERVER_PROPERTY);
        }
    }

    @Test
    public void currentVersionOrNoServerShowsNoDialog() throws Exception {
        File versions = File.createTempFile("versions", ".properties");
        // The server is given a version code of 1, and the meter is expected to find no newer
        // version.
        Files.write(versions.toPath(), "com.pririnor.taxiapp.versionCode=1\n".getBytes("UTF-8"));
        HttpServer server = VersionServer.start(0, versions.toPath());
        System.setProperty(LastVersionCheckHelper.VERSION_SERVER_PROPERTY,
                "http://localhost:" + server.getAddress().getPort());
        try {
            TaxiActivity meter = launch().get();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            server.stop(0);
            // Clears the saved preferences so this launch checks again instead of skipping as on
            // the same day; with the server stopped the check fails.
            meter.getSharedPreferences("Taxiando", Context.MODE_PRIVATE).edit().clear().commit();
            meter = launch().get();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // A failed check leaves the meter usable.
            assertTrue(meter.findViewById(R.id.button_start).isEnabled());
        } finally {
            server.stop(0);
            System.clearProperty(LastVersionCheckHelper.VERSION_SERVER_PROPERTY);
            versions.delete();
        }
    }

    @Test
    public void fareRoundsToTheNearestFiveAndFiguresShowTwoDecimals() {
        // 642.4 / 5 = 128.48 rounds to 128, giving 640; 642.5 / 5 = 128.5 rounds up to 129, giving
        // 645.
        assertEquals(640, Common.roundFiveMultiple(642.4f));
        assertEquals(645, Common.roundFiveMultiple(642.5f));
        assertEquals(645, Common.roundFiveMultiple(645f));
        // The float is scaled to two places with HALF_UP, so 3.14159 shows as "3.14" and 2 as
        // "2.00".
        assertEquals("3.14", Common.getTwoDecimalsString(3.14159f));
        assertEquals("2.00", Common.getTwoDecimalsString(2f));
    }
}
