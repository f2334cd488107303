/*
 * Loads a table of 64 spell records from the asset s.dat into parallel static arrays, one slot per
 * spell id, and exposes each field through static getters indexed by that id. init must run before
 * any getter, since every array holds defaults (null names, zero numbers) until it fills them.
 * Each record is read as a fixed 72-byte block, so the order of reads in init must match the file
 * layout exactly.
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;

import java.io.InputStream;

// じゅもん ＣＳｋｉｌｌ（ データ 部 ）
//   s.dat（６４件）
//        [16]名前(GB2312)
//        [32]説明(GB2312)
//        [1]対象
//        [1]種類
//        [1]効果
//        [1]アイコン番号
//        [1]状態
//        [1]MP
//        [2]未使用
//        [1]エフェクト
//        [7]エフェクト画像
//        [4]エフェクトＳＥ
//        [4]未使用

public class CSkill{
	public static final int SKILL_MAX       = 64;  //  じゅもん
	//    
	private static String   m_szName[]    = new String  [SKILL_MAX];   // 名前
	private static String   m_szExplain[] = new String  [SKILL_MAX];   // 説明
	private static int      m_nTarget[]   = new int     [SKILL_MAX];   // 対象
	private static int      m_nType[]     = new int     [SKILL_MAX];   // 種類
	private static int      m_nPow[]      = new int     [SKILL_MAX];   // 効果
	private static int      m_nIcon[]     = new int     [SKILL_MAX];   // アイコン
	private static int      m_nState[]    = new int     [SKILL_MAX];   // 状態
	private static int      m_nMp[]       = new int     [SKILL_MAX];   // ＭＰ
	private static int      m_nEffect[]   = new int     [SKILL_MAX];   // 効果
	/**
	 * Eight columns are allocated, but init fills only indexes 0 to 6 from the file, so index 7
	 * keeps 0.
	 */
	private static int      m_nEftImg[][] = new int     [SKILL_MAX][8];// エフェクトイメージ
	private static int      m_nEftSe[][]  = new int     [SKILL_MAX][4];// エフェクトＳＥ
	//
	public static String name( int a_nId ){
		return m_szName[a_nId];
	}
	public static String explain( int a_nId ){
		return m_szExplain[a_nId];
	}
	public static int target( int a_nId ){
		return m_nTarget[a_nId];
	}
	public static int type( int a_nId ){
		return m_nType[a_nId];
	}
	public static int pow( int a_nId ){
		return m_nPow[a_nId];
	}
	public static Bitmap icon( int a_nId ){
		return CData.icon( m_nIcon[a_nId] );
	}
	public static int state( int a_nId ){
		return m_nState[a_nId];
	}
	public static int mp( int a_nId ){
		return m_nMp[a_nId];
	}
	public static int effect( int a_nId ){
		return m_nEffect[a_nId];
	}
	public static int eftImg( int a_nId, int a_nNo ){
		return m_nEftImg[a_nId][a_nNo];
	}
	public static int eftSe( int a_nId, int a_nNo ){
		return m_nEftSe[a_nId][a_nNo];
	}
	
	//初期化
	public void init(){
		int     ii = 0;
        String  ss;
        byte    sm[] = new byte[16];
        byte    sa[] = new byte[32];
        InputStream fp;
        try
        {
          fp = CUtil.m_pAm.open("s.dat");
          
              for(ii=0;ii<SKILL_MAX;ii++)
              {
				// Names are 16 raw bytes decoded as GB2312; trim strips trailing spaces and NUL
				// padding (any char up to U+0020). Past the end of the stream read returns -1,
				// which the byte cast turns into 0xFF.
				for (int jj=0;jj<16;jj++)sm[jj]=(byte)fp.read();ss = new String(sm,"GB2312");m_szName[ii]    = ss.trim();
				for (int jj=0;jj<32;jj++)sa[jj]=(byte)fp.read();ss = new String(sa,"GB2312");m_szExplain[ii] =ss.trim();
				// Single-byte fields come back from read as unsigned 0 to 255, or as -1 past the
				// end of the stream.
				m_nTarget[ii]   = fp.read();  
				m_nType[ii]     = fp.read();  
				m_nPow[ii]      = fp.read();  
				m_nIcon[ii]     = fp.read();  
				m_nState[ii]    = fp.read();  
				m_nMp[ii]       = fp.read();
				// Two unused bytes are skipped so that the effect byte is read at offset 56 of the
				// record (16+32+6+2).
				fp.read();
				fp.read();
				m_nEffect[ii]   = fp.read();  //効果
				
				for (int jj=0;jj<7;jj++){ m_nEftImg[ii][jj] = fp.read(); }
				for (int jj=0;jj<4;jj++){ m_nEftSe[ii][jj]  = fp.read(); } //サウンド
				// Four trailing unused bytes finish the record: 16+32+6+2+1+7+4+4 = 72 bytes, so
				// the next pass starts on the next record's name.
				fp.read();
				fp.read();
				fp.read();
				fp.read();
              }
              fp.close();
          
        }
        catch( Exception e )
        {
          // Any exception ends loading; ii reports the record reached, earlier records stay filled
          // and later ones keep their defaults.
          System.out.println("[ERR]CSkill.init["+ii+"]:" + e );
        }
	}
	//
	
}
