package vessel.utils;

import com.obvimex.design.DesignSocketInterface;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket link to the web designer, whose address is the system property vessel.designer. It
 * identifies the app and device when it opens and hands every message to the designer.
 */
public class SocketDesigner extends WebSocketClient {

	static final String DEFAULT_DESIGNER = "wss://designer.sdk-vendor.example/socket";
	/**
	 * How long the socket stays open after a pause, in milliseconds.
	 */
	public static long DISCONNECT_TIMEOUT = 30000;

	private final JSONObject hello;
	private final DesignSocketInterface listener;
	private Thread disconnect;

	public SocketDesigner(String secretKey, String deviceId, DesignSocketInterface listener) throws JSONException {
		super(URI.create(System.getProperty("vessel.designer", DEFAULT_DESIGNER)));
		this.listener = listener;
		hello = new JSONObject();
		hello.put("event_type", "connect");
		hello.put("platform", "android");
		hello.put("secret_key", secretKey);
		hello.put("uuid", deviceId);
		// The constructor starts connecting at once, so a new instance needs no separate connect
		// call.
		connect();
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		VesselUtils.writeDebugLog("designer connected");
		// The hello is sent on every open, including after reconnect, so the designer always
		// learns the app and device first.
		send(hello.toString());
	}

	@Override
	public void onMessage(String message) {
		listener.onMessage(message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		VesselUtils.writeDebugLog("designer disconnected " + reason);
	}

	@Override
	public void onError(Exception ex) {
		VesselUtils.writeDebugStrace(ex);
	}

	public void send(JSONObject message) {
		// Messages sent while the socket is not open are dropped, not queued.
		if (isOpen())
			send(message.toString());
	}

	public synchronized void setDisconnectTimeout() {
		// Only one timer runs at a time. The earlier one is interrupted and its catch skips close,
		// so the socket closes DISCONNECT_TIMEOUT after the latest call.
		if (disconnect != null)
			disconnect.interrupt();
		disconnect = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(DISCONNECT_TIMEOUT);
					close();
				} catch (InterruptedException e) {
				}
			}
		}, "designer_disconnect");
		disconnect.start();
	}

	/**
	 * Keeps the socket open; one that already closed is opened again.
	 */
	public synchronized void cancelDisconnectTimeout() {
		if (disconnect != null) {
			disconnect.interrupt();
			disconnect = null;
		}
		// A socket the timer already closed is reopened, and onOpen then sends the hello again.
		if (isClosed())
			reconnect();
	}
}
