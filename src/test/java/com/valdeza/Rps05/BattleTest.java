package com.valdeza.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BattleTest extends GameTest {
	static int[] ints(String name) throws Exception {
		return (int[]) field(CBattle.class, name).get(null);
	}

	/** CBattle phases that read keys: command row, list, party/enemy target, messages. */
	static boolean waiting() {
		int p = phase(CBattle.class);
		return p == 6 || p == 8 || p == 9 || p == 10 || p >= 22 && p <= 27;
	}

	/** Battle keys, each once the battle waits for a key. */
	private void cmd(String s) throws Exception {
		for (char c : s.toCharArray()) {
			waitFor("a battle prompt", BattleTest::waiting);
			press(KEYS["UDLRABC".indexOf(c)]);
		}
	}

	private void at(int p) throws Exception {
		waitFor("battle phase " + p, () -> phase(CBattle.class) == p);
	}

	/** The view sets the mode before CBattle.init, so a battle has begun one frame later. */
	private void begun(String what) throws Exception {
		waitFor(what, () -> mode() == 7);
		frames(2);
	}

	/** Reads the closing messages with A until the map or game over; returns their phases. */
	private List<Integer> close() throws Exception {
		List<Integer> seen = new ArrayList<>();
		while (true) {
			waitFor("a closing message", () -> mode() != 7 || phase(CBattle.class) >= 22 && phase(CBattle.class) <= 27);
			if (mode() != 7) return seen;
			seen.add(phase(CBattle.class));
			keys("A");
		}
	}

	private void walk(String path) throws Exception {
		for (char c : path.toCharArray()) {
			press(KEYS["UDLRABC".indexOf(c)]);
			waitFor("a step", () -> phase(CMap.class) == 1);
		}
	}

	/** Battle group g entered through the view's mode switch after the title, with state set first. */
	private void battle(int g, Runnable setup) throws Exception {
		enter(1);
		pause();
		CData.SYNC = 0;
		setup.run();
		CData.m_nEPNo = g;
		CData.m_nEPEx = 0;
		enter(7);
	}

	@Test
	public void bossReachedOnFootFallsToAnAttackAndGivesExpLevelSkillGoldAndDrop() throws Exception {
		newGame();
		pause();
		CData.m_nAp[0] = 255;
		CData.m_nSp[0] = 255;
		CData.m_nExp[0] = 50;
		resume();
		walk("URRRRRRRRRD");
		for (int i = 0; i < 20 && mode() != 7; i++) keys("A");
		begun("the boss battle");
		assertEquals(2, CData.m_nEPNo);
		cmd("AAAA");
		assertEquals(List.of(24, 26, 27), close());
		assertEquals(0, ints("m_nHp")[3]);
		int d = ints("m_nDamage")[3];
		assertTrue("damage " + d, d >= 860 && d <= 967);
		assertEquals(3, mode());
		assertEquals(2, CData.m_nLv[0]);
		assertEquals(49, CData.m_nExp[0]);
		assertEquals(6, CData.m_nSkill[0][1]);
		assertEquals(1, CData.m_nLv[1]);
		assertEquals(99, CData.m_nExp[1]);
		assertEquals(600, CData.m_nGold);
		assertEquals(1, CData.m_nItem[2]);
	}

	@Test
	public void randomBattleLostEndsInGameOverWhichSavesTheLastSlotAndReturnsToTheTitle() throws Exception {
		continueToSlot(0);
		opening();
		keys("C A");
		waitFor("the quick save", () -> RAM.exists() && phase(CMap.class) == 1);
		pause();
		CData.m_nHp[0] = CData.m_nHp[1] = 1;
		resume();
		walk("URRRRRRRRR");
		for (int i = 0; i < 400 && mode() == 3; i++) {
			press(KEYS[i % 2 == 0 ? 3 : 2]);
			waitFor("a step", () -> mode() != 3 || phase(CMap.class) == 1);
		}
		begun("a random battle");
		assertTrue(CData.m_nEPNo == 0 || CData.m_nEPNo == 1);
		for (int i = 0; i < 20 && phase(CBattle.class) != 25; i++) {
			waitFor("a command or the loss", () -> phase(CBattle.class) == 6 || phase(CBattle.class) == 25);
			if (phase(CBattle.class) == 6) cmd("LLA");
		}
		assertEquals(List.of(25), close());
		waitFor("game over", () -> mode() == 13);
		waitFor("the title", () -> mode() == 1);
		pause();
		assertTrue(CRam.load());
		assertEquals(0, CRam.getLastSlot());
		CRam.loadSlot(0);
		CData.decode();
		assertEquals(3, CData.m_nSQ[63]);
		assertEquals(CData.m_nMHp[0], CData.m_nHp[0]);
	}

	@Test
	public void healSkillCostsMpHerbIsUsedUpAndEscapeLeavesWithoutReward() throws Exception {
		battle(0, () -> {
			CData.m_nParty[1] = 127;
			CData.m_nHp[0] = 10;
			CData.m_nDp[0] = 255;
			CData.m_nItem[0] = 1;
		});
		cmd("RAAA");
		at(6);
		int hp = ints("m_nHp")[0];
		assertTrue("healed to " + hp, hp >= 45 && hp <= 54);
		assertEquals(20, ints("m_nMp")[0]);
		cmd("RRAAA");
		at(6);
		assertEquals(0, CData.m_nItem[0]);
		int hp2 = ints("m_nHp")[0];
		assertTrue("herb " + (hp2 - hp), hp2 - hp >= 25 && hp2 - hp <= 34);
		for (int i = 0; i < 30 && phase(CBattle.class) == 6; i++) {
			cmd("LA");
			waitFor("a round", () -> phase(CBattle.class) == 6 || phase(CBattle.class) == 22);
		}
		assertEquals(List.of(22), close());
		assertEquals(3, mode());
		assertEquals(hp2, CData.m_nHp[0]);
		assertEquals(20, CData.m_nMp[0]);
		assertEquals(100, CData.m_nGold);
		assertEquals(0, CData.m_nExp[0]);
	}

	@Test
	public void dispelClearsTheBoostItselfAndTheSpecialComesBackInTheNextBattle() throws Exception {
		for (int b = 0; b < 2; b++) {
			battle(3, () -> {
				CData.m_nParty[1] = 127;
				CData.m_nSp[0] = 255;
				CData.m_nItem[5] = 1;
			});
			if (b == 0) {
				cmd("RRAAA");
				at(6);
				assertEquals(12, ints("m_nSelect")[3]);
				assertEquals(0, ints("m_nState")[0] & (1 << 9));
				assertEquals(0, ints("m_nPAp")[0]);
			}
			pause();
			ints("m_nHp")[3] = 1;
			resume();
			cmd("LLA");
			at(6);
			assertEquals(4, ints("m_nSelect")[3]);
			for (int i = 0; i < 30 && phase(CBattle.class) == 6; i++) {
				cmd("LA");
				waitFor("a round", () -> phase(CBattle.class) == 6 || phase(CBattle.class) == 22);
			}
			assertEquals(List.of(22), close());
		}
	}

	@Test
	public void cancellingAnAttackOnAllEnemiesGoesBackToTheCommandRow() throws Exception {
		battle(0, () -> CData.m_nEquip[0][0] = 26);
		cmd("AB");
		waitFor("the command row or a list", () -> phase(CBattle.class) == 6 || phase(CBattle.class) == 8);
		assertEquals(6, phase(CBattle.class));
	}

	@Test
	public void defendHalvesTheEnemyHitAndAutoFightsOnToTheWin() throws Exception {
		battle(0, () -> {});
		cmd("LLA");
		cmd("LLA");
		at(6);
		int[] hp = ints("m_nHp");
		int lost = CData.m_nHp[0] + CData.m_nHp[1] - hp[0] - hp[1];
		assertTrue("lost " + lost, lost >= 15 && lost <= 17);
		cmd("C");
		at(24);
		assertEquals(0, hp[3]);
		assertTrue(field(CBattle.class, "m_bAuto").getBoolean(null));
	}
}
