/*
 * Launch screen that animates the logo and, after delay_time, opens _gate with param1 and param2
 * taken from the query of the launching intent's data URI. Before Android M, the forward is
 * scheduled directly in onCreate. From M on, onCreate requests runtime permissions, and
 * onRequestPermissionsResult schedules the forward whether the permissions were granted or denied.
 * All delayed forwards go through mHandler, so onDestroy can cancel one that has not run yet.
 */
package sellelia.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

public class splash extends Activity {
    private Handler mHandler = new Handler();

    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult.
     */
    int MY_PERMISSION_REQUEST_STORAGE = 1;

    /**
     * 2000 ms pause before moving on, which gives the logo animation time to play.
     */
    int delay_time = 2000; // after this time (ms), start next activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		long time = pref.getLong("install_date", 0);
		

		// Runtime permissions start at API 23 (M); older devices skip the request and forward
		// after the delay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermission();
		} else {
			mHandler.postDelayed(new Runnable() {

				private String param1;
				private String param2;

				@Override
				public void run() {

					if (getIntent() != null) {
						Uri myUri = getIntent().getData();

						// A data URI whose query is "param1=abc&param2=7" gives "abc" and "7"; a
						// missing parameter gives null.
						if (myUri != null) {
							param1 = myUri.getQueryParameter("param1");
							param2 = myUri.getQueryParameter("param2");

							Log.d("bb", myUri.toString());
							Log.d("bb", String.valueOf(myUri.getQueryParameter("param1")));
						}


					}

					// _gate is started even when both values are null, and passes them on to
					// MainActivity.
					Intent intt = new Intent();
					intt.setClass(splash.this, _gate.class);
					intt.putExtra("param1", param1);
					intt.putExtra("param2", param2);
					startActivity(intt);

					// The enter and exit animations apply to this switch from splash to _gate.
					overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
					finish();
				}
			}, delay_time);
		}


		// The layout is set after the forward is scheduled; this order is harmless because the
		// Runnable fires only after the delay.
		setContentView(R.layout.splash);

        Animation Anim = AnimationUtils.loadAnimation(this, R.anim.appear_from_left);
        ImageView splashLogo = findViewById(R.id.imageView1);
        splashLogo.startAnimation(Anim);
	}

    /**
     * Only called on API 23 and above, which is why the NewApi lint warning is suppressed. Both
     * branches request the same three permissions with the same code, and the else branch first
     * shows a toast when the system asks for a rationale. The next step happens in
     * onRequestPermissionsResult.
     */
    @SuppressLint("NewApi")
    private void checkPermission() {
        Log.i("bb","CheckPermission : "+checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if ( (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)

                &&(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)

                &&(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED))
        {
            Log.e("bb", "permission deny");
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_REQUEST_STORAGE);

        } else {

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this,"이 앱이 저장매체 사용 읽고 쓰기를 허용 하시겠습니까?",Toast.LENGTH_SHORT).show();
            }

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_REQUEST_STORAGE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results come in the order of the request array, so index 0 is read storage and index 1
        // is write storage; the location result is not checked.
        if (requestCode == MY_PERMISSION_REQUEST_STORAGE) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    ) // 승인이 되었다면 true
            {

                mHandler.postDelayed(new Runnable() {

                    private String param1;
                    private String param2;

                    @Override
                    public void run() {
                        if (getIntent() != null) {
                            Log.d("bb", "0");
                            Uri myUri = getIntent().getData();

                            if (myUri != null) {
                                Log.d("bb", "-1");
                                param1 = myUri.getQueryParameter("param1");
                                param2 = myUri.getQueryParameter("param2");

                                Log.d("bb", myUri.toString());
                                Log.d("bb", String.valueOf(myUri.getQueryParameter("param1")));

                            }
                        }

                        // A launch with no query parameters but with extras, such as one coming
                        // from a notification, is handed to onNewIntent, which forwards the param1
                        // extra instead.
                        if (param1 == null && param2 == null && getIntent().getExtras() != null) {
                            Log.d("bb", "1");
                            onNewIntent(getIntent());

                        } else {
                            Log.d("bb", "2");

                            Intent intt = new Intent();
                            intt.setClass(splash.this, _gate.class);
                            intt.putExtra("param1", param1);
                            intt.putExtra("param2", param2);
                            startActivity(intt);

                            overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
                            finish();
                        }
                    }
                }, delay_time);




            } else {
                // Denied path: a toast is shown, and then the flow is the same as the pre-M path,
                // so the app still continues to _gate.
                Log.d("bb", "Permission always deny");
                Toast.makeText(this, "거부하시어 파일다운로드 서비스는 불가능 합니다", Toast.LENGTH_SHORT).show();
                mHandler.postDelayed(new Runnable() {

                    private String param1;
                    private String param2;

                    @Override
                    public void run() {
                        if (getIntent() != null) {
                            Uri myUri = getIntent().getData();

                            if (myUri != null) {
                                param1 = myUri.getQueryParameter("param1");
                                param2 = myUri.getQueryParameter("param2");

                                Log.d("bb", myUri.toString());
                                Log.d("bb", String.valueOf(myUri.getQueryParameter("param1")));
                            }
                        }

                        Intent intt = new Intent();
                        intt.setClass(splash.this, _gate.class);
                        intt.putExtra("param1", param1);
                        intt.putExtra("param2", param2);
                        startActivity(intt);

                        overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
                        finish();
                    }
                }, delay_time);
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (getIntent().getExtras() != null) {
            String param1 = intent.getExtras().getString("param1");

            Log.d("bb", "param1=" + param1);

            Intent i = new Intent();

            i.setClass(splash.this, _gate.class);

                if (param1 != null) {
                    i.putExtra("param1", param1);
                }

                startActivity(i);
                overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
                finish();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending Runnable and message, so leaving the splash before the delay ends
        // does not start _gate afterwards.
        mHandler.removeCallbacksAndMessages(null);
    }
}
