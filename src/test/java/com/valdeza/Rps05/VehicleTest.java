/*
 * Moves the party on the map with single D-pad presses, waiting after each until the party stands,
 * and checks the ship and airship, the shop's weapon comparison cells and an event that branches
 * on equipment. taps presses one key and settles before the next; positions, vehicle state and the
 * BGM are then read from CData and CSound. Private map and shop fields are read by reflection.
 */
package com.valdeza.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import org.junit.Test;

public class VehicleTest extends GameTest {
	/**
	 * Key codes given to press; A is the centre key.
	 */
	static final int A = KeyEvent.KEYCODE_DPAD_CENTER, U = KeyEvent.KEYCODE_DPAD_UP, D = KeyEvent.KEYCODE_DPAD_DOWN,
			L = KeyEvent.KEYCODE_DPAD_LEFT, R = KeyEvent.KEYCODE_DPAD_RIGHT;

	/**
	 * Reads a static int by reflection and rethrows a failure as an AssertionError, so callers
	 * need not handle checked exceptions.
	 */
	static int get(Class<?> c, String name) {
		try {
			return field(c, name).getInt(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void waitPhase(String what, int p) throws Exception {
		waitFor(what, () -> phase(CMap.class) == p);
	}

	/** Waits until the party stands; a step's last frame passes through stand on its way to boarding. */
	private void settle() throws Exception {
		// After phase 1 is seen, two more frames pass and the phase is checked again; if it has
		// moved on, the loop waits once more.
		do {
			waitPhase("the party to stand", 1);
			frames(2);
		} while (phase(CMap.class) != 1);
	}

	private void taps(int... k) throws Exception {
		for (int c : k) {
			press(c);
			settle();
		}
	}

	private static void assertAt(int x, int y) {
		assertEquals(x, CData.m_nPosX[0]);
		assertEquals(y, CData.m_nPosY[0]);
	}

	// BGM in p.dat: map 1, ship 2, airship 3.
	@Test
	public void shipBoardsSailsOnlyOnWaterAndDisembarksOntoLand() throws Exception {
		newGame();
		// Four downs from the start board the ship, and R U sails to (8, 11).
		taps(D, D, D, D);
		assertEquals(CMap.eST_ship, CData.m_nState);
		assertEquals(2, CSound.getBgm());
		taps(R, U);
		assertAt(8, 11);
		// The ship stays on the last water tile, (8, 13), while the party steps one tile further
		// onto land at (8, 14).
		taps(D, D, D);
		assertEquals(CMap.eST_walk, CData.m_nState);
		assertAt(8, 14);
		assertEquals(8, CData.m_nShipX);
		assertEquals(13, CData.m_nShipY);
		assertEquals(1, CSound.getBgm());
	}

	@Test
	public void airshipFliesOverWallsAndLandsOnlyOnAFreeChip() throws Exception {
		newGame();
		taps(D, R, R, R, R, R, R, D, A);
		assertEquals(CMap.eST_fly, CData.m_nState);
		assertEquals(3, CSound.getBgm());
		// Five ups and A do not land, and neither does A after D at (13, 5); only after one more D
		// does A land, leaving the airship at (13, 6).
		taps(U, U, U, U, U, A, D, A);
		assertEquals(CMap.eST_fly, CData.m_nState);
		assertAt(13, 5);
		taps(D, A);
		assertEquals(CMap.eST_walk, CData.m_nState);
		assertEquals(13, CData.m_nFlyX);
		assertEquals(6, CData.m_nFlyY);
		assertEquals(1, CSound.getBgm());
	}

	/** The middle 40x40 of member i's 48x48 cell in the shop's comparison row. */
	private Bitmap cell(int i) throws Exception {
		pause();
		Bitmap list = (Bitmap) field(CShop.class, "m_iList").get(null);
		// Member i's column starts 96 pixels after the previous one, from x 148; the copy is
		// mutable so that the test can draw onto it.
		Bitmap b = Bitmap.createBitmap(list, 148 + 96 * i, 352, 40, 40).copy(list.getConfig(), true);
		resume();
		return b;
	}

	@Test
	public void shopComparesAWeaponWithEachMembersCell() throws Exception {
		newGame();
		taps(U, L, L, L, L, U);
		press(A);
		waitPhase("the shopkeeper's page", 10);
		press(A);
		waitScreen(8, CShop.class, 2);
		press(A);
		waitFor("the buy list", () -> phase(CShop.class) == 4);
		// Cells taken while the first row is selected are the baseline that the weapon row is
		// compared against.
		Bitmap[] herb = { cell(0), cell(1) };
		press(D);
		press(D);
		// Two downs put the cursor on the row whose stock entry is item 16.
		assertEquals(16, CData.m_nShop[get(CShop.class, "m_nCur")]);
		// The herb row shows no member; the weapon row adds each member's cell of chr(1) (row m_nChr-64).
		for (int i = 0; i < 2; i++) {
			new Canvas(herb[i]).drawBitmap(CData.chr(1), -4, -8 - (CData.m_nChr[i] - 64) * 48, null);
			assertTrue(herb[i].sameAs(cell(i)));
		}
	}

	/** Talks to the equipment guard (83 17): the 14 characters its page ends with. */
	private String guardSays() throws Exception {
		press(A);
		waitPhase("the guard's words", 10);
		byte[] d = (byte[]) field(CMap.class, "m_nEvtDat").get(null);
		// The page's text ends one byte before m_nEvtOff; its last 28 bytes hold 14 two-byte
		// GB2312 characters.
		int end = get(CMap.class, "m_nEvtOff") - 1;
		press(A);
		settle();
		return new String(d, end - 28, 28, "GB2312");
	}

	@Test
	public void equipmentTestBranchesOnWhatThePresentMembersWear() throws Exception {
		newGame();
		taps(U, L, L, L, D);
		assertEquals("はがねのつるぎをもってこい。", guardSays());
		pause();
		// Giving the second party member weapon 17 in the first slot changes which reply the guard
		// gives.
		CData.m_nEquip[CData.m_nParty[1]][0] = 17;
		resume();
		assertEquals("はがねのつるぎだ！りっぱだ。", guardSays());
	}
}
