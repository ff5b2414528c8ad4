package com.obvimex.design;

/**
 * Receives raw messages from the design socket.
 */
public interface DesignSocketInterface {
	/**
	 * Called with each message received over the design socket.
	 * @param message the received message
	 */
	public abstract void onMessage(String message);

}
