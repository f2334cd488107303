/*
 * Walks a new game's party to town event tiles along key paths and checks the buying and selling
 * shop, the sub-quest shop, the party screen and name entry. Each screen is awaited by mode, class
 * and phase before keys are sent, and the money, bag, sub-quest and party fields are asserted
 * after each choice. backOnTheMap ends an event by waiting for the map, pressing A, and waiting
 * for the map's phase 1.
 */
package com.valdeza.Rps05;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends GameTest {
	/** A new game with the opening read, then the keys from the start tile. */
	private void town(String path) throws Exception {
		newGame();
		keys(path);
	}

	private void backOnTheMap() throws Exception {
		waitFor("the map", () -> mode() == 3);
		keys("A");
		waitFor("the event's end", () -> phase(CMap.class) == 1);
	}

	@Test
	public void shopEventBuysAndSellsAtHalfPrice() throws Exception {
		town("U L L L L U A A");
		waitScreen(8, CShop.class, 2);
		keys("A");
		waitScreen(8, CShop.class, 4);
		keys("A");
		assertEquals(92, CData.m_nGold);
		assertEquals(1, CData.m_nItem[0]);
		keys("B");
		waitScreen(8, CShop.class, 2);
		keys("R A");
		waitScreen(8, CShop.class, 5);
		keys("A");
		assertEquals(96, CData.m_nGold);
		assertEquals(0, CData.m_nItem[0]);
		keys("B");
		waitScreen(8, CShop.class, 2);
		keys("B");
		backOnTheMap();
	}

	@Test
	public void shopRefusesShortGoldAFullBagAndSellingAKey() throws Exception {
		town("U L L L L U");
		pause();
		// A full stack of 99 of item 0 blocks buying more, and key item 6 is placed in the bag to
		// be offered for sale.
		CData.m_nItem[0] = 99;
		CData.m_nItem[6] = 1;
		resume();
		keys("A A");
		waitScreen(8, CShop.class, 2);
		keys("A");
		waitScreen(8, CShop.class, 4);
		// A on item 0 is refused because the bag is full, and D D D then reaches item 17, which
		// costs more than the 100 gold held.
		keys("A D D D A");
		assertEquals(100, CData.m_nGold);
		assertEquals(99, CData.m_nItem[0]);
		assertEquals(0, CData.m_nItem[17]);
		keys("B");
		waitScreen(8, CShop.class, 2);
		keys("R A");
		waitScreen(8, CShop.class, 5);
		// The second sell row is key item 6, which the shop will not buy.
		keys("D A");
		assertEquals(100, CData.m_nGold);
		assertEquals(1, CData.m_nItem[6]);
	}

	@Test
	public void subQuestShopSellsEachAffordableEntryOnceAndTheEventGoesOn() throws Exception {
		town("U L L U A A");
		waitScreen(9, CShopSub.class, 2);
		// The first entry costs 30 gold (100 to 70) and marks sub-quest 0 as 2.
		keys("A");
		assertEquals(70, CData.m_nGold);
		assertEquals(2, CData.m_nSQ[0]);
		// A on the bought entry again and A on entry 3 both leave gold at 70.
		keys("A D D A");
		assertEquals(70, CData.m_nGold);
		assertEquals(1, CData.m_nSQ[3]);
		keys("B");
		waitFor("the map", () -> mode() == 3);
		// Leaving the sub-quest shop resumes the same event on its next page instead of ending it.
		waitFor("the event's last page", () -> phase(CMap.class) == 10);
		assertEquals(6, field(CMap.class, "m_nEvtNo").getInt(null));
		backOnTheMap();
	}

	@Test
	public void partyScreenSwapsMembersButKeepsTheFixedHero() throws Exception {
		town("U R R U");
		pause();
		// Mates 1 and 2 are made available so that there is someone to swap in.
		CData.m_nMate[1] = CData.m_nMate[2] = 1;
		resume();
		keys("A A");
		waitScreen(11, CParty.class, 2);
		keys("A");
		assertEquals(2, phase(CParty.class));
		keys("R A");
		assertEquals(3, phase(CParty.class));
		keys("R A");
		assertEquals(3, phase(CParty.class));
		keys("R A");
		// Member 0 stays in the first slot throughout; 127 is left in a slot that holds no member.
		assertArrayEquals(new int[] { 0, 2, 127 }, CData.m_nParty);
		keys("R A R A");
		assertArrayEquals(new int[] { 0, 2, 1 }, CData.m_nParty);
		keys("L A A");
		assertArrayEquals(new int[] { 0, 1, 127 }, CData.m_nParty);
		keys("B");
		backOnTheMap();
	}

	@Test
	public void nameEntryRenamesTheHeroAndTheNameSurvivesSaveAndLoad() throws Exception {
		town("U R R R U A A");
		waitScreen(10, CName.class, 2);
		// A picks a character, R A adds the next one, and C confirms, giving a two-character name.
		keys("A R A C");
		assertEquals("アイ", CData.m_szName[0]);
		backOnTheMap();
		keys("B");
		waitScreen(4, CMenu.class, 2);
		// L A opens the file screen from the menu, and A there saves to the first slot before the
		// test reloads it.
		keys("L A");
		waitScreen(2, CFile.class, 2);
		keys("A");
		waitFor("the menu", () -> mode() == 4);
		continueToSlot(0);
		assertEquals("アイ", CData.m_szName[0]);
	}
}
