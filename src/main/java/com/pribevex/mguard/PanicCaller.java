/*
 * Reads the number and call type from the starting intent and logs them with the speed-dial flag.
 * It then starts LocationReaderActivity limited to GPS, with no on-screen messages, to send the
 * SMS alert. One second later, on the main thread, CallTask runs with this activity to place the
 * call.
 */
package com.pribevex.mguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Sends the SMS alert through a silent LocationReaderActivity run, then places the call with
 * CallTask after a short wait.
 */
public class PanicCaller extends Activity {

    ErrorLogger log = new ErrorLogger();
    String numberToCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        numberToCall = extras.getString("number to call");
        // A missing call type becomes an empty string, which is passed on to the location reader
        // as it is.
        String callType = extras.getString("call type", "");
        log.writeLog(this, "PanicCaller " + callType + " to " + numberToCall + ", speed dial "
                + extras.getBoolean("speed dial call"));

        Intent alert = new Intent(this, LocationReaderActivity.class);
        alert.putExtra("only GPS", true);
        alert.putExtra("communicate", false);
        alert.putExtra("call type", callType);
        alert.putExtra("number to call", numberToCall);
        startActivity(alert);

        new Handler(Looper.getMainLooper()).postDelayed(new CallTask(this), 1000);
    }
}
