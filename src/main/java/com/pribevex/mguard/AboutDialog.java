package com.pribevex.mguard;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.mguard.R;

public class AboutDialog {

    /**
     * Returns a new dialog on each call, and the caller must show it.
     */
    public static AlertDialog createAboutDialog(Context context){

        TextView message = new TextView(context);
        final SpannableString s =
                new SpannableString(context.getText(R.string.about_message));
        // ALL marks web, email, phone and map addresses. The movement method below is what makes
        // tapping them open the link.
        Linkify.addLinks(s, Linkify.ALL);
        message.setText(s);
        message.setMovementMethod(LinkMovementMethod.getInstance());

        return new AlertDialog.Builder(context)
                .setTitle(R.string.about_title)
                .setCancelable(true)
                .setView(message)
                .create();
    }

}
