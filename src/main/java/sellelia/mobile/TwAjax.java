/*
 * Runs one HTTP request on its own thread and keeps the response for the caller to read
 * afterwards. The caller sets the URL, form fields and optional files, then calls
 * urlDownloadToFile, uploadFile or postData. These either start the thread and post a callback to
 * a Handler made on the calling thread, or run the request on the caller's thread. run sends a
 * multipart upload when files were added; otherwise it sends a GET or POST and keeps the response
 * as a file, bitmap, XML document, header list or string. success and myError record the outcome,
 * and every instance shares one static cookie store.
 */
package sellelia.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONTokener;
import org.w3c.dom.Document;

public class TwAjax extends Thread {
	/**
	 * These settings choose how runDefault consumes the response body. They are checked in this
	 * order: fetchHeader, then downloadToFile, then convertToBitmap, then convertToXml, and
	 * otherwise the body is read as a string.
	 */
	private boolean convertToBitmap = false;
	private boolean convertToXml = false;
	private String downloadToFile = null;
	private String fetchHeader = null;

	/**
	 * Filled only on the runDefault path when fetchHeader is non-null; it holds every header in
	 * the response with that name.
	 */
	public Header[] fetchHeaderResult = null;

	private Bitmap myBmpResult;
	private String myHttpAuthPass;
	private String myHttpAuthUser;
	private int myHttpStatus;
	private Handler myHandler;
	private Runnable myCallback;
	private Exception myError;
	private String myMethod;
	private List<NameValuePair> myPostData;
	private List<PostFile> myPostFiles;
	private String myResult;
	private String myUrl;

	/**
	 * One file part of a multipart/form-data body, pairing the form field name and the filename
	 * sent to the server with the local file whose bytes are streamed.
	 */
	public static class PostFile {
		private String fieldName;
		private String remoteFilename;
		private File file;
		/**
		 * Caps the copy buffer at 1,048,576 bytes, so a larger file is copied in chunks instead of
		 * one array of its full size.
		 */
		public final static int MAX_BUFFER_SIZE = 1 * 1024 * 1024;
		
        public PostFile(String fieldName, String remoteFilename, String localFilename) {
        	this.fieldName = fieldName;
        	this.remoteFilename = remoteFilename;
            file = new File(localFilename);
        }
        
        public PostFile(String fieldName, String remoteFilename, File file) {
        	this.fieldName = fieldName;
        	this.remoteFilename = remoteFilename;
            this.file = file;
        }
        
        /**
         * Writes the opening boundary line, the part header and a blank line, then the raw file
         * bytes and a closing CRLF; the final closing boundary is left to runFileUpload after all
         * parts are written.
         */
        public void writeToStream(DataOutputStream dos, String boundary) throws IOException {
            dos.writeBytes("--" + boundary + "\r\n"); 
            dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + remoteFilename + "\"" + "\r\n");
            dos.writeBytes("\r\n"); 

            // create a buffer of maximum size 
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // The buffer is sized from available(), capped at MAX_BUFFER_SIZE; for an empty
                // file the size is 0, read(buffer, 0, 0) returns 0, and the part gets headers but
                // no data.
                int bytesAvailable = Math.min(fileInputStream.available(), MAX_BUFFER_SIZE); 
                byte[] buffer = new byte[bytesAvailable]; 

                // read file and write it into form... 
                int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable); 

