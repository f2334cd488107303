/*
 * Shows one game-over image that fades in, holds, then fades out, driven by update calls once per
 * frame. update returns 1 when the sequence is done. After the fade-out it rewrites the last used
 * save slot through CRam and CData.
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class CGameOver {

	// フェイズ
	private static final int ePhase_init = 0;
	private static final int ePhase_in = 1;
	private static final int ePhase_wait = 2;
	private static final int ePhase_out = 3;
	private static final int ePhase_finish = 4;

	// タイム
	private static final int FADE_TIME = 4096;
	/**
	 * The hold lasts five fades.
	 */
	private static final int WAIT_TIME = FADE_TIME * 5;

	// 画像
	private static Bitmap img;

	// 状態
	private static int m_nAlpha;
	private static int m_fTime;
	private static int m_nPhase; // フェイズ

	private static int m_nBgm;
	private static int m_nSe;

	// 描画
	private void render(final Canvas g, final int nElapsed) {
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		g.drawRect(0f, 0f, 720f, 480f, CUtil.m_pPaint);

		// White with alpha in the top byte, so the paint changes only the image's opacity.
		int nColor = m_nAlpha << 24 | (0xff << 16) | (0xff << 8) | 0xff;
		CUtil.m_pPaint.setColor(nColor);

		g.drawBitmap(img, 0, 0, CUtil.m_pPaint);
	}

	// 強制冒険リセットセーブ
	private static boolean saveEx() {
		boolean bRet = false;
		byte nBgmBak = 0;

		// A negative last slot means no slot is in play, and nothing is written.
		if (CRam.getLastSlot() < 0) { // 途中から来てない

		} else {

			CRam.loadSlot(CRam.getLastSlot());

			// The BGM value read after decode is written back after encode so that it stays in the
			// saved data; entry 3*21 = 63 of m_nSQ is set to 3.
			CData.decode();

			// BGM
			nBgmBak = CData.m_nData[CData.D_BGMBAK];

			// サブQ
			CData.m_nSQ[3 * 21] = 3; // 3リセット

			// 基本ブロック
			CData.encode();

			// BGM
			CData.m_nData[CData.D_BGMBAK] = nBgmBak;

			// 拡張ブロック
			CRam.setExtra();
			CRam.setAll(CData.m_nData);

			CRam.saveSlot(CRam.getLastSlot());
			CRam.save();

			bRet = true;
		}

		return bRet;
	}

	// BGM
	public int bgm() {
		return m_nBgm;
	}

	// 初期化
	public void init() {
		int i = 0;
		// 読み込み
		for (i = 0; i < 9; i++) {
			try {
				img = CUtil.createImage("e123.png", 0);
			} catch (Exception e) {
				System.out.println("[ERR]CGameOver.init:" + e);
			}
		}

		// 状態
		m_nAlpha = 0;

		// BGM,SE
		m_nBgm = -1;
		m_nSe = -1;

		m_fTime = 0;
		m_nPhase = ePhase_init;
	}

	// SE
	public int se() {
		return m_nSe;
	}

	// 更新
	public int update(final int nElapsed, final int[] nKeyTap, final Canvas g) {
		int result = -1;

		int nBgm = -1;

		// Time advances before the switch; the init phase resets it to 0 and falls through, so the
		// fade starts from zero.
		m_fTime += nElapsed;

		render(g, nElapsed);

		switch (m_nPhase) {
		case ePhase_init:
			nBgm = 0;

			m_nAlpha = 0;
			m_fTime = 0;

			++m_nPhase;

		case ePhase_in:

			// Alpha rises in step with the elapsed time, from 0 to 255 over FADE_TIME.
			m_nAlpha = CMath.fx2i(CMath.fx_mul(CMath.fx_div(m_fTime, FADE_TIME),
					CMath.i2fx(255)));

			if (m_fTime >= FADE_TIME) {
				m_nAlpha = 255;
				m_fTime = 0;
				m_nPhase += 1;
			}
			break;
		case ePhase_wait:
			if (m_fTime >= WAIT_TIME) {
				m_fTime = 0;
				m_nPhase += 1;
			}
			break;
		case ePhase_out:

			m_nAlpha = 255 - CMath.fx2i((CMath.fx_mul(
					CMath.fx_div(m_fTime, FADE_TIME), CMath.i2fx(255))));

			if (m_fTime >= FADE_TIME) {
				// The save runs once, on the frame the fade-out ends.
				saveEx();

				m_nAlpha = 0;
				m_fTime = 0;
				m_nPhase += 1;
			}
			break;

		case ePhase_finish:
			// Returns 1 and requests BGM 0 on every call in this phase.
			img = null;

			nBgm = 0;
			result = 1;

			break;
		}

		m_nBgm = nBgm;

		return result;
	}

}
