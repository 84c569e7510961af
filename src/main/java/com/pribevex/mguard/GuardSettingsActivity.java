package com.pribevex.mguard;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.mguard.R;

/**
 * The settings screen: about, change info, panic number, location reset and recommendation by SMS.
 */
public class GuardSettingsActivity extends Activity {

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
     * A text longer than one SMS goes in parts.
     */
    void sendRecommendation(String number, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(message), null, null);
        logger.writeLog(this, "GuardSettingsActivity recommendation sent to " + number);
    }
}