                // The loop stops once read returns 0 (nothing left was asked for) or -1 (end of
                // stream).
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesAvailable);          

                    bytesAvailable = Math.min(fileInputStream.available(), MAX_BUFFER_SIZE);             
                    bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
                }
            }
            // This CRLF ends the file content so the next boundary line starts on its own line.
            dos.writeBytes("\r\n");
        }
	}
	
	private Document myXmlDocument;
	/**
	 * Set to true only after the response has been fully handled; run clears it when an exception
	 * escapes.
	 */
	private boolean success;
	private static final String TAG = "Friendica/TwAjax";
	/**
	 * Static, so cookies set by a response to one instance are sent with later requests made by
	 * any instance.
	 */
	private static final BasicCookieStore cookieStoreManager = new BasicCookieStore();
    /**
     * When non-null, it is sent as a Cookie header on both the form path and the upload path.
     */
    private String twSession;

    public TwAjax() {
    	this.twSession = null;
	}

	/**
	 * Sets only the conversion flags; twSession stays null, so no session cookie is added.
	 */
	public TwAjax(Context applicationContext, boolean convertToBitmap, boolean convertToXml) {
		this.convertToBitmap = convertToBitmap;
		this.convertToXml = convertToXml;
    }

	public TwAjax(String twSession) {
		this.twSession = twSession;
	}

	/**
	 * Creates the list on first use; once any file is added, run takes the multipart upload path.
	 */
	public void addPostFile(PostFile file) {
    	if (myPostFiles == null)
    		myPostFiles = new ArrayList<PostFile>();
    	myPostFiles.add(file);
	}
    
	public String getURL() {
		return myUrl;
	}

	public void setURL(String myUrl) {
		this.myUrl = myUrl;
	}

	public String getMethod() {
		return myMethod;
	}

	public void setMethod(String myMethod) {
		this.myMethod = myMethod;
	}

	public List<NameValuePair> getPostData() {
		return myPostData;
	}

	public void setPostData(List<NameValuePair> myPostData) {
		this.myPostData = myPostData;
	}

	/**
	 * Creates the list on first use and keeps fields in insertion order, which is the order they
	 * are encoded in the request.
	 */
	public void addPostData(String name, String value) {
		if (myPostData == null)
			myPostData = new ArrayList<NameValuePair>();
		myPostData.add(new BasicNameValuePair(name, value));
	}

	public int getHttpCode() {
		return myHttpStatus;
	}

	public boolean isSuccess() {
		return success;
	}

	public Exception getError() {
		return myError;
	}

	/**
	 * Parses the stored string with org.json. The first token decides the type, e.g. "[1,2]" gives
	 * a JSONArray and "{...}" a JSONObject. It returns null when the request failed or the text is
	 * not valid JSON.
	 */
	public Object getJsonResult() {
		if (!success)
			return null;
		try {
			return new JSONTokener(myResult).nextValue();
		} catch (JSONException e) {
			return null;
		}
	}

	public String getResult() {
		return myResult;
	}

	public Bitmap getBitmapResult() {
		return myBmpResult;
	}

	public Document getXmlDocumentResult() {
		return myXmlDocument;
	}

	/**
	 * Chooses the path by whether files were added and records any escaping exception in myError.
	 * The callback is posted only when both a Handler and a callback were set, which happens only
	 * in asynchronous mode.
	 */
	public void run() {
		try {
			if (myPostFiles != null) {
				runFileUpload();
			} else
				runDefault();
		} catch (Exception e) {
			success = false;
			myError = e;
		}
		if (myHandler != null && myCallback != null)
			myHandler.post(myCallback);
	}

	/**
	 * Each request gets a fresh client; only the static cookie store carries state between
	 * requests.
	 */
	public DefaultHttpClient getNewHttpClient() {
	    return new DefaultHttpClient();
	}
	
	private void runDefault() throws IOException {
		Log.v("TwAjax", "runDefault URL=" + myUrl);
	    
		DefaultHttpClient httpclient = getNewHttpClient();
		// Automatic redirects are turned off, so a 3xx status reaches the caller through
		// getHttpCode instead of being followed.
		httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		HttpClientParams.setRedirecting(httpclient.getParams(), false); // disable autoredirect
		
		HttpRequestBase request;

		// The method must be exactly "POST" to send the form fields; any other value, including
		// null, sends a GET to myUrl.
		if ("POST".equals(myMethod)) {
			HttpPost httpost = new HttpPost(myUrl);
			httpost.setEntity(new UrlEncodedFormEntity(myPostData, HTTP.UTF_8));
			request = httpost;
		}
		else
			request = new HttpGet(myUrl);

		// The Host header is set explicitly from the host part of the request URI.
		request.addHeader("Host", request.getURI().getHost());
		if (twSession != null) {
			request.addHeader("Cookie", "twnetSID=" + twSession);
        }

		httpclient.setCookieStore(cookieStoreManager);

		// Basic auth sends "user:pass" in Base64; NO_WRAP keeps the encoded value on a single
		// header line.
		if (myHttpAuthUser != null)
	    	request.addHeader("Authorization", "Basic " + Base64.encodeToString((myHttpAuthUser + ":" + myHttpAuthPass).getBytes(), Base64.NO_WRAP));

		HttpResponse response = httpclient.execute(request);

		// The status is stored before the body is handled, so it can be read even when body
		// handling fails later.
		myHttpStatus = response.getStatusLine().getStatusCode();

		// The branches are exclusive, and the first setting that applies decides how the body is
		// consumed.
		if (fetchHeader != null) {
			fetchHeaderResult = response.getHeaders(fetchHeader);
			for (Header header : response.getAllHeaders())  
				Log.d(TAG,  "Header " + header.getName() + "=" + header.getValue());
		} else
		if (downloadToFile != null) {
			Log.v("TwAjax", "runDefault downloadToFile=" + downloadToFile);
			// Copies the body to the file in 1024-byte chunks; try-with-resources closes both
			// streams even when a write fails.
			try (InputStream is = new BufferedInputStream(response.getEntity().getContent());
					OutputStream outputStream = new FileOutputStream(downloadToFile)) {
			    byte data[] = new byte[1024];
			    int count;
			    while ((count = is.read(data)) != -1) {
			        outputStream.write(data, 0, count);
			    }

			    outputStream.flush();
			}
		} else
		if (convertToBitmap)
			myBmpResult = BitmapFactory.decodeStream(response.getEntity().getContent());
		else
		if (convertToXml) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// Turns off external general and parameter entities where the parser supports
					// those features; parsers that reject them continue with their defaults.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
					// parser does not support these features
				}
				myXmlDocument = factory.newDocumentBuilder().parse(response.getEntity().getContent());
			} catch (Exception ex) {
				ex.printStackTrace();
				myError = ex;
				return;
			}
		} else				
			myResult = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		success = true;
	}
	
	/**
	 * Always sends a POST, whatever myMethod holds. It writes text fields first, then each file
	 * part, then the closing boundary, and does not apply the redirect, Host or auth settings used
	 * in runDefault.
	 */
	private void runFileUpload() throws IOException {
		Log.v("TwAjax", "runFileUpload URL=" + myUrl);
		// The boundary is "TwAjax" followed by the millisecond clock value, and it is repeated in
		// the Content-Type header below so the server can split the parts.
		String boundary = "TwAjax" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(body);
		if (myPostData != null)
			for (NameValuePair field : myPostData) {
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"" + field.getName() + "\"\r\n\r\n");
				// Field values are encoded as UTF-8, while names and header lines go through
				// writeBytes, which keeps only the low byte of each char.
				dos.write(field.getValue().getBytes(HTTP.UTF_8));
				dos.writeBytes("\r\n");
			}
		for (PostFile file : myPostFiles)
			file.writeToStream(dos, boundary);
		// The boundary with a trailing "--" marks the end of the multipart body.
		dos.writeBytes("--" + boundary + "--\r\n");
		dos.flush();

		HttpPost request = new HttpPost(myUrl);
		// The entire body, file bytes included, is held in memory before the request is sent.
		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		request.setEntity(entity);
		if (twSession != null) {
			request.addHeader("Cookie", "twnetSID=" + twSession);
		}

		DefaultHttpClient httpclient = getNewHttpClient();
		httpclient.setCookieStore(cookieStoreManager);
		HttpResponse response = httpclient.execute(request);

		myHttpStatus = response.getStatusLine().getStatusCode();
		myResult = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		success = true;
	}

	/**
	 * With a callback, the download runs on this thread object and the callback runs on the
	 * caller's looper; without one, run blocks the caller. A Thread can be started only once, so
	 * each instance serves one asynchronous request.
	 */
	public void urlDownloadToFile(String url, String filename, Runnable callback) {
		setMethod("GET");
		this.myUrl = url;
		this.myCallback = callback;
		this.downloadToFile = filename;
		if (callback != null) {
			// new Handler() binds to the calling thread's Looper, so the calling thread must have
			// one, such as the main thread.
			myHandler = new Handler();
			this.start();
		} else
			run();

	}

	/**
	 * Sets POST and starts the request. Whether a multipart or url-encoded body is sent depends on
	 * files added earlier, not on this method. An exception from start is recorded, and the
	 * callback is then run directly on the caller's thread.
	 */
	public void uploadFile(String url, Runnable callback) {
		try {
			setMethod("POST");
			this.myUrl = url;
			this.myCallback = callback;
			if (myCallback != null) {
				myHandler = new Handler();
				this.start();
			} else
				run();
		} catch (Exception e) {
			success = false;
			myError = e;
			if (callback != null)
				callback.run();
		}
	}
	
	/**
	 * Same flow as uploadFile. Without added files, run sends the fields from addPostData or
	 * setPostData as a url-encoded POST.
	 */
	public void postData(String url, Runnable callback) {
		try {
			setMethod("POST");
			this.myUrl = url;
			this.myCallback = callback;
			if (myCallback != null) {
				myHandler = new Handler();
				this.start();
			} else
				run();
		} catch (Exception e) {
			success = false;
			myError = e;
			if (callback != null)
				callback.run();
		}
	}
}
