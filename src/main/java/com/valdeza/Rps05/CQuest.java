/*
 * Loads quest names and descriptions from the q.dat asset into static arrays, and serves them by
 * index through name and explain.
 */
package com.valdeza.Rps05;

import java.io.InputStream;

//===============
//クエスト名、説明用クラス
//===============
public class CQuest{

	public static final int QUEST_MAX = 64;
	private static String[] m_szName  = new String[QUEST_MAX];
	private static String[] m_szExplain = new String[QUEST_MAX];
	private static int m_nMax;

	//クエスト説明取得
	public static String explain(int number){
		return m_szExplain[number];
	}
	
	//クエスト限数取得
	public static int max(){
		return m_nMax;
	}
	
	//クエスト名称取得
	public static String name(int number){
		return m_szName[number];
	}

	//クエスト初期化
	public void init(){
		int    i = 0,j;
		int    n;
		InputStream in;
		byte[] bf0 = new byte[32];
		byte[] bf1 = new byte[224];

		// An exception stops loading and logs the record index; records read before it stay set.
		try{
			// max() reports 48 even though QUEST_MAX records are read.
			m_nMax = 48;
			in  = CUtil.m_pAm.open("q.dat");
			// Each record is a 32-byte name and a 224-byte description, both GB2312 with padding
			// trimmed: 256 bytes per record.
			for(i=0;i < QUEST_MAX;i++){
				for(j=0;j < 32;j++){
					n = in.read();
					bf0[j] = (byte)n;
				}
				m_szName[i] = new String(bf0,"GB2312").trim();
				for(j=0;j < 224;j++){
					n = in.read();
					bf1[j] = (byte)n;
				}
				m_szExplain[i] = new String(bf1,"GB2312").trim();
			}
			in.close();
		}
		catch(Exception e){System.out.println("[ERR]CQuest.init["+i+"]:"+e);}
		
		return;
	}

}
