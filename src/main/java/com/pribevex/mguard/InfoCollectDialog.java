package com.pribevex.mguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;

import com.mguard.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Collects the user's name, phone number and e-mail, keeps them in the personal file and mails them
 * for the registration. On the first registration ("necessary") the location is read first.
 */
public class InfoCollectDialog extends Activity {

    ErrorLogger logger = new ErrorLogger();
    boolean checkLocation;
    boolean locationKnown;
    String firstName;
    String lastName;
    String phoneNumber;
    String email;
    boolean emailValid;
    String personalInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_collect_dialog);
        checkLocation = getIntent().getBooleanExtra("necessary", false);
        logger.writeLog(this, "InfoCollectDialog onCreate, location needed: " + checkLocation);
        findViewById(R.id.send).setOnClickListener(new SendClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) locationKnown = true;
    }

    private String readField(int id) {
        String text = ((EditText) findViewById(id)).getText().toString();
        return text.isEmpty() ? null : text;
    }

    void readFields() {
        firstName = readField(R.id.first_name);
        lastName = readField(R.id.last_name);
        phoneNumber = readField(R.id.phone_number);
        email = readField(R.id.email);
        emailValid = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The mail text, in the "KEY = value" lines of the personal file, and the mail sent with it.
     */
    void preparePersonalInfo() {
        personalInfo = "FIRST NAME = " + firstName + "\nLAST NAME = " + lastName
                + "\nPHONE NUMBER = " + phoneNumber + "\nE-MAIL = " + email + "\n";
        new Thread(new SendMailTask(this)).start();
    }

    void writePersonalInfoFile() throws IOException {
        FileOutputStream out = openFileOutput("mGuardPersonalFile.txt", MODE_PRIVATE);
        try {
            out.write(personalInfo.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
