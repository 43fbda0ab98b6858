/*
 * Keeps the app's shared constants and a static current language, and manages a folder on external
 * storage that holds a settings file and a log file. create and createLog make the folder when it
 * is absent. writeDefaultSettings and writeLog then create their files and append to them through
 * writeInfo. The settings file holds a key=value line that readInfo returns whole and getWarnStyle
 * parses into a number, falling back to WARN_STYLE_COMMON. The language set through setCurLanguage
 * is read by MessageAdapter when the adapter is built.
 */
package com.pelvitix.battery.main.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Config {
    public static final int REQ_PERM_BLUETOOTH = 12000;
    public static final int REQ_AFTER_BLUETOOTH = 13000;
    public static final int REQ_PERM_EXTERNAL_STORAGE = 11000;

    public static final String SHARE_PREFERENCE = "mohen";
    public static final String VALUE_BATTERY_STYLE = "value_battery_style";
    public static final String VALUE_BATTERY_VOL = "value_battery_vol";
    public static final String VALUE_BATTERY_NO = "value_battery_no";
    public static final String VALUE_BATTERY_QUA = "value_battery_qua";

    public static final String WARN_MESSAGES_NUMBER = "warn_message_number";

    public static final String LOG_FILE = "log.txt";
    public static final String SET_FILE_NAME = "set.txt";
    /**
     * Computed once when the class loads; it ends with a slash so file names can be appended
     * directly.
     */
    public static final String SET_PATH = Environment.getExternalStorageDirectory().getPath() + "/battery/";

    public static final int GERMAN_CHOICE = 1;
    public static final int ENGLISH_CHOICE = 0;

    public static final int WARN_STYLE_COMMON = 0;
    public static final int WARN_STYLE_MANAGER = 1;

    /**
     * Stays English until setCurLanguage is called.
     */
    private static int curLanguage = ENGLISH_CHOICE;


    public static void create(){
        File path = new File(SET_PATH);
        Log.d("johnson","set path is " + path);

        if(!path.exists()) {
            path.mkdirs();
        }
        // Runs after the folder is made, since createNewFile throws when its folder is missing.
        writeDefaultSettings();

    }

    public static void createLog(){
        try {
            File path = new File(SET_PATH);
            Log.d("johnson","set path is " + path);

            if(!path.exists()) {
                path.mkdirs();
            }

            // create log file
            File file = new File(SET_PATH + LOG_FILE);
            if(!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeLog(String info){
        try {
            File  file = new File(SET_PATH + LOG_FILE);
            if(!file.exists()) {
                file.createNewFile();
            }
            writeInfo(file.getPath(), info);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeDefaultSettings(){
        try {
            File  file = new File(SET_PATH + SET_FILE_NAME);
            // The default line is written only when the file is new, so an existing setting is
            // never overwritten.
            if(!file.exists()) {
                file.createNewFile();
                writeInfo(file.getPath(), "WarnStyle=0");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the message to the file at filePath.
     */
    public static void writeInfo(String filePath, String message) throws IOException {
        BufferedWriter out = null;

        try {
            // The true flag opens the file for appending, and the message is written as given with
            // no line break added.
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(filePath, true)));
            out.write(message);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the buffered text to the file; errors while opening or writing are
            // printed rather than passed to the caller.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String readInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream stream = new FileInputStream(SET_PATH + SET_FILE_NAME);

            InputStreamReader reader  = new InputStreamReader(stream);
            BufferedReader bufferedReader  = new BufferedReader(reader);
            String line;
            while((line = bufferedReader.readLine())!= null){
                // Each line gets its newline back; a missing file gives an empty string, and a
                // read error returns the text read so far.
                sb.append(line+"\n");
            }
            stream.close();
        } catch (FileNotFoundException e) {
            Log.d("TestFile", "The File doesn't not exist.");
        } catch (IOException e) {
            Log.d("TestFile", e.getMessage());
        }
        return sb.toString();
    }

    public static int getWarnStyle(){
        String info = readInfo();
        int style = WARN_STYLE_COMMON;
        try {
            if(info.contains("=")){
                String[] strs = info.split("=");
                // For "WarnStyle=1\n" the split gives "WarnStyle" and "1\n", and trim leaves 1.
                // Text without "=", or text that splits into more than two parts, keeps the
                // default, and a value that is not a number is caught and also keeps it.
                if(strs.length == 2){
                    style = Integer.parseInt(strs[1].trim());
                }
            }
       }catch (Exception e){
           e.printStackTrace();
       }
        return style;
    }

    public static int getCurLanguage() {
        return curLanguage;
    }

    public static void setCurLanguage(int curLanguage) {
        Config.curLanguage = curLanguage;
    }


    public static void showToast(Context mContext, String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setText(msg);
        toast.show();
    }
}
