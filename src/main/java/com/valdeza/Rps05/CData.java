/*
 * Holds the game's state in static fields and moves it between typed arrays and the flat
 * 0x2000-byte image m_nData, which CRam stores and restores. init reads the starting roster,
 * party, map position, labels, switches, quest values and number values from the asset p.dat in a
 * fixed byte order, then resets runtime and option values. encode packs the live fields into
 * m_nData through setDat2Bin and hands the image to CRam. decode does the reverse through
 * setBin2Dat, which also reapplies options such as volume, frame rate, orientation and key layout.
 * Helpers clamp HP, MP, item counts and gold, apply level gains and recompute stats through
 * setParam.
 */
package com.valdeza.Rps05;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

import java.io.InputStream;

public class CData {
	/**
	 * The D_ constants are byte offsets into m_nData. Player records start at D_PLAYER (0) and
	 * take 0x20 bytes each, so 128 records fill 0x0000–0x0FFF and D_ITEM begins right after them
	 * at 0x1000.
	 */
	public static final int D_ITEM=0x1000;
	public static final int D_SWITCH=0x1100;
	public static final int D_QUEST=0x1120;
	public static final int D_SQ=0x1160;
	public static final int D_MAP=0x11A0;
	public static final int D_X=0x11A1;
	public static final int D_Y=0x11A2;
	public static final int D_DIR=0x11A4;
	public static final int D_SHIP=0x11A5;
	public static final int D_SHIPX=0x11A6;
	public static final int D_SHIPY=0x11A7;
	public static final int D_FLY=0x11A8;
	public static final int D_FLYX=0x11A9;
	public static final int D_FLYY=0x11AA;
	/**
	 * Gold takes four bytes here, 0x11AB–0x11AE, which is why D_INV follows at 0x11AF.
	 */
	public static final int D_GOLD=0x11AB;
	public static final int D_INV=0x11AF;
	public static final int D_BGMVOL=0x11B1;
	public static final int D_BGMBAK=0x11B4;
	public static final int D_EVTNO=0x11B6;
	public static final int D_EVTPOS=0x11B7;
	public static final int D_UD=0x11B9;
	public static final int D_BGMMAP=0x11BB;
	public static final int D_BGMSHIP=0x11BC;
	public static final int D_BGMFLY=0x11BD;
	public static final int D_ENCOUNT=0x11BE;
	public static final int D_KANJI=0x11BF;
	public static final int D_SOFTKEY=0x11C0;
	public static final int D_MS=0x11C1;
	public static final int D_FPS=0x11C2;
	public static final int D_FPSVIEW=0x11C3;
	public static final int D_FIT=0x11C4;
	public static final int D_KEYSTYLE=0x11C5;
	public static final int D_KEYSIZE=0x11C6;
	public static final int D_TB=0x11C7;
	public static final int D_SCRDIR=0x11C9;
	public static final int D_FRAME=0x11CA;
	/**
	 * D_PARTY takes three bytes. D_MATE takes 32 bytes of packed flags, 0x11D3–0x11F2.
	 */
	public static final int D_PARTY=0x11CB;
	public static final int D_MATE=0x11D3;
	public static final int D_PLAYER=0;
	public static final int D_DEBUG=0x1FFF;
	public static final boolean FORMATION=true;
	public static final int PL_OFF=32;
	public static final int P_MAX=128;
	/**
	 * m_nData is the image that encode and decode exchange with CRam. Multi-byte values in it are
	 * stored high byte first.
	 */
	public static byte[] m_nData = new byte[0x2000];
	/**
	 * m_nSw holds one 0/1 value per switch, 256 in all, packed eight per byte into the 32 bytes at
	 * D_SWITCH. m_nDefSw keeps the values read from p.dat so setDefault can restore them.
	 */
	public static byte[] m_nSw = new byte[0x100];
	public static byte[] m_nDefSw = new byte[0x100];
	/**
	 * Each entry holds a 2-bit value, packed four per byte into 16 bytes at D_QUEST or D_SQ.
	 */
	public static int[] m_nQuest = new int[0x40];
	public static int[] m_nSQ = new int[0x40];
	/**
	 * m_nMate holds 0/1 flags, packed eight per byte into 32 bytes at D_MATE.
	 */
	public static int[] m_nMate = new int[0x100];
	public static int m_nMap;
	public static int m_nPrvChip;
	public static int m_nChip;
	public static int m_nPrvBG1;
	public static int m_nPrvBG2;
	public static int m_nBG1;
	public static int m_nBG2;
	public static int m_nBG1Type;
	public static int m_nBG1Count;
	public static int m_nBG1X;
	public static int m_nBG1Y;
	public static int m_fBG1Time;
	public static int m_nBG2Type;
	public static int m_nBG2Count;
	public static int m_nBG2X;
	public static int m_nBG2Y;
	public static int m_fBG2Time;
	public static int m_nScrOffX;
	public static int m_nSOX;
	public static int m_nScale;
	public static boolean m_bMove;	
	public static boolean m_bMapAni;
	public static int m_nMoveDir;
	public static int m_nMoveStep;
	public static int m_nDefShipX;
	public static int m_nDefShipY;
	public static int m_nDefFlyX;
	public static int m_nDefFlyY;
	/**
	 * Only index 0 is saved. Indices 1 and 2 are set equal to it whenever a position is loaded.
	 */
	public static int[] m_nPosX = new int[3];
	public static int[] m_nPosY = new int[3];
	public static int[] m_nDir = new int[3];
	public static int m_nPreDir;
	public static int m_nShip,m_nShipX,m_nShipY;
	public static int[][] m_nBattleMap = new int[10][10];
	public static int[][] m_nShipMap = new int[10][10];
	public static int m_nFly,m_nFlyX,m_nFlyY,m_nFlyHigh;
	public static int m_nName;
	public static int m_nPNChr;
	public static int m_nState;
	public static int m_nGold;
	public static int[] m_nParty = new int[3];
	public static int m_nFileMode;
	public static int m_nShipBgm,m_nMapBgm,m_nFlyBgm;
	public static int m_nEncount;
	public static int m_nEvtNo,m_nEvtOff;
	public static boolean m_bEvt;
	public static int m_nBattleHead;
	public static int[] m_nPAni = new int[3];
	public static int[] m_fPAniTime = new int[3];
	public static int m_nEPNo;
	public static boolean m_bEPWin;
	public static int m_nEPEx;
	public static String[] m_szName = new String[P_MAX];
	public static int[] m_nChr = new int[P_MAX];
	public static int[] m_nLv = new int[P_MAX];
	public static int[] m_nExp = new int[P_MAX];
	public static int[] m_nMHp = new int[P_MAX];
	public static int[] m_nHp = new int[P_MAX];
	public static int[] m_nMMp = new int[P_MAX];
	public static int[] m_nMp = new int[P_MAX];
	public static int[] m_nAp = new int[P_MAX];
	public static int[] m_nDp = new int[P_MAX];
	public static int[] m_nSp = new int[P_MAX];
	public static int[] m_nLp = new int[P_MAX];
	public static int[] m_nUeAp = new int[P_MAX];
	public static int[] m_nUeDp = new int[P_MAX];
	public static int[] m_nUeSp = new int[P_MAX];
	public static int[] m_nUeLp = new int[P_MAX];
	public static int[] m_nDfHp = new int[P_MAX];
	public static int[] m_nDfMp = new int[P_MAX];
	public static int[] m_nDfAp = new int[P_MAX];
	public static int[] m_nDfDp = new int[P_MAX];
	public static int[] m_nDfSp = new int[P_MAX];
	public static int[] m_nDfLp = new int[P_MAX];
	public static int[] m_nUpHp = new int[P_MAX];
	public static int[] m_nUpMp = new int[P_MAX];
	public static int[] m_nUpAp = new int[P_MAX];
	public static int[] m_nUpDp = new int[P_MAX];
	public static int[] m_nUpSp = new int[P_MAX];
	public static int[] m_nUpLp = new int[P_MAX];
	public static int[][] m_nEquip = new int[P_MAX][3];
	public static int[] m_nItem = new int[P_MAX];
	public static int[][] m_nSkill = new int[P_MAX][8];
	public static int[][] m_nUpSkill = new int[P_MAX][64];
	public static int[] m_nShop = new int[8];
	public static boolean m_bKanji;
	public static boolean m_bMapSoftKey;
	public static boolean m_bFPS;
	public static boolean m_bFit;
	public static int m_nKeyStyle;
	public static int m_nKeySize;
	public static boolean m_bTB;
	public static int m_nFrame;
	public static int m_nScrDir;
	public static int m_nMsgSpeed;
	public static String[] m_szState = new String[5];
	public static String[] m_szEquip = new String[3];
	public static Bitmap m_iChip = null;
	public static Bitmap[] m_iChar = new Bitmap[90];
	public static Bitmap[] m_iFace = new Bitmap[P_MAX];
	public static Bitmap[] m_iIcon = new Bitmap[26];
	public static Bitmap[] m_iNum = new Bitmap[10];
	public static Bitmap[] m_iWin = new Bitmap[8];
	public static Bitmap[] m_iThumb = new Bitmap[24];
	/**
	 * setFPS keeps these three values in step. The defaults match 30 frames per second: 1000/30=33
	 * and 4096/30=136.
	 */
	public static int FPS = 30;
	public static int SYNC = 33;
	public static int FTIME = 136;
	public static Bitmap m_iBG;
	public static Canvas m_gBG;
	public static Bitmap m_iBG1;
	public static Bitmap m_iBG2;
	public static int[] m_nEChr = new int[256];
	public static int[] m_nEX = new int[256];
	public static int[] m_nEY = new int[256];
	public static int[] m_nEOffX = new int[256];
	public static int[] m_nEOffY = new int[256];
	public static int[] m_nEDir = new int[256];
	public static int[] m_nEMoveDir = new int[256];
	public static int[] m_fETime = new int[256];
	/**
	 * Sixteen 32-bit values, read high byte first from the end of p.dat.
	 */
	public static int[] m_nNumLock = new int[16];
	public static String m_sPkgName;
	/**
	 * The constructor loads nothing. init reads p.dat through CUtil.m_pAm, so that must be set
	 * before init is called.
	 */
	public CData() {
		m_nScrOffX=0;
		m_nMoveDir=0;
		m_nMoveStep=0;
		CData.setFPS(30);
	}
	/**
	 * Reads p.dat strictly in sequence; each read consumes one byte, so the order of the reads
	 * below is the file layout. Any exception is printed, the fields read so far keep their
	 * values, and the defaults after the try block still run.
	 */
	public void init() {
		byte[] buf = new byte[8];
		int _y,_m,i,j;
		try{
			InputStream is;
			is=CUtil.m_pAm.open("p.dat");
			m_bKanji=false;
			// The first byte chooses the name format. A value of 1 means each name is 8 GB2312
			// bytes; anything else means 8 indices into the character table below.
			if (is.read()==1) m_bKanji=true;
			// This consumes one byte; the loop below overwrites buf[0] before it is used.
			buf[0]=(byte) is.read();
			for (i = 0; i < P_MAX; i++) {
				if (!m_bKanji) {
					for (j = 0; j < 8; j++) {
						buf[j] = (byte) is.read();
						// The raw index bytes are also kept at offsets 0–7 of the player's record,
						// so setBin2Dat can rebuild the name after a load.
						m_nData[0x20*i+D_PLAYER+j]=buf[j];
					}
					m_szName[i]=
					"　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤ"
					+ "ヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポ"
					+ "ッャュョーァ" + "ィ" + "ゥェォ" + "ワ" + "ヲンヴ！？…＠★♪";
					// The first byte always picks one character. Later bytes add a character only
					// when they are nonzero, so {1,2,0,...} gives the table's characters 1 and 2.
					m_szName[i]=m_szName[i].substring(buf[0],buf[0]+1);
					for (j = 1; j < 8; j++) {
						if (buf[j]!=0) {
							m_szName[i]+=
							("　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤ"
							+ "ヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポ"
							+ "ッャュョーァ" + "ィ" + "ゥェォ" + "ワ" + "ヲンヴ！？…＠★♪").substring(buf[j],buf[j]+1);
						}
					}
				}
				else {
					for (j = 0; j < 8; j++)
						buf[j] = (byte) is.read();
					// trim drops the leading and trailing characters at or below U+0020, which
					// include the ones decoded from zero padding.
					m_szName[i] = new String(buf,"GB2312").trim();
				}
				m_nExp[i] = 0;
				m_nEquip[i][0] = is.read();
				m_nEquip[i][1] = is.read();
				m_nEquip[i][2] = is.read();
				m_nChr[i] = is.read();
				m_nLv[i] = is.read();
				// Two bytes combine high byte first. For example, 0x01 and 0x2C give 256+44=300.
				m_nDfHp[i] = (CUtil.BtoI((byte)is.read()) << 8)
					| CUtil.BtoI((byte) is.read());
				m_nDfMp[i] = (CUtil.BtoI((byte) is.read()) << 8)
				| CUtil.BtoI((byte) is.read());
				m_nDfAp[i] = is.read();
				m_nDfDp[i] = is.read();
				m_nDfSp[i] = is.read();
				m_nDfLp[i] = is.read();
				m_nUpHp[i] = (CUtil.BtoI((byte) is.read()) << 8)
				| CUtil.BtoI((byte) is.read());
				m_nUpMp[i] = (CUtil.BtoI((byte) is.read()) << 8)
				| CUtil.BtoI((byte) is.read());
				m_nUpAp[i] = is.read();
				m_nUpDp[i] = is.read();
				m_nUpSp[i] = is.read();
				m_nUpLp[i] = is.read();
				// Three bytes per record are read and discarded.
				is.read();
				is.read();
				is.read();
				// setParam uses the level, equipment and base and growth values read above, so it
				// must come after them. Passing true also fills m_nHp and m_nMp to their maximums.
				setParam(i, true);
				// 127 marks an empty skill slot. m_nUpSkill[j] is compared with levels in upLv. A
				// value of 100 here places skill j in the first empty slot right away; once all 8
				// slots are full, more such skills are not placed.
				for (j=0;j<8;j++) m_nSkill[i][j]=127;
				for (j=0;j<64;j++) {
					m_nUpSkill[i][j]=is.read();
					if (m_nUpSkill[i][j]==100) { 
						for (_m=0;_m<8;_m++) {
							if (m_nSkill[i][_m]==127) {
								m_nSkill[i][_m]=j;
								break;
							}
						}
					}
				}
			}
			m_nParty[0]=is.read();
			m_nParty[1]=is.read();
			m_nParty[2]=is.read();
			buf[0] = (byte) is.read();
			buf[1] = (byte) is.read();
			buf[2] = (byte) is.read();
			// Gold is three bytes in p.dat, high byte first, but four bytes in the save image.
			m_nGold = (CUtil.BtoI(buf[0]) << 16)
					| (CUtil.BtoI(buf[1]) << 8) | CUtil.BtoI(buf[2]);
			m_nMap = is.read();
			m_nPosX[0] = is.read();
			m_nPosY[0] = is.read();
			// The other two position slots start on the same tile as slot 0.
			m_nPosX[2]=m_nPosX[1] = m_nPosX[0];
			m_nPosY[2]=m_nPosY[1] =m_nPosY[0];
			m_nShip = is.read();
			// The ship and fly positions are also copied into the m_nDef fields, which setDefault
			// restores.
			m_nDefShipX=m_nShipX = is.read();
			m_nDefShipY=m_nShipY = is.read();
			m_nFly = is.read();
			m_nDefFlyX=m_nFlyX = is.read();
			m_nDefFlyY=m_nFlyY = is.read();
			m_nMapBgm = is.read();
			m_nShipBgm = is.read();
			m_nFlyBgm = is.read();
			for (j = 0; j < 5; j++) {
				for (i = 0; i < 8; i++) {
					buf[i] = (byte) is.read();
				}
				m_szState[j] = new String(buf,"GB2312").trim();
			}
			for (i = 0; i < 3; i++) {
				for (j = 0; j < 8; j++) {
					buf[j] = (byte) is.read();
				}
				m_szEquip[i] = new String(buf,"GB2312").trim();
			}
			for (i = 0; i < 100; i++) {
				// Byte i goes to [i%10][i/10], so the first index changes fastest. For example,
				// byte 23 goes to [3][2].
				m_nShipMap[i%10][i/10] = (byte) is.read();
			}
			for (i = 0; i < 32; i++) {
				_y=is.read();
				for (_m=0;_m<8;_m++) {
					// Bit _m of byte i becomes switch i*8+_m, lowest bit first. A byte of 0x05
					// sets the first and third switches of its group.
					m_nSw[i*8+_m]=(byte) ((_y>>_m)&1);
					m_nDefSw[i*8+_m]=m_nSw[i*8+_m];
				}
			}
			for (i = 0; i < 16; i++) {
				_y=is.read();
				for (_m=0;_m<4;_m++) {
					// Two bits per entry, lowest pair first. A byte of 0xE4 gives 0, 1, 2, 3.
					// Every m_nSQ entry starts at 1 whatever the file holds.
					m_nQuest[i*4+_m]=(_y>>_m*2)&3;
					m_nSQ[i*4+_m]=1;
				}
			}
			for (i = 0; i < 16; i++) {
				buf[0] = (byte) is.read();
				buf[1] = (byte) is.read();
				buf[2] = (byte) is.read();
				buf[3] = (byte) is.read();
				// Four bytes combine high byte first into one int.
				m_nNumLock[i] = (CUtil.BtoI(buf[0]) << 24)
						| (CUtil.BtoI(buf[1]) << 16) 
						| (CUtil.BtoI(buf[2]) << 8)
						| CUtil.BtoI(buf[3]);
			}
			is.close();
		}
		catch(Exception ex) {
			System.out.println("[ERR]CData.init:"+ex);
		}
        // These resets run whether or not the file read succeeded.
        for(_m=0;_m<P_MAX;_m++){
        	m_nItem[_m] = 0;
        }
        for(_m=0;_m<256;_m++){
        	m_nMate[_m] = 0;
        }
        m_nChip=0;
        m_nPrvChip=-1;
        m_nPrvBG1=0;
        m_nPrvBG2=0;
        m_bMove = false;
        m_nDir[0]=m_nDir[1]=m_nDir[2]=2;
        m_nState=0;
        m_nFileMode=0;
        m_nEvtNo=0;
        m_nEvtOff=0;
        m_bEvt=false;
        m_nEncount=12;
        m_nFlyHigh=0;
        m_nData[D_UD]=0;
        m_bEPWin=true;
        m_bMapSoftKey=false;
        m_nData[D_SOFTKEY]=0;
        m_nMsgSpeed=1;
        m_nData[D_MS]=(byte) m_nMsgSpeed;
        m_bFit=false;
        m_nData[D_FPSVIEW]=0;
        m_nData[D_FPS]=1;
        m_nKeyStyle=0;
        // Key style 1 is chosen only on API levels from Honeycomb up to, but not including, Ice
        // Cream Sandwich.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) m_nKeyStyle=1;
        m_nData[D_KEYSTYLE]=(byte) m_nKeyStyle;
        m_nKeySize=2;
        m_nData[D_KEYSIZE]=(byte) m_nKeySize;
        m_bTB=true;
        m_nData[D_TB]=1;
        m_nFrame=0;
        m_nData[D_FRAME]=(byte) m_nFrame;
        m_nScrDir=1;
        m_nData[D_SCRDIR]=(byte) m_nScrDir;
        // The same byte sets both the BGM and SE volume, here and again in setBin2Dat.
        m_nData[D_BGMVOL]=0x30;
        CSound.setBgmVol(m_nData[D_BGMVOL]);
        CSound.setSeVol(m_nData[D_BGMVOL]);
        // A 768x528 work bitmap; m_gBG draws into it.
        m_iBG=Bitmap.createBitmap(256*3, 528, Bitmap.Config.ARGB_4444);
        m_gBG=new Canvas(m_iBG);
        m_nSOX=120;
	}
	/**
	 * Packing must come before CRam.setAll, or the stored image would lack the latest field
	 * values.
	 */
	public static void encode() {
		setDat2Bin();
		CRam.setAll(m_nData);
	}
	/**
	 * The image is filled from CRam first, then unpacked into the fields.
	 */
	public static void decode() {
		CRam.getAll(m_nData);
		setBin2Dat();
	}
	/**
	 * Stores each player's level, exp and equipment in one byte each and HP and MP in two bytes
	 * each, at fixed record offsets. The skills go at 0x11–0x18. Offsets 0–7, the name bytes, are
	 * not written, so they keep what init or the last load put there.
	 */
	public static void setDat2Bin(){
		  int i,j;
		  for(i=0;i<P_MAX;i++){
		  	m_nData[0x20*i+0x08] = (byte)m_nLv[i];
		    m_nData[0x20*i+0x09] = (byte)(m_nHp[i]>>8);
		    m_nData[0x20*i+0x0A] = (byte)(m_nHp[i]&255);
		    m_nData[0x20*i+0x0B] = (byte)(m_nMp[i]>>8);
		    m_nData[0x20*i+0x0C] = (byte)(m_nMp[i]&255);
		  	m_nData[0x20*i+0x0D] = (byte)m_nExp[i];
		  	m_nData[0x20*i+0x0E] = (byte)m_nEquip[i][0];
		  	m_nData[0x20*i+0x0F] = (byte)m_nEquip[i][1];
		  	m_nData[0x20*i+0x10] = (byte)m_nEquip[i][2];
		  	for(j=0;j<8;j++) m_nData[0x20*i+0x11+j] = (byte)m_nSkill[i][j];
		  }
		    for(i=0;i<P_MAX;i++)m_nData[D_ITEM+i] = (byte)m_nItem[i];	  
			// Packs switches lowest bit first, the inverse of the unpacking in setBin2Dat. Each
			// term is 0 or its bit weight, so the sum fits in one byte.
			for(i=0;i<32;i++)m_nData[D_SWITCH+i] = (byte)(m_nSw[i*8+0]*1
					+m_nSw[i*8+1]*2+m_nSw[i*8+2]*4+m_nSw[i*8+3]*8
					+m_nSw[i*8+4]*16+m_nSw[i*8+5]*32+m_nSw[i*8+6]*64
					+m_nSw[i*8+7]*128);
			// Higher-numbered entries go into higher bit pairs: entry 3 goes to bits 6–7.
			for(i=0;i<16;i++)
				m_nData[D_QUEST+i] = (byte)((m_nQuest[i*4+3]<<6)
					|(m_nQuest[i*4+2]<<4)|(m_nQuest[i*4+1]<<2)|m_nQuest[i*4
					+0]);
			for(i=0;i<16;i++)
				m_nData[D_SQ+i] = (byte)((m_nSQ[i*4+3]<<6)
					|(m_nSQ[i*4+2]<<4)|(m_nSQ[i*4+1]<<2)|m_nSQ[i*4
					+0]);
		  m_nData[D_MAP] = (byte)m_nMap;
		  m_nData[D_X] = (byte)m_nPosX[0];
		  m_nData[D_Y] = (byte)m_nPosY[0];
		  m_nData[D_DIR] = (byte)m_nDir[0];
		  m_nData[D_SHIP] = (byte)m_nShip;
		  m_nData[D_SHIPX] = (byte)m_nShipX;
		  m_nData[D_SHIPY] = (byte)m_nShipY;
		  m_nData[D_FLY] = (byte)m_nFly;
		  m_nData[D_FLYX] = (byte)m_nFlyX;
		  m_nData[D_FLYY] = (byte)m_nFlyY;
		  for(i=0;i<3;i++) m_nData[D_PARTY+i] = (byte)m_nParty[i];
			// Gold is written as four bytes, high byte first. The cap of 9999999 set by inGold
			// needs only three.
			m_nData[D_GOLD] = (byte)(m_nGold >> 24);
			m_nData[D_GOLD+1] = (byte)(m_nGold >> 16);
			m_nData[D_GOLD+2] = (byte)(m_nGold >> 8);
			m_nData[D_GOLD+3] = (byte)(m_nGold & 255);
		  m_nData[D_INV] = (byte)m_nState;
		  // The current BGM number comes from CSound. The event bytes are always zeroed, and
		  // setBin2Dat also clears the event fields.
		  m_nData[D_BGMBAK] = (byte)CSound.getBgm();
		  m_nData[D_EVTNO] = 0;
		  m_nData[D_EVTPOS] = 0;
		  m_nData[D_EVTPOS+1] = 0;
			m_nData[D_BGMMAP] = (byte)m_nMapBgm;
			m_nData[D_BGMSHIP] = (byte)m_nShipBgm;
			m_nData[D_BGMFLY] = (byte)m_nFlyBgm;
			m_nData[D_ENCOUNT] = (byte)m_nEncount;
			m_nData[D_KANJI] = (byte)(m_bKanji ? 1 : 0);
			m_nData[D_SOFTKEY] = (byte)(m_bMapSoftKey ? 1 : 0);
			m_nData[D_MS] = (byte)m_nMsgSpeed;
		    // D_FPS, D_BGMVOL and D_UD are not written here; they keep whatever m_nData already
		    // holds.
		    m_nData[D_FPSVIEW] = (byte)(m_bFPS ? 1 : 0);
		    m_nData[D_FIT] = (byte)(m_bFit ? 1 : 0);
		    m_nData[D_KEYSTYLE]=(byte) m_nKeyStyle;
		    m_nData[D_KEYSIZE]=(byte) m_nKeySize;
		    m_nData[D_FRAME]=(byte) m_nFrame;
		    m_nData[D_SCRDIR]=(byte) m_nScrDir;
			for(i=0;i<32;i++)m_nData[D_MATE+i] = (byte)(m_nMate[i*8+0]*1
					+m_nMate[i*8+1]*2+m_nMate[i*8+2]*4+m_nMate[i*8+3]*8
					+m_nMate[i*8+4]*16+m_nMate[i*8+5]*32+m_nMate[i*8+6]*64
					+m_nMate[i*8+7]*128);
	}
	  
