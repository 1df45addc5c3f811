/*
 * Sets up a WebView for web content and shows the page's JavaScript alert and confirm calls as
 * dialogs on a host activity. All setup happens in the constructor: it enables scripts and DOM
 * storage, turns on cookie acceptance, and installs a plain WebViewClient and a chrome client that
 * builds the dialogs. Each dialog answers the page's JsResult from its buttons.
 */
package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.ralnodor.devil.R;

/**
 * In-app browser for web nodes: JavaScript and DOM storage on, links stay inside the view so its
 * history can be walked back, and page alerts and confirms are shown as dialogs on the activity.
 */
public class DevilWebView extends WebView {

    /**
     * May be null; the alert and confirm handlers then return false and leave the dialog to the
     * WebView's default handling.
     */
    Activity activity;

    public DevilWebView(Context context, Activity activity) {
        super(context);
        this.activity = activity;

        WebSettings set = getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        // CookieManager is a process-wide singleton, so this turns on cookies for every WebView in
        // the app, not only this one.
        CookieManager.getInstance().setAcceptCookie(true);

        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if (DevilWebView.this.activity == null) {
                    return false;
                }
                // The dialog cannot be cancelled, so it closes only through a button, and each
                // button answers the JsResult that the page's script is waiting on.
                new AlertDialog.Builder(DevilWebView.this.activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .show();
                // True tells the WebView that this client owns the dialog and will answer the
                // result itself.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                if (DevilWebView.this.activity == null) {
                    return false;
                }
                new AlertDialog.Builder(DevilWebView.this.activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Answering with cancel makes the page's confirm() return false;
                                // the positive button above makes it return true.
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
        });
    }
}
