/*
 * Shows one full-screen, JavaScript-enabled WebView and loads the "param1" extra as its URL, or
 * the home_url string resource when that extra is absent.
 */
package sellelia.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String param1 = getIntent().getStringExtra("param1");
		webView.loadUrl(param1 != null ? param1 : getString(R.string.home_url));
	}
}
