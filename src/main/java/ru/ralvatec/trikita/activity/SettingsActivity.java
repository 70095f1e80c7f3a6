/*
 * Lets the user force a fresh download of the data. The button shows a started status, forgets the
 * saved database info, and starts the base class's background check. The check answers on the main
 * thread through onRefreshData when a package was installed, or onRefreshFailed when the fetch
 * failed. Each answer shows its message both in the status line and as a toast.
 */
package ru.ralvatec.trikita.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.data.DownloadDatabaseHelper;
import ru.ralvatec.trikita.model.DatabaseInfo;

/**
 * The one setting: getting the data again. Forgetting the saved info makes the next check
 * download the package whatever its date.
 */
public class SettingsActivity extends ActionBarWithMenuActivity implements DownloadDatabaseHelper.FailureListener {

    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.menu_settings));
        View view = getLayoutInflater().inflate(R.layout.activity_settings, (ViewGroup) findViewById(R.id.content_layout));
        tvStatus = (TextView) view.findViewById(R.id.settings_status);
        view.findViewById(R.id.settings_refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvStatus.setText(R.string.settings_refresh_started);
                // The reset must come before refreshData, or the check could still compare against
                // the saved package date.
                DatabaseInfo.resetDatabaseInfo(SettingsActivity.this);
                refreshData();
            }
        });
    }

    @Override
    public void onRefreshData() {
        // The map stays open under this screen and still shows the old data.
        MapActivity map = MapActivity.getInstance();
        // The map activity is reached through a static instance, which can outlive it. isDestroyed
        // keeps a finished map from being refreshed.
        if (map != null && !map.isDestroyed()) {
            map.onRefreshData();
        }
        // Shown after the map has been told to reload.
        showStatus(R.string.settings_refresh_done);
    }

    @Override
    public void onRefreshFailed() {
        showStatus(R.string.settings_refresh_failed);
    }

    /**
     * Takes a string resource id, used for both the status line and the toast.
     */
    private void showStatus(int message) {
        tvStatus.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
