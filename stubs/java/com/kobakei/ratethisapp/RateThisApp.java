/*
 * Stand-in for the RateThisApp library (com.kobakei.ratethisapp), which no registry serves.
 * Only the members MainActivity calls: a configurable "rate this app" dialog whose three
 * buttons report to the callback. The app counts its own launches, so onCreate keeps nothing.
 */
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class RateThisApp {

    private static Config config = new Config();
    private static Callback callback;

    /**
     * An empty body in this stub: the library's onCreate records the install date and counts
     * launches, and it uses that count to decide when the dialog is due.
     */
    public static void onCreate(Context context) {
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    public static void showRateDialog(Context context, int themeId) {
        new AlertDialog.Builder(context, themeId)
                .setTitle(config.title)
                .setMessage(config.message)
                .setCancelable(false)
                .setPositiveButton(config.yesButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This stub only reports the click; the library's Yes button also opens
                        // the app's store page and opts out of further prompts.
                        if (callback != null) callback.onYesClicked();
                    }
                })
                .setNegativeButton(config.noButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onNoClicked();
                    }
                })
                .setNeutralButton(config.cancelButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onCancelClicked();
                    }
                })
                .show();
    }

    public static class Config {
        private int title;
        private int message;
        private int yesButtonText;
        private int noButtonText;
        private int cancelButtonText;

        public void setTitle(int title) {
            this.title = title;
        }

        public void setMessage(int message) {
            this.message = message;
        }

        public void setYesButtonText(int yesButtonText) {
            this.yesButtonText = yesButtonText;
        }

        public void setNoButtonText(int noButtonText) {
            this.noButtonText = noButtonText;
        }

        public void setCancelButtonText(int cancelButtonText) {
            this.cancelButtonText = cancelButtonText;
        }
    }

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }
}
