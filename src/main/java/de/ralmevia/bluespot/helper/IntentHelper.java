/*
 * Starts activities and share choosers for the app's screens. Every gotoIntent overload funnels
 * into the five-argument one. That method hops onto the UI thread, closes the progress dialog,
 * copies the BluespotContext state into the intent, and starts the target for a result.
 * gotoRootIntent reuses it with task-clearing flags, while share builds a plain-text send intent.
 */
package de.ralmevia.bluespot.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.context.BluespotContext;

/**
 * Helper class for intents
 */
public class IntentHelper {

    private static final String TAG = IntentHelper.class.getSimpleName();

    public static void gotoIntent(final Activity context,
                                  final BluespotContext bluespotContext,
                                  final Class<?> activityClass,
                                  final Bundle extras) {
        // A flag value of 0 means no flags, because only positive values are applied below.
        gotoIntent(context, bluespotContext, activityClass, extras, 0);
    }

    public static void gotoIntent(final Activity context,
                                  final BluespotContext bluespotContext,
                                  final Class<?> activityClass) {
        gotoIntent(context, bluespotContext, activityClass, null, 0);
    }

    public static void gotoIntent(final Activity context,
                                  final BluespotContext bluespotContext,
                                  final Class<?> activityClass,
                                  final Bundle extras,
                                  final int intentFlags) {
        Log.d(TAG,"Starting new activity " + activityClass.getSimpleName());

        // Hiding the dialog and starting the activity both happen inside this runnable, so callers
        // on background threads can use this method.
        bluespotContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // close Progress Dialog
                bluespotContext.getProgressDialogHelper().hideProgressDialog(context);

                // handle Intent
                Intent redirect = new Intent(context, activityClass);

                // put context (with city information) into intent
                Bundle contextBundle = new Bundle();
                // The context state is added before the optional extras, so an extra using the
                // same key replaces the saved state value.
                bluespotContext.saveStateTo(contextBundle);
                redirect.putExtras(contextBundle);

                // add optional extras to intent
                if(extras != null)
                    redirect.putExtras(extras);

                // add optional flag to intent
                if (intentFlags > 0)
                    redirect.setFlags(intentFlags);

                // go to new intent
                context.startActivityForResult(redirect, 0);
            }
        });
    }

    /**
     * Starts the target as the new root of the task, which clears the calling screen.
     */
    public static void gotoRootIntent(final Activity context,
                                      final BluespotContext bluespotContext,
                                      final Class<?> activityClass) {
        // Both flags together are positive, so the guard above lets them through to setFlags.
        gotoIntent(context, bluespotContext, activityClass, null,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Offers the text to the apps that can send it.
     */
    public static void share(final Activity context, final String subject, final String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The subject serves both as the chooser title and as the subject extra.
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
