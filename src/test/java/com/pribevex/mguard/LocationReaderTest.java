/*
 * Drives LocationReaderActivity under Robolectric on a phone set up in @Before, with the Play
 * services package installed and both the GPS and network providers enabled. start builds a Reader
 * with the intent extras. fixAt feeds one GPS fix together with a chosen geocoder answer, then
 * runs the main looper. The tests check toasts, the delivered result code, the result intent,
 * saved settings and sent SMS. GeocoderAnswer.addresses and the activity's static interval fields
 * persist between steps, so each test sets them before the step that reads them.
 */
package com.pribevex.mguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.mguard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Installs GeocoderAnswer as the Geocoder shadow for every test here, so look-ups never reach a
 * real geocoding service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationReaderTest.GeocoderAnswer.class)
public class LocationReaderTest {

    /** The phone's geocoder service: answers every look-up with the addresses a test gives. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * Static, so it outlives each test; fixAt sets it before every fix, and an empty list
         * means the place has no address.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and the maximum count are ignored: every look-up gets the same list.
            return addresses;
        }
    }

    /** Keeps the result that a phone delivers: the one set when finish() is first called. */
    public static class Reader extends LocationReaderActivity {
        /**
         * Starts at 1, which is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a run that
         * never finishes cannot pass for either result.
         */
        int deliveredResult = 1;

        @Override
        public void finish() {
            // Only the first finish() records the code, because later calls find isFinishing()
            // already true; a later finish with another result cannot overwrite it.
            if (!isFinishing()) deliveredResult = shadowOf(this).getResultCode();
            super.finish();
        }
    }

    Application app;
    LocationManager locationManager;