	/**
	 * Unpacks m_nData into the typed fields, then reapplies the volume, frame rate, orientation,
	 * screen size and key layout from the image. setParam runs after the level and equipment are
	 * restored and before HP and MP are read back, so the stored HP and MP are kept as they are.
	 */
	public static void setBin2Dat(){
		  int i,j;
		  for(i=0;i<P_MAX;i++){
			  	m_nLv[i] = m_nData[0x20*i+0x08];
			    m_nEquip[i][0] = m_nData[0x20*i+0x0E];
			  	m_nEquip[i][1] = m_nData[0x20*i+0x0f];
			  	m_nEquip[i][2] = m_nData[0x20*i+0x10];
			  	m_nExp[i] = m_nData[0x20*i+0x0D];
				setParam(i,false);
			  	m_nHp[i] = (CUtil.BtoI(m_nData[0x20*i+0x09])<<8)
			  		|CUtil.BtoI(m_nData[0x20*i+0x0A]);
			  	m_nMp[i] = (CUtil.BtoI(m_nData[0x20*i+0x0B])<<8)
			  		|CUtil.BtoI(m_nData[0x20*i+0x0C]);
			  	for(j=0;j<8;j++) m_nSkill[i][j] = m_nData[0x20*i+0x11+j];
			  }
		    for(i=0;i<P_MAX;i++)m_nItem[i] = m_nData[D_ITEM+i];	  
			for(i=0;i<32;i++){	
				j=CUtil.BtoI(m_nData[D_SWITCH+i]);
				for (int k=0;k<8;k++) {
					m_nSw[i*8+k]=(byte) (j%2);
					j>>=1;
				}
			}
			for(i=0;i<16;i++){	
				j=CUtil.BtoI(m_nData[D_QUEST+i]);
				for (int k=0;k<4;k++) {
					m_nQuest[i*4+k]=j%4;
					j>>=2;
				}
			}
			for(i=0;i<16;i++){	
				j=CUtil.BtoI(m_nData[D_SQ+i]);
				for (int k=0;k<4;k++) {
					m_nSQ[i*4+k]=j%4;
					j>>=2;
				}
			}
		  m_nMap = m_nData[D_MAP];
		  m_nPosX[0] = m_nData[D_X];
		  m_nPosX[2]=m_nPosX[1] = m_nPosX[0];
		  m_nPosY[0] = m_nData[D_Y];
		  m_nPosY[2]=m_nPosY[1] =m_nPosY[0];
		  m_nDir[0] = m_nData[D_DIR];
		  // All three direction slots and m_nPreDir take the saved direction.
		  m_nDir[1]=m_nDir[2] = m_nPreDir = m_nDir[0];
		  m_nShip = m_nData[D_SHIP];
		  m_nShipX = m_nData[D_SHIPX];
		  m_nShipY = m_nData[D_SHIPY];
		  m_nFly = m_nData[D_FLY];
		  m_nFlyX = m_nData[D_FLYX];
		  m_nFlyY = m_nData[D_FLYY];
		  for(i=0;i<3;i++)m_nParty[i] = m_nData[D_PARTY+i];
			m_nGold = (CUtil.BtoI(m_nData[D_GOLD])<<24)
				|(CUtil.BtoI(m_nData[D_GOLD+1])<<16)
				|(CUtil.BtoI(m_nData[D_GOLD+2])<<8)
				|CUtil.BtoI(m_nData[D_GOLD+3]);
		  m_nState = m_nData[D_INV];
		  CSound.setBgmVol(m_nData[D_BGMVOL]);
		  CSound.setSeVol(m_nData[D_BGMVOL]);
		  m_nFlyHigh=m_nData[D_UD];
			m_nEvtNo=0;
			m_nEvtOff=0;
			m_bEvt=false;
			m_nMapBgm = m_nData[D_BGMMAP];
			m_nShipBgm = m_nData[D_BGMSHIP];
			m_nFlyBgm = m_nData[D_BGMFLY];
			m_nEncount = m_nData[D_ENCOUNT];
			m_bKanji= m_nData[D_KANJI]==0 ? false : true;
			// Only players 0–7 get their names rebuilt here; the rest keep the names set by init.
			if (!m_bKanji){
				// rebuild the names of the first 8 players from their kana indices
				for (i = 0; i < 8; i++) {
					CData.m_szName[i] = "　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤ"
						+ "ヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポ"
						+ "ッャュョーァ" + "ィ" + "ゥェォ" + "ワ" + "ヲンヴ！？…＠★♪";
					CData.m_szName[i] = CData.m_szName[i].substring(m_nData[i*0x20 + 0x00], 
							m_nData[i*0x20 + 0x00] + 1);
					for (j = 1; j < 8; j++) {
						if (m_nData[j+i*0x20 + 0x00]!=0) {
							CData.m_szName[i] += ("　アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤ"
								+ "ヰユヱヨラリルレロガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポ"
								+ "ッャュョーァ" + "ィ" + "ゥェォ" + "ワ" + "ヲンヴ！？…＠★♪")
								.substring(m_nData[j+i*0x20 + 0x00], m_nData[j+i*0x20 + 0x00] + 1);
						}
					}
				}
			}
			m_bMapSoftKey=m_nData[D_SOFTKEY]==0 ? false : true;
			m_nMsgSpeed=m_nData[D_MS];
			// The stored byte is an index into CConst.FPS, not a rate. setFPS ignores values that
			// are not positive.
			CData.setFPS(CConst.FPS[m_nData[D_FPS]]);
			m_bFPS=m_nData[D_FPSVIEW]==0 ? false : true;
			m_bFit=m_nData[D_FIT]==0 ? false : true;
			m_nKeyStyle=m_nData[D_KEYSTYLE];
			m_nKeySize=m_nData[D_KEYSIZE];
			m_nFrame=m_nData[D_FRAME];
			m_nScrDir=m_nData[D_SCRDIR];
		  	for(i=0;i<32;i++){	
				j=CUtil.BtoI(m_nData[D_MATE+i]);
				for (int k=0;k<8;k++) {
					m_nMate[i*8+k]=j%2;
					j>>=1;
				}
			}
			// 0 requests portrait and any other value landscape. The screen size and key layout
			// are recomputed afterwards through Rps05SurfaceView and CUi.
			if (m_nScrDir==0)
				Rps05.m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				Rps05.m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);				
			Rps05SurfaceView.setScreenSize();
			CUi.setKeyLayout();
	  }
	public static void resetTemp() {
		int i;
		// The bound is 0x10*2-1=31, so switches 1–30 are cleared and switch 0 and switches 31
		// onward are kept.
		for (i=1;i<0x10*2-1;i++) m_nSw[i]=0;
	}
	public static void setSw(int _n,int _d) {
		m_nSw[_n]=(byte) _d;
	}
	/**
	 * get and getSw pass the stored byte through CUtil.BtoI. set keeps only the low 8 bits of _d.
	 */
	public static int get(int _n) {
		return CUtil.BtoI(m_nData[_n]);
	}
	public static int getSw(int _n) {
		return CUtil.BtoI(m_nSw[_n]);
	}
	public static void set(int _n,int _d){
	    m_nData[_n] = (byte)_d;
	}	
	public static void setChip() {
		// The image is reloaded only when m_nChip changes; init sets m_nPrvChip to -1 so the first
		// call always loads. m_nPrvChip is updated even when loading throws, so a file that fails
		// is not retried until the number changes again.
		if (m_nPrvChip!=m_nChip) {
			try{
				m_iChip=CUtil.createImage("m"+m_nChip+".png",0);
			}
			catch(Exception ex) {
				System.out.println("[ERR]CData.setChip:"+ex);
			}
			m_nPrvChip=m_nChip;
		}
	}
	public static void setBG(int _b1,int _b2) {
		// A background number of 0 or below leaves the current image in place. Each slot reloads
		// only when its number differs from the last one loaded.
		if (m_nPrvBG1!=_b1&&_b1>0) {
			try{
				m_iBG1=CUtil.createImage("bg"+_b1+".png",1);
			}
			catch(Exception ex) {
				System.out.println("[ERR]CData.setBG:"+ex);
			}
			m_nPrvBG1=_b1;
		}
		if (m_nPrvBG2!=_b2&&_b2>0) {
			try{
				m_iBG2=CUtil.createImage("bg"+_b2+".png",1);
			}
			catch(Exception ex) {
				System.out.println("[ERR]CData.setBG:"+ex);
			}
			m_nPrvBG2=_b2;
		}
	}
	public static void addHp(int _n,int _v) {
		// The result is capped at m_nMHp but has no lower bound, so a negative _v can take HP
		// below zero. addMp works the same way against m_nMMp.
		m_nHp[_n] += _v;
		if (m_nHp[_n] > m_nMHp[_n]) m_nHp[_n] = m_nMHp[_n];
	}
	public static void addMp(int _n,int _v) {
		m_nMp[_n] += _v;
		if (m_nMp[_n] > m_nMMp[_n]) m_nMp[_n] = m_nMMp[_n];
	}
	/**
	 * Removes one item at a time. If the count would go below 0, it stays at 0 and the method
	 * returns false. For example, a count of 2 with _num 3 ends at 0 and returns false.
	 */
	public static boolean outItem(int _n,int _num){
		boolean bReturn=true;
		for (int i=0;i<_num;i++) {
			m_nItem[_n]--;
			if (m_nItem[_n]<0) {
				m_nItem[_n]=0;
				bReturn=false;
				break;
			}
		}
		return bReturn;
	}
	/**
	 * The count is capped at 99. For example, 98 plus 3 ends at 99 and returns false.
	 */
	public static boolean inItem(int _n,int _num){
		boolean bReturn=true;
		for (int i=0;i<_num;i++) {
			m_nItem[_n]++;
			if (m_nItem[_n]>99) {
				m_nItem[_n]=99;
				bReturn=false;
				break;
			}
		}
		return bReturn;
	}
	/**
	 * Gold is capped at 9999999, and the method returns false when the cap is hit.
	 */
	public static boolean inGold(int _num){
		boolean bReturn=true;
		m_nGold+=_num;
		if (m_nGold > 9999999) {
			m_nGold = 9999999;
			bReturn=false;
		}
        return bReturn;        
	}
	/**
	 * All or nothing: when gold is too low, nothing is removed and the method returns false.
	 */
	public static boolean outGold(int _num){
		boolean bReturn=true;
		if (m_nGold-_num < 0) {
			bReturn=false;
		}
		else {
			m_nGold-=_num;
		}
        return bReturn;        
	}
	/**
	 * Reloads the last slot and decodes it, which replaces the live fields. It then sets switch
	 * 0xFF and sets quest _r to 3, and re-encodes. The D_BGMBAK byte is restored because encode
	 * overwrote it with the current BGM. Returns false without writing anything when CRam reports
	 * no last slot.
	 */
	public static boolean saveSp(int _r){
		boolean bReturn=true;
		byte a;
		if (CRam.getLastSlot()<0) bReturn=false;
		else {
			CRam.loadSlot(CRam.getLastSlot());
			decode();
			a=m_nData[D_BGMBAK];
			setSw(0xFF,1);
			m_nQuest[_r]=3;
			encode();
			m_nData[D_BGMBAK]=a;
			CRam.setExtra();
			CRam.setAll(m_nData);
			CRam.saveSlot(CRam.getLastSlot());
			CRam.save();
		}
		return bReturn;
	}
	/**
	 * 0xFF means no player, and level 99 gains nothing. Exp above 99 gives exactly one level and
	 * keeps the remainder: 90+25=115 becomes 15 at the next level. At level 99 exp resets to 0.
	 * Skills whose m_nUpSkill entry equals the new level fill empty slots, marked 127.
	 */
	public static boolean upLv(int _n,int _e){
		boolean bReturn=false;
		if (_n==0xFF) return false;
		if (m_nLv[_n]>=99) return false;
		m_nExp[_n]+=_e;
		if (m_nExp[_n]>99){
			m_nExp[_n] -= 100;
			m_nLv[_n]+=1;
			if (m_nLv[_n]==99) m_nExp[_n] = 0;
			for (int i=0;i<64;i++) {
				if (m_nUpSkill[_n][i]==m_nLv[_n]) {
					for (int j=0;j<8;j++){
						if (m_nSkill[_n][j]==127) {
							m_nSkill[_n][j]=i;
							break;
						}
					}
				}
			}
			setParam(_n, false);
			bReturn=true;
		}
		return bReturn;
	}
	/**
	 * Each stat is level times growth plus base: level 5, m_nUpHp 12 and m_nDfHp 40 give 100.
	 * Equipment slot 0 adds its power to m_nAp and slot 1 adds to m_nDp. Slot 2 adds its power to
	 * m_nAp, m_nDp, m_nSp or m_nLp when its item type is 24, 25, 26 or 27. With _b true, HP and MP
	 * are refilled.
	 */
	public static void setParam(int _n,boolean _b){
		int ba=0,bd=0,bs=0,bl=0;
		int bx=m_nEquip[_n][2];
		if (CItem.type(bx)==24) ba=CItem.pow(bx);
		if (CItem.type(bx)==25) bd=CItem.pow(bx);
		if (CItem.type(bx)==26) bs=CItem.pow(bx);
		if (CItem.type(bx)==27) bl=CItem.pow(bx);
		m_nMHp[_n] = m_nLv[_n] * m_nUpHp[_n] + m_nDfHp[_n];
		m_nMMp[_n] = m_nLv[_n] * m_nUpMp[_n] + m_nDfMp[_n];
		if (_b) {
			m_nHp[_n] = m_nMHp[_n];
			m_nMp[_n] = m_nMMp[_n];
		}
		m_nUeAp[_n] = m_nLv[_n] * m_nUpAp[_n] + m_nDfAp[_n];
		m_nUeDp[_n] = m_nLv[_n] * m_nUpDp[_n] + m_nDfDp[_n];
		m_nUeSp[_n] = m_nLv[_n] * m_nUpSp[_n] + m_nDfSp[_n];
		m_nUeLp[_n] = m_nLv[_n] * m_nUpLp[_n] + m_nDfLp[_n];
		m_nAp[_n] = m_nUeAp[_n] + CItem.pow(m_nEquip[_n][0]) + ba;
		m_nDp[_n] = m_nUeDp[_n] + CItem.pow(m_nEquip[_n][1]) + bd;
		m_nSp[_n] = m_nUeSp[_n] + bs;
		m_nLp[_n] = m_nUeLp[_n] + bl;
	}
	/**
	 * These accessors return cached bitmaps; entries stay null until initGraphics or initChar
	 * loads them.
	 */
	public static Bitmap num(int _n) {
		return m_iNum[_n];
	}
	public static Bitmap icon(int _n){
	    return m_iIcon[_n];
	  }
	public static Bitmap chr(int _n){
		  return m_iChar[_n];
	  }
	public static Bitmap face(int _n){
		  return m_iFace[_n];
	  }
	public static Bitmap thumb(int _n){
		  return m_iThumb[_n];
	  }

	public static Bitmap chip(){return m_iChip;}
	public static Bitmap bg1(){return m_iBG1;}
	public static Bitmap bg2(){return m_iBG2;}
	/**
	 * Restores switches from the values read from p.dat and resets the ship and fly positions to
	 * their starting tiles.
	 */
	public static void setDefault(){
		for (int i = 0; i < 255; i++) {
			m_nSw[i] = m_nDefSw[i];
		}
		m_nShipX=m_nDefShipX;
		m_nShipY=m_nDefShipY;
		m_nFlyX=m_nDefFlyX;
		m_nFlyY=m_nDefFlyY;		
	}
	/**
	 * For example, _n=20 gives SYNC 1000/20=50 and FTIME 4096/20=204. A value of 0 or below
	 * changes nothing, which also avoids division by zero.
	 */
	public static void setFPS(int _n){
		if (_n>0) {
			FPS=_n;
			SYNC=1000/FPS;
			FTIME=4096/FPS;
		}
	}
	  /**
	   * Each image loads in its own try block, so one missing file leaves only that slot null.
	   * Loads faces 0–7, icons 0–25, thumbnails 0–23, digits 0–9 and window images 0–3.
	   */
	  public void initGraphics(){
		  for (int i=0;i<8;i++){
			  try{
				  m_iFace[i]=CUtil.createImage("f"+i+".png",0);
			  }
			  catch(Exception ex){
			  }
		  }
		  for (int i=0;i<26;i++){
			  try{
				  m_iIcon[i]=CUtil.createImage("s"+i+".png",0);
				  if (i<24) m_iThumb[i]=CUtil.createImage("th"+i+".png",0);
			  }
			  catch(Exception ex){
			  }
		  }
		  for (int i=0;i<10;i++){
			  try{
				  m_iNum[i]=CUtil.createImage("n"+i+".png",0);
			  }
			  catch(Exception ex){
			  }
		  }
		  for (int i=0;i<4;i++){
			  try{
				  m_iWin[i]=CUtil.createImage("w"+i+".png",0);
			  }
			  catch(Exception ex){
			  }
		  }
	  }		
	  /**
	   * Only character images 0 and 1 are loaded; a failure leaves that slot null.
	   */
	  public void initChar(){
		  for (int i=0;i<2;i++){
			  try{
				  m_iChar[i]=CUtil.createImage("c"+i+".png",0);
			  }
			  catch(Exception ex){
			  }
		  }		  
	  }
}
