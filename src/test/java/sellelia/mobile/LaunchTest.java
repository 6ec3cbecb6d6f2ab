/*
 * Runs the app's launch chain under Robolectric, from splash through _gate to MainActivity, and
 * checks the URL MainActivity's WebView finally loads. Each helper builds one activity from the
 * intent the previous step produced, so they are chained in order: splash answers a permission
 * request and starts _gate after a two-second delay, then _gate starts MainActivity. The tests
 * vary only the launch intent (launcher entry, browser deep link, plain extra) and the permission
 * answer.
 */
package sellelia.mobile;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * Order matters: assertArrayEquals compares element by element, so this array must match
	 * splash's request order exactly.
	 */
	private static final String[] PERMISSIONS = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION};
	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts splash, answers its permission request, and returns the intent it starts 2 s later. */
	private Intent splashToGate(Intent start, int answer) {
		splash activity = Robolectric.buildActivity(splash.class, start).setup().get();
		assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Popped and discarded so that the later getNextStartedActivity returns the _gate intent
		// rather than this dialog.
		shadowOf(activity).getNextStartedActivity(); // the permission dialog
		// Request code 1 is the code splash is expected to accept; the same answer is given for
		// all three permissions.
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {answer, answer, answer});
		// Idling 1900 ms and then 100 ms brackets the two-second delay: nothing may be started
		// before it, and _gate must be started once it has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent gate = shadowOf(activity).getNextStartedActivity();
		assertEquals(_gate.class.getName(), gate.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		return gate;
	}

	/** Runs _gate with the intent and returns the intent of the MainActivity that it starts. */
	private Intent gateToMain(Intent gate) {
		// setup() drives _gate through create, start and resume, so it has already started
		// MainActivity when this returns.
		Intent main = shadowOf(Robolectric.buildActivity(_gate.class, gate).setup().get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	private String loadedUrl(Intent main) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// MainActivity's setContentView makes the WebView the only child of the content frame, so
		// child 0 is the WebView.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void launchWithPermissionsGrantedEndsInMainActivityOnHomePage() {
		// Resolving the manifest's launcher entry proves that splash is the app's entry point.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(splash.class.getName(), launcher.getComponent().getClassName());
		Intent gate = splashToGate(launcher, PERMISSION_GRANTED);
		// With no param1 extra, MainActivity falls back to home_url, which this test expects to be
		// the localhost address.
		assertEquals("http://localhost:8080/", loadedUrl(gateToMain(gate)));
	}

	@Test
	public void launchWithPermissionsDeniedShowsToastAndStillOpensGate() {
		splashToGate(new Intent(context, splash.class), PERMISSION_DENIED);
		// A denial must still reach _gate, because splashToGate asserts that start, and must also
		// leave this toast.
		assertEquals("거부하시어 파일다운로드 서비스는 불가능 합니다", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchLinkCarriesBothParamsToMainActivity() {
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("sellelia://open?param1=http%3A%2F%2Flocalhost%3A8080%2Fitem%3Fid%3D7&param2=push"));
		// The BROWSABLE category and application id mimic a link opened from a browser.
		// resolveActivity checks that the manifest routes the sellelia scheme to splash. The
		// percent-encoded param1 must arrive decoded at MainActivity, and param2 must come through
		// unchanged.
		link.addCategory(Intent.CATEGORY_BROWSABLE).putExtra(Browser.EXTRA_APPLICATION_ID, "browser");
		assertEquals(splash.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Intent main = gateToMain(splashToGate(link, PERMISSION_GRANTED));
		assertEquals("push", main.getStringExtra("param2"));
		assertEquals("http://localhost:8080/item?id=7", loadedUrl(main));
	}

	@Test
	public void launchWithExtraParam1CarriesItThroughGate() {
		// Unlike the deep link, param1 arrives here as a plain extra and must reach the _gate
		// intent unchanged.
		Intent tapped = new Intent(context, splash.class).putExtra("param1", "http://localhost:8080/event");
		assertEquals("http://localhost:8080/event", splashToGate(tapped, PERMISSION_GRANTED).getStringExtra("param1"));
	}
}
