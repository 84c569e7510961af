package com.pribevex.mguard;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class ConnectionCheckTask implements Runnable {

    final Context context;

    ConnectionCheckTask(Context context){
        this.context = context;
    }

    @Override
    public void run() {
        Looper.prepare();
        Log.e("NetworkStateReceiver", "checking connection...");
        NetworkStateReceiver.log.writeLog(context,"NetworkStateReceiver New thread started now, checking connection...");
        try {
            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            // Only the connect timeout is set, so reads keep the default timeout.
            urlc.setConnectTimeout(1500);
            urlc.connect();
            // Only status 200 counts as online. Any other status skips both sends.
            if (urlc.getResponseCode() == 200) {
                // Pending personal info is resent before the log file.
                NetworkStateReceiver.resendPersonalInfo();
                NetworkStateReceiver.sendLogFile();
            }
            else{
                Log.e("NetworkStateReceiver", "Connection not made, not trying to send email");
                NetworkStateReceiver.log.writeLog(context,"NetworkStateReceiver Connection not made, not trying to send email");
            }
            urlc.disconnect();
        } catch (IOException e) {
            Log.e("NetworkStateReceiver", "Error checking internet connection", e);
            NetworkStateReceiver.log.logException(context, e);
        }
    }
}
