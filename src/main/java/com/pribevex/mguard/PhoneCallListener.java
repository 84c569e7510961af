/*
 * Reacts to phone call state changes by keeping the application-wide call-in-progress and
 * emergency flags in step and by switching the speakerphone. When a call goes off hook while the
 * emergency flag is set, which PowerTriggerTask sets before opening MainActivity, it switches
 * audio to in-call mode with the speaker on. When the phone returns to idle it clears both flags
 * and restores normal audio with the speaker off, so the next ordinary call does not start on
 * speaker.
 */
package com.pribevex.mguard;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class PhoneCallListener extends PhoneStateListener
{
	final private String tag = "PhoneCallListener";
	private ErrorLogger logger = new ErrorLogger();
	private AudioManager audioManager;
	private Context context;

	public PhoneCallListener(Context context)
	{
		this.context = context;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		super.onCallStateChanged(state, incomingNumber);
		Toast toast;
		Log.d(tag, "Call state changed to " + Integer.toString(state));
		logger.writeLog(context, "PhoneCallListener call state changed to state " + Integer.toString(state));
		// Fetched on every state change rather than kept from the constructor.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		toast = new Toast(context);

		switch (state)
		{
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d(tag, "No phonecall or phonecall finished, setting callInProgess and isEmergency to false");
				logger.writeLog(context, "PhoneCallListener No phonecall or phonecall finished");
				((MGuardApplication)context.getApplicationContext()).setCallInProgress(false);
				Log.d(tag, "call in progress set to " + Boolean.toString(((MGuardApplication)context.getApplicationContext()).isCallInProgress()));
				toast.cancel();
				// Audio is reset on each idle state, including after calls that never turned the
				// speaker on.
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(false);
				((MGuardApplication)context.getApplicationContext()).setEmergency(false);
				Log.d(tag, "is emergency set to " + Boolean.toString(((MGuardApplication)context.getApplicationContext()).isCallInProgress()));
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(tag, "Telephony manager says 'Phonecall started'");
				logger.writeLog(context, "PhoneCallListener phonecall started...");
				((MGuardApplication)context.getApplicationContext()).setCallInProgress(true);
				Log.d(tag,"call in progress set to " + Boolean.toString(((MGuardApplication)context.getApplicationContext()).isCallInProgress()));
				boolean isEmergency = ((MGuardApplication)context.getApplicationContext()).isEmergency();
				Log.d(tag,"is emergency read as " + String.valueOf(isEmergency));
				// Only calls begun while the emergency flag is set get the speaker; any other
				// off-hook call just marks a call as in progress.
				if (isEmergency)
				{
					logger.writeLog(context, "PhoneCallListener panic button number, turning on loudspeaker in 0,5s");
					//delay of 0.5s
					try
					{
						// Blocks the thread delivering this callback for 500 ms before the audio
						// mode changes.
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						logger.logException(context,e);
					}
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(true);
				}
				break;
			// Ringing changes no flag and no audio setting.
			case TelephonyManager.CALL_STATE_RINGING:
				break;
		}
	}

}
