/*
 * On each network broadcast it stores the application context in a static field and starts
 * ConnectionCheckTask on a new thread. The static helpers read that field, so onReceive must have
 * run before they are called. resendPersonalInfo returns unless the "need_registration" preference
 * is true; otherwise it reads the whole personal file and mails it through GMailSender.
 * sendLogFile mails the day's log file, and both take the SMTP password from the
 * "mguard.smtp.password" system property.
 */
package com.pribevex.mguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Enabled while a mail is pending. On a network change it checks the connection and sends what is
 * pending: the personal info while the user is not registered, and the day's log file.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    static ErrorLogger log = new ErrorLogger();
    /**
     * Null until the first broadcast arrives.
     */
    static Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is kept because the started thread goes on using it after
        // onReceive has returned.
        NetworkStateReceiver.context = context.getApplicationContext();
        log.writeLog(context, "NetworkStateReceiver network state changed");
        new Thread(new ConnectionCheckTask(NetworkStateReceiver.context)).start();
    }

    static void resendPersonalInfo() {
        // A missing preference reads as false, so nothing is resent unless the flag was stored as
        // true.
        if (!context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("need_registration", false)) return;
        log.writeLog(context, "NetworkStateReceiver resending personal info");
        try {
            FileInputStream in = context.openFileInput("mGuardPersonalFile.txt");
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            new GMailSender("sender@mail.example", System.getProperty("mguard.smtp.password"), context).sendPersonalInfoMail(
                    "mGuard User information", new String(data, "UTF-8"), "sender@mail.example",
                    "inbox@mail.example, support@mail.example");
        } catch (IOException e) {
            // A read or send error is only logged, and the flag is left as it was.
            log.logException(context, e);
        }
    }

    static void sendLogFile() {
        log.writeLog(context, "NetworkStateReceiver sending log file");
        new GMailSender("sender@mail.example", System.getProperty("mguard.smtp.password"), context).sendLogMail("mGuard log",
                "Log file of " + log.getDeviceName(), "sender@mail.example", "support@mail.example",
                log.getLogFile(context));
    }
}
