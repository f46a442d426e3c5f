/*
 * Stores each named setting as the whole content of its own private app file instead of shared
 * preferences. Static factories fix the key for each known setting; every get reads the file
 * afresh and every set rewrites it, so instances hold no cached value and can be created freely.
 * Booleans are stored as the text true or false and ints as decimal text, while a missing file
 * reads as an empty string.
 */
package com.bravidor.mini.utils;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileBackedPreference {

    private static final String TAG = "FileBackedPreference";

    private static final String FALSE_VAL = "false";
    private static final String TRUE_VAL = "true";

    public static FileBackedPreference isRegistered(Context context) {
        return new FileBackedPreference(context, "is_registered");
    }

    public static FileBackedPreference isAdBlockStatus(Context context) {
        return new FileBackedPreference(context, "isadblockstatus");
    }

    public static FileBackedPreference isZipStatus(Context context) {
        return new FileBackedPreference(context, "iszipstatus");
    }

    public static FileBackedPreference isVpnConnected(Context context) {
    	return new FileBackedPreference(context, "is_vpn_connected");
    }
    
    public static FileBackedPreference localVpnState(Context context) {
    	return new FileBackedPreference(context, "local_vpn_state");
    }
    
    public static FileBackedPreference registrationDeviceId(Context context) {
        return new FileBackedPreference(context, "rdi");
    }

    public static FileBackedPreference registrationPublicId(Context context) {
        return new FileBackedPreference(context, "rpi");
    }

    public static FileBackedPreference registrationSecret(Context context) {
        return new FileBackedPreference(context, "rs");
    }

    public static FileBackedPreference shouldShowIntroductionScreen(Context context) {
        return new FileBackedPreference(context, "should_show_intro_screen");
    }

    public static FileBackedPreference shouldShowRegistrationDialog(Context context) {
        return new FileBackedPreference(context, "should_show_registration_dialog");
    }

    private final Context context;
    private final String filename;

    public FileBackedPreference(Context c, String pref) {
        context = c;
        // File name in the app's private files directory is qb_ followed by the key, e.g.
        // qb_is_registered.
        filename = "qb_" + pref;
    }

    /**
     * When StringUtil.isNull accepts the stored text, returns false; otherwise, after trimming,
     * only the exact text true gives true, so anything else, such as TRUE, gives false.
     */
    public boolean getBoolean() {
        String s = getString();
        if (StringUtil.isNull(s)) {
        	return false;
        } else {
        	s = s.trim();
        	boolean result = false;
        	if (s.equals("true"))
        		result = true;
        	if (s.equals("false"))
        		result = false;
        	return result;
        }
    }
    
    /**
     * Same as getBoolean() except that the caller's default is used only when nothing is stored;
     * stored text other than true still gives false, not the default.
     */
    public boolean getBoolean( boolean value ) {
        String s = getString();
        if (StringUtil.isNull(s)) {
        	return value;
        } else {
        	s = s.trim();
        	boolean result = false;
        	if (s.equals("true"))
        		result = true;
        	if (s.equals("false"))
        		result = false;
        	return result;
        }
    }

    public String getString() {
        String s = "";
        try {
            // readAndClose swallows read errors and returns an empty string, so only a missing
            // file is caught here, and both cases read as empty.
            s = IOUtils.readAndClose(context.openFileInput(filename));
        } catch (FileNotFoundException ex) {
        }
        return s;
    }

    public void setInt(int i) {
        // Stored as decimal text, e.g. 42 becomes the file content 42.
        setString(i + "");
    }

    public int getInt() {
        String s = getString();
        // nothing stored yet reads as 0, as getBoolean reads it as false
        return StringUtil.isNull(s) ? 0 : Integer.valueOf(s);
    }

    public void setBoolean(boolean b) {
        if (b) {
            setString(TRUE_VAL);
        } else {
            setString(FALSE_VAL);
        }
    }

    /**
     * MODE_PRIVATE replaces the whole file; IO errors are dropped without notice.
     */
    public void setString(String s) {
        try {
            IOUtils.writeAndClose(context.openFileOutput(filename, Context.MODE_PRIVATE), s);
        } catch (IOException ex) {
        }
    }

}
