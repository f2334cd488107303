/*
 * Checks the game as the test base starts it: the licence screen it settles on, the game thread
 * stopping with the surface, the back-key quit dialog, the title cursor, the placement of the
 * screen buffer and touch keys. Fields are read by reflection or directly, and Robolectric shadows
 * supply the dialog, the started activity and the main looper.
 */
package com.valdeza.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends GameTest {
	@Test
	public void startLoadsEverythingAndEndsOnTheLicenceScreen() {
		assertEquals(99, mode());
		assertEquals(2, Rps05.m_nCode);
		assertNotNull(CItem.name(0));
		assertNotNull(CQuest.name(0));
		assertEquals(CConst.FPS[1], CData.FPS);
	}

	@Test
	public void theGameThreadHasStoppedOnceTheSurfaceIsGone() throws Exception {
		// The thread is read before the surface is destroyed, so that it can still be checked
		// afterwards; isAlive being false right after the call shows that surfaceDestroyed does
		// not return while the thread runs.
		Thread t = (Thread) field(Rps05SurfaceView.class, "m_pTH").get(null);
		m_pView.surfaceDestroyed(m_pHolder);
		assertFalse(t.isAlive());
	}

	/**
	 * Sends the back key and returns the dialog it raised, after checking that it asks the quit
	 * question.
	 */
	private AlertDialog back() {
		m_pView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(CConst.MSG[9], shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void backAsksAndOnlyYesQuits() {
		AlertDialog d = back();
		assertEquals(CConst.MSG[6], d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work posted by the click before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(m_pCtl.get().isFinishing());
		d = back();
		assertEquals(CConst.MSG[5], d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_pCtl.get().isFinishing());
	}

	static int cursor() throws Exception {
		return field(CTitle.class, "m_nCur").getInt(null);
	}

	@Test
	public void titleCursorWrapsAndChoosesTheNextMode() throws Exception {
		enter(1);
		assertEquals(0, cursor());
		// The title has three rows, so UP from row 0 wraps to row 2.
		press(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(2, cursor());
		// Row 2 starts an ACTION_VIEW activity and stays on the title (mode 1).
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		Intent web = shadowOf(m_pCtl.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(1, mode());
		// DOWN from row 2 wraps to row 0, and one more DOWN picks row 1, which goes to the file
		// screen.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, cursor());
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor("the file screen", () -> mode() == 2);
		enter(1);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor("the map", () -> mode() == 3);
	}

	@Test
	public void theBufferIsCentredOnTheScreenAtWholeScale() throws Exception {
		enter(1);
		frames(3);
		pause();
		assertEquals(1, CData.m_nScale);
		// At scale 1 the buffer is drawn unscaled and 40 pixels from the left, so buffer pixel x
		// matches screen pixel 40 + x; the check samples every 90 pixels across 720.
		for (int x = 0; x < 720; x += 90)
			assertEquals(Rps05SurfaceView.m_iScr.getPixel(x, 100), m_pHolder.m_iScreen.getPixel(40 + x, 100));
	}

	/**
	 * Sends one touch event at (x, y) and returns the first pad word as it stands afterwards.
	 */
	private int touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		m_pView.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		return Rps05SurfaceView.m_nPad[0];
	}

	@Test
	public void touchingAKeySetsItsPadBitOnlyWhileDown() throws Exception {
		int[] k = CUi.m_nKeyLayout[0];
		// The centre of the first key in the layout sets pad bit 8, lifting the touch clears it,
		// and a touch at the top middle of the screen hits no key.
		int bit = touch(MotionEvent.ACTION_DOWN, k[0] + k[2] / 2, k[1] + k[3] / 2);
		assertEquals(8, bit);
		assertEquals(0, touch(MotionEvent.ACTION_UP, k[0] + k[2] / 2, k[1] + k[3] / 2));
		assertEquals(0, touch(MotionEvent.ACTION_DOWN, Rps05SurfaceView.SX / 2, 1));
	}
}
