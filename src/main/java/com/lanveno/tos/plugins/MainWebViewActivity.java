/*
 * Shows a URL in a WebView that fills the activity, with a close button over its top right corner
 * that stays hidden until a timer runs. Two delayed posts of the same Runnable can show it. One is
 * armed in onCreate from CLOSE_BUTTON_WITHIN, and another is armed at each onPageFinished from
 * CLOSE_BUTTON_DELAY. Whichever runs first shows the button, and any later run changes nothing.
 * For example, with DELAY 5 and WITHIN 2 and a load finishing at 1 s, the button shows at 2 s.
 */
package com.lanveno.tos.plugins;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * A full-screen page that Portal.OpenUrl opens, with a close button over it. The button shows
 * CLOSE_BUTTON_DELAY seconds after the page has loaded, or CLOSE_BUTTON_WITHIN seconds after the
 * activity opened when that is above 0 and comes first.
 */
public class MainWebViewActivity extends Activity {
    /**
     * Created with the activity on the main thread, so its posts run on the main looper, where
     * touching closeButton is allowed.
     */
    private final Handler handler = new Handler();
    private Button closeButton;

    private final Runnable showCloseButton = new Runnable() {
        @Override
        public void run() {
            closeButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final because the WebViewClient below reads it later. A missing extra is 0, which shows
        // the button as soon as a page finishes.
        final int closeButtonDelay = getIntent().getIntExtra("CLOSE_BUTTON_DELAY", 0);
        int closeButtonWithin = getIntent().getIntExtra("CLOSE_BUTTON_WITHIN", 0);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a client set, links open inside this WebView instead of the browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire for each page loaded in this WebView, and every call
                // arms one more post.
                handler.postDelayed(showCloseButton, closeButtonDelay * 1000L);
            }
        });

        closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FrameLayout layout = new FrameLayout(this);
        // Added first, so the button added after it is drawn on top.
        layout.addView(webView);
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(layout);

        // A value of 0 or below arms no early timer, leaving only the page-load path.
        if (closeButtonWithin > 0) {
            handler.postDelayed(showCloseButton, closeButtonWithin * 1000L);
        }
        webView.loadUrl(getIntent().getStringExtra("GOTO_URL"));
    }
}
