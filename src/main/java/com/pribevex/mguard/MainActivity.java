package com.pribevex.mguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * The start: registration on the first run, the settings later. Opened with a number to call by
 * PowerTriggerTask, it starts the panic call two seconds later.
 */
public class MainActivity extends Activity {

    ErrorLogger log = new ErrorLogger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String number = getIntent().getStringExtra("number to call");
        if (number != null) {
            log.writeLog(this, "MainActivity panic call to " + number + " in 2 seconds");
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> new Thread(new DelayedCallTask(this, number, "panic call")).start(), 2000);
            return;
        }
        if (new File(getFilesDir(), "mGuardPersonalFile.txt").exists()) {
            startActivity(new Intent(this, GuardSettingsActivity.class));
        } else {
            log.writeLog(this, "MainActivity no personal file, asking for personal info");
            Intent intent = new Intent(this, InfoCollectDialog.class);
            intent.putExtra("necessary", true);
            startActivity(intent);
        }
        finish();
    }
}
