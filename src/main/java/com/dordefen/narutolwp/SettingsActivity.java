/*
 * Shows a settings screen made only of a dialog, whose spinner stores the wallpaper's wait time in
 * seconds under the key the wallpaper engine reads from the default shared preferences. onCreate
 * reads the saved value, selects the matching spinner entry, wires three buttons and shows a
 * dialog that cannot be cancelled. Each button dismisses the dialog and finishes the activity, and
 * every spinner selection writes its seconds at once.
 */
package com.dordefen.narutolwp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.airpush.android.Airpush;

public class SettingsActivity extends Activity {
    private Dialog settingsDialog;
    private Button moreWallpapersButton;
    private Button moreAppsButton;
    private Button closeButton;
    private Spinner waitTimeSpinner;
    private SharedPreferences.Editor edit;
    private int waitTimeInSeconds;
    private Airpush airpush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edit = prefs.edit();
        // A missing value reads as 10 and selects the second entry; a saved value the switch has
        // no case for, such as 1, leaves the spinner on its default entry.
        waitTimeInSeconds  = prefs.getInt("waitTimeInSeconds", 10);

        // initialize the dialog for settings
        settingsDialog = new Dialog(this);

        // remove the dialog's title bar
        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // All views live in the dialog's layout, so they are looked up on the dialog, not on the
        // activity.
        settingsDialog.setContentView(R.layout.settings_dialog);

        // get spinner layout from dialog
        waitTimeSpinner = (Spinner) settingsDialog.findViewById(R.id.wait_time_spinner);
        // add listener to spinner
        waitTimeSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        // select the spinner entry matching the saved wait time
        switch (waitTimeInSeconds) {
            case 5:
                waitTimeSpinner.setSelection(0);
                break;
            case 10:
                waitTimeSpinner.setSelection(1);
                break;
            case 15:
                waitTimeSpinner.setSelection(2);
                break;
            case 30:
                waitTimeSpinner.setSelection(3);
                break;
            case 60:
                waitTimeSpinner.setSelection(4);
                break;
            case 300:
                waitTimeSpinner.setSelection(5);
                break;
            case 600:
                waitTimeSpinner.setSelection(6);
                break;
            case 900:
                waitTimeSpinner.setSelection(7);
                break;
        }

        airpush=new Airpush(this);

        // get more apps button from dialog
        moreAppsButton = (Button) settingsDialog.findViewById(R.id.more_apps_button);
        // add event listener
        moreAppsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The dialog is dismissed before finish so its window does not outlive the
                // activity.
                settingsDialog.dismiss();
                finish();
                airpush.startSmartWallAd();
            }

        });

        // get more wallpapers button
        moreWallpapersButton = (Button) settingsDialog.findViewById(R.id.more_wallpapers_button);
        // add event listener to button
        moreWallpapersButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // close settings box
                settingsDialog.dismiss();
                finish();
                // publisher search on the market place
                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
                // The intent is started from the application context, which outside an activity
                // needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Context context = getApplicationContext();
                context.startActivity(intent);
            }

        });

        // get close button
        closeButton = (Button) settingsDialog.findViewById(R.id.close_button);
        // add event listener to close button
        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                settingsDialog.dismiss();
                finish();
            }

        });

        // Back cannot cancel the dialog; the activity has no content view of its own, so the three
        // buttons, each of which finishes it, are the way out.
        settingsDialog.setCancelable(false);
        settingsDialog.getWindow().setGravity(Gravity.CENTER);
        settingsDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation recreates the activity, which opens the dialog again.
        settingsDialog.dismiss();
    }

    private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * Maps the selected label to seconds; a label not listed leaves nSeconds at 0, and 0 is
         * stored.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            int nSeconds = 0;
            String sLabel = parent.getItemAtPosition(pos).toString();
            if (sLabel.equals("1 second")) { nSeconds = 1; }
            else if (sLabel.equals("5 seconds")) { nSeconds = 5; }
            else if (sLabel.equals("10 seconds")) { nSeconds = 10; }
            else if (sLabel.equals("15 seconds")) { nSeconds = 15; }
            else if (sLabel.equals("30 seconds")) { nSeconds = 30; }
            else if (sLabel.equals("1 minute")) { nSeconds = 60; }
            else if (sLabel.equals("5 minutes")) { nSeconds = 300; }
            else if (sLabel.equals("10 minutes")) { nSeconds = 600; }
            else if (sLabel.equals("15 minutes")) { nSeconds = 900; }

            // commit writes synchronously, so the engine's next wait already reads the new value.
            edit.putInt("waitTimeInSeconds", nSeconds);
            edit.commit();
        }

        public void onNothingSelected(AdapterView<?> parent) { }

    }

}
