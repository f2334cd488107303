package com.valdeza.Rps05;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Not a test: starts the game as a device would (run with mvn -B test -Dtest=Start), lets it settle,
 * writes the last frame to target/rps05.png and prints the mode and the licence code.
 */
public class Start extends GameTest {
	@Test
	public void run() throws Exception {
		frames(10);
		pause();
		try (FileOutputStream out = new FileOutputStream("target/rps05.png")) {
			m_pHolder.m_iScreen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("mode " + mode() + ", Rps05.m_nCode " + Rps05.m_nCode + ", picture target/rps05.png");
	}
}
