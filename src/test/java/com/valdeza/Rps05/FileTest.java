package com.valdeza.Rps05;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class FileTest extends GameTest {
	/** The save file as the game reads it back: slots XORed with the checksum, which is their byte sum & 127. */
	static byte[] slotOnDisk(int slot) throws Exception {
		byte[] ram = Files.readAllBytes(RAM.toPath());
		byte code = ram[CRam.SLOT_SIZE * 3 + 2];
		long sum = 0;
		for (int i = 0; i < CRam.SLOT_SIZE * 3; i++) {
			ram[i] ^= code;
			sum += ram[i];
		}
		assertEquals(code, (byte) (sum & 127));
		assertEquals(slot, ram[CRam.SLOT_SIZE * 3 + 1]);
		byte[] out = new byte[CRam.SLOT_SIZE];
		System.arraycopy(ram, CRam.SLOT_SIZE * slot, out, 0, CRam.SLOT_SIZE);
		return out;
	}

	static boolean saveStrip() throws Exception {
		return field(CMap.class, "m_bSaveExp").getBoolean(null);
	}

	@Test
	public void emptySlotStartsANewGameThereAndQuickSaveWritesIt() throws Exception {
		continueToSlot(1);
		assertEquals(1, CRam.getLastSlot());
		assertEquals(0, CData.m_nMap);
		assertFalse(RAM.exists());
		opening();
		keys("C");
		assertTrue(saveStrip());
		byte[] slot = slotOnDisk(1);
		assertEquals(CData.m_nLv[0], slot[8]);
		assertEquals(CData.m_nPosX[0], slot[CData.D_X]);
		keys("A");
		assertFalse(saveStrip());
	}

	@Test
	public void menuSavesTheChosenSlotAndTheTitleLoadsIt() throws Exception {
		continueToSlot(0);
		opening();
		keys("C A");
		pause();
		CData.m_nGold = 777;
		resume();
		keys("B");
		waitScreen(4, CMenu.class, 2);
		keys("L A");
		waitScreen(2, CFile.class, 2);
		byte[] before = Files.readAllBytes(RAM.toPath());
		keys("B");
		waitScreen(4, CMenu.class, 2);
		assertArrayEquals(before, Files.readAllBytes(RAM.toPath()));
		keys("A");
		waitScreen(2, CFile.class, 2);
		keys("D D A");
		waitFor("the menu", () -> mode() == 4);
		assertTrue(((boolean[]) field(CFile.class, "m_bUse").get(null))[2]);
		slotOnDisk(2);

		continueToSlot(2);
		assertEquals(777, CData.m_nGold);
		String[][] names = (String[][]) field(CFile.class, "m_szName").get(null);
		assertEquals(CData.m_szName[0], names[2][0]);
		assertEquals(CData.m_szName[0], names[0][0]);
	}
}
