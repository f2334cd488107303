/*
 * Drives the in-game menu by key presses and checks the item, skill, equipment, quest, gallery and
 * settings screens through CMenu's static fields, which it reads by reflection. Each test calls
 * openMenu, whose setup changes game data between pause and resume. The test then walks the menu's
 * phases and steps, using at to wait for each phase and step pair before asserting. list snapshots
 * the menu's row buffer, in which E marks a row with no entry.
 */
package com.valdeza.Rps05;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

public class MenuTest extends GameTest {
	/** New game, the opening event read, state set up, then the menu opened with B on the map. */
	void openMenu(Runnable setup) throws Exception {
		newGame();
		pause();
		setup.run();
		resume();
		keys("B");
		waitScreen(4, CMenu.class, 2);
	}

	/**
	 * Rethrows any reflection failure as an AssertionError, so step declares no checked exception
	 * and can be used inside the condition lambda of at.
	 */
	static int step() {
		try {
			return field(CMenu.class, "m_nStep").getInt(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Clones the row buffer, so an assertion sees the rows as they were at that moment even after
	 * the menu refills them.
	 */
	static int[] list() throws Exception {
		return ((int[]) field(CMenu.class, "m_nList").get(null)).clone();
	}

	/**
	 * Waits until phase and step both match, so that the next keys land on the intended
	 * sub-screen.
	 */
	void at(int phase, int step) throws Exception {
		waitFor("menu phase " + phase + " step " + step, () -> phase(CMenu.class) == phase && step() == step);
	}

	/**
	 * Value of a list() row with no entry; expected arrays use it to show how many rows a list
	 * fills.
	 */
	static final int E = 127;

	@Test
	public void itemsRestoreHpAndMpOnAMember() throws Exception {
		// Member 0 starts at 10 HP and 0 MP and carries one each of items 0 and 1, so the item
		// list holds just those two rows.
		openMenu(() -> {
			CData.m_nHp[0] = 10;
			CData.m_nMp[0] = 0;
			CData.m_nItem[0] = 1;
			CData.m_nItem[1] = 1;
		});
		keys("A");
		at(4, 2);
		assertArrayEquals(new int[] {0, 1, E, E, E, E, E, E}, list());
		keys("A");
		at(4, 4);
		// A picks the item and A again applies it to member 0: HP goes from 10 to 40 and item 0 is
		// used up.
		keys("A A");
		assertEquals(40, CData.m_nHp[0]);
		assertEquals(0, CData.m_nItem[0]);
		keys("B");
		at(4, 2);
		// The spent item 0 drops out, so item 1 moves up into the first row.
		assertArrayEquals(new int[] {1, E, E, E, E, E, E, E}, list());
		keys("A");
		at(4, 4);
		keys("A");
		// Item 1 raises MP from 0 to 20 and is used up in turn.
		assertEquals(20, CData.m_nMp[0]);
		assertEquals(0, CData.m_nItem[1]);
		keys("B");
		at(4, 2);
		// B backs out to the top menu (phase 2, step 4), and one more B returns to the map, mode
		// 3.
		keys("B");
		at(2, 4);
		keys("B");
		waitFor("the map", () -> mode() == 3);
	}

	@Test
	public void itemsAreRefusedOnAFullMemberOrWithoutEffectOrUse() throws Exception {
		openMenu(() -> {
			CData.m_nItem[0] = 1;
			CData.m_nItem[3] = 1;
			CData.m_nItem[6] = 1;
		});
		keys("A");
		at(4, 2);
		keys("A");
		at(4, 4);
		// Member 0 has not been hurt, so item 0 is refused and its count stays 1.
		keys("A");
		assertEquals(1, CData.m_nItem[0]);
		keys("B");
		at(4, 2);
		keys("D A");
		at(4, 4);
		// Item 3 has no effect here, so it is kept as well.
		keys("A");
		assertEquals(1, CData.m_nItem[3]);
		keys("B");
		at(4, 2);
		// Each D A moves one row down and presses A; the menu stays at step 2 with its explanation
		// flag set instead of opening the member choice.
		for (String row : new String[] {"D A", "D A"}) {
			keys(row);
			assertEquals(2, step());
			assertTrue(field(CMenu.class, "m_bMakeExplain").getBoolean(null));
		}
		assertEquals(1, CData.m_nItem[6]);
	}

	@Test
	public void skillsSwapThenHealOneMemberAndTheParty() throws Exception {
		openMenu(() -> {
			CData.m_nSkill[0][1] = 6;
			CData.m_nHp[0] = 10;
			CData.m_nHp[1] = 10;
		});
		// R then A opens the skill entry, which first asks for the member whose skills are shown
		// (phase 3).
		keys("R A");
		waitFor("the party choice", () -> phase(CMenu.class) == 3);
		keys("A");
		at(5, 2);
		// A on slot 0, D, then A on slot 1 swaps the two: skill 6 moves to slot 0 and the old
		// skill 4 moves to slot 1.
		keys("A D A");
		assertEquals(6, CData.m_nSkill[0][0]);
		assertEquals(4, CData.m_nSkill[0][1]);
		keys("A A");
		at(5, 5);
		// Skill 6 on member 0 raises HP from 10 to 50 and leaves MP at 20.
		keys("A");
		assertEquals(50, CData.m_nHp[0]);
		assertEquals(20, CData.m_nMp[0]);
		keys("B");
		at(5, 2);
		keys("B");
		waitFor("the party choice", () -> phase(CMenu.class) == 3);
		// R A picks member 1; that member's first skill heals the party, raising member 0 from 50
		// to 80 and member 1 from 10 to 40, and leaves member 1 with 28 MP.
		keys("R A");
		at(5, 2);
		keys("A A");
		at(5, 5);
		keys("A");
		assertEquals(80, CData.m_nHp[0]);
		assertEquals(40, CData.m_nHp[1]);
		assertEquals(28, CData.m_nMp[1]);
	}

	@Test
	public void skillsAreRefusedWithoutMpEffectOrHealingType() throws Exception {
		openMenu(() -> {
			CData.m_nSkill[0][1] = 6;
			CData.m_nMp[0] = 4;
		});
		keys("R A");
		waitFor("the party choice", () -> phase(CMenu.class) == 3);
		keys("A");
		at(5, 2);
		keys("A A");
		at(5, 5);
		// Member 0 is not hurt, so the first skill is refused and MP stays 4.
		keys("A");
		assertEquals(4, CData.m_nMp[0]);
		pause();
		// With HP lowered to 10 the skill now has an effect: the same choice heals to 50 and
		// spends all 4 MP.
		CData.m_nHp[0] = 10;
		resume();
		keys("A A");
		assertEquals(50, CData.m_nHp[0]);
		assertEquals(0, CData.m_nMp[0]);
		keys("B");
		at(5, 2);
		// With MP at 0 the menu stops at step 3 and does not go on to the target choice.
		keys("A A");
		assertEquals(3, step());
		pause();
		// MP is restored and HP is full, and slot 1's skill 6 is still held at step 3, since it is
		// not a healing skill.
		CData.m_nMp[0] = 24;
		CData.m_nHp[0] = CData.m_nMHp[0];
		resume();
		keys("B D A A");
		assertEquals(3, step());
		// Member 1's first skill then goes through, and that member's MP ends at 36.
		keys("B B");
		waitFor("the party choice", () -> phase(CMenu.class) == 3);
		keys("R A");
		at(5, 2);
		keys("A A");
		at(5, 5);
		keys("A");
		assertEquals(36, CData.m_nMp[1]);
	}

	@Test
	public void equipmentChangesWeaponArmourAccessoryAndTheStatsFollow() throws Exception {
		openMenu(() -> {
			CData.m_nItem[17] = 1;
			CData.m_nItem[19] = 1;
			CData.m_nItem[20] = 1;
		});
		// Member 0's attack and defence as a new game sets them, the base for the changes below.
		assertEquals(17, CData.m_nAp[0]);
		assertEquals(14, CData.m_nDp[0]);
		keys("R R A");
		waitFor("the party choice", () -> phase(CMenu.class) == 3);
		keys("A");
		at(6, 1);
		keys("A");
		at(6, 3);
		assertEquals(17, list()[0]);
		// Equipping weapon 17 returns the worn weapon 16 to the bag and raises attack from 17 to
		// 27.
		keys("A");
		at(6, 1);
		assertEquals(17, CData.m_nEquip[0][0]);
		assertEquals(1, CData.m_nItem[16]);
		assertEquals(0, CData.m_nItem[17]);
		assertEquals(27, CData.m_nAp[0]);
		// The armour slot takes item 19, returns item 18, and raises defence from 14 to 20.
		keys("D A");
		at(6, 3);
		keys("A");
		at(6, 1);
		assertEquals(19, CData.m_nEquip[0][1]);
		assertEquals(1, CData.m_nItem[18]);
		assertEquals(20, CData.m_nDp[0]);
		// Accessory 20 in the third slot adds 5 attack: 27 becomes 32.
		keys("D A");
		at(6, 3);
		keys("A");
		at(6, 1);
		assertEquals(20, CData.m_nEquip[0][2]);
		assertEquals(32, CData.m_nAp[0]);
	}

	@Test
	public void equipmentListsOnlyTheSlotsTypesAndRefusesAnEmptyRow() throws Exception {
		openMenu(() -> {
			CData.m_nItem[0] = 1;
			CData.m_nItem[17] = 1;
			CData.m_nItem[20] = 1;
			CData.m_nItem[21] = 1;
		});
		keys("R R A");
		waitFor("the party choice", () -> phase(CMenu.class) == 3);
		keys("A");
		at(6, 1);
		keys("A");
		at(6, 3);
		// The weapon slot lists only item 17; items 0, 20 and 21 do not fit it.
		assertArrayEquals(new int[] {17, E, E, E, E, E, E, E}, list());
		// A on the empty second row keeps step 3 and leaves weapon 16 equipped.
		keys("D A");
		assertEquals(3, step());
		assertEquals(16, CData.m_nEquip[0][0]);
		keys("B");
		at(6, 1);
		// After B the cursor is back on the first slot, so D D reaches the third slot, which lists
		// both items 20 and 21.
		keys("D D A");
		at(6, 3);
		assertArrayEquals(new int[] {20, 21, E, E, E, E, E, E}, list());
	}

	@Test
	public void questsAndSubQuestsAreListedByStateInPages() throws Exception {
		openMenu(() -> {
			// Quests 20 to 29 are marked 1 and sub-quest 3 is cleared, so the lists below show
			// which entries each page includes.
			for (int i = 20; i < 30; i++) CData.m_nQuest[i] = 1;
			CData.m_nSQ[3] = 0;
		});
		keys("R R R A");
		at(7, 2);
		// A page holds 8 rows: quests 0 to 2 and the first five of the marked quests fill page 0,
		// and the other five overflow to page 1.
		assertArrayEquals(new int[] {0, 1, 2, 20, 21, 22, 23, 24}, list());
		keys("R");
		assertArrayEquals(new int[] {25, 26, 27, 28, 29, E, E, E}, list());
		// L from page 1 reaches page 0, and a second L wraps to the last page, max()/8 - 1, which
		// is empty.
		keys("L L");
		assertEquals(CQuest.max() / 8 - 1, field(CMenu.class, "m_nPage").getInt(null));
		assertArrayEquals(new int[] {E, E, E, E, E, E, E, E}, list());
		keys("B");
		at(2, 0);
		keys("R A");
		at(8, 2);
		// Sub-quest 3, cleared above, is skipped, so row 3 shows entry 4.
		assertArrayEquals(new int[] {0, 1, 2, 4, 5, 6, 7, 8}, list());
		// L from page 0 wraps to the last sub-quest page, which ends with one empty row.
		keys("L");
		assertEquals(CQuestSub.max() / 8 - 1, field(CMenu.class, "m_nPage").getInt(null));
		assertArrayEquals(new int[] {25, 26, 27, 28, 29, 30, 31, E}, list());
	}

	@Test
	public void galleryShowsAnUnlockedPictureFullScreenAndRefusesALockedOne() throws Exception {
		openMenu(() -> CData.m_nSQ[41] = 2);
		keys("L L L A");
		at(9, 2);
		// A on the first picture keeps step 2, because that picture is locked.
		keys("A");
		assertEquals(2, step());
		// R A opens the picture unlocked by sub-quest 41, and the full-screen view is the same
		// image as e101.png.
		keys("R A");
		at(9, 4);
		Bitmap view = (Bitmap) field(CMenu.class, "m_iView").get(null);
		assertTrue(view.sameAs(CUtil.createImage("e101.png", 0)));
		keys("A");
		at(9, 2);
		keys("B");
		at(2, 0);
	}

	@Test
	public void settingsTakeEffectAndAreStored() throws Exception {
		openMenu(() -> {});
		keys("L L A");
		at(10, 2);
		// R on the first row raises the BGM volume to 60 at once.
		keys("R");
		assertEquals(60, ((int[]) field(CSound.class, "m_nBgmVol").get(null))[0]);
		// Rows from the top are BGM volume, soft key, message speed, frame rate, FPS view, fit,
		// key size and key style; this path changes all of them except frame rate.
		keys("D R D R D D R");
		assertTrue(CData.m_bFPS);
		keys("D R");
		assertTrue(CData.m_bFit);
		int w = CUi.m_nKeyLayout[0][2];
		// Key size applies at once: the key layout's width changes with it.
		keys("D R");
		assertEquals(3, CData.m_nKeySize);
		assertNotEquals(w, CUi.m_nKeyLayout[0][2]);
		keys("D R");
		assertEquals(1, CData.m_nKeyStyle);
		// The soft-key swap and message speed are still at their old values inside settings and
		// take effect only when B leaves it.
		assertFalse(CData.m_bMapSoftKey);
		assertEquals(1, CData.m_nMsgSpeed);
		keys("B");
		at(2, 0);
		assertTrue(CData.m_bMapSoftKey);
		assertEquals(2, CData.m_nMsgSpeed);
		// Every changed row is also written to its stored data slot, and CData.get reads each of
		// them back.
		int[] stored = {60, 1, 2, 1, 1, 1, 3};
		int[] at = {CData.D_BGMVOL, CData.D_SOFTKEY, CData.D_MS, CData.D_FPSVIEW, CData.D_FIT, CData.D_KEYSTYLE, CData.D_KEYSIZE};
		for (int i = 0; i < at.length; i++) assertEquals(stored[i], CData.get(at[i]));
		keys("B");
		waitFor("the map", () -> mode() == 3);
		// With the soft keys swapped, C on the map now opens the menu.
		keys("C");
		waitFor("the menu opened by the swapped soft key", () -> mode() == 4);
	}

	@Test
	public void settingsRowsWrapAtBothEnds() throws Exception {
		openMenu(() -> {
			CData.set(CData.D_BGMVOL, 0);
			CData.set(CData.D_KEYSIZE, 4);
		});
		keys("L L A");
		at(10, 2);
		// L from volume 0 wraps to the top value, 96.
		keys("L");
		assertEquals(96, ((int[]) field(CSound.class, "m_nBgmVol").get(null))[0]);
		keys("D L");
		assertEquals(1, ((int[]) field(CMenu.class, "m_nSys").get(null))[1]);
		// Three U presses from row 1 go past row 0 and wrap to the bottom, landing on the key-size
		// row; R then wraps size 4 to 0.
		keys("U U U R");
		assertEquals(0, CData.m_nKeySize);
	}

	@Test
	public void frameRateRowAppliesCConstFps() throws Exception {
		openMenu(() -> {});
		keys("L L A");
		at(10, 2);
		// The fourth row is frame rate; R moves it from the starting FPS[1] to FPS[2], and SYNC
		// becomes 1000 divided by that rate.
		keys("D D D R");
		assertEquals(CConst.FPS[2], CData.FPS);
		assertEquals(1000 / CConst.FPS[2], CData.SYNC);
		// One more R wraps to FPS[0], and leaving stores index 0 with the rate kept.
		keys("R");
		assertEquals(CConst.FPS[0], CData.FPS);
		keys("B");
		at(2, 0);
		assertEquals(0, CData.get(CData.D_FPS));
		assertEquals(CConst.FPS[0], CData.FPS);
	}
}
