/*
 * Runs the shop screen as a phase machine driven by update, which is called once per frame with
 * the elapsed time, key state and target canvas. The menu bar and gold bar slide in, then the
 * player picks buy or sell. The item list slides down, and cursor and confirm input buy from the
 * fixed shop stock or sell owned items a page at a time, changing gold and inventory through
 * CData. The make methods rebuild off-screen bitmaps only when their content changes, and those
 * bitmaps are drawn every frame. The constructor must run before init, and the exit phase recycles
 * all bitmaps and returns 3.
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class CShop {
	private static final int ePhase_init		= 0;
	private static final int ePhase_in			= 1;
	private static final int ePhase_choice		= 2;
	private static final int ePhase_list_in		= 3;
	private static final int ePhase_buy			= 4;
	private static final int ePhase_sell		= 5;
	private static final int ePhase_list_out	= 6;
	private static final int ePhase_exit		= 7;
	
	/**
	 * Duration of each slide animation in the same units update receives; m_fTime is clamped to
	 * it.
	 */
	private static final int MOVE_TIME = 1024;
	
	private static int m_nBgm;
	private static int m_nSe;
	private static int m_nPhase;
	private static int m_nNextPhase;
	private static int m_fTime;
	/**
	 * Selected menu entry, 0 for buy and 1 for sell, which decides the list built on confirm.
	 */
	private static int m_nMenu;
	private static int m_nCur;
	private static int m_nPage;
	
	private static Bitmap 	m_iList;
	private static Canvas	m_gList;
	private static Bitmap 	m_iMenu;
	private static Canvas	m_gMenu;
	private static Bitmap 	m_iMenuBase;
	private static Canvas	m_gMenuBase;
	private static Bitmap 	m_iExplain;
	private static Canvas	m_gExplain;

	/**
	 * Item ids shown on the eight list rows; 127 marks an empty row.
	 */
	private static int[] m_nList = new int[8];

	public CShop() {
		m_iList = Bitmap.createBitmap(480, 400, Bitmap.Config.RGB_565);
		m_gList = new Canvas(m_iList);
		// Two stacked 32-pixel rows of menu labels: the top row is the normal bar and the bottom
		// row holds the highlighted cells that makeMenu copies in.
		m_iMenuBase = Bitmap.createBitmap(720, 32 * 2, Bitmap.Config.ARGB_4444);
		m_gMenuBase = new Canvas(m_iMenuBase);
		m_iMenu = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
		m_gMenu = new Canvas(m_iMenu);
		m_iExplain = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
		m_gExplain = new Canvas(m_iExplain);
	}
	
	private void makeMenuBase() {
		int i, x = 0;
		CUtil.windowex(m_gMenuBase, 0, 0, 2);
		CUtil.windowex(m_gMenuBase, 0, 32, 3);
		for (i = 0; i < 3; i++) {
			try{
				// Centres the label in its 160-pixel cell at 12 pixels per Shift_JIS byte, so a
				// 4-byte label gives (160 - 48) / 2 = 56. If the encoding throws, x keeps its
				// previous value.
				x = (160 - CConst.MSG_SHOP[i].getBytes("Shift_JIS").length*12) / 2;
			}catch(Exception e){
				System.out.println("[ERR]CShop.makeMenuBase:" + e);
			}
			// Label 0 is drawn in colour 3 in the top row and the others in colour 2; in the
			// bottom row every label uses colour 3.
			CUtil.mes(m_gMenuBase, CConst.MSG_SHOP[i], CData.m_nSOX + i * 160 + x, 2, (i == 0)?3:2, 24, 1);
			CUtil.mes(m_gMenuBase, CConst.MSG_SHOP[i], CData.m_nSOX + i * 160 + x, 2 + 32, 3, 24, 1);
		}
	}
	
	private void makeMenu(int id) {
		CUtil.drawRegion(m_gMenu, m_iMenuBase, 0, 0, 720, 32, 0, 0, 0); 
		// Selection id maps to label id + 1, and its highlighted cell is laid over a fresh copy of
		// the top row, at x 280 for id 0 and at x 440 for id 1.
		CUtil.drawRegion(m_gMenu, m_iMenuBase, CData.m_nSOX + (id + 1) * 160, 32, 160, 32, 0, (id + 1) * 160 + 120, 0); 
	}
	
	private void makeExplain() {
		// Cleared first because the gold amount is redrawn here after every purchase or sale.
		m_gExplain.drawColor(0, PorterDuff.Mode.CLEAR);
		CUtil.windowex(m_gExplain, 0, 0, 3);
		CUtil.mes(m_gExplain, CConst.MSG[2], CData.m_nSOX + 432, 4, 3, 24, 1);
		CUtil.mes(m_gExplain, "" + CData.m_nGold, CData.m_nSOX + 420, 4, 3, 24, 2);
	}
	
	/**
	 * Fills m_nList with the given page of owned items. Type 127 takes any item, a type above 23
	 * takes every type above 23, and anything else takes that exact type. The first page*8 matches
	 * are skipped, so page 2 starts at the 17th.
	 */
	private void setItem(int page, int type) {
		int i, j, id;
		for (i = 0; i < 8; i++) {
			// Rows left unfilled stay 127, which makeList and update treat as empty.
			m_nList[i] = 127;
		}
		j = 0;
		id = 0;
		// id counts the matches skipped for earlier pages; once it reaches page * 8, matches are
		// copied until eight rows are filled.
		for (i = 0; i < 128; i++) {
			if (type == 127) {
				if (id >= page * 8) {
					if (CData.m_nItem[i] > 0) {
						m_nList[j++] = i;
						if (j > 7) {
							break;
						}
					}
				}else {
					if (CData.m_nItem[i] > 0) {
						id++;
					}
				}
			}else if (type > 23) {
				if (id >= page * 8 && CItem.type(i) > 23) {
					if (CData.m_nItem[i] > 0) {
						m_nList[j++] = i;
						if (j > 7) {
							break;
						}
					}
				}else {
					if (CData.m_nItem[i] > 0 && CItem.type(i) > 23) {
						id++;
					}
				}
			}else {
				if (id >= page * 8 && CItem.type(i) == type) {
					if (CData.m_nItem[i] > 0) {
						m_nList[j++] = i;
						if (j > 7) {
							break;
						}
					}
				}else {
					if (CData.m_nItem[i] > 0 && CItem.type(i) == type) {
						id++;
					}
				}
			}
		}
	}
	
	private void makeList(int type, int cur, String sPrefix) {
		int i, j, id;
		m_gList.drawColor(0, PorterDuff.Mode.CLEAR);
		CUtil.window(m_gList, 0, 0, 720, 400, 6);
		CUtil.window(m_gList, 0, 400 - 96, 720, 96, 8);
		
		if (cur >= 0) {
			CUtil.m_pPaint.setColor(CConst.COLOR[8]);
			m_gList.drawRect(0, cur * 32 + 6, 720, cur * 32 + 6 + 32, CUtil.m_pPaint);
			// A non-empty prefix replaces the item details with a message, which is how failed buy
			// or sell attempts are shown.
			if (sPrefix != "") {
				CUtil.mes(m_gList, sPrefix, 24, 400 - 96 + 12, 3, 24, 1);
			}else {
				id = m_nList[cur];
				if (id != 127) {
					if (type == 0) {
						CUtil.mes(m_gList, CItem.explain(id), 24, 400 - 96 + 12, 3, 24, 1);
					}else {
						if (CItem.price(id) == 0) {
							CUtil.mes(m_gList, CConst.MSG_SHOP[8], 24, 400 - 96 + 12, 3, 24, 1);
						}else {
							// The sale price is half the list price, rounded down, so a price of
							// 150 shows 75.
							CUtil.mes(m_gList, (CItem.price(id) >> 1)+CConst.MSG[2]+CConst.MSG_SHOP[7], 24, 400 - 96 + 12, 3, 24, 1);
						}
					}
					CUtil.mes(m_gList, CConst.MSG_SHOP[9], 24, 400 - 96 + 40, 3, 24, 1);
					CUtil.mes(m_gList, "" + CData.m_nItem[id], 96, 400 - 96 + 64, 3, 24, 2);
				}
			}
		}
		
		switch (type) {
		case 0:
			for (i = 0; i < 8; i++) {
				id = m_nList[i];
				if (id != 127) {
					m_gList.drawBitmap(CItem.icon(id), 84, i * 32 + 8 + 2, null);
					// An item is drawn in colour 3 only when it is under the cursor and current
					// gold can pay for it.
					CUtil.mes(m_gList, CItem.name(id), 108, i * 32 + 8, (i == cur && CItem.price(id) <= CData.m_nGold) ? 3 : 2, 24, 1);
					CUtil.mes(m_gList, "" + CItem.price(id), 49 * 8, i * 32 + 8, (i == cur && CItem.price(id) <= CData.m_nGold) ? 3 : 2, 24, 2);
				}
			}
			id = m_nList[cur];
			// For item types above 21, each party member gets a portrait and a state label. Type
			// 22 is compared with equip slot 0 and type 23 with slot 1: the state is 2 when
			// already equipped, 1 when its pow is not higher than the equipped one, and 0 when
			// higher. Other types give 3.
			if (id != 127 && CItem.type(id) > 21) {
				int state;
				for (i = 0; i < 3; i++) {
					j = CData.m_nParty[i];
					if (j != 127) {
						if (CItem.type(id) == 22) { 
							if (id == CData.m_nEquip[j][0]) {
								state = 2;
							}else {
								if (CItem.pow(id) <= CItem.pow(CData.m_nEquip[j][0])) {
									state = 1;
								}else {
									state = 0;
								}
							}
						}else  if (CItem.type(id) == 23)  {
							if (id == CData.m_nEquip[j][1]) {
								state = 2;
							}else {
								if (CItem.pow(id) <= CItem.pow(CData.m_nEquip[j][1])) {
									state = 1;
								}else {
									state = 0;
								}
							}
						}else {
							state = 3;
						}
						CUtil.drawRegion(m_gList, CData.chr(1),0,(CData.m_nChr[j]-64)*48,48,48,0,144 + 96 * i, 400 - 96 + 40);
						CUtil.mes(m_gList, CConst.SHOP_STATE[state], 144 + 96 * i + 48, 400 - 96 + 64, 2, 24, 1);
					}
				}
			}
			break;

		case 1:
			// The page indicator shows the page as 1 to 10, matching the wrap at 9 in update.
			m_gList.drawBitmap(CData.icon(16), 184, 268, null);
			CUtil.num(m_gList, m_nPage + 1, 216, 268);
			m_gList.drawBitmap(CData.icon(19), 232, 268, null);
			CUtil.num(m_gList, 10, 260, 268);
			m_gList.drawBitmap(CData.icon(17), 280, 268, null);
			for (i = 0; i < 8; i++) {
				id = m_nList[i];
				if (id != 127) {
					m_gList.drawBitmap(CItem.icon(id), 84, i * 32 + 8, null);
					CUtil.mes(m_gList, CItem.name(id), 108, i * 32 + 8, (i == cur) ? 3 : 2, 24, 1);
					CUtil.mes(m_gList, CConst.MSG[4], 348, i * 32 + 8, (i == cur) ? 3 : 2, 24, 1);
					CUtil.mes(m_gList, "" + CData.m_nItem[id], 49 * 8, i * 32 + 8, (i == cur) ? 3 : 2, 24, 2);
				}
			}
			break;
		}
	}
	
	private void renderBase(Canvas pCanvas) {
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		pCanvas.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
		pCanvas.drawBitmap(m_iMenu, 0, 0, null);
		pCanvas.drawBitmap(m_iExplain, 0, 480 - 32, null);
	}
	
	private void renderMoveList(Canvas pCanvas, int time, boolean in) {
		// Eased progress scaled to 408 pixels in fixed point; adding FX32_HALF rounds the value
		// when it is converted.
		int y = CMath.fx_mul(CMath.fx_ease(CMath.fx_div(time, MOVE_TIME)), CMath.i2fx(408));
		if (in) {
			// Sliding in moves the list top from -368 to 40; sliding out moves it back from 40 to
			// -368.
			y = CMath.fx2i(y + CMath.FX32_HALF) - 368;
		}else {
			y = 32 + 8 - CMath.fx2i(y + CMath.FX32_HALF);
		}
		pCanvas.drawBitmap(m_iList, 120, y, null);
		// The menu bar is drawn again on top, so the moving list passes behind it.
		pCanvas.drawBitmap(m_iMenu, 0, 0, null);
	}
	
	public void init() {
		int i;
		for (i = 0; i < 8; i++) {
			m_nList[i] = CData.m_nShop[i];
		}
		makeMenuBase();
		makeMenu(0);
		makeExplain();
		m_nPhase = ePhase_init;
		m_nMenu = 0;
		m_nCur = 0;
		m_nPage = 0;
		m_nBgm = -1;
		m_nSe = -1;
	}
	
	public int bgm() {
		return m_nBgm;
	}
	
	public int se() {
		return m_nSe;
	}
	
	public int update(int time, int[] key, Canvas pCanvas) {
		int i, sel = 127;
		int nSe = -1;
		int ans = -1;
		
		// The slide-in phases paint their own background, so the shared base is drawn only from
		// the choice phase on.
		if (m_nPhase > ePhase_in) {
			renderBase(pCanvas);
		}
		
		switch (m_nPhase) {
		case ePhase_init:
			m_fTime = 0;
			// Falls through to ePhase_in, so the slide already starts on the first frame.
			m_nPhase++;
		case ePhase_in:
			m_fTime += time;
			
			if(m_fTime > MOVE_TIME) {
				m_fTime = MOVE_TIME;
			}
			
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			pCanvas.drawRect(0, 0, 720, 480, CUtil.m_pPaint);

			// Eased offset of 0 to 32 pixels: the gold bar rises from 480 to 448 and the menu bar
			// drops from -32 to 0.
			int y = CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime, MOVE_TIME)), CMath.i2fx(32));
			//エキスプレイン
			pCanvas.drawBitmap(m_iExplain, 0, 480 - CMath.fx2i(y + CMath.FX32_HALF), null);
			//メニュー
			y = y - CMath.i2fx(32);
			pCanvas.drawBitmap(m_iMenu, 0, CMath.fx2i(y + CMath.FX32_HALF), null);
			if (m_fTime >= MOVE_TIME) {
				m_nMenu = 0;
				m_nCur = 0;
				m_nNextPhase = ePhase_init;
				m_fTime = 0;
				m_nPhase++;
			}
			break;
		case ePhase_choice:
			CUtil.updateCursor(pCanvas, 120 + (m_nMenu + 1) * 160 - 16, 0, time);
			if ((key[1] & 2) != 0) {
				nSe = 3;
				m_nMenu--;
				// Masking wraps between the two entries: -1 & 1 = 1 and 2 & 1 = 0.
				m_nMenu &= 1; 
				makeMenu(m_nMenu);
			}else if ((key[1] & 4) != 0) {
				nSe = 3;
				m_nMenu++;
				m_nMenu &= 1; 
				makeMenu(m_nMenu);
			}else if ((key[1] & 0x20) != 0) {
				// Backing out from the menu goes straight to exit, with no outgoing slide.
				nSe = 2;
				m_nPhase = ePhase_exit;
			}else if ((key[1] & 0x10) != 0) {
				nSe = 1;
				m_nCur = 0;
				m_nPage = 0;
				// Buy lists the fixed shop stock and sell lists owned items from page 0.
				// m_nNextPhase picks the phase entered once the list has slid in.
				if (m_nMenu == 0) {
					for (i = 0; i < 8; i++) {
						m_nList[i] = CData.m_nShop[i];
					}
					makeList(0, m_nCur, "");
					m_nNextPhase = ePhase_buy;
				}else {
					setItem(m_nPage, 127);
					makeList(1, m_nCur, "");
					m_nNextPhase = ePhase_sell;
				}
				m_nPhase++;
			}
			break;
		case ePhase_list_in:
			m_fTime += time;
			if(m_fTime > MOVE_TIME) {
				m_fTime = MOVE_TIME;
			}
			renderMoveList(pCanvas, m_fTime, true);
			if (m_fTime >= MOVE_TIME) {
				m_fTime = 0;
				m_nPhase = m_nNextPhase;
			}
			break;
		case ePhase_buy:
			pCanvas.drawBitmap(m_iList, 120, 40, null);
			CUtil.updateCursor(pCanvas, 120 + 44, m_nCur * 32 + 40 + 6, time);
			sel = m_nList[m_nCur];
			if ((key[1] & 1) != 0) {
				nSe = 3;
				m_nCur--;
				// Wraps the cursor over the eight rows: -1 & 7 = 7 and 8 & 7 = 0.
				m_nCur &= 7;
				makeList(0, m_nCur, "");
			}else if ((key[1] & 8) != 0) {
				nSe = 3;
				m_nCur++;
				m_nCur &= 7;
				makeList(0, m_nCur, "");
			}else if ((key[1] & 0x20) != 0) {
				nSe = 2;
				m_nCur = 0;
				m_nPhase = ePhase_list_out;
			}else if ((key[1] & 0x10) != 0 && sel != 127) {
				// Gold is taken only after CData.inItem accepts the item. If it refuses,
				// MSG_SHOP[5] is shown, and if gold is short, MSG_SHOP[6] is shown.
				if (CItem.price(sel) <= CData.m_nGold) {
					if (CData.inItem(sel, 1)) {
						nSe = 1;
						CData.outGold(CItem.price(sel));
						makeList(0, m_nCur, "");
						makeExplain();
					}else {
						nSe = 2;
						makeList(0, m_nCur, CConst.MSG_SHOP[5]);
					}
				}else {
					nSe = 2;
					makeList(0, m_nCur, CConst.MSG_SHOP[6]);
				}
			}
			break;
		case ePhase_sell:
			pCanvas.drawBitmap(m_iList, 120, 40, null);
			CUtil.updateCursor(pCanvas, 120 + 44, m_nCur * 32 + 40 + 6, time);
			sel = m_nList[m_nCur];
			if ((key[1] & 1) != 0) {
				nSe = 3;
				m_nCur--;
				m_nCur &= 7;
				makeList(1, m_nCur, "");
			}else if ((key[1] & 8) != 0) {
				nSe = 3;
				m_nCur++;
				m_nCur &= 7;
				makeList(1, m_nCur, "");
			}else if ((key[1] & 2) != 0) {
				nSe = 3;
				m_nPage--;
				// Ten pages of eight rows cover 80 owned items, and paging wraps between 0 and 9.
				if (m_nPage < 0) m_nPage = 9;
				setItem(m_nPage, 127);
				makeList(1, m_nCur, "");
			}else if ((key[1] & 4) != 0) {
				nSe = 3;
				m_nPage++;
				if (m_nPage > 9) m_nPage = 0;
				setItem(m_nPage, 127);
				makeList(1, m_nCur, "");
			}else if ((key[1] & 0x20) != 0) {
				nSe = 2;
				m_nCur = 0;
				m_nPhase = ePhase_list_out;
			}else if ((key[1] & 0x10) != 0 && sel != 127) {
				// Items priced 0 cannot be sold; any other item pays half its price and removes
				// one unit.
				if (CItem.price(sel) > 0) {
					nSe = 1;
					CData.inGold(CItem.price(sel) >> 1);
					CData.outItem(sel, 1);
					// The page is rebuilt because selling the last unit removes the item and
					// shifts later entries up.
					setItem(m_nPage, 127);
					makeList(1, m_nCur, "");
					makeExplain();
				}else {
					nSe = 2;
					makeList(1, m_nCur, CConst.MSG_SHOP[8]);
				}
			}
			break;
		case ePhase_list_out:
			m_fTime += time;
			if(m_fTime > MOVE_TIME) {
				m_fTime = MOVE_TIME;
			}
			renderMoveList(pCanvas, m_fTime, false);
			if (m_fTime >= MOVE_TIME) {
				m_fTime = 0;
				m_nPhase = ePhase_choice;
			}
			break;
		case ePhase_exit:
			// Releases every off-screen bitmap. init draws into these canvases, so the constructor
			// has to run again before the shop is reused.
			m_gList = null;
			m_iList.recycle();
			m_iList = null;
			m_gMenuBase = null;
			m_iMenuBase.recycle();
			m_iMenuBase = null;
			m_gMenu = null;
			m_iMenu.recycle();
			m_iMenu = null;
			m_gExplain = null;
			m_iExplain.recycle();
			m_iExplain = null;
			// Only the exit phase returns 3; every other frame returns -1.
			ans = 3;
			break;
		}
		
		// The sound picked this frame is published through se(), and no music change is requested.
		m_nBgm = -1;
		m_nSe = nSe;
		
		return ans;
	}
}
