/*
 * Runs a screen for entering a four-character name from a 10-by-9 character grid. init loads the
 * stored character indices for the current CData slot and draws the name bar and the grid into
 * offscreen bitmaps. After that, update is called once per frame and advances m_nPhase through a
 * slide-in, then cursor input, then a one-frame pause, and finally saves back to CData and returns
 * 3; on every other frame it returns -1. The caller reads se() and bgm() after update.
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class CName {
	private static final int MOVE_TIME = 1024;

	private static String m_szName;
	private static int m_nBgm;
	private static int m_nSe;

	private static Bitmap m_iName;
	private static Canvas m_gName;
	private static Bitmap m_iList;
	private static Canvas m_gList;

	private static Bitmap m_iPopup;
	private static Canvas m_gPopup;
	private static Paint m_pPaint;
	private static int m_nPhase;

	/**
	 * Each entry indexes the character string, and 0 picks its first character.
	 */
	private static int m_nName[] = new int[4];
	/**
	 * Set by the first confirm, so the loaded name is cleared only once.
	 */
	private static boolean m_bFirst;

	private static int m_nCurX, m_nCurY;
	private static int m_nPopup;
	private static int m_nPopCur;
	private static int m_nCur;
	private static boolean m_bCur;
	private static int m_fTime;

	public int bgm() {
		return m_nBgm;
	}

	public void init() {

		for (int i = 0; i < 4; i++) {
			// Each name record starts at m_nName * 32 in CData, and its first four values are the
			// characters.
			m_nName[i] = CData.get(CData.m_nName * 32 + 0 + i);
		}
		m_iName = Bitmap.createBitmap(720, 64, Bitmap.Config.RGB_565);
		m_gName = new Canvas(m_iName);
		makeName();

		m_iList = Bitmap.createBitmap(720, 384, Bitmap.Config.RGB_565);
		m_gList = new Canvas(m_iList);
		makeList();

		m_iPopup = Bitmap.createBitmap(320, 160, Bitmap.Config.RGB_565);
		m_gPopup = new Canvas(m_iPopup);

		m_pPaint = new Paint();
		m_pPaint.setAntiAlias(true);
		m_pPaint.setStyle(Paint.Style.FILL);
		m_pPaint.setColor(CConst.COLOR[0]);

		m_nPhase = 0;
		m_nCur = 0;
		m_nCurX = 0;
		m_nCurY = 0;

		m_nBgm = -1;
		m_nSe = -1;

		m_bCur = false;
		m_bFirst = false;
		m_nPopup = 0;
	}

	public int se() {
		return m_nSe;
	}

	public int update(int aTime, final int[] aKey, Canvas g) {
		int nNew = -1;
		int se = -1;
		// Phases 0 and 1 draw their own sliding layout, so the fixed background is drawn only from
		// phase 2 on.
		if (m_nPhase > 1) {
			renderBase(g);
		}
		switch (m_nPhase) {
		case 0:
			// Case 0 falls through into case 1, so the slide begins on the same frame.
			m_fTime = 0;
			m_nPhase++;
		case 1:
			m_pPaint.setColor(CConst.COLOR[0]);
			g.drawRect(0, 0, 720, 480, m_pPaint);
			m_fTime += aTime;
			if (m_fTime > MOVE_TIME) {
				m_fTime = MOVE_TIME;
			}
			{
				// At m_fTime 512, fx_div gives 2048 and the ease keeps 2048. The name bar then
				// sits at 32 - 64 = -32 and the list at 232 - 384 = -152. At MOVE_TIME they reach
				// 0 and 80.
				int nS = CMath.fx_ease(CMath.fx_div(m_fTime, MOVE_TIME));
				int nY = CMath.fx2i(CMath.fx_mul(nS, CMath.i2fx(64)) + CMath.FX32_HALF)
						- 64;
				g.drawBitmap(m_iName, 0, nY, null);
				nY = CMath.fx2i(CMath.fx_mul(nS, CMath.i2fx(464)) + CMath.FX32_HALF)
						- 384;
				g.drawBitmap(m_iList, 0, nY, null);

			}
			if (m_fTime >= MOVE_TIME) {
				m_fTime = 0;
				m_nPhase++;
			}
			break;

		case 8:
			m_nPhase++;
			break;
		case 9:
			for (int i = 0; i < 4; i++) {
				CData.set(CData.m_nName * 32 + 0 + i, m_nName[i]);
			}
			CData.m_szName[CData.m_nName] = m_szName;
			// Returning 3 ends this screen for the caller, and the phase stays at 9.
			nNew = 3;
			break;
		case 2:
			m_fTime += aTime;
			// m_bCur flips every 4096 units of aTime, which blinks the mark over the current slot.
			if (m_fTime > 4096) {
				m_fTime -= 4096;
				m_bCur = !m_bCur;
			}
			CUtil.updateCursor(g, m_nCurX * 44, m_nCurY * 40 + 92, aTime);
			if (m_bCur) {
				CUtil.mes(g, CConst.MSG_NAME[0], m_nCur * 24 + 192, 20, 2, 24,
						1);
			}
			// Only the first set bit in this chain is acted on per frame. Columns wrap within 0 to
			// 9 and rows within 0 to 8.
			if ((aKey[1] & 2) != 0) {
				se = 3;
				m_nCurX--;
				if (m_nCurX < 0) {
					m_nCurX = 9;
				}
			} else if ((aKey[1] & 4) != 0) {
				se = 3;
				m_nCurX++;
				if (m_nCurX > 9) {
					m_nCurX = 0;
				}
			} else if ((aKey[1] & 1) != 0) {
				se = 3;
				m_nCurY--;
				if (m_nCurY < 0) {
					m_nCurY = 8;
				}
			} else if ((aKey[1] & 8) != 0) {
				se = 3;
				m_nCurY++;
				if (m_nCurY > 8) {
					m_nCurY = 0;
				}
			} else if ((aKey[1] & 0x10) != 0) {
				se = 1;
				if (!m_bFirst) {
					for (int i = 0; i < 4; i++) {
						m_nName[i] = 0;
					}
					m_bFirst = true;
				}
				// Cell (x, y) maps to y*10+x+1, which skips the blank at 0. The largest value is 90.
				m_nName[m_nCur] = m_nCurY * 10 + m_nCurX + 1;
				m_nCur++;
				// After the fourth character m_nCur stays at 3, so later picks overwrite the last
				// slot.
				if (m_nCur > 3) {
					m_nCur = 3;
				}
				makeName();
			} else if ((aKey[1] & 0x20) != 0) {
				se = 2;
				// At slot 0 nothing is erased, but the cancel sound still plays.
				if (m_nCur > 0) {
					m_nName[m_nCur] = 0;
					m_nCur--;
					makeName();
				}
			} else if ((aKey[1] & 0x40) != 0) {
				se = 1;
				// Slot 0 is always added, and the later slots are added only when nonzero.
				m_szName = "　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポッャュョーァィゥェォワヲンヴ！？…＠★♪"
						.substring(m_nName[0], m_nName[0] + 1);
				if (m_nName[1] != 0) {
					m_szName +=
							"　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポッャュョーァィゥェォワヲンヴ！？…＠★♪"
									.substring(m_nName[1], m_nName[1] + 1);
				}
				if (m_nName[2] != 0) {
					m_szName +=
							"　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポッャュョーァィゥェォワヲンヴ！？…＠★♪"
									.substring(m_nName[2], m_nName[2] + 1);
				}
				if (m_nName[3] != 0) {
					m_szName +=
							"　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポッャュョーァィゥェォワヲンヴ！？…＠★♪"
									.substring(m_nName[3], m_nName[3] + 1);
				}
				m_fTime = 0;
				m_nPhase = 8;
			}
			break;
		case 3:
			g.drawBitmap(m_iPopup, 0, 0, null);
			CUtil.updateCursor(g, m_nPopCur * 44, 88, aTime);
			if ((aKey[1] & 2) != 0) {
				se = 3;
				m_nPopCur--;
				// Masking with 1 wraps the choice between 0 and 1, since -1 & 1 is 1.
				m_nPopCur &= 1;
			} else if ((aKey[1] & 4) != 0) {
				se = 3;
				m_nPopCur++;
				m_nPopCur &= 1;
			} else if ((aKey[1] & 0x10) != 0) {
				if (m_nPopCur == 0) {
					m_nPopup++;
					// Each confirm moves to the next message, and once m_nPopup passes 7 the name
					// is saved.
					if (m_nPopup > 7) {
						m_fTime = 0;
						m_nPhase = 8;
					} else {
						makePopup();
					}
					se = 1;
				} else {
					se = 2;
					m_nPhase = 2;
				}
			}
			break;
		}
		// This screen never requests music. The sound is the one chosen this frame, or -1.
		m_nBgm = -1;
		m_nSe = se;

		return nNew;
	}

	private void makeList() {
		CUtil.window(m_gList, 0, 0, 720, 384, 6);
		// Grid cell i shows character i + 1, the same index that a confirm on that cell stores.
		for (int i = 0; i < 90; i++) {
			CUtil.mes(
					m_gList,
					"　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポッャュョーァィゥェォワヲンヴ！？…＠★♪"
							.substring(i + 1, i + 2), i % 10 * 44 + 32, i / 10 * 40 + 16, 2, 24,
					1);
		}
	}

	private void makeName() {
		m_gName.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		CUtil.window(m_gName, 0, 0, 720, 64, 6);
		m_gName.drawBitmap(CData.face(CData.m_nName), 64, -32, null);
		for (int i = 0; i < 4; i++) {
			CUtil.mes(
					m_gName,
					"　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポッャュョーァィゥェォワヲンヴ！？…＠★♪"
							.substring(m_nName[i], m_nName[i] + 1), i * 24 + 192, 20, 2, 24, 1);
		}
	}

	private void makePopup() {
		CUtil.window(m_gPopup, 0, 0, 720, 384, 6);
		CUtil.letter(m_gPopup, CConst.MSG_NAME[m_nPopup + 1], 0, 0, 2, 24);
	}

	private void renderBase(Canvas g) {
		m_pPaint.setColor(CConst.COLOR[0]);
		g.drawRect(0, 0, 720, 480, m_pPaint);

		g.drawBitmap(m_iName, 0, 0, null);
		g.drawBitmap(m_iList, 0, 80, null);
	}
}
