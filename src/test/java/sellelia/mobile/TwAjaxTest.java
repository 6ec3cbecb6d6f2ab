/*
 * Exercises TwAjax against a real localhost HTTP server that is started before each test and
 * stopped after it. The server's one handler branches on the path, so a single instance covers
 * plain text, JSON with status 202, a request echo, a PNG and XML. The echo lets tests check how
 * form and multipart bodies are encoded. Tests either call run() on the test thread or start() and
 * join() the request as a thread. For postData, the callback is expected to arrive through the
 * main looper. A closed port covers the failure path.
 */
package sellelia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwAjaxTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private String base;

	/** A shop server: /json answers 202 with the cookie it got, /echo answers the request's
	 * Content-Type and body, /file, /png and /xml answer fixed content. */
	@Before
	public void startServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The body is read before answering on every path, so the echo branch has it and a
			// POST body is fully consumed before the response.
			byte[] request = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			// This default answer applies to any other path, /file included.
			String answer = "주문 목록";
			if (path.equals("/json"))
				answer = "{\"cookie\": \"" + exchange.getRequestHeaders().getFirst("Cookie") + "\"}";
			else if (path.equals("/echo"))
				answer = exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(request, StandardCharsets.UTF_8);
			else if (path.equals("/xml"))
				answer = "<shop><item>1</item></shop>";
			byte[] body = path.equals("/png") ? png.toByteArray() : answer.getBytes(StandardCharsets.UTF_8);
			// Only /json answers 202, so the test can tell that getHttpCode reports the real
			// status rather than assuming 200.
			exchange.sendResponseHeaders(path.equals("/json") ? 202 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getReadsTextJsonStatusAndSendsSessionCookie() throws Exception {
		TwAjax text = new TwAjax();
		text.setURL(base + "/file");
		// Calling run() directly performs the request synchronously on the test thread, so the
		// result can be read at once.
		text.run();
		assertEquals("주문 목록", text.getResult());

		// The constructor argument is the session value. The /json handler echoes the Cookie
		// header it received, which the test expects to be twnetSID= followed by that value.
		TwAjax json = new TwAjax("s3ss10n");
		json.setURL(base + "/json");
		json.start();
		json.join();
		assertTrue(json.isSuccess());
		assertEquals(202, json.getHttpCode());
		assertEquals("twnetSID=s3ss10n", ((JSONObject) json.getJsonResult()).getString("cookie"));
	}

	@Test
	public void postDataSendsFormFieldsAndRunsCallbackOnCallersThread() throws Exception {
		AtomicReference<Thread> callbackThread = new AtomicReference<>();
		TwAjax post = new TwAjax();
		post.addPostData("name", "김 a&b");
		post.addPostData("qty", "2");
		// postData starts the request itself, hence the join. The callback is then expected to be
		// posted to the main looper: it is still null after join and set only once the looper is
		// idled, on the test thread, which is Robolectric's main thread.
		post.postData(base + "/echo", () -> callbackThread.set(Thread.currentThread()));
		post.join();
		assertNull(callbackThread.get());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(Thread.currentThread(), callbackThread.get());
		String[] echo = post.getResult().split("\n");
		assertTrue(echo[0].startsWith("application/x-www-form-urlencoded"));
		// On the wire the values are percent-encoded (space, & and Korean all escaped). Decoding
		// the whole body yields the fields joined by & in the order they were added.
		assertEquals("name=김 a&b&qty=2", URLDecoder.decode(echo[1], "UTF-8"));
	}

	@Test
	public void urlDownloadToFileWritesTheBody() throws Exception {
		File file = new File(folder.getRoot(), "orders.txt");
		// The file is read right after the call returns, with no join, so this download is
		// expected to finish synchronously.
		new TwAjax().urlDownloadToFile(base + "/file", file.getPath(), null);
		assertEquals("주문 목록", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadFileSendsFieldsThenFilesAsMultipart() throws Exception {
		File photo = folder.newFile("photo.jpg");
		Files.write(photo.toPath(), "JPEG bytes".getBytes(StandardCharsets.UTF_8));
		TwAjax upload = new TwAjax();
		upload.addPostData("note", "리뷰");
		upload.addPostFile(new TwAjax.PostFile("upload", "review.jpg", photo));
		upload.uploadFile(base + "/echo", null);
		assertTrue(upload.isSuccess());
		assertEquals(200, upload.getHttpCode());
		// Split limit 2 keeps the multipart body, which has line breaks of its own, as one piece.
		String[] echo = upload.getResult().split("\n", 2);
		// The boundary comes from TwAjax, so it is read back from the Content-Type header; 9 is
		// the length of "boundary=".
		String boundary = echo[0].substring(echo[0].indexOf("boundary=") + 9);
		assertTrue(echo[0].startsWith("multipart/form-data"));
		// Expected layout: text fields first, then files, each part ending in CRLF, closed by
		// --boundary--. The filename is the one given to PostFile (review.jpg), not the name on
		// disk (photo.jpg).
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n리뷰\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"review.jpg\"\r\n\r\nJPEG bytes\r\n"
				+ "--" + boundary + "--\r\n", echo[1]);
	}

	@Test
	public void bitmapAndXmlResults() {
		// Here (true, false) produces a bitmap result and (false, true) below produces an XML
		// document; 4x5 matches the PNG made in startServer.
		TwAjax bitmap = new TwAjax(RuntimeEnvironment.getApplication(), true, false);
		bitmap.setURL(base + "/png");
		bitmap.run();
		assertEquals(4, bitmap.getBitmapResult().getWidth());
		assertEquals(5, bitmap.getBitmapResult().getHeight());

		TwAjax xml = new TwAjax(RuntimeEnvironment.getApplication(), false, true);
		xml.setURL(base + "/xml");
		xml.run();
		// The XML has no whitespace between tags, so the root's first child is the item element
		// itself, proving the body was parsed as XML.
		assertEquals("item", xml.getXmlDocumentResult().getDocumentElement().getFirstChild().getNodeName());
	}

	@Test
	public void refusedCallFailsWithErrorAndStillCallsBack() throws Exception {
		int closedPort;
		// The socket is bound and closed at once, leaving a port that nothing is expected to
		// listen on.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		boolean[] calledBack = {false};
		TwAjax post = new TwAjax();
		post.addPostData("q", "1");
		post.postData("http://localhost:" + closedPort + "/", () -> calledBack[0] = true);
		post.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Even after a refused connection the callback must still be posted, with isSuccess false
		// and an error recorded.
		assertTrue(calledBack[0]);
		assertFalse(post.isSuccess());
		assertNotNull(post.getError());
	}
}
