package kr.co.ralnodor.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.template.core.App;

/**
 * Shows one web page under a title. Session cookies are shared with MainActivity's WebView
 * through the process-wide CookieManager; back walks the page history first.
 */
public class WebViewActivity extends BaseActivity {

    WebView web;

    /**
     * Opens the url as given, from the current activity, or from the app context in a new task.
     */
    public static void goUrlAbsolute(String url, String title) {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        // Without a current activity the page is opened from the application context.
        Context context = activity != null ? activity : App.getContext();
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("title", title);
        if (activity == null) {
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        web = findViewById(R.id.web);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Cookies stay on for the process-wide CookieManager, which this WebView shares with the
        // other WebViews of the app.
        CookieManager.getInstance().setAcceptCookie(true);
        // With a WebViewClient set, link navigation stays in this WebView instead of going to a
        // browser app.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only when the page has no history left.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
