package com.valdeza.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class MapTest extends GameTest {
	static final int STAND = 1, KEY = 10, YESNO = 13, NUMLOCK = 14;

	static int phase() {
		return phase(CMap.class);
	}

	/** keys(), but each key is held only until the game reads it (at 30 fps): a held direction walks on. */
	/** The page waiting for the key ends with this text. */
	private void page(String text) throws Exception {
		waitFor("a page", () -> phase() == KEY);
		byte[] d = (byte[]) field(CMap.class, "m_nEvtDat").get(null), t = text.getBytes("GB2312");
		int end = field(CMap.class, "m_nEvtOff").getInt(null) - 1;
		assertEquals(text, new String(Arrays.copyOfRange(d, end - t.length, end), "GB2312"));
		assertTrue(field(CMap.class, "m_bMsg").getBoolean(null));
	}

	static void at(int x, int y) {
		assertEquals(x + "," + y, CData.m_nPosX[0] + "," + CData.m_nPosY[0]);
	}

	@Test
	public void newGameStartsOnMap0AndWalksTileByTile() throws Exception {
		newGame();
		assertEquals(0, CData.m_nMap);
		assertEquals(CMap.eST_walk, CData.m_nState);
		assertEquals(STAND, phase());
		at(7, 7);
		keys("L");
		at(7, 7);
		assertEquals(4, CData.m_nDir[0]);
		keys("U R R R");
		at(10, 6);
		assertEquals("9,6 8,6", CData.m_nPosX[1] + "," + CData.m_nPosY[1] + " " + CData.m_nPosX[2] + "," + CData.m_nPosY[2]);
		keys("L L L D");
		at(7, 7);
		assertEquals(STAND, phase());
	}

	@Test
	public void talkingShowsTheMessagePageByPage() throws Exception {
		newGame();
		keys("U L L L L L L U A");
		page("まものがでるよ。");
		keys("A");
		page("だってさ。");
		keys("A");
		assertEquals(STAND, phase());
	}

	@Test
	public void innHealsOnlyAfterYesAndWithEnoughGold() throws Exception {
		newGame();
		pause();
		CData.m_nHp[0] = CData.m_nHp[1] = 1;
		CData.m_nMp[0] = 0;
		resume();
		keys("U L L L L L U A");
		waitFor("yes/no", () -> phase() == YESNO);
		keys("D A");
		page("またどうぞ。");
		assertEquals(100, CData.m_nGold);
		assertEquals(1, CData.m_nHp[0]);
		keys("A");
		pause();
		CData.m_nGold = 9;
		resume();
		keys("A A");
		page("おかねがたりません。");
		assertEquals(9, CData.m_nGold);
		assertEquals(1, CData.m_nHp[0]);
		keys("A");
		pause();
		CData.m_nGold = 100;
		resume();
		keys("A A");
		page("おはようございます。");
		assertEquals(90, CData.m_nGold);
		assertEquals(CData.m_nMHp[0], CData.m_nHp[0]);
		assertEquals(CData.m_nMHp[1], CData.m_nHp[1]);
		assertEquals(CData.m_nMMp[0], CData.m_nMp[0]);
	}

	@Test
	public void chestGivesTheKeyOnceAndTheItemGuardSeesIt() throws Exception {
		newGame();
		keys("U L L L L L D A");
		page("かぎをもっていないな。");
		keys("A R R R D A");
		page("てにいれた。");
		assertEquals(1, CData.m_nItem[6]);
		assertEquals(150, CData.m_nGold);
		keys("A A");
		assertEquals(STAND, phase());
		assertEquals(1, CData.m_nItem[6]);
		assertEquals(150, CData.m_nGold);
		keys("D");
		at(5, 8);
		keys("U L L L D A");
		page("ふしぎなかぎをもっているな。");
	}

	@Test
	public void questGiverRaisesQuestsTeachesASkillAndOpensTheSwitchGuard() throws Exception {
		newGame();
		pause();
		CData.m_nItem[0] = 2;
		resume();
		keys("U L L L L L L D A");
		page("まずはクエストをうけてこい。");
		keys("A U R R R R R U A");
		page("わざをおしえよう。");
		keys("A");
		page("はどくのきりをおぼえた！");
		assertEquals(2, CData.m_nQuest[0]);
		assertEquals(2, CData.m_nSQ[1]);
		assertEquals(1, CData.m_nItem[0]);
		assertEquals(7, CData.m_nSkill[0][1]);
		keys("A L L L L L D A");
		page("クエストをうけたんだな。");
	}

	@Test
	public void recruiterAddsAndRemovesAMemberAndTheMemberGuardFollows() throws Exception {
		newGame();
		keys("U L L L L D A");
		page("ゴウをつれてこい。");
		keys("A U R R R R R U A");
		waitFor("yes/no", () -> phase() == YESNO);
		keys("A");
		page("ゴウがなかまになった！");
		assertEquals(2, CData.m_nParty[2]);
		assertEquals(1, CData.m_nMate[4]);
		keys("A L L L L L D A");
		page("ゴウがいっしょだな。");
		keys("A U R R R R R U A D A");
		page("ゴウはまちでまっているよ。");
		assertEquals(127, CData.m_nParty[2]);
	}

	@Test
	public void numberLockOpensOnlyForTheRightCode() throws Exception {
		newGame();
		keys("U A");
		page("ばんごうをいれよう。");
		keys("A");
		waitFor("the number lock", () -> phase() == NUMLOCK);
		keys("A");
		page("ちがうようだ。");
		keys("A U");
		at(7, 6);
		assertEquals(0, CData.getSw(33));
		assertEquals(2, CData.m_nQuest[1]);
		keys("A A U L D A");
		page("とびらがひらいた。");
		assertEquals(3, CData.m_nQuest[1]);
		keys("A U U");
		at(7, 4);
		page("なにもない…。");
	}

	@Test
	public void stairsWarpToMap1AndBackAndThePadWarpsWithinIt() throws Exception {
		newGame();
		keys("R R R R R R R");
		waitFor("map 1", () -> CData.m_nMap == 1 && phase() == STAND);
		at(5, 6);
		assertEquals(8, CData.m_nDir[0]);
		keys("R R R");
		page("とばされた！");
		keys("A");
		assertEquals(1, CData.m_nMap);
		at(2, 6);
		keys("R R R D");
		waitFor("map 0", () -> CData.m_nMap == 0 && phase() == STAND);
		at(13, 7);
		assertEquals(4, CData.m_nDir[0]);
	}

	@Test
	public void aWandererStepsDownItsColumnWhileThePartyWalks() throws Exception {
		newGame();
		keys("R R R R R R R");
		waitFor("map 1", () -> CData.m_nMap == 1 && phase() == STAND);
		Field f = field(CMath.class, "random");
		pause();
		CData.m_nEX[6] = CData.m_nEY[6] = CData.m_nEMoveDir[6] = CData.m_fETime[6] = 0;
		f.set(null, new Random() {
			@Override
			public int nextInt() {
				return 1;
			}
		});
		resume();
		try {
			keys("U U U R R D D D L L");
			at(5, 6);
			waitFor("the wanderer's steps", () -> CData.m_nEY[6] == 7);
			assertEquals(0, CData.m_nEX[6]);
		} finally {
			f.set(null, new Random());
		}
	}

	@Test
	public void randomBattleStartsInTheEncounterAreaOnly() throws Exception {
		newGame();
		Field f = field(CMath.class, "random");
		pause();
		CData.m_nEncount = 0;
		f.set(null, new Random() {
			@Override
			public int nextInt() {
				return 0;
			}
		});
		resume();
		try {
			keys("U R R R R R R R R");
			at(15, 6);
			assertEquals(3, mode());
			keys("R");
			waitFor("the battle", () -> mode() == 7);
		} finally {
			f.set(null, new Random());
		}
		assertEquals(0, CData.m_nEPNo);
	}

	@Test
	public void bossLossRunsTheLoseBranch() throws Exception {
		newGame();
		pause();
		CData.m_nEncount = 99;
		CData.m_nHp[0] = CData.m_nHp[1] = 1;
		CData.m_nAp[0] = CData.m_nAp[1] = 1;
		resume();
		keys("U R R R R R R R R R D A");
		page("グオオオ！");
		keys("A");
		waitFor("the battle", () -> mode() == 7);
		for (int i = 0; mode() != 3; i++) {
			assertTrue("battle still on", i < 300);
			keys("A");
		}
		page("ちからがたりなかった…。");
		assertEquals(0, CData.getSw(34));
		assertEquals(1, CData.m_nQuest[0]);
		assertEquals(1, CData.m_nHp[0]);
		// The stairs' event comes after the boss's in 0.evt, whose battle command ends in 127.
		keys("A U L L D");
		waitFor("map 1", () -> CData.m_nMap == 1 && phase() == STAND);
	}

	@Test
	public void effectsShowEndsWithAForcedStepAndTheFairyVanishes() throws Exception {
		newGame();
		keys("U R R R R U A");
		page("みせよう！");
		keys("A");
		page("このえをみて。");
		assertTrue(field(CMap.class, "m_bEvtChr").getBoolean(null));
		keys("A");
		page("いきなさい。");
		assertFalse(field(CMap.class, "m_bEvtChr").getBoolean(null));
		assertFalse(field(CMap.class, "m_bSpMsg").getBoolean(null));
		assertEquals(2, CData.m_nDir[0]);
		keys("A");
		waitFor("the forced step", () -> phase() == STAND && CData.m_nPosY[0] == 7);
		at(11, 7);
		keys("R U U A");
		page("きえます。");
		keys("A A");
		assertEquals(STAND, phase());
		keys("U");
		at(12, 5);
	}

	@Test
	public void resetRestoresSwitchesAndTitleReinitialises() throws Exception {
		newGame();
		keys("R R R R R R R");
		waitFor("map 1", () -> CData.m_nMap == 1 && phase() == STAND);
		pause();
		CData.setSw(5, 1);
		CData.setSw(32, 1);
		CData.m_nGold = 777;
		resume();
		keys("U U U R R U A");
		page("もどそう…。");
		keys("A");
		page("もとにもどった。");
		assertEquals(0, CData.getSw(5));
		assertEquals(0, CData.getSw(32));
		assertEquals(0, CData.getSw(31));
		keys("A L L U A");
		page("もどります。");
		keys("A");
		waitFor("the title", () -> mode() == 1);
		assertEquals(100, CData.m_nGold);
		assertEquals(0, CData.m_nMap);
	}
}
