/*
 * Starts two popup JVMs and sends the client's -k; both popups must exit with status 0, after
 * which a -s message finds no popup and the client exits with 1.
 */
package com.briberia.executive.alerts;

import static com.briberia.executive.alerts.PopupTest.client;
import static com.briberia.executive.alerts.PopupTest.popup;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PopupKillTest {

	@Test
	public void killEndsThePopupsAndAnUnreachablePopupFailsTheClient() throws Exception {
		Process first = popup(8082, 0);
		Process second = popup(8083, 0);
		try {
			assertEquals(0, client("-k"));
			assertEquals(0, first.waitFor());
			assertEquals(0, second.waitFor());
			assertEquals(1, client("-s", "S001"));
		} finally {
			first.destroy();
			second.destroy();
		}
	}
}