    @Before
    public void phoneWithPlayServicesAndLocation() {
        app = RuntimeEnvironment.getApplication();
        // Without this package the activity reports Play services as missing, as the last case of
        // failuresToastAndCancel shows.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers start enabled; individual tests switch one off to reach other paths.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static void writeFile(Context context, String name, String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Every run gets the same number to call, and runs that communicate are also marked "one
     * time".
     */
    Reader start(boolean onlyGps, boolean communicate, String callType) {
        Intent intent = new Intent(app, LocationReaderActivity.class).putExtra("only GPS", onlyGps)
                .putExtra("communicate", communicate).putExtra("call type", callType)
                .putExtra("number to call", "+381112223344");
        if (communicate) intent.putExtra("one time", true);
        // setup() runs create, start and resume, so the returned activity is already waiting for a
        // fix.
        return Robolectric.buildActivity(Reader.class, intent).setup().get();
    }

    void fixAt(double latitude, double longitude, String city, String country) {
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setCountryName(country);
        // A null city makes the geocoder answer with no address at all.
        GeocoderAnswer.addresses = city == null ? Collections.<Address>emptyList() : List.of(address);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock time and the elapsed-realtime time are taken from the current
        // clocks, so the fix is stamped as just taken.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // simulateLocation hands the fix to the registered listeners, and idle() runs whatever
        // they posted to the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertCanceledWithToast(Reader activity, String toast) {
        assertEquals(Activity.RESULT_CANCELED, activity.deliveredResult);
        assertTrue(toast, ShadowToast.showedToast(toast));
    }

    /**
     * A named place ends the run with RESULT_OK and a "You are in" toast. It also writes the local
     * numbers into mGuardSettings.txt as "KEY = value" lines, with the city, country and
     * coordinates as fixAt gave them.
     */
    @Test
    public void fixInBelgradeSavesLocalNumbers() throws Exception {
        Reader reader = start(false, true, "");
        fixAt(44.8125, 20.4612, "Belgrade", "Serbia");

        assertTrue(ShadowToast.showedToast(app.getString(R.string.you_are_in) + "Belgrade, Serbia"));
        assertEquals(Activity.RESULT_OK, reader.deliveredResult);
        // The latitude comes back as the decimal text of the fix.
        assertEquals("44.8125", shadowOf(reader).getResultIntent().getStringExtra("current latitude"));
        List<String> saved = Files.readAllLines(app.getFileStreamPath("mGuardSettings.txt").toPath());
        for (String line : new String[] {"CALL POLICE = 192", "CALL EMERGENCY = 194", "CALL FIREFIGHTERS = 193",
                "CALL TAXI = 0119801", "TAXI SERVICE NAME = Beogradski taksi", "CALL CAR TOW SERVICE = 1987",
                "TOW SERVICE NAME = AMSS", "CITY = Belgrade", "COUNTRY = Serbia", "LATITUDE = 44.8125",
                "LONGITUDE = 20.4612", "PANIC BUTTON = 112"}) {
            // Each line is looked up on its own, so their order and any extra lines in the file do
            // not matter.
            assertTrue(line, saved.contains(line));
        }
    }

    /**
     * Four failure paths, each expected to cancel with its own toast. They are a fix the geocoder
     * cannot name (the toast shows the raw coordinates), a timeout, the network provider off, and
     * no Play services package.
     */
    @Test
    public void failuresToastAndCancel() {
        Reader reader = start(false, true, "");
        fixAt(44.8125, 20.4612, null, null);
        assertCanceledWithToast(reader, app.getString(R.string.no_latitude) + "44.8125"
                + app.getString(R.string.no_longitude) + "20.4612");

        reader = start(false, true, "");
        // Called on the test thread, which under Robolectric is the main thread, so runOnUiThread
        // runs the body at once.
        new TimeoutTask(reader).run();
        assertCanceledWithToast(reader, app.getString(R.string.location_unable));
        // With no fix, the latitude text is still "undefined".
        assertEquals("undefined", shadowOf(reader).getResultIntent().getStringExtra("current latitude"));

        // Clears the recorded toasts, so the next check cannot be met by the location_unable toast
        // that the timeout already showed.
        ShadowToast.reset();
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the network provider off, a run not limited to GPS cancels with location_unable
        // before any fix arrives.
        assertCanceledWithToast(start(false, true, ""), app.getString(R.string.location_unable));

        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        assertCanceledWithToast(start(false, true, ""), app.getString(R.string.google_status)
                + app.getString(R.string.google_missing) + app.getString(R.string.google_correct));
    }

    /**
     * Silent runs (only GPS, no messages) send one SMS per run. A panic call goes to the panic
     * number from mGuardSettings.txt and a speed dial to the intent's number to call. The text
     * uses the fix, or, with GPS off, the coordinates saved in the settings file.
     */
    @Test
    public void silentRunSendsOneSmsAlert() throws Exception {
        // The last name is written with an accented letter, while panicText expects it without, so
        // the SMS carries the name with that accent removed.
        writeFile(app, "mGuardPersonalFile.txt", "FIRST NAME = Ana\nLAST NAME = Petrović\n");
        writeFile(app, "mGuardSettings.txt", "PANIC BUTTON = +381641112223\nLATITUDE = 45.25\nLONGITUDE = 19.84\n");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Expected text: alarm string, "lat, lon", map string, "lat,lon" with no space, calling
        // string, then the name between spaces.
        String panicText = app.getString(R.string.sms_alarm) + " 44.8125, 20.4612" + app.getString(R.string.on_the_map)
                + "44.8125,20.4612" + app.getString(R.string.calling_you) + " Ana Petrovic ";

        Reader reader = start(true, false, "panic call");
        fixAt(44.8125, 20.4612, null, null);
        assertEquals(Activity.RESULT_OK, reader.deliveredResult);
        assertEquals("+381641112223", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(panicText, sms.getLastSentTextMessageParams().getText());
        sms.clearLastSentTextMessageParams();
        // A second fix for the same run sends nothing more: each run sends one alert.
        fixAt(44.8125, 20.4612, null, null);
        assertNull(sms.getLastSentTextMessageParams());

        // A speed-dial run sends to the intent's number to call, and its text opens with
        // sms_no_alarm instead of sms_alarm.
        start(true, false, "speed dial");
        fixAt(44.8125, 20.4612, null, null);
        assertEquals("+381112223344", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentTextMessageParams().getText().startsWith(app.getString(R.string.sms_no_alarm)));

        // With GPS off, these runs send at once, with no fix, using the saved 45.25 and 19.84.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(true, false, "panic call");
        assertEquals(app.getString(R.string.sms_alarm) + "45.25, 19.84" + app.getString(R.string.on_the_map)
                + "45.25,19.84" + app.getString(R.string.calling_you) + " Ana Petrovic ",
                sms.getLastSentTextMessageParams().getText());
        start(true, false, "speed dial");
        assertEquals(app.getString(R.string.sms_no_alarm) + " 45.25, 19.84" + app.getString(R.string.on_the_map)
                + "45.25,19.84" + app.getString(R.string.calling_you) + " Ana Petrovic ",
                sms.getLastSentTextMessageParams().getText());
    }

    /**
     * A run with only "communicate" set keeps receiving fixes, and the update interval is chosen
     * from the speed between two fixes.
     */
    @Test
    public void trackingSetsIntervalFromSpeedBetweenFixes() {
        Robolectric.buildActivity(Reader.class, new Intent(app, LocationReaderActivity.class)
                .putExtra("communicate", true)).setup();
        fixAt(44.8125, 20.4612, "Belgrade", "Serbia");
        // After the first fix the interval is 1000 ms.
        assertEquals(1000, LocationReaderActivity.locationInterval);

        // The next fix comes 1.9 s later, 2.4 m further: 1.3 m/s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1900));
        // lastFixTime is static and is set back by the same 1900 ms, so the recorded previous fix
        // is 1.9 s old when the second one arrives.
        LocationReaderActivity.lastFixTime -= 1900;
        // 0.000022 degrees of latitude at about 111 km per degree is about 2.4 m; 2.4 m in 1.9 s
        // is about 1.3 m/s.
        fixAt(44.812522, 20.4612, "Belgrade", "Serbia");
        // At that speed the interval becomes one hour, 3,600,000 ms.
        assertEquals(60 * 60 * 1000, LocationReaderActivity.locationInterval);
    }
}
