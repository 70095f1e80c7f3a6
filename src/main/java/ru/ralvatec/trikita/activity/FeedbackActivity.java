/*
 * Inflates a feedback form into the base screen's content area. On Send it trims the message and
 * refuses an empty one with a toast. Otherwise it opens a chooser of apps that accept an
 * email-typed send intent, carrying the message and a fixed subject.
 */
package ru.ralvatec.trikita.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ru.ralvatec.trikita.R;

/**
 * A message field whose text Send hands to a mail app.
 */
public class FeedbackActivity extends ActionBarWithMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.menu_feedback));
        // Inflating with content_layout as the root attaches the form to it and returns that root,
        // so the lookups below search the whole content area.
        View view = getLayoutInflater().inflate(R.layout.activity_feedback, (ViewGroup) findViewById(R.id.content_layout));
        final EditText etFeedback = (EditText) view.findViewById(R.id.etFeedback);
        view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a message of only spaces or line breaks count as empty.
                String text = etFeedback.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                // This MIME type narrows the targets to apps that handle email.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser is shown even when the user has a default mail app.
                startActivity(Intent.createChooser(intent, getString(R.string.feedback_send)));
            }
        });
    }
}
