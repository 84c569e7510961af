/*
 * Shows the settings layout, takes the panic number from the application's phone book into the
 * static panicContact, and gives each of five buttons a listener built with this activity.
 * getUserName reads the name through LocationReaderActivity. sendRecommendation splits a text into
 * SMS parts, hands them to SmsManager as one multipart send, then logs the destination.
 */
package com.pribevex.mguard;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.mguard.R;

import java.util.ArrayList;

/**
 * The settings screen: about, change info, panic number, location reset and recommendation by SMS.
 */
public class GuardSettingsActivity extends Activity {

    /**
     * Static, so it is shared by every instance, and each onCreate replaces it with the number
     * found at that time.
     */
    static Contact panicContact;
    ErrorLogger logger = new ErrorLogger();
    EditText recommendNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guard_settings);
        logger.writeLog(this, "GuardSettingsActivity onCreate");
        panicContact = new Contact(((MGuardApplication) getApplication()).getPersonalData().findPanicButtonNumber());
        recommendNumber = (EditText) findViewById(R.id.recommend_number);
        findViewById(R.id.about).setOnClickListener(new AboutClickListener(this));
        findViewById(R.id.change_info).setOnClickListener(new ChangeInfoClickListener(this));
        findViewById(R.id.panic).setOnTouchListener(new PanicTouchListener(this));
        findViewById(R.id.reset).setOnClickListener(new ResetClickListener(this));
        findViewById(R.id.recommend).setOnClickListener(new RecommendClickListener(this));
    }

    String getUserName() {
        return LocationReaderActivity.readUserName(this);
    }

    /**
     * A text longer than one SMS (160 characters) goes in parts of 153, the room that a part of a
     * joined SMS has.
     */
    void sendRecommendation(String number, String message) {
        ArrayList<String> parts = new ArrayList<String>();
        // Example: a 400-character text gives size 153 and parts of 153, 153 and 94 characters. A
        // text of exactly 160 stays one part, and an empty text gives no parts.
        int size = message.length() > 160 ? 153 : 160;
        for (int start = 0; start < message.length(); start += size) {
            // Math.min stops the last part at the end of the text instead of running past it.
            parts.add(message.substring(start, Math.min(message.length(), start + size)));
        }
        SmsManager.getDefault().sendMultipartTextMessage(number, null, parts, null, null);
        logger.writeLog(this, "GuardSettingsActivity recommendation sent to " + number);
    }
}
