package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

//===============
//サブクエスト販売（購入のみ）
//===============
public class CShopSub {
	/**
	 * Phases must stay consecutive: in, list_in and list_out each move on with m_nPhase++.
	 */
	private static final int ePhase_in			= 0;
	private static final int ePhase_list_in		= 1;
	private static final int ePhase_buy			= 2;
	private static final int ePhase_list_out	= 3;
	private static final int ePhase_exit		= 4;
	
	private static final int MOVE_TIME = 1024;
	
	private static int m_nSe;
	private static int m_nPhase;
	private static int m_fTime;
	private static int m_nCur;
	
	private static Bitmap 	m_iList;
	private static Canvas	m_gList;
	private static Bitmap 	m_iMenu;
	private static Canvas	m_gMenu;
	private static Bitmap 	m_iExplain;
	private static Canvas	m_gExplain;

	public CShopSub() {
		m_iList = Bitmap.createBitmap(480, 400, Bitmap.Config.RGB_565);
		m_gList = new Canvas(m_iList);
		m_iMenu = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
		m_gMenu = new Canvas(m_iMenu);
		m_iExplain = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
		m_gExplain = new Canvas(m_iExplain);
	}
	
	private void makeExplain() {
		m_gExplain.drawColor(0, PorterDuff.Mode.CLEAR);
		CUtil.windowex(m_gExplain, 0, 0, 3);
		CUtil.mes(m_gExplain, CConst.MSG[2], CData.m_nSOX + 432, 4, 3, 24, 1);
		CUtil.mes(m_gExplain, "" + CData.m_nGold, CData.m_nSOX + 420, 4, 3, 24, 2);
	}
	
	/**
	 * Rows are CData.m_nShop's sub-quest ids; opcode 102 has already turned its empty mark 0x40
	 * into 127. sPrefix, when given, replaces the explanation of the cursor row.
	 */
	private void makeList(String sPrefix) {
		int i, id, col;
		m_gList.drawColor(0, PorterDuff.Mode.CLEAR);
		CUtil.window(m_gList, 0, 0, 720, 400, 6);
		CUtil.window(m_gList, 0, 400 - 96, 720, 96, 8);
		CUtil.m_pPaint.setColor(CConst.COLOR[8]);
		m_gList.drawRect(0, m_nCur * 32 + 6, 720, m_nCur * 32 + 6 + 32, CUtil.m_pPaint);
		id = CData.m_nShop[m_nCur];
		if (sPrefix != "") {
			CUtil.mes(m_gList, sPrefix, 24, 400 - 96 + 12, 3, 24, 1);
		}else if (id != 127) {
			CUtil.letter(m_gList, CQuestSub.explain(id), 24, 400 - 96 + 12, 3, 24);
		}
		for (i = 0; i < 8; i++) {
			id = CData.m_nShop[i];
			if (id != 127) {
				// Highlighted only on the cursor row, and only when it can still be bought.
				col = (i == m_nCur && CData.m_nSQ[id] < 2 && CQuestSub.price(id) <= CData.m_nGold) ? 3 : 2;
				CUtil.mes(m_gList, CQuestSub.name(id), 84, i * 32 + 8, col, 24, 1);
				CUtil.mes(m_gList, "" + CQuestSub.price(id), 49 * 8, i * 32 + 8, col, 24, 2);
			}
		}
	}
	
	public void init() {
		// The menu bar holds the shop title and the highlighted buy cell, as CShop's buy menu.
		CUtil.windowex(m_gMenu, 0, 0, 2);
		CUtil.drawRegion(m_gMenu, CData.m_iWin[3], CData.m_nSOX + 160, 0, 160, 32, 0, CData.m_nSOX + 160, 0);
		CUtil.mes(m_gMenu, CConst.MSG_SHOP[0], CData.m_nSOX + 80, 2, 3, 24, 4);
		CUtil.mes(m_gMenu, CConst.MSG_SHOP[1], CData.m_nSOX + 240, 2, 3, 24, 4);
		makeExplain();
		m_nCur = 0;
		makeList("");
		m_fTime = 0;
		m_nPhase = ePhase_in;
		m_nSe = -1;
	}
	
