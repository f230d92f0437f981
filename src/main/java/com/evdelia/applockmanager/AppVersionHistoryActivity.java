/*
 * Shows the bundled version history page: the toolbar's custom TextView gets the heading while the
 * built-in action bar title is hidden, the back image finishes the activity, and a WebView loads
 * versionhistory.html from the app's assets.
 */
package com.evdelia.applockmanager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class AppVersionHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_versionhistory);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        mTitle.setText("Version History");
        // Hiding the default title leaves only the custom heading visible in the toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final AppVersionHistoryActivity activity = this;
        final ImageView back_settings = (ImageView) findViewById(R.id.back_settings);
        back_settings.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/versionhistory.html");
    }



}
