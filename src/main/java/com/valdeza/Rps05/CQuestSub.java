/*
 * Loads branch-quest records from the qs.dat asset into parallel static arrays and exposes each
 * field by index; init must run before any getter is meaningful.
 */
package com.valdeza.Rps05;

import java.io.InputStream;

//===============
//クエスト名、説明（分岐）用クラス
//===============
public class CQuestSub{

	public static final int SQ_MAX = 64;
	private static String[] m_szName  = new String[SQ_MAX];
	private static String[] m_szExplain = new String[SQ_MAX];
	private static int [] m_nType  = new int [SQ_MAX];
	private static int [] m_nKind  = new int [SQ_MAX];
	private static int [] m_nNum   = new int [SQ_MAX];
	private static int [] m_nFeeType= new int [SQ_MAX];
	private static int [] m_nFeeKind= new int [SQ_MAX];
	private static int [] m_nFeeNum = new int [SQ_MAX];
	private static int [] m_nPrice  = new int [SQ_MAX];
	private static int m_nMax;

	//クエスト説明取得
	public static String explain(int number){
		return m_szExplain[number];
	}
	//費用の種類を得る
	public static int feekind(int number){
		return m_nFeeKind[number];
	}
	//費用の数を得る
	public static int feenum(int number){
		return m_nFeeNum[number];
	}
	//費用のタイプを得る
	public static int feetype(int number){
		return m_nFeeType[number];
	}
	//種類を得る
	public static int kind(int number){
		return m_nKind[number];
	}
	//クエスト限数取得
	public static int max(){
		return m_nMax;
	}
	//クエスト名称取得
	public static String name(int number){
		return m_szName[number];
	}
	//個数を得る
	public static int num(int number){
		return m_nNum[number];
	}
	//価格を得る
	public static int price(int number){
		return m_nPrice[number];
	}
	//タイプを得る
	public static int type(int number){
		return m_nType[number];
	}

	//クエスト初期化
	public void init(){
		int    i = 0,j;
		int    n1,n2;
		InputStream in;
		byte[] bf0 = new byte[32];
		byte[] bf1 = new byte[224];

		// On an exception, loading stops and the index is logged; later entries keep Java defaults
		// (null text, 0 numbers).
		try{
			// max() reports 32 even though SQ_MAX records are read.
			m_nMax = 32;
			in  = CUtil.m_pAm.open("qs.dat");
			// Each 272-byte record: 32-byte and 224-byte GB2312 text, then type, kind, 2-byte
			// count, fee type, fee kind, 2-byte fee count, 2-byte price and 6 reserved bytes.
			for(i=0;i < SQ_MAX;i++){
				for(j=0;j < 32;j++){
					n1 = in.read();
					bf0[j] = (byte)n1;
				}
				m_szName[i] = new String(bf0,"GB2312").trim();
				for(j=0;j < 224;j++){
					n1 = in.read();
					bf1[j] = (byte)n1;
				}
				m_szExplain[i] = new String(bf1,"GB2312").trim();
				m_nType[i] = in.read();
				m_nKind[i] = in.read();
				n1 = in.read();
				n2 = in.read();
				// Two-byte fields are big-endian: bytes 0x01, 0x2C give 300.
				m_nNum[i]  = (n1<<8)|n2;
				m_nFeeType[i] = in.read();
				m_nFeeKind[i] = in.read();
				n1 = in.read();
				n2 = in.read();
				m_nFeeNum[i]  = (n1<<8)|n2;
				n1 = in.read();
				n2 = in.read();
				m_nPrice[i]   = (n1<<8)|n2;
				//予備領域を読み飛ばす
				in.read();
				// All six reserved bytes must be consumed to keep the next record aligned.
				in.read();
				in.read();
				in.read();
				in.read();
				in.read();
			}
			in.close();
		}
		catch(Exception e){System.out.println("[ERR]CQuestSub.init["+i+"]:"+e);}
		
		return;
	}

}
