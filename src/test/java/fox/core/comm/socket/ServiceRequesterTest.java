/*
 * Tests ServiceRequester over a socket connection to a FoxServer gateway, and the MessageHandler,
 * MessageParser and ContentType code beneath it. Before each test the server starts with a socket
 * port and a requester under a random app name connects to it. Requests are made as blocking calls
 * that return JSON or throw, and through callback(), which queues the single answer. The later
 * tests build a MessageHandler whose dispatcher answers within the same thread, so the order of
 * answers and errors can be driven without a socket.
 */
package fox.core.comm.socket;

import fox.core.FoxTestBase;
import fox.core.ICallback;
import fox.server.FoxServer;
import fox.server.SocketGateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** ServiceRequester against the server stand-in's socket gateway. */
public class ServiceRequesterTest extends FoxTestBase {
	private FoxServer server;
	private ServiceRequester requester;

	@Before
	public void connect() throws Exception {
		server = new FoxServer(Files.createTempDirectory("gateway").toFile());
		server.start(0, 0);
		// A random app name keeps this test's requester apart from those of other tests.
		requester = ServiceRequester.get("app-" + UUID.randomUUID());
		assertTrue(requester.connect("socket://127.0.0.1:" + server.getSocketPort()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs request(path, data, callback) and waits for its one answer: {code, result}. */
	private Object[] callback(String path, JSONObject data) throws Exception {
		// The queue hands the answer from the callback's thread to the test; poll waits at most 20
		// seconds and gives null if nothing came.
		BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
		requester.request(path, data, (code, result) -> answers.add(new Object[] { code, result }));
		Object[] answer = answers.poll(20, TimeUnit.SECONDS);
		assertNotNull("no answer", answer);
		return answer;
	}

	@Test
	public void requestAnswersWhatTheGatewayComputed() throws Exception {
		// The echo gives the path, the sorted keys, and the count and sum of the numeric values:
		// a=1 and b=2.5 give a count of 2 and a sum of 3.5.
		JSONObject res = requester.request("/echo", new JSONObject("{\"a\":1,\"b\":2.5,\"c\":\"x\"}"));
		assertEquals("/echo", res.getString("path"));
		assertEquals("[\"a\",\"b\",\"c\"]", res.getJSONArray("keys").toString());
		assertEquals(2, res.getInt("count"));
		assertEquals(3.5, res.getDouble("sum"), 0);
		assertEquals("x", res.getJSONObject("data").getString("c"));

		Files.write(new File(server.getFolder(), "note.txt").toPath(), "gateway file".getBytes(StandardCharsets.UTF_8));
		Object[] answer = callback("/file", new JSONObject().put("path", "note.txt"));
		assertEquals(ICallback.SUCCESS, answer[0]);
		assertEquals("gateway file", ((JSONObject) answer[1]).getString("content"));
		// 12 is the byte length of "gateway file".
		assertEquals(12, ((JSONObject) answer[1]).getInt("size"));
	}

	@Test
	public void serviceErrorsAndTimeouts() throws Exception {
		// A timeout is rethrown so it fails the test instead of passing as the expected error; the
		// gateway's error text becomes the message and the cause names SocketGateway.
		try {
			requester.request("/file", new JSONObject().put("path", "none.txt"));
			fail("no error");
		} catch (TimeoutException e) {
			throw e;
		} catch (Exception e) {
			assertEquals("file[none.txt] not exist", e.getMessage());
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("SocketGateway"));
		}
		assertArrayEquals(new Object[] { ICallback.ERROR, "service path[/none] not exist" },
				callback("/none", new JSONObject()));

		// With a 500 ms timeout a 3000 ms sleep must fail well before it ends, within 2500 ms,
		// with the path in the message.
		requester.setTimeout(500);
		long start = System.currentTimeMillis();
		try {
			requester.request("/sleep", new JSONObject().put("ms", 3000));
			fail("no timeout");
		} catch (TimeoutException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("path=/sleep"));
		}
		assertTrue(System.currentTimeMillis() - start < 2500);
		// reports from the service keep the call waiting past the timeout
		JSONObject res = requester.request("/sleep", new JSONObject().put("ms", 1500).put("report", 100));
		assertTrue(res.getLong("slept") >= 1500);
	}

	@Test
	public void serverGoneEndsTheWaitingCallsWithTheException() throws Exception {
		BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
		// A 20 s sleep that cannot finish before the server stops 500 ms later; the callback must
		// get ERROR with "end of stream" within 10 seconds.
		requester.request("/sleep", new JSONObject().put("ms", 20000), (code, result) -> answers.add(new Object[] { code, result }));
		Thread.sleep(500);
		server.stop();
		Object[] answer = answers.poll(10, TimeUnit.SECONDS);
		assertNotNull("still waiting", answer);
		assertEquals(ICallback.ERROR, answer[0]);
		assertEquals("end of stream", answer[1]);
	}

	@Test
	public void sslGatewayMustShowATrustedCertificate() throws Exception {
		File dir = Files.createTempDirectory("tls").toFile();
		File store = new File(dir, "gateway.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "gateway", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "1", "-storetype",
				"PKCS12", "-keystore", store.getPath(), "-storepass", "gateway").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "gateway".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "gateway".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and random source mean the defaults; the gateway only needs its key.
		tls.init(kmf.getKeyManagers(), null, null);
		SocketGateway gateway = new SocketGateway(dir);
		gateway.setServerSocketFactory(tls.getServerSocketFactory());
		String address = "sslsocket://127.0.0.1:" + gateway.start(0);
		try {
			// the app trusts the gateway's certificate: requests go through
			System.setProperty("javax.net.ssl.trustStore", store.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "gateway");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			ServiceRequester trusting = ServiceRequester.get("app-" + UUID.randomUUID());
			assertTrue(trusting.connect(address));
			assertEquals("/echo", trusting.request("/echo", new JSONObject().put("a", 1)).getString("path"));
			// The trust properties are cleared next, so the following connect no longer trusts
			// this certificate.
			trusting.getMessageDispatcher().destroy();
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
			// a certificate that nothing vouches for is refused
			try {
				ServiceRequester.get("app-" + UUID.randomUUID()).connect(address);
				fail("connected to an untrusted gateway");
			} catch (IOException e) {
				// Any javax.net.ssl exception is taken as the refusal.
				assertTrue(e.toString(), e.getClass().getName().startsWith("javax.net.ssl."));
			}
		} finally {
			// Cleared again here as well, in case an assertion failed while they were set.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
			gateway.stop();
		}
	}

	/** A handler whose dispatcher hands each message it sends to the peer and the peer's answer back at once. */
	private MessageHandler handler(final Function<Message, Message> peer) {
		// The one-element array lets the dispatcher reach the handler that is built around it.
		final MessageHandler[] handler = new MessageHandler[1];
		handler[0] = new MessageHandler(APP, "client", new MessageDispatcher(APP) {
			@Override
			public void sendMessage(Message message) {
				Message answer = peer.apply(message);
				if (answer != null) {
					// The answer is handed back inside sendMessage, before the sender starts to
					// wait for it.
					handler[0].handleMessage("gateway", answer);
				}
			}

			@Override
			public String getLocalLogicalAddress() {
				return "gateway|client";
			}
		});
		return handler[0];
	}

	@Test
	public void syncSendTakesAnAnswerThatCameBeforeItWaited() throws Exception {
		final MessageHandler handler = handler(message -> {
			Map<String, String> headers = new HashMap<>();
			headers.put("msgType", MessageType.Response.value());
			headers.put("statusCode", "200");
			// The request's id is copied so the response is matched to that request.
			headers.put("id", message.getHeader("id"));
			return new Message(headers, "pong");
		});
		// Run on another thread with a 5 s limit, so an answer that is never taken fails the test
		// instead of hanging it.
		FutureTask<Object> send = new FutureTask<>(() -> handler.syncSend(MessageType.Request, SocketGateway.MODULE,
				"Ping", "ping", ContentType.String_UTF8));
		new Thread(send).start();
		assertEquals("pong", send.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void connectionErrorsFailEachWaitingCallOnce() throws Exception {
		// This peer never answers, so the call stays waiting; two connection errors then arrive,
		// and only the first may reach onException.
		MessageHandler handler = handler(message -> null);
		final List<Object> errors = new ArrayList<>();
		handler.asyncSend(MessageType.Request, "~", SocketGateway.MODULE, "Ping", "ping", ContentType.String_UTF8,
				new IMessageCallback() {
					public void onMessage(String source, String statusCode, Object content) {
					}

					public void onException(String source, String statusCode, Object content) {
						errors.add(content);
					}

					public void onReport(String source, String statusCode, Object content) {
					}
				});
		handler.handleException("gateway", new IOException("end of stream"));
		handler.handleException("gateway", new IOException("Socket closed"));
		assertEquals(1, errors.size());
		assertEquals("end of stream", errors.get(0));
	}

	@Test
	public void jsonAndObjectContentTypesAreRead() throws Exception {
		// parse takes the text forms, such as "json/utf8" and "object/map", as well as a type's
		// own value.
		assertEquals(ContentType.JSON_UTF8, ContentType.parse("json/utf8"));
		assertEquals(ContentType.Object, ContentType.parse(ContentType.Object.value()));
		assertEquals(ContentType.Map, ContentType.parse("object/map"));
		Map<String, String> headers = new HashMap<>();
		headers.put("msgType", MessageType.Request.value());
		headers.put("type", ContentType.JSON_UTF8.value());
		MessageParser parser = new MessageParser();
		// Non-ASCII JSON content must come back unchanged after encoding and decoding.
		Message message = parser.decodeMessage(parser.encodeMessage(new Message(headers, "{\"名称\":\"狐狸\"}")));
		assertEquals("{\"名称\":\"狐狸\"}", message.getContent());
	}
}
