/*
 * Shows the selected city's installed offline package and lets the user update or delete it,
 * following an install through local broadcasts. Each resume resets the screen to the button bar
 * and fills the version and size fields through setValues. It also registers
 * mInstallUpdatesReceiver, which onPause removes, so install broadcasts only reach this screen
 * while it is in the foreground. Update hands the selected city to handleInstallOfflinePackage on
 * a background runner. Delete goes through a confirmation dialog whose positive button removes the
 * package off the UI thread and then closes the screen.
 */
package de.ralmevia.bluespot.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.helper.StorageHelper;
import de.ralmevia.bluespot.widgets.BluespotHeaderbar;

public class OfflineManageActivity extends BluespotActivity {

    private static final String TAG = OfflineManageActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_manage);
        ((BluespotHeaderbar) findViewById(R.id.headerbar)).setTitle(getBluespotContext().getSelectedCity().name);
        ((Button) findViewById(R.id.offline_update)).setTypeface(getBluespotContext().getDefaultTypeface());
        ((Button) findViewById(R.id.offline_delete)).setTypeface(getBluespotContext().getDefaultTypeface());
        ((TextView) findViewById(R.id.offline_info_headline)).setTypeface(getBluespotContext().getDefaultTypeface());
        ((TextView) findViewById(R.id.offline_info_version_label)).setTypeface(getBluespotContext()
                .getDefaultTypeface());
        ((TextView) findViewById(R.id.offline_info_size_label)).setTypeface(getBluespotContext().getDefaultTypeface());
        ((TextView) findViewById(R.id.offline_update_headline)).setTypeface(getBluespotContext().getDefaultTypeface());
        ((TextView) findViewById(R.id.offline_update_version_label)).setTypeface(getBluespotContext()
                .getDefaultTypeface());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume starts from the idle layout, progress hidden and buttons shown, because the
        // receiver is not registered while paused and a SUCCESS or FAILURE sent in that time never
        // arrives here.
        findViewById(R.id.download).setVisibility(View.GONE);
        findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
        setValues();

        LocalBroadcastManager.getInstance(this).registerReceiver(mInstallUpdatesReceiver, new IntentFilter(
                                                                         "de.ralmevia.bluespot.INSTALL_UPDATES"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume so the receiver never updates views of a screen
        // that is no longer in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInstallUpdatesReceiver);
    }

    /**
     * Listens for "de.ralmevia.bluespot.INSTALL_UPDATES" broadcasts whose BROADCAST_KEY_TYPE is
     * PROGRESS, SUCCESS or FAILURE; any other type is ignored.
     */
    private BroadcastReceiver mInstallUpdatesReceiver = new BroadcastReceiver() {

        private static final String TAG = "bluespot.OfflineManageActivity.mInstallUpdatesReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("BROADCAST_KEY_TYPE");
            // A missing id becomes 0L; only the progress path compares it with the selected city,
            // while success and failure ignore it.
            Long cityId = intent.getLongExtra("BROADCAST_KEY_ID", 0L);

            if ("PROGRESS".equals(type)) {
                // Missing arguments default to 100 of 100, which reads as a full bar.
                Integer progressCurrent = intent.getIntExtra("BROADCAST_KEY_ARG1", 100);
                Integer progressMax = intent.getIntExtra("BROADCAST_KEY_ARG2", 100);

                onInstallProgress(cityId, progressCurrent, progressMax);
            } else if ("SUCCESS".equals(type)) {
                onInstallSuccess(cityId);
            } else if ("FAILURE".equals(type)) {
                onInstallFailure(cityId);
            }
        }

        private void onInstallProgress(Long cityId, int current, int max) {
            // Progress for a city other than the one shown is logged and dropped, so a download
            // running for another city cannot drive this bar.
            if (!getBluespotContext().getSelectedCity().id.equals(cityId)) {
                Log.d(TAG, "Ignoring update because given cityId=" + cityId + " doesn't match selectedCity.id="
                      + getBluespotContext().getSelectedCity().id);
            } else {
                Log.d(TAG, "onInstallProgress with " + current + "/" + max);

                runOnUiThread(new Runnable() {
                    public void run() {
                        OfflineManageActivity.this.findViewById(R.id.download).setVisibility(View.VISIBLE);
                        OfflineManageActivity.this.findViewById(R.id.button_bar).setVisibility(View.GONE);
                        ProgressBar progressBar = (ProgressBar) OfflineManageActivity.this.findViewById(
                                R.id.progressbar);
                        if (null != progressBar) {
                            // Integer percentage, for example current 37 and max 200 gives 3700 /
                            // 200 = 18; max must be nonzero because integer division by zero
                            // throws.
                            int progress = current * 100 / max;
                            // The bar only moves forward: a value not above the shown one, a
                            // current beyond max or a negative result is dropped, so with the bar
                            // at 40 a late broadcast giving 35 changes nothing.
                            if ((progress > progressBar.getProgress()) && (current <= max) && (progress >= 0)) {
                                progressBar.setProgress(progress);
                            }
                        }
                    }
                });
            }
        }

        // Returns to the button bar and re-reads the installed version, so setValues can hide the
        // update section once the package is no longer outdated.
        private void onInstallSuccess(Long cityId) {
            Log.d(TAG, "onInstallSuccess");
            findViewById(R.id.download).setVisibility(View.GONE);
            findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
            setValues();
        }

        private void onInstallFailure(Long cityId) {
            Log.d(TAG, "onInstallFailure");
            findViewById(R.id.download).setVisibility(View.GONE);
            findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
            // A failed install closes the screen instead of leaving it showing the old values.
            finish();
        }
    };

    /**
     * Fills the screen from two sources: the installed version comes from StorageHelper, while the
     * size and the offered version come from the selected city's offline descriptor.
     */
    private void setValues() {
        StorageHelper helper = new StorageHelper(this, getBluespotContext().getSelectedCity().id);

        // The update button is enabled and its section shown only while StorageHelper reports the
        // installed package outdated against offline.versionNumber; otherwise both are disabled
        // and hidden.
        if (helper.isOfflineVersionOutdated(getBluespotContext().getSelectedCity().id,
                getBluespotContext().getSelectedCity().offline.versionNumber)) {
            findViewById(R.id.offline_update).setEnabled(true);
            findViewById(R.id.offline_update_wrap).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.offline_update).setEnabled(false);
            findViewById(R.id.offline_update_wrap).setVisibility(View.GONE);
        }

        TextView version = (TextView) findViewById(R.id.offline_info_version_value);
        version.setTypeface(getBluespotContext().getDefaultTypeface());
        version.setText(helper.getOfflineVersion(getBluespotContext().getSelectedCity().id).toString());

        TextView size = (TextView) findViewById(R.id.offline_info_size_value);
        size.setTypeface(getBluespotContext().getDefaultTypeface());
        // The size text is the entry of filesSizes under the key DataHandlerOnlineBase supplies.
        size.setText(getBluespotContext().getSelectedCity().offline.filesSizes.get(DataHandlerOnlineBase
                                                                                           .getFilesizeKey()));

        TextView updateversion = (TextView) findViewById(R.id.offline_update_version_value);
        updateversion.setTypeface(getBluespotContext().getDefaultTypeface());
        updateversion.setText(Float.toString(getBluespotContext().getSelectedCity().offline.versionNumber));
    }

    /**
     * Runs the install for the currently selected city on the background runner so the UI thread
     * is not blocked.
     */
    public void onUpdateSelected(View v) {
        Log.d(TAG, "User selected: update online version");
        // Call the install method in background.
        getBluespotContext().runInBackground(new Runnable() {
            public void run() {
                handleInstallOfflinePackage(getBluespotContext().getSelectedCity());
            }
        });
    }

    public void onDeleteSelected(View v) {
        Log.d(TAG, "User selected: Delete offline version");
        // With the managed dialog API the activity calls onCreateDialog for this id on the first
        // request and reuses the built dialog afterwards.
        showDialog(R.id.dialog_offline_confirm_delete);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Log.d(TAG, "Called onCreateDialog");
        switch (id) {
            case R.id.dialog_offline_confirm_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.offline_delete_title)
                       .setMessage(R.string.offline_delete_message)
                       .setCancelable(true)
                       .setPositiveButton(R.string.offline_delete_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        Log.d(TAG, "User confirmed deleting of offline package for cityId="
                              + getBluespotContext().getSelectedCity().id);
                        // The helper is built on the UI thread and captured as final by the
                        // background task below.
                        final StorageHelper helper = new StorageHelper(OfflineManageActivity.this,
                                getBluespotContext().getSelectedCity().id);
                        dialogInterface.dismiss();
                        // The progress dialog stays up while the package is deleted on the
                        // background thread, and is hidden before the screen closes.
                        getBluespotContext().getProgressDialogHelper().showProgressDialog(false);
                        getBluespotContext().runInBackground(new Runnable() {
                            public void run() {
                                // Success and failure are only logged; in both cases the progress
                                // dialog is hidden and the screen closes.
                                if (helper.deleteOfflinePackage(getBluespotContext().getSelectedCity().id)) {
                                    Log.d(TAG, "Offline package for cityId=" + getBluespotContext().getSelectedCity().id
                                          + " deleted successfully");
                                } else {
                                    Log.e(TAG, "Offline package for cityId=" + getBluespotContext().getSelectedCity().id
                                          + " could not be deleted");
                                }

                                getBluespotContext().getProgressDialogHelper().hideProgressDialog();
                                finish();
                            }
                        });
                    }
                }).setNegativeButton(R.string.offline_delete_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.dismiss();
                    }
                });
                return builder.create();
            default:
                // Any other id falls back to the Activity default.
                return super.onCreateDialog(id, bundle);
        }
    }
}
