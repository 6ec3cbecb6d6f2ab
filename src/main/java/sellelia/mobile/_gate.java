/*
 * Passes on the param1 and param2 extras it receives to MainActivity and finishes at once, so it
 * never shows a screen of its own.
 */
package sellelia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class _gate extends Activity {

	private String param1;
	private String param2;
	/**
	 * This one static Intent is reused on every launch; both extras are put again each time, so
	 * values from an earlier launch are overwritten.
	 */
	private static Intent intent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		param1 = getIntent().getStringExtra("param1");
		param2 = getIntent().getStringExtra("param2");

		Log.d("bb", "param11=" + param1);

		intent.setClass(_gate.this, MainActivity.class);

		intent.putExtra("param1", param1);
		intent.putExtra("param2", param2);

		startActivity(intent);


		finish();


		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes this activity directly instead of using the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


}
