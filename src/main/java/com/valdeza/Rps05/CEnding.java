package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Ending screen: each of the nine ending pictures fades in, holds and fades out; after the last the
 * ending save is made and the title follows.
 */
public class CEnding {

	// フェイズ
	private static final int ePhase_init = 0;
	private static final int ePhase_in = 1;
	private static final int ePhase_wait = 2;
	private static final int ePhase_out = 3;
	private static final int ePhase_finish = 4;

	// タイム
	private static final int FADE_TIME = 4096;
	private static final int WAIT_TIME = FADE_TIME * 5;

	// 画像 e114..e122
	private static final int IMG_TOP = 114;
	private static final int IMG_MAX = 9;

	// クリアしたクエスト（メニューに並ぶ最後のクエスト）
	private static final int QUEST_END = CQuest.max() - 1;

	// 画像
	private static Bitmap[] img = new Bitmap[IMG_MAX];

	// 状態
	private static int m_nAlpha;
	private static int m_fTime;
	private static int m_nPhase; // フェイズ
	private static int m_nImg; // 表示中の画像

	private static int m_nBgm;
	private static int m_nSe;

	// 描画
	private void render(final Canvas g, final int nElapsed) {
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		g.drawRect(0f, 0f, 720f, 480f, CUtil.m_pPaint);

		int nColor = m_nAlpha << 24 | (0xff << 16) | (0xff << 8) | 0xff;
		CUtil.m_pPaint.setColor(nColor);

		g.drawBitmap(img[m_nImg], 0, 0, CUtil.m_pPaint);
	}

	// BGM
	public int bgm() {
		return m_nBgm;
	}

	// 初期化
	public void init() {
		int i = 0;
		// 読み込み
		for (i = 0; i < IMG_MAX; i++) {
			try {
				img[i] = CUtil.createImage("e" + (IMG_TOP + i) + ".png", 0);
			} catch (Exception e) {
				System.out.println("[ERR]CEnding.init:" + e);
			}
		}

		// 状態
		m_nAlpha = 0;
		m_nImg = 0;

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

		m_fTime += nElapsed;

		render(g, nElapsed);

		switch (m_nPhase) {
		case ePhase_init:
			nBgm = 0;

			m_nAlpha = 0;
			m_fTime = 0;

			++m_nPhase;

		case ePhase_in:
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
				m_nAlpha = 0;
				m_fTime = 0;
				// 次の画像へ、最後ならセーブして終了
				if (++m_nImg < IMG_MAX) {
					m_nPhase = ePhase_in;
				} else {
					m_nImg = IMG_MAX - 1;
					CData.saveSp(QUEST_END);
					m_nPhase += 1;
				}
			}
			break;

		case ePhase_finish:
			for (int i = 0; i < IMG_MAX; i++) img[i] = null;

			nBgm = 0;
			result = 1;

			break;
		}

		m_nBgm = nBgm;

		return result;
	}

}
