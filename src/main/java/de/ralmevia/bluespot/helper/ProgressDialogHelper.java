/*
 * Shows and hides a progress dialog and a one-at-a-time "no connection" alert. The Handler is
 * bound to the thread that builds the helper. Every show and hide is posted to that Handler, so
 * callers on any thread get their dialog work run in posting order. The progressDialog field is
 * read and written only inside those posted runnables, and the no-connection flag blocks duplicate
 * alerts until the user confirms.
 */
package de.ralmevia.bluespot.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;

public class ProgressDialogHelper {
    private static final String TAG = ProgressDialogHelper.class.getSimpleName();

    public interface DialogDissmisedListener {
        void OnDialogDissmised();
    }

    private final Context context;
    private final Handler handler;

    private ProgressDialog progressDialog = null;
    private boolean isNoConnectionDialogAlreadyShown = false;

    public ProgressDialogHelper(Context context) {
        this.context = context;
        // new Handler() uses the current thread's Looper, so the helper must be constructed on a
        // thread that has one, usually the main thread.
        this.handler = new Handler();
    }

    public void showProgressDialog() {
        showProgressDialog(false);
    }

    public void showProgressDialog(String title, String text) {
        showProgressDialog(false, null, title, text);
    }

    public void showProgressDialog(boolean isCancelable) {
        showProgressDialog(isCancelable, null);
    }

    public void showProgressDialog(final boolean isCancelable, final Context context) {
        // The default title and text always come from the helper's own context, even when another
        // context is passed for the dialog.
        showProgressDialog(isCancelable, context, this.context.getString(R.string.loading_title), this.context.getString(R.string.loading_text));
    }

    /**
     * Show a Progress Dialog
     * @param isCancelable If this dialog is cancelable ?
     * @param context Which context to use to create the progress dialog. Leave null for default context.
     * @param title The dialog title
     * @param text The dialog message
     */
    public void showProgressDialog(final boolean isCancelable, final Context context, final String title, final String text) {
        // A null context falls back to the one given to the constructor.
        final Context finalContext = context == null ? this.context : context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(finalContext, title, text, false, isCancelable);
            }
        });
    }

    public void hideProgressDialog() {
        hideProgressDialog(null);
    }

    public void hideProgressDialog(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The null check covers a hide posted before any show ran, or a second hide after
                // the field was cleared.
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.hide();
                    progressDialog.dismiss();
                }
                // The field is cleared even when the dialog was not showing, so the next show
                // starts fresh.
                progressDialog = null;
            }
        });
    }

    public  void showNoConnectionDialog(){
        showNoConnectionDialog(null);
    }

    public  void showNoConnectionDialog(final DialogDissmisedListener listener){
        // The flag is set before posting, so calls arriving before the alert appears are ignored
        // instead of queuing a second alert.
        if(!isNoConnectionDialogAlreadyShown) {
            isNoConnectionDialogAlreadyShown = true;
            Log.d(TAG, "Showing no connection dialog");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This posts another runnable, so the progress dialog is hidden only after
                    // this one has built and shown the alert.
                    hideProgressDialog();

                    // Setting cancelable to false leaves the OK button as the only way to close
                    // the alert, which is also the only place the flag is reset.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false).setTitle(R.string.no_connection_title).setMessage(R.string.no_connection_message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            isNoConnectionDialogAlreadyShown = false;
                            if (listener != null) listener.OnDialogDissmised();
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }
}