	public int bgm() {
		return -1;
	}
	
	public int se() {
		return m_nSe;
	}
	
	public int update(int time, int[] key, Canvas pCanvas) {
		int y, sel;
		int nSe = -1;
		int ans = -1;
		
		if (m_nPhase > ePhase_in) {
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			pCanvas.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
			pCanvas.drawBitmap(m_iMenu, 0, 0, null);
			pCanvas.drawBitmap(m_iExplain, 0, 480 - 32, null);
		}
		
		switch (m_nPhase) {
		case ePhase_in:
			m_fTime += time;
			if(m_fTime > MOVE_TIME) {
				m_fTime = MOVE_TIME;
			}
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			pCanvas.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
			y = CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime, MOVE_TIME)), CMath.i2fx(32));
			//エキスプレイン
			pCanvas.drawBitmap(m_iExplain, 0, 480 - CMath.fx2i(y + CMath.FX32_HALF), null);
			//メニュー
			pCanvas.drawBitmap(m_iMenu, 0, CMath.fx2i(y - CMath.i2fx(32) + CMath.FX32_HALF), null);
			if (m_fTime >= MOVE_TIME) {
				m_fTime = 0;
				m_nPhase++;
			}
			break;
		case ePhase_list_in:
		case ePhase_list_out:
			m_fTime += time;
			if(m_fTime > MOVE_TIME) {
				m_fTime = MOVE_TIME;
			}
			// The list rises from below to y 40 and sinks back from there.
			y = CMath.fx2i(CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime, MOVE_TIME)), CMath.i2fx(408)) + CMath.FX32_HALF);
			pCanvas.drawBitmap(m_iList, 120, (m_nPhase == ePhase_list_in) ? y - 368 : 40 - y, null);
			pCanvas.drawBitmap(m_iMenu, 0, 0, null);
			if (m_fTime >= MOVE_TIME) {
				m_fTime = 0;
				m_nPhase++;
			}
			break;
		case ePhase_buy:
			pCanvas.drawBitmap(m_iList, 120, 40, null);
			CUtil.updateCursor(pCanvas, 120 + 44, m_nCur * 32 + 40 + 6, time);
			sel = CData.m_nShop[m_nCur];
			if ((key[1] & 1) != 0) {
				nSe = 3;
				m_nCur--;
				m_nCur &= 7;
				makeList("");
			}else if ((key[1] & 8) != 0) {
				nSe = 3;
				m_nCur++;
				m_nCur &= 7;
				makeList("");
			}else if ((key[1] & 0x20) != 0) {
				nSe = 2;
				m_nPhase++;
			}else if ((key[1] & 0x10) != 0 && sel != 127) {
				// A sub-quest above state 1 is already bought; outGold leaves the gold as it is
				// when it cannot pay.
				if (CData.m_nSQ[sel] > 1) {
					nSe = 2;
				}else if (CData.outGold(CQuestSub.price(sel))) {
					nSe = 1;
					CData.m_nSQ[sel] = 2;
					makeList("");
					makeExplain();
				}else {
					nSe = 2;
					makeList(CConst.MSG_SHOP[6]);
				}
			}
			break;
		case ePhase_exit:
			// Returning 3 goes back to the map, whose init resumes the event CMap stored in CData.
			m_gList = null;
			m_iList.recycle();
			m_iList = null;
			m_gMenu = null;
			m_iMenu.recycle();
			m_iMenu = null;
			m_gExplain = null;
			m_iExplain.recycle();
			m_iExplain = null;
			ans = 3;
			break;
		}
		
		m_nSe = nSe;
		
		return ans;
	}
}
