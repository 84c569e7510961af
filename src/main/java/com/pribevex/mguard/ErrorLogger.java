package com.pribevex.mguard;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Appends timestamped lines to one text file per device, platform level and day, in the app's
 * private files directory.
 */
public class ErrorLogger {
    
    Context context;
    ContextWrapper contextWrapper;
    final String tag = "ErrorLogger";

    private String capitalizeFirst (String s){
        if (s == null || s.length() == 0)
            return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first)){
            return s;
        }
        else{
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getDeviceName(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Some devices already start the model with the maker's name. For maker "A" and model "A
        // 5" the name is "A 5", not "A A 5".
        if (model.startsWith(manufacturer)){
            return capitalizeFirst(model);
        }
        else{
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Synchronized so that, on this logger instance, the message line and the stack trace line
     * stay next to each other.
     */
    public synchronized void logException(Context context, Exception e){
        writeLog(context, e.getMessage());
        writeLog(context, Arrays.toString(e.getStackTrace()));
    }

    /**
     * Each call opens, appends to and closes the file. The name is built as "<device> v.<sdk>
     * <yyMMdd>.txt", so a new file starts each day.
     */
    public synchronized void writeLog(Context context, String message){
        File file = getLogFile(context);
        Log.v(tag, "Writing to file " + file.getAbsolutePath());

        try (BufferedWriter out = new BufferedWriter(new FileWriter(file, true))) {
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            // The newline comes before the entry, so the file starts with an empty line. An
            // IOException is only printed and never reaches the caller.
            out.write("\n" + dateFormat.format(new Date()) + "  " + message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The day's log file of this device.
     */
    public File getLogFile(Context context){
        this.context = context;
        contextWrapper = new ContextWrapper(context);

        DateFormat df = new SimpleDateFormat("yyMMdd");
        String date = df.format(new Date());

        int version = Build.VERSION.SDK_INT;
        String fileName = this.getDeviceName() + " v." + version + " " + date + ".txt";

        return new File(contextWrapper.getFilesDir() + "/" + fileName);
    }
}
