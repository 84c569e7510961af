package com.pribevex.mguard;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Holds the app's one phone book and the call flags, and registers the power-button receiver and
 * the call-state listener, which only work when registered at run time.
 */
public class MGuardApplication extends Application {

    private PhoneBookManager personalData;
    private boolean callInProgress;
    private boolean emergency;

    @Override
    public void onCreate() {
        super.onCreate();
        personalData = new PhoneBookManager(this);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new PowerTriggerReceiver(), screenFilter);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                .listen(new PhoneCallListener(this), PhoneStateListener.LISTEN_CALL_STATE);
    }

    public PhoneBookManager getPersonalData() {
        return personalData;
    }

    public boolean isCallInProgress() {
        return callInProgress;
    }

    public void setCallInProgress(boolean callInProgress) {
        this.callInProgress = callInProgress;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public void setEmergency(boolean emergency) {
        this.emergency = emergency;
    }
}
