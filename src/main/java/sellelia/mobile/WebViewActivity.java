/*
 * Shows the HTML string passed in the "lngt" extra in a transparent WebView; when the launching
 * intent has no extras, no content view is set and the screen stays blank.
 */
package sellelia.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getIntent() == null || getIntent().getExtras() == null)
            return;

        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadData(getIntent().getStringExtra("lngt"), "text/html; charset=UTF-8", null);
        setContentView(webView);

    }
}
