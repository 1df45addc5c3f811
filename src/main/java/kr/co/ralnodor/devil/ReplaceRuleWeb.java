/*
 * Shows a mapped URL in a DevilWebView that fills the frame. construct adds the web view, reads
 * the "web" object's "url" mapping and registers a back-press callback on the current activity
 * that steps back through the web history. applyRule resolves the URL, puts the project's
 * "web_host" in front of paths starting with "/", adds the access token as a "token" query
 * parameter for that host, and loads the result only when it differs from lastUrl.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilWebView;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class ReplaceRuleWeb extends ReplaceRule {

    /**
     * The last URL passed to loadUrl, including any added token; an equal URL is not loaded again.
     */
    String lastUrl = null;

    @Override
    public void construct(final Context context, final WildCardMeta wcMeta, View layerContainer, final WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String,Object> instanceData) {

        super.construct(context,wcMeta,layerContainer,frame,jsonLayer,depth,instanceData);
        DevilWebView web = new DevilWebView(context, WildCardConstructor.getInstance().getCurrentActivity());
        web.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        frame.addView(web);

        replaceJsonKey = jsonLayer.optJSONObject("web").optString("url");
        replaceView = web;


        ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).setOnBackPress(new DevilBaseActivity.OnBackPressCallback() {
            @Override
            public boolean onBackPress() {
                DevilWebView webView = (DevilWebView) replaceView;

                if(webView.copyBackForwardList().getCurrentIndex() > 0 && webView.copyBackForwardList().getCurrentIndex() > 0) {
                    webView.goBack();
                    return true;
                }

                return false;
            }
        });

    }

    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonData) {



        String url = MappingSyntaxInterpreter.interpret(replaceJsonKey,jsonData);
        if(url == null) {
            return;
        }


        // optString gives "" when the project has no web_host, so a relative "/a" then stays "/a".
        String webHost = WildCardConstructor.getInstance().getProject().optString("web_host");
        boolean relative = url.startsWith("/");
        if(relative) {
            // For example, web host "H" with "/page" gives "H/page".
            url = webHost + url;
        }

        // The token is only added for relative paths or URLs whose host matches web_host, and only
        // when the URL has no token parameter yet.
        String token = Jevil.get("x-access-token");
        if(token != null) {
            try {
                Uri uri = Uri.parse(url);
                if((relative || isWebHost(uri, webHost)) && uri.getQueryParameter("token") == null) {
                    // "?" starts a new query string, while "&" extends an existing one. The token
                    // goes before a "#" fragment, which is never sent to the server.
                    String fragment = url.indexOf('#') < 0 ? "" : url.substring(url.indexOf('#'));
                    url = url.substring(0, url.length() - fragment.length());
                    if(uri.getQueryParameterNames().size() == 0) {
                        url += "?token="+token+fragment;
                    }
                    else {
                        url += "&token="+token+fragment;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


        if(url != null && !url.equals(lastUrl)){
            lastUrl = url;
            DevilWebView web = (DevilWebView) replaceView;
            web.loadUrl(url);
        }
    }

    /**
     * Compares host names only, ignoring case, scheme and port. A null or empty web_host never
     * matches, and neither does a URL without a host.
     */
    private static boolean isWebHost(Uri uri, String webHost) {
        if(webHost == null || webHost.isEmpty()) return false;
        String host = uri.getHost();
        String baseHost = Uri.parse(webHost).getHost();
        return host != null && baseHost != null && host.equalsIgnoreCase(baseHost);
    }
}
