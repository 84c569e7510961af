package com.pribevex.mguard;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mguard.R;

import java.io.IOException;

class SendClickListener implements View.OnClickListener {

    final InfoCollectDialog dialog;

    SendClickListener(InfoCollectDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // When a location is required but still unknown, it is read first, and the fields are
        // checked only on a later click.
        if (dialog.checkLocation && !dialog.locationKnown){
            // read the location once before the info can be sent
            Intent i = new Intent(dialog, LocationReaderActivity.class);
            i.putExtra("only GPS", false);
            i.putExtra("communicate", true);
            i.putExtra("one time", true);
            // The result returns to the dialog with request code 1.
            dialog.startActivityForResult(i, 1);
        }
        else{
            Log.d("HEYA!", "button clicked");
            dialog.logger.writeLog(dialog, "InfoCollectDialog send button clicked");
            dialog.readFields();
            // Checks run in order, and only the first failing field is warned about.
            if (dialog.firstName == null) {
                Toast.makeText(dialog, R.string.first_name_warning, Toast.LENGTH_SHORT).show();
            } else if (dialog.lastName == null) {
                Toast.makeText(dialog, R.string.last_name_warning, Toast.LENGTH_SHORT).show();
            }
            else if(dialog.phoneNumber == null || dialog.phoneNumber.length() == 1 || !dialog.phoneNumber.startsWith("+")) {
                Toast.makeText(dialog, R.string.phone_number_warning, Toast.LENGTH_LONG).show();
            }
            else if(!dialog.emailValid){
                Toast.makeText(dialog, R.string.email_warning, Toast.LENGTH_SHORT).show();
            }
            else{
                dialog.preparePersonalInfo();
                dialog.logger.writeLog(dialog, "InfoCollectDialog requested to send personal info mail");
                // A failure writing the file is reported but does not stop the flow. Settings
                // still opens and the dialog finishes with RESULT_OK.
                try{
                    dialog.writePersonalInfoFile();
                }
                catch (NullPointerException | IOException e){
                    Toast.makeText(dialog, dialog.getResources().getString(R.string.error_personal_file) + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    Log.e("InfoCollectDialog", "error writing personal info file:" + e.getMessage());
                    dialog.logger.logException(dialog, e);
                    e.printStackTrace();
                }
                Intent intent = new Intent(dialog, GuardSettingsActivity.class);
                // NO_USER_ACTION keeps this switch from counting as the user leaving the dialog.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                dialog.startActivity(intent);
                Intent returnIntent = new Intent();
                dialog.setResult(Activity.RESULT_OK, returnIntent);
                dialog.finish();
            }
        }
    }
}
