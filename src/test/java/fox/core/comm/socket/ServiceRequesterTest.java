package fox.core.comm.socket;

import fox.core.FoxTestBase;
import fox.core.ICallback;
import fox.server.FoxServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Job 31: ServiceRequester against the server stand-in's socket gateway. */
public class ServiceRequesterTest extends FoxTestBase {
	private FoxServer server;
	private ServiceRequester requester;

	@Before
	public void connect() throws Exception {
		server = new FoxServer(Files.createTempDirectory("gateway").toFile());
		server.start(0, 0);
		requester = ServiceRequester.get("app-" + UUID.randomUUID());
		assertTrue(requester.connect("socket://127.0.0.1:" + server.getSocketPort()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs request(path, data, callback) and waits for its one answer: {code, result}. */
	private Object[] callback(String path, JSONObject data) throws Exception {
		BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
		requester.request(path, data, (code, result) -> answers.add(new Object[] { code, result }));
		Object[] answer = answers.poll(20, TimeUnit.SECONDS);
		assertNotNull("no answer", answer);
		return answer;
	}

	@Test
	public void requestAnswersWhatTheGatewayComputed() throws Exception {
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
		assertEquals(12, ((JSONObject) answer[1]).getInt("size"));
	}

	@Test
	public void serviceErrorsAndTimeouts() throws Exception {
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
		requester.request("/sleep", new JSONObject().put("ms", 20000), (code, result) -> answers.add(new Object[] { code, result }));
		Thread.sleep(500);
		server.stop();
		Object[] answer = answers.poll(10, TimeUnit.SECONDS);
		assertNotNull("still waiting", answer);
		assertEquals(ICallback.ERROR, answer[0]);
		assertEquals("end of stream", answer[1]);
	}
}
