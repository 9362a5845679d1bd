/*
 * Initializes the MiGlobalGameSdk with a stored app key when the plugin loads, and shows a rating
 * dialog whose chosen star count is kept for later reading. The key is static, so setAppKey must
 * run before loadPlugin, which passes the current key to the SDK. getSingleton builds one shared
 * instance through LXSystemPlugin. Both showDialog overloads go through procShowDialog, which
 * replaces any visible dialog and stores each rating change in _ratingStarValue for
 * getRatingStarValue. activityResult only acts on results carrying either of the two request codes
 * the dialog uses.
 */
package com.ralnovio.plugins.miui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.ralnovio.lxutil.LXSystemPlugin;
import com.lxutil.LXBasePlugin;
import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.ui.RatingDialogBuilder;

public class UnityRateUSPlugin extends LXBasePlugin{
    /**
     * Shared by all instances and read only in loadPlugin, so changing it after loading does not
     * reach the SDK.
     */
    private static String _appKey = "YOUR_APP_KEY";
    /**
     * Created on the first getSingleton call and returned by every later one.
     */
    private static UnityRateUSPlugin _singleton = null;
    /**
     * Holds the dialog that was last built; it becomes null when Close is pressed or when a
     * visible dialog is replaced.
     */
    private Dialog _ratingDialog;
    /**
     * Stays 5 until the dialog's rating listener reports a value, then holds the latest rating.
     */
    private int _ratingStarValue = 5;

    /**
     * 5001 is handed to the dialog builder, and 5002 goes with the Feedback option's jump to the
     * feedback screen; activityResult accepts both.
     */
    public static final int FEEDBACK_NONE_REQUEST_CODE = 5001;
    public static final int FEEDBACK_USER_REQUEST_CODE = 5002;


    public static UnityRateUSPlugin getSingleton() {
        if(_singleton==null) {
            // The instance comes from LXSystemPlugin's factory, not from calling the constructor
            // directly.
            _singleton = LXSystemPlugin.getSingleton().makePluginObject(UnityRateUSPlugin.class);
        }
        return _singleton;
    }

    public static void setAppKey(String appKey) {
        _appKey = appKey;
    }

    //--------------
    // Constructor
    //--------------
    public UnityRateUSPlugin(String pluginName, Context context) {
        super(pluginName, context);
    }

    //-------------------------------------
    // Get the Rating value from user's evaluation
    //-------------------------------------
    public int getRatingStarValue() {
        return _ratingStarValue;
    }

    //----------
    // LOAD
    //----------
    @Override
    public boolean loadPlugin() {
        // If the base load fails, the SDK is never initialized.
        if(!super.loadPlugin()) {
            return false;
        }
        Log.println(Log.INFO, "LXUTIL", "<Module> Loading plugin : " + this.getPluginName());

        MiGlobalGameSdk.init(_appKey);
        Log.println(Log.INFO, "LXUTIL", "<Module> (" + this.getPluginName() + ") : key (" + _appKey + ")");
        return true;
    }

    //-------------------------
    // Show the Rate US Dialog
    //-------------------------
    public void showDialog(String title) {
        // Passes empty content, so both overloads build the same dialog.
        procShowDialog(title, "");
    }

    public void showDialog(String title, String content) {
        procShowDialog(title, content);
    }

    private void  procShowDialog(String title, String content) {
        // Dismissing a visible dialog first keeps at most one rating dialog on screen.
        if (_ratingDialog != null && _ratingDialog.isShowing()) {
            _ratingDialog.dismiss();
            _ratingDialog = null;
        }

        // _context must be an Activity, or this cast throws ClassCastException; the rating
        // listener below overwrites _ratingStarValue on each change.
        _ratingDialog = new RatingDialogBuilder((Activity)_context)
                .setCancelable(false)
                .setTitle(title)
                .setContent(content)
                .setFirstOptionTitle("Feedback")
                .setSecondOptionTitle("Close")
                .hideFirstOption()
                .setFirstOptionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts feedback under request code 5002, so its result returns through
                        // activityResult.
                        RatingDialogBuilder.jumpToFeedback((Activity)_context, FEEDBACK_USER_REQUEST_CODE);
                    }
                })
                .setSecondOptionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the field after dismissing means the next show builds a fresh
                        // dialog.
                        _ratingDialog.dismiss();
                        _ratingDialog = null;
                    }
                })
                .setRatingListener(rating -> _ratingStarValue = rating)
                .setRequestCode(FEEDBACK_NONE_REQUEST_CODE)
                .show();
    }

    //------------------
    // Activity Result
    //------------------
    @Override
    public void activityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.activityResult(requestCode, resultCode, intent);
        // Only RESULT_OK with one of the two dialog codes is handled here; every other result is
        // left to the base class.
        if ((requestCode == FEEDBACK_NONE_REQUEST_CODE || requestCode == FEEDBACK_USER_REQUEST_CODE) && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String feedbackContent = intent.getStringExtra("content");
                String contactWay = intent.getStringExtra("email");
            }
        }
    }
}
