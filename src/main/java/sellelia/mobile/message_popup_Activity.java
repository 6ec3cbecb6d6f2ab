/*
 * Shows a received message in a custom dialog that cannot be cancelled. onCreate reads the msg,
 * title, weblink and imgUrl extras, starts a background image download when imgUrl is present, and
 * builds the dialog right away. The detail button opens MainActivity with the message data; the
 * close button only finishes. Because the image usually arrives after the dialog is shown,
 * RetrieveImageTask puts it into the dialog's image view from onPostExecute.
 */
package sellelia.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;

public class message_popup_Activity extends AppCompatActivity {
    private String message = null;
    private Dialog MyDialog;
    private String subject;
    private String arg1;
    private String weblink;
    private Bitmap imgBitmap;
    private String imgUrl;
    private ImageView img;


    private URL url;


    private String TAG = "message_popup_Activity";
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_popup_);

        // Every extra is read from getExtras() without a null check, so the launching intent must
        // carry extras.
        message = getIntent().getExtras().getString("msg");
        subject = getIntent().getExtras().getString("title");
        weblink = getIntent().getExtras().getString("weblink");
        imgUrl = getIntent().getExtras().getString("imgUrl");

        if (imgUrl != null) {
            // The download runs alongside the dialog setup below, so the bitmap is normally not
            // ready when the dialog first appears.
            new RetrieveImageTask().execute(imgUrl);
        }

        // Builds the dialog after the task starts. It also assigns img, which onPostExecute writes
        // to; onPostExecute runs on the main thread after onCreate returns.
        MyPushCustomAlertDialog();
    }

    private void MyPushCustomAlertDialog() {
        MyDialog = new Dialog(message_popup_Activity.this);
        MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyDialog.setContentView(R.layout.customdialog);
        MyDialog.setTitle("메시지");
        // Back and touches outside the dialog do not close it; only the two buttons do.
        MyDialog.setCancelable(false);
        final WindowManager.LayoutParams MyDialogParams = MyDialog.getWindow().getAttributes();
        MyDialogParams.windowAnimations = R.style.DialogSlide;
        Button yes_btn = MyDialog.findViewById(R.id.hello);
        Button no_btn = MyDialog.findViewById(R.id.close);

        TextView tv = MyDialog.findViewById(R.id.tv_subject);
        TextView tv_message = MyDialog.findViewById(R.id.tv_message);
        TextView tv_weblink = MyDialog.findViewById(R.id.tv_weblink);
        img = MyDialog.findViewById(R.id.img);

        // A missing or empty title falls back to the app name.
        if (TextUtils.isEmpty(subject)){
            subject = getResources().getString(R.string.app_name);
        }
        Log.d("bb", "subject=" + subject);

        try {
            // Decodes URL-encoded text, e.g. "a+b%21" becomes "a b!".
            message = URLDecoder.decode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        tv.setText(subject);
        tv_message.setText(message);
        tv_weblink.setText(weblink);
        Log.d(TAG, "imgUrl<==>" + imgUrl);
        // At this point imgBitmap is usually still null, which leaves the view empty until
        // onPostExecute sets the real image.
        if (imgUrl != null) {
            img.setImageBitmap(imgBitmap);
        } else {
            img.setVisibility(View.GONE);
        }

        yes_btn.setEnabled(true);
        no_btn.setEnabled(true);

        yes_btn.setText("자세히 보기");
        yes_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The link is passed as param1 only when present. The title, the decoded message,
                // arg1 and the image URL as file_url go along with it.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                if (weblink != null) {
                    i.putExtra("param1", weblink);
                }
                i.putExtra("title", subject);
                i.putExtra("message", message);
                i.putExtra("arg1", arg1);
                i.putExtra("file_url", imgUrl);
                MyDialog.cancel();
                finish();
                startActivity(i);
            }

        });

        no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyDialog.cancel();
                finish();
            }
        });
        MyDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog with the activity so its window does not outlive the activity.
        MyDialog.dismiss();


    }

    /**
     * Downloads and decodes the image off the main thread. doInBackground returns null, so the
     * bitmap reaches onPostExecute through the imgBitmap field.
     */
    public class RetrieveImageTask extends AsyncTask<String, Void, HttpResponse> {



        @Override
        protected HttpResponse doInBackground(String... strings) {

            try {


                // Opens the imgUrl field rather than the argument passed to execute; in onCreate
                // these are the same value.
                url = new URL(imgUrl);
                URLConnection conn = url.openConnection();
                conn.connect();
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());


                // decodeStream returns null for data that is not an image, which leaves the view
                // blank.
                imgBitmap = BitmapFactory.decodeStream(bis);
                bis.close();
                Log.d(TAG, "noti image pass1");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.onPostExecute(response);

            if (imgUrl != null) {

                img.setImageBitmap(imgBitmap);
            }
        }
    }

    /**
     * Opens imgUrl with ACTION_VIEW in whatever app handles that URI.
     */
    public void go_img_url(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(imgUrl));
        startActivity(i);
    }

}
