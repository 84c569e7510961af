package com.pribevex.mguard;

import android.os.Looper;
import android.util.Log;

class SendMailTask implements Runnable {

    final InfoCollectDialog dialog;

    SendMailTask(InfoCollectDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Lets the failure Toast in sendPersonalInfoMail be created on this worker thread. prepare
        // throws if the thread already has a Looper.
        Looper.prepare();
        Log.e("New thread started now", "trying to send email via gmail");
        // the thread is run in order for the mail to be sent to the mguard mail client
        try {
            GMailSender sender = new GMailSender("sender@mail.example", System.getProperty("mguard.smtp.password"), dialog);
            // The comma in the recipient string makes it be parsed as a list.
            sender.sendPersonalInfoMail("mGuard User information", dialog.personalInfo, "sender@mail.example", "inbox@mail.example, support@mail.example");
        } catch (Exception e) {
            Log.e("SendMail", "SendMail error: " + e.getMessage(), e);
        }
    }
}
