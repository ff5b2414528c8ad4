package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's web designer, which can't be had: a WebSocket relay on loopback that
 * knows each connected device by the id it sends when it connects, lets its caller send a device
 * an action, and records what each device sent.
 */
public class DesignerRelay extends WebSocketServer {

	private final Map<String, WebSocket> devices = new ConcurrentHashMap<String, WebSocket>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final CountDownLatch started = new CountDownLatch(1);

	DesignerRelay() throws InterruptedException {
		super(new InetSocketAddress("127.0.0.1", 0));
		setReuseAddr(true);
		start();
		started.await();
	}

	String url() {
		return "ws://127.0.0.1:" + getPort();
	}

	public boolean isConnected(String deviceId) {
		WebSocket socket = devices.get(deviceId);
		return socket != null && socket.isOpen();
	}

	/** Sends an action to the device; false when it is not connected. */
	public boolean send(String deviceId, JSONObject action) {
		WebSocket socket = devices.get(deviceId);
		if (socket == null || !socket.isOpen())
			return false;
		socket.send(action.toString());
		return true;
	}

	/** Waits for the count-th message of this event type from the device (counting from 1). */
	public synchronized JSONObject await(String deviceId, String eventType, int count, long millis)
			throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			int seen = 0;
			for (JSONObject message : messages) {
				if (deviceId.equals(message.optString("uuid")) && eventType.equals(message.optString("event_type"))
						&& ++seen == count)
					return message;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		devices.values().remove(conn);
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String text) {
		JSONObject message;
		try {
			message = new JSONObject(text);
		} catch (Exception e) {
			return;
		}
		if ("connect".equals(message.optString("event_type"))) {
			conn.setAttachment(message.optString("uuid"));
			devices.put(message.optString("uuid"), conn);
		}
		try {
			message.put("uuid", (String) conn.getAttachment());
		} catch (Exception e) {
		}
		messages.add(message);
		notifyAll();
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}

	@Override
	public void onStart() {
		started.countDown();
	}
}
