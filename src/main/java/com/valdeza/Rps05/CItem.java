/*
 * Loads 128 item definitions from the asset i.dat into static arrays and serves them through
 * static getters indexed by item ID. init must run before any getter is used; until then the
 * strings are null and the numbers zero. The getters do no range checks, so an ID outside 0 to 127
 * throws ArrayIndexOutOfBoundsException.
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;

import java.io.InputStream;

public class CItem {

	// アイテム数
	public static final int ITEM_MAX = 0x80;

	// アイテムデータ
	private static String[] m_szName = new String[ITEM_MAX]; // 名前
	private static String[] m_szExplain = new String[ITEM_MAX]; // 説明文
	private static int[] m_nTarget = new int[ITEM_MAX]; // 対象
	private static int[] m_nType = new int[ITEM_MAX]; // タイプ
	private static int[] m_nPow = new int[ITEM_MAX]; // 威力
	private static int[] m_nIcon = new int[ITEM_MAX]; // アイコンNo
	private static int[] m_nState = new int[ITEM_MAX]; // 状態
	private static int[] m_nPrice = new int[ITEM_MAX]; // 値段
	/**
	 * Eight flags per item, one per bit of the record's mask byte.
	 */
	private static boolean[][] m_bChar = new boolean[ITEM_MAX][8]; // 使用可能キャラ
	private static int[] m_nEffect = new int[ITEM_MAX]; // エフェクト
	private static int[][] m_nEfImg = new int[ITEM_MAX][8]; // エフェクト画像
	private static int[][] m_nEfSe = new int[ITEM_MAX][4]; // エフェクト音

	public static final int eType_ap = 0x18;
	public static final int eType_dp = 0x19;
	public static final int eType_sp = 0x1a;
	public static final int eType_lp = 0x1b;

	// 名前取得
	public static String name(final int itemID) {
		return m_szName[itemID];
	}

	// 説明取得
	public static String explain(final int itemID) {
		return m_szExplain[itemID];
	}

	// 対象取得
	public static int target(final int itemID) {
		return m_nTarget[itemID];
	}

	// タイプ取得
	public static int type(final int itemID) {
		return m_nType[itemID];
	}

	// パワー取得
	public static int pow(final int itemID) {
		return m_nPow[itemID];
	}

	// アイコン取得
	public static Bitmap icon(final int itemID) {
		return CData.icon(m_nIcon[itemID]);
	}

	public static int icon_type(final int itemID) {
		return m_nIcon[itemID];
	}

	// 状態取得
	public static int state(final int itemID) {
		return m_nState[itemID];
	}

	// 値段取得
	public static int price(final int itemID) {
		return m_nPrice[itemID];
	}

	// 効果番号取得
	public static int effect(final int itemID) {
		return m_nEffect[itemID];
	}

	// エフェクトImg取得
	public static int eftImg(final int itemID, final int nNum) {
		return m_nEfImg[itemID][nNum];
	}

	// エフェクトSe取得
	public static int eftSe(final int itemID, final int nNum) {
		return m_nEfSe[itemID][nNum];
	}

	// 初期化
	public void init() {
		int i = 0, ii;
		int nTemp;
		byte[] szTemp = new byte[16];
		byte[] szTemp2 = new byte[32];

		InputStream pIs;

		try {
			// Each record is 72 bytes: a 16-byte name, a 32-byte description, five one-byte
			// fields, a two-byte price, a mask byte, an effect byte, seven image bytes, four sound
			// bytes and four padding bytes.
			pIs = CUtil.m_pAm.open("i.dat");

			for (i = 0; i < ITEM_MAX; i++) {
				for (ii = 0; ii < 16; ii++) {
					// InputStream.read returns -1 past the end instead of throwing, so a short
					// file gives -1 values rather than an error.
					szTemp[ii] = (byte) pIs.read();
				}

				// 名前
				m_szName[i] = new String(szTemp, "GB2312").trim();

				// 説明文
				for (ii = 0; ii < 32; ii++) {
					szTemp2[ii] = (byte) pIs.read();
				}

				// Both text fields are GB2312 bytes padded to a fixed width, and trim strips the
				// padding.
				m_szExplain[i] = new String(szTemp2, "GB2312").trim();

				// 対象
				m_nTarget[i] = pIs.read();

				// タイプ
				m_nType[i] = pIs.read();

				// 威力
				m_nPow[i] = pIs.read();

				// アイコン
				m_nIcon[i] = pIs.read();

				// 状態
				m_nState[i] = pIs.read();

				// 値段
				nTemp = pIs.read();
				// The price is big-endian: bytes 0x01 and 0x2C give 300.
				nTemp = (nTemp << 8);
				nTemp |= pIs.read();
				m_nPrice[i] = nTemp;

				// 使用可能キャラ
				nTemp = pIs.read();

				// Bit ii of the mask sets m_bChar[i][ii], lowest bit first; mask 5 enables
				// characters 0 and 2.
				for (ii = 0; ii < 8; ii++) {
					m_bChar[i][ii] = (nTemp % 2) != 0;
					nTemp /= 2;
				}

				// エフェクト番号
				m_nEffect[i] = pIs.read();

				// エフェクト画像
				for (ii = 0; ii < 7; ii++) {
					m_nEfImg[i][ii] = pIs.read();
				}

				// エフェクト音
				for (ii = 0; ii < 4; ii++) {
					m_nEfSe[i][ii] = pIs.read();
				}

				// ダミーバイト
				pIs.read();
				pIs.read();
				pIs.read();
				pIs.read();
			}
			pIs.close();
		} catch (Exception e) {
			// On failure, the items not yet read keep their defaults, and the log shows the index
			// reached.
			System.out.println("[ERR]CItem.init[" + i + "]:" + e);
		}
	}
}
