package ru.ralvatec.trikita.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.ralvatec.trikita.R;

/**
 * Hands a short text about the app to the system's share sheet and closes.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
        finish();
    }
}
