package com.pribevex.mguard;

import com.google.android.gms.location.LocationServices;

class RemoveLocationUpdatesTask implements Runnable {

    final LocationReaderActivity activity;

    RemoveLocationUpdatesTask(LocationReaderActivity activity){
        this.activity = activity;
    }

    @Override
    public void run(){
        // The activity is the listener being removed. apiClient must be connected for this call.
        LocationServices.FusedLocationApi.removeLocationUpdates(activity.apiClient, activity);
    }
}
