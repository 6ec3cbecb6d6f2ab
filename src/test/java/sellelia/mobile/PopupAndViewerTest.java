/*
 * Checks the message popup activity and the HTML viewer activity under Robolectric. Each popup
 * test builds message_popup_Activity from an intent with a URL-encoded message, a title, a link
 * and an optional image URL. It then inspects the dialog that activity shows through ShadowDialog.
 * Image tests start a real localhost HTTP server serving a tiny PNG, which is stopped after each
 * test. The viewer test checks that the "lngt" extra is loaded as HTML data and that nothing is
 * shown without extras.
 */
package sellelia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupAndViewerTest {
	private HttpServer server;

	@After
	public void stopServer() {
		// Only servePng assigns server, so tests without an image leave it null and nothing needs
		// stopping.
		if (server != null)
			server.stop(0);
	}

	/** Serves a 3x2 PNG on localhost and returns its address. */
	private String servePng() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the OS choose a free port, which is read back to build the URL; backlog 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/push.png", exchange -> {
			// The PNG is fully encoded before any request arrives, so the exact length is known
			// and sent as a fixed content length.
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/push.png";
	}

	private ActivityController<message_popup_Activity> popup(String title, String imgUrl) throws Exception {
		// The message is URL-encoded here, so seeing the plain text in tv_message proves the popup
		// decodes it; the %, & and Korean characters all need escaping.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), message_popup_Activity.class)
				.putExtra("msg", URLEncoder.encode("세일 50% & more", "UTF-8"))
				.putExtra("title", title)
				.putExtra("weblink", "http://localhost:8080/sale")
				.putExtra("imgUrl", imgUrl);
		// setup() runs create, start and resume, so the dialog is already showing when this
		// returns.
		return Robolectric.buildActivity(message_popup_Activity.class, intent).setup();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void popupShowsTitleDecodedMessageLinkAndFetchedImage() throws Exception {
		popup("Sale", servePng());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Sale", text(dialog, R.id.tv_subject));
		assertEquals("세일 50% & more", text(dialog, R.id.tv_message));
		assertEquals("http://localhost:8080/sale", text(dialog, R.id.tv_weblink));
		ImageView img = dialog.findViewById(R.id.img);
		// The image arrives asynchronously, so this polls up to 500 times at 10 ms, about 5 s in
		// total. It idles the main looper on each pass so a posted update can run. Until then the
		// drawable's bitmap is null.
		for (int i = 0; i < 500 && ((BitmapDrawable) img.getDrawable()).getBitmap() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A width of 3 matches the 3x2 image served by servePng.
		assertEquals(3, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, img.getVisibility());
	}

	@Test
	public void emptyTitleShowsAppNameAndNoImageUrlHidesImage() throws Exception {
		popup("", null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An empty title falls back to the app name, and a null imgUrl hides the image view
		// entirely rather than leaving it blank.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), text(dialog, R.id.tv_subject));
		assertEquals(View.GONE, dialog.findViewById(R.id.img).getVisibility());
	}

	@Test
	public void detailsButtonOpensMainActivityWithTheLink() throws Exception {
		message_popup_Activity activity = popup("Sale", null).get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The view with id hello carries the details label. Clicking it must start MainActivity
		// with the weblink as param1, plus the title and the already decoded message, then dismiss
		// the dialog and finish the activity.
		assertEquals("자세히 보기", text(dialog, R.id.hello));
		dialog.findViewById(R.id.hello).performClick();
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("http://localhost:8080/sale", main.getStringExtra("param1"));
		assertEquals("Sale", main.getStringExtra("title"));
		assertEquals("세일 50% & more", main.getStringExtra("message"));
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeButtonDismissesAndFinishes() throws Exception {
		message_popup_Activity activity = popup("Sale", null).get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.close).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		// Unlike the details button, closing starts no activity at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tappingTheImageOpensImgUrl() throws Exception {
		String imgUrl = servePng();
		message_popup_Activity activity = popup("Sale", imgUrl).get();
		// Tapping the image must send an ACTION_VIEW intent for the image URL itself, not for the
		// weblink.
		ShadowDialog.getLatestDialog().findViewById(R.id.img).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(imgUrl, view.getDataString());
	}

	@Test
	public void htmlViewerShowsLngtAndNothingWithoutExtras() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("lngt", "<p>배송 안내</p>");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// getLastLoadData records loadData calls, so this proves the HTML is loaded as data rather
		// than as a URL.
		assertEquals("<p>배송 안내</p>", shadowOf(webView).getLastLoadData().data);

		// Built with no intent extras, the activity must leave its content frame empty, so no
		// WebView is added.
		WebViewActivity empty = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		assertEquals(0, ((ViewGroup) empty.findViewById(android.R.id.content)).getChildCount());
	}
}
