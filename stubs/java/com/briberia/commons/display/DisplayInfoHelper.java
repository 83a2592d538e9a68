// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.display;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * The screens (heads) of this machine, numbered as AWT lists them.
 */
public final class DisplayInfoHelper {

	private DisplayInfoHelper() {
	}

	/**
	 * @return the screen device of head, or null for a head that doesn't exist
	 */
	public static GraphicsDevice getGraphicsDevice(int head) {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		return (head >= 0 && head < devices.length) ? devices[head] : null;
	}

	/**
	 * @return the bounds of head in the virtual desktop, or null for a head that doesn't exist
	 */
	public static Rectangle getDisplayBounds(int head) {
		GraphicsDevice device = getGraphicsDevice(head);
		return device == null ? null : device.getDefaultConfiguration().getBounds();
	}
}
