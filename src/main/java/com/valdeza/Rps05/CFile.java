/*
 * Drives a three-slot file screen that loads or saves game data, depending on the mode copied from
 * CData.m_nFileMode in init. init reads each slot's summary from CRam into the static arrays. It
 * then prerenders one 480x128 panel per slot and a 720x32 description strip. update runs once per
 * frame and steps through these phases: slide in, choose, wait, slide out, finish. Sound requests
 * made during a frame are read through bgm() and se() until the next update.
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class CFile {

	// フェイズ
	private static final int ePhase_init = 0;
	private static final int ePhase_in = 1;
	private static final int ePhase_choice = 2;
	private static final int ePhase_wait = 3;
	private static final int ePhase_out = 4;
	private static final int ePhase_finish = 5;

	// タイム
	private static final int MOVE_TIME = 2048;
	/**
	 * Time the result stays on screen before the slide-out, in the same units as the nElapsed
	 * added each frame.
	 */
	private static final int WAIT_TIME = 4096;

	// 名前用文字テーブル
	private static final String NAME_CHARS = "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a";

	// 情報バッファ
	private static Canvas[] m_gInfo = new Canvas[3];
	/**
	 * Indexed by slot 0 to 2, and each canvas draws into the bitmap of the same index; both are
	 * created in init and set to null in the finish phase.
	 */
	private static Bitmap[] m_iInfo = new Bitmap[3];

	// 説明バッファ
	private static Canvas m_gExplain = null;
	private static Bitmap m_iExplain = null;

	// パラメータ 全体
	private static boolean[] m_bUse = new boolean[3]; // 使用中か

	// パラメータ 個別
	private static int[][] m_nParty = new int[3][3]; // 仲間
	/**
	 * The first index is the slot and the second the party position; an empty position (party 127)
	 * holds level 0 and an empty name.
	 */
	private static int[][] m_nLv = new int[3][3]; // LV

	private static String[][] m_szName = new String[3][3]; // 名前

	// 現在の状態
	private static int m_nCur; // 現在選択
	/**
	 * m_fOneTime is the length of one panel's slide and m_fNextTime the delay between panel
	 * starts; both are set in the init phase.
	 */
	private static int m_fOneTime; // 一つにかける時間
	private static int m_fNextTime; // 次
	private static int m_nPhase; // フェイズ
	private static int m_fTime; // タイム

	// BGM,SE
	private static int m_nBgm;
	/**
	 * Copied from update's locals every frame; -1 means nothing to play.
	 */
	private static int m_nSe;

	// フラグ
	private static int m_nMode; // モード

	// 説明文作成
	private void makeExplain(final int nType) {
		// nType is the mode, so the strip text follows load or save.
		CUtil.windowex(m_gExplain, 0, 0, 3);
		CUtil.mes(m_gExplain, CConst.MSG_FILE[nType], 128,
				4, 3, 24, 1);
	}

	// 情報作成
	private void makeInfo(final int nSlot, final boolean bCur) {
		int nX, nY, i;
		int nColor;

		// Only slots 0 to 2 exist, and higher indices are ignored.
		if (nSlot > 2)
			return;

		// The panel is cleared and fully redrawn, so the selected and unselected styles never
		// overlap.
		m_gInfo[nSlot].drawColor(0, PorterDuff.Mode.CLEAR);

		// 枠
		CUtil.window(m_gInfo[nSlot], 0, 0, 480, 128,
				(bCur) ? 8 : 6);

		// A used slot shows up to three members in 120-pixel columns at x 72, 192 and 312,
		// skipping positions that hold 127. An unused slot shows the MSG_FILE[2] text instead.
		if (m_bUse[nSlot] == true) {
			for (i = 0; i < 3; i++) {
				if (m_nParty[nSlot][i] != 127) {
					nX = 72 + i * 120;
					nY = 0; // 顔

					nColor = (bCur) ? 3 : 2;

					m_gInfo[nSlot].drawBitmap(CData.face(m_nParty[nSlot][i]),
							nX, nY, null);

					CUtil.mes(m_gInfo[nSlot], m_szName[nSlot][i], nX,
							8, nColor, 24, 1);

					CUtil.mes(m_gInfo[nSlot], CConst.MSG_STATE[0], nX
							+ 24, 92, nColor,
							24, 1);
					CUtil.mes(
							m_gInfo[nSlot],
							"" + m_nLv[nSlot][i],
							nX + 80,
							92, nColor, 24, 2);
				}
			}
		} else {
			CUtil.mes(m_gInfo[nSlot], CConst.MSG_FILE[2],
					128, 52,
					(bCur) ? 3 : 2, 24, 1);
		}
	}

	// 背景描画
	private void renderBase(final Canvas g) {
		// Draws the resting layout: background, the strip at y 0, and the panels at x 120 and y
		// 48, 184 and 320 (a 136-pixel pitch).
		int i;

		// 背景
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		g.drawRect(0f, 0f, 720f, 480f, CUtil.m_pPaint);
		g.drawBitmap(m_iExplain, 0, 0, null); // 説明

		for (i = 0; i < 3; i++) {
			g.drawBitmap(m_iInfo[i], 120, 48 + i * 136,
					null);
		}
	}

	// 情報セット
	private void setInfo(final int nSlot) {
		// Reads whatever data CRam currently holds, so the caller must load that slot first, as
		// init does.
		int nKanji;
		int i, ii;

		if (nSlot > 2) // 範囲外
			return;

		// A nonzero D_KANJI value takes names from the CData.m_szName table instead of the stored
		// character codes.
		nKanji = (CRam.get(CData.D_KANJI) == 0) ? 0 : 1;

		m_bUse[nSlot] = true;

		for (i = 0; i < 3; i++) {
			m_nParty[nSlot][i] = CRam.get(CData.D_PARTY + i);

			if (m_nParty[nSlot][i] == 127) { // 居ない
				m_nLv[nSlot][i] = 0;
				m_szName[nSlot][i] = "";
				continue;
			}

			// パラメータ
			m_nLv[nSlot][i] = CRam.get(m_nParty[nSlot][i] * 32 + 0 + 8); // LV

			// 記憶
			if (nKanji == 0) { // 通常
				// Each member has a 32-byte record at id*32, with name codes in bytes 0 to 3 and
				// the level in byte 8. Member 5, for example, uses bytes 160 to 163 and 168. The
				// first code is always used and later codes only when nonzero, so a name has one
				// to four characters.
				m_szName[nSlot][i] = NAME_CHARS.substring(
						CRam.get(m_nParty[nSlot][i] * 32 + 0),
						CRam.get(m_nParty[nSlot][i] * 32 + 0) + 1);

				for (ii = 1; ii < 4; ii++) {
					if (CRam.get(m_nParty[nSlot][i] * 32 + 0
							+ ii) != 0) {
						m_szName[nSlot][i] += NAME_CHARS.substring(
								CRam.get(m_nParty[nSlot][i] * 32 + 0 + ii),
								CRam.get(m_nParty[nSlot][i] * 32 + 0 + ii) + 1);
					}
				}
			} else {
				m_szName[nSlot][i] = CData.m_szName[m_nParty[nSlot][i]];
			}
		}
	}

	// 初期化
	public void init() {
		int i;

		m_nMode = CData.m_nFileMode; // モード
		m_nCur = 0;

		for (i = 0; i < 3; i++)
			m_bUse[i] = false;

		// The slot flags were cleared above, so when CRam reports no RAM every slot shows as
		// unused.
		if (CRam.isRam() == true) { // Ram有り
			for (i = 0; i < 3; i++) {
				CRam.loadSlot(i);

				// A slot counts as used only when its byte 8 is positive.
				if (CRam.get(8) > 0) { // 使用中
					setInfo(i);
				}
			}

			// Any last slot outside 0 to 2 falls back to 0.
			m_nCur = CRam.getLastSlot(); // 続ける

			if (m_nCur < 0 || m_nCur > 2) {
				m_nCur = 0;
			}
		}

		// 情報
		for (i = 0; i < 3; i++) {
			// The panels are built after the cursor is known, so the selected one is drawn
			// highlighted from the start.
			m_iInfo[i] = Bitmap.createBitmap(480,
					128, Bitmap.Config.RGB_565);
			m_gInfo[i] = new Canvas(m_iInfo[i]);
			makeInfo(i, (i == m_nCur));
		}

		// 説明
		m_iExplain = Bitmap.createBitmap(720,
				32, Bitmap.Config.ARGB_4444);
		m_gExplain = new Canvas(m_iExplain);
		makeExplain(m_nMode);

		m_nPhase = ePhase_init;
		m_fTime = 0;

		// 状態
		m_nBgm = -1;
		m_nSe = -1;
	}

	public int bgm() {
		return m_nBgm;
	}

	public int se() {
		return m_nSe;
	}

	// 更新
	public int update(final int nElapsed, final int[] nKeyTap, final Canvas g) {
		// -1 means stay on this screen.
		int result = -1;
		int fx;
		int nBgm = -1;
		int nSe = -1;

		// From the choice phase on, the resting layout is redrawn every frame; the two slide
		// phases draw their own moving copies instead.
		if (m_nPhase > ePhase_in) { // 背景描画
			renderBase(g);
		}

		switch (m_nPhase) {
		case ePhase_init:
			// Panel i starts m_fNextTime*i after the phase begins and then moves for m_fOneTime,
			// so the panels enter one after another.
			m_fOneTime = CMath.fx_div(MOVE_TIME, CMath.fx_mul(
					CMath.i2fx(2), 1024)
					+ WAIT_TIME);
			m_fNextTime = CMath.fx_mul(m_fOneTime, 1024);
			m_fTime = 0;

			// There is no break, so the first frame goes straight into the slide-in.
			++m_nPhase;

		case ePhase_in:
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			g.drawRect(0f, 0f, 720f, 480f,
					CUtil.m_pPaint);

			m_fTime += nElapsed;

			// The clamp makes the last frame land exactly on the final positions.
			if (m_fTime > MOVE_TIME) {
				m_fTime = MOVE_TIME;
			}

			// 説明 (FX32_HALF は四捨五入用)
			fx = CMath.fx_ease(CMath.fx_div(m_fTime, MOVE_TIME));
			fx = CMath.fx_mul(fx, CMath.i2fx(32)) + CMath.FX32_HALF;
			// Eased progress from 0 to 1 maps to y -32 to 0, so the strip drops in from above.
			fx = CMath.fx2i(fx) - 32;

			g.drawBitmap(m_iExplain, 0, fx, null); // 説明

			// 情報(ズレる)
			for (int i = 0; i < 3; i++) {
				fx = CMath.fx_mul(m_fNextTime, CMath.i2fx(i));
				fx = CMath.MATH_CLAMP(CMath.fx_div(m_fTime - fx, m_fOneTime),
						0, CMath.FX32_ONE);

				// Progress p moves a panel from x 720 (600+120, the screen's right edge) to 120;
				// at p = 0.5 it is at 420.
				fx = CMath.i2fx(600) - CMath.fx_mul(fx,
						CMath.i2fx(600));
				fx = CMath.fx2i(fx + CMath.FX32_HALF);

				g.drawBitmap(m_iInfo[i], fx + 120, 48 + i
						* 136, null);
			}

			if (m_fTime >= MOVE_TIME) {
				m_fTime = 0;
				++m_nPhase;
			}

			break;
		case ePhase_choice:
			// カーソル
			CUtil.updateCursor(g, 96, 96 + m_nCur * 136,
					nElapsed);

			// Bit 1 steps the cursor back and wraps 0 to 2, and bit 8 steps it forward and wraps 2
			// to 0. The old panel is redrawn unselected before the index changes, and the new one
			// selected after.
			if ((nKeyTap[1] & 1) != 0) {
				nSe = 3; // 選択
				makeInfo(m_nCur, false); // 書き換え
				--m_nCur;

				if (m_nCur < 0)
					m_nCur = 2;

				makeInfo(m_nCur, true); // 書き換え
			} else if ((nKeyTap[1] & 8) != 0) {
				nSe = 3; // 選択
				makeInfo(m_nCur, false); // 書き換え
				++m_nCur;

				if (m_nCur > 2)
					m_nCur = 0;

				makeInfo(m_nCur, true); // 書き換え
			} else if ((nKeyTap[1] & (16)) != 0) { // 決定
				if (m_nMode == 0) { // ロード

					CData.m_bTB = true;

					// Loading a used slot restores it through decode and requests its saved BGM.
					if (m_bUse[m_nCur] == true) { // 使用中

						CRam.setLastSlot(m_nCur);
						CRam.loadSlot(m_nCur);
						CData.decode();

						// 音量セット
						CSound.setBgmVol(CData.m_nData[CData.D_BGMVOL]);
						CSound.setSeVol(CData.m_nData[CData.D_BGMVOL]);

						nBgm = CData.m_nData[CData.D_BGMBAK];
					} else { // 新データ
						// An empty slot in load mode is recorded as the last slot, and the display
						// and key settings are reset before the screen size and key layout are
						// recalculated.
						CRam.setLastSlot(m_nCur);

						CData.m_bFit = false;
						CData.m_nKeySize = 2;

						CData.m_nFrame = 0;

						Rps05SurfaceView.setScreenSize();
						CUi.setKeyLayout();
					}
				} else { // セーブ
					// CRam.save and the panel refresh run only when saveSlot reports success.
					CData.encode();

					if (CRam.saveSlot(m_nCur)) {
						CRam.save();
						setInfo(m_nCur);
						makeInfo(m_nCur, true); // 書き換え
					}
				}

				// Confirm always plays SE 1 and enters the wait phase, whether or not the save
				// worked.
				nSe = 1;

				m_nPhase = ePhase_wait;
			} else if ((nKeyTap[1] & (32)) != 0) { // キャンセル
				// Cancel (bit 32) acts only in save mode.
				if (m_nMode == 1) { // セーブ
					nSe = 2;
					m_nPhase = ePhase_out;
				}

			}
			break;
		case ePhase_wait:
			m_fTime += nElapsed;

			if (m_fTime >= WAIT_TIME) {
				m_fTime = 0;
				m_nPhase = ePhase_out;
			}
			break;
		case ePhase_out:
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			g.drawRect(0f, 0f, 720f, 480f,
					CUtil.m_pPaint);

			m_fTime += nElapsed;

			if (m_fTime > MOVE_TIME) {
				m_fTime = MOVE_TIME;
			}

			// 説明
			fx = CMath.fx_ease(CMath.fx_div(m_fTime, MOVE_TIME));
			// The strip goes from y 0 to -32, mirroring the slide-in.
			fx = CMath.fx_mul(fx, CMath.i2fx(-32)) + CMath.FX32_HALF;

			g.drawBitmap(m_iExplain, 0, CMath.fx2i(fx), null); // 説明

			// 情報(ズレる)
			for (int i = 0; i < 3; i++) {
				fx = CMath.fx_mul(m_fNextTime, CMath.i2fx(i));
				fx = CMath.MATH_CLAMP(CMath.fx_div(m_fTime - fx, m_fOneTime),
						0, CMath.FX32_ONE);

				// The panels move from x 120 to -480 with the same stagger.
				fx = CMath.fx_mul(fx,
						CMath.i2fx(-600)) + CMath.FX32_HALF;
				fx = CMath.fx2i(fx);

				g.drawBitmap(m_iInfo[i], fx + 120, 48 + i
						* 136, null);
			}

			if (m_fTime >= MOVE_TIME) {
				m_fTime = 0;
				++m_nPhase;
			}

			break;

		case ePhase_finish:
			for (int i = 0; i < 3; i++) {
				m_gInfo[i] = null;
				m_iInfo[i] = null;
			}

			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			g.drawRect(0f, 0f, 720f, 480f,
					CUtil.m_pPaint);

			// Returned on every call in this phase, since the phase does not advance: 3 after load
			// mode and 4 after save mode.
			result = 3;

			if (CData.m_nFileMode == 1) {
				result = 4;
			}
			break;
		}

		m_nBgm = nBgm;
		m_nSe = nSe;

		return result;
	}

}
