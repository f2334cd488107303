package com.valdeza.Rps05;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest extends GameTest {
	@Test
	public void endingRunsToTheTitleAndSavesTheClearedGame() throws Exception {
		continueToSlot(0);
		opening();
		keys("C A R R R R R R R");
		waitFor("map 1", () -> CData.m_nMap == 1 && phase(CMap.class) == 1);
		keys("U U U L L U A A");
		waitFor("the ending", () -> mode() == 12);
		CData.SYNC = 0;
		waitFor("the title", () -> mode() == 1);
		pause();
		CRam.load();
		CRam.loadSlot(CRam.getLastSlot());
		CData.decode();
		assertEquals(0, CRam.getLastSlot());
		assertEquals(3, CData.m_nQuest[CQuest.max() - 1]);
		assertEquals(1, CData.getSw(0xFF));
	}
}
