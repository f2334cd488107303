/*
 * Checks that CUtil.letter draws text, and that a trailing semicolon draws the same as the text
 * without it.
 */
package com.valdeza.Rps05;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;

public class TextTest extends GameTest {
	/**
	 * Draws s at the origin of a fresh 480 by 32 bitmap, with the same 3 and 24 arguments in every
	 * call.
	 */
	private static Bitmap letter(String s) {
		Bitmap b = Bitmap.createBitmap(480, 32, Bitmap.Config.ARGB_8888);
		CUtil.letter(new Canvas(b), s, 0, 0, 3, 24);
		return b;
	}

	@Test
	public void letterDrawsTextEndingInASemicolonOnce() throws Exception {
		pause();
		Bitmap plain = letter("はじめから");
		assertFalse(plain.sameAs(letter("")));
		assertTrue(plain.sameAs(letter("はじめから;")));
	}
}
