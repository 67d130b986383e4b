/*
 * Shows the help text from a string resource as HTML in a screen with a toolbar and an up arrow
 * that closes the screen. Links in the text are followed through MovementCheck.
 */
package com.qualevik.p2psearcher;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The help screen that the drawer's Help item opens.
 */
public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.help);
        setSupportActionBar(toolbar);
        // The up arrow's press reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView helpText = (TextView) findViewById(R.id.help_text);
        // Html.fromHtml turns the markup into spans, including the URL span that a tap follows.
        helpText.setText(Html.fromHtml(getString(R.string.help_content)));
        // A link that no app can open gives a toast, not a crash.
        helpText.setMovementMethod(new MovementCheck());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish ends this activity, so the back stack shows whatever opened it.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
