/*
 * Runs the overworld field screen. init() loads map CData.m_nMap and its event script from assets
 * into static tile, event and encounter tables, then pre-renders the tiles around the party into
 * two frame buffers. update() is called once per frame with elapsed time, key bits and a target
 * canvas. It advances a phase state machine for standing, stepping, boarding vehicles, running
 * script, prompts and screen effects, then paints background, tiles, events, party, message window
 * and overlays in layer order. readEvent interprets script bytes, changes CData and can hand off
 * to another screen through update's return value. Every field is static, so all instances share
 * one state, and the constructor must run before init().
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import java.io.InputStream;

public class CMap {
	/**
	 * Base slot in CData.m_iChar for the party's walking frames. loadChar stores member slot i's
	 * eight frames from this index plus i*8, and the ship and fly drawing read slot
	 * CData.m_nDir[0]-2+IPLAYER0+m_nStep.
	 */
	public final static int IPLAYER0=66;
	public final static int IPLAYER1=72;
	public final static int IPLAYER2=80;
	public final static int CHIP=48;
	public final static int ISHIP=1;
	/**
	 * Slot in CData.m_iChar that loadChar fills with 2.png. It is drawn under the player while
	 * flying, and at the parked airship's tile while sailing.
	 */
	public final static int IFLY=2;
	/**
	 * Column indices into each m_nEvtInfo row. init fills PIC1 through SQ from the event header in
	 * this order; DIR, ANI and ATIME are runtime facing and animation state. EOF holds the offset
	 * of the event's first script byte, and ECT holds the script length through its closing 127.
	 */
	private final static int PIC1 =0;
	private final static int PIC2 =1;
	private final static int PSW1 =2;
	private final static int PSW2 =3;
	private final static int EXEC1=4;
	private final static int EXEC2=5;
	private final static int SW   =6;
	private final static int ITEM =7;
	private final static int PARTY=8;
	private final static int SQ   =9;
	private final static int DIR  =10;
	private final static int ANI  =11;
	private final static int ATIME=12;
	private final static int EOF  =13;
	private final static int ECT  =14;
	/**
	 * Values of CData.m_nState, which update switches on for input and drawing. Script command 89
	 * writes the state directly from its argument byte.
	 */
	public final static int eST_invisible=0;
	public final static int eST_walk     =1;
	public final static int eST_ship     =2;
	public final static int eST_fly      =3;
	/**
	 * Values of m_nPhase. ePhase_init must be one below ePhase_stand, because update advances it
	 * with ++ and falls through. updateMoveEvent runs only for phases above init up to
	 * ePhase_move, that is stand and move.
	 */
	private final static int ePhase_init       =0;
	private final static int ePhase_stand      =1;
	private final static int ePhase_move       =2;
	private final static int ePhase_shipin     =3;
	private final static int ePhase_shipout    =4;
	private final static int ePhase_flyon      =5;
	private final static int ePhase_flyup      =6;
	private final static int ePhase_flydown    =7;
	private final static int ePhase_event      =8;
	private final static int ePhase_save       =9;
	private final static int ePhase_key        =10;
	private final static int ePhase_wait       =11;
	private final static int ePhase_effect     =12;
	private final static int ePhase_yesno      =13;
	private final static int ePhase_numlock    =14;
	private final static int ePhase_to_battle  =15;
	private final static int ePhase_to_shop    =16;
	private final static int ePhase_to_sqshop  =17;
	/**
	 * Durations in the same units as the nSt passed to update. A step takes WALK_TIME, or
	 * DASH_TIME with dash equipment, so with nSt 64 a walk step lasts 16 frames and a dash step
	 * 12. Walking sprites and animated events change frame every WALK_TIME>>1, and m_nStep toggles
	 * every WALK_TIME.
	 */
	private final static int BG1_TIME     =512;
	private final static int BG2_TIME     =1024;
	private final static int DASH_TIME    =768;
	private final static int WALK_TIME    =1024;
	private final static int FLY_TIME     =768;
	private final static int SHIP_IN_TIME =1024;
	private final static int FLY_IN_TIME  =1024;
	private final static int EMOVE_TIME   =1024;
	private final static int EWAIT_TIME   =4096;
	private final static int MSGOFF_X=24;
	private final static int MSGOFF_Y=28;
	/**
	 * A one-shot animation lasts ANI_TIME and shows frame m_fAniTime/ANI_ONE_TIME, capped at 3, so
	 * it plays four frames of 1024 each.
	 */
	private final static int ANI_TIME=4096;
	private final static int ANI_ONE_TIME=1024;
	/**
	 * Period at which the animated map swaps between frame buffers 0 and 1.
	 */
	private final static int MAPANI_TIME=2048;

	/**
	 * Sound requests. readEvent writes them during the event phase, and the end of update
	 * overwrites both with this frame's request or -1; bgm() and se() report them.
	 */
	private static int m_nSe;
	private static int m_nBgm;

	/**
	 * Mode requested by script commands (1, 10, 11 or 12). update sets it to -1 before readEvent
	 * and returns it, so -1 means stay on the map.
	 */
	private static int m_nMode;
	private static int m_nStep;
	/**
	 * Index passed to CData.face for the portrait drawn at the left of the message area.
	 */
	private static int m_nFace;

	/**
	 * Top-left draw position of the tile buffer. The buffers are 17 by 13 tiles of 48 pixels with
	 * a one-tile margin, so both are -48 at rest; a step slides them toward 0 or -96.
	 */
	private static int m_nScrX;
	private static int m_nScrY;
	/**
	 * Pixels covered so far in the current step, from 0 to 48. The step is committed when this
	 * reaches 48.
	 */
	private static int m_nScroll;

	/**
	 * Index into CData.m_nNumLock of the code the number-lock prompt expects.
	 */
	private static int  m_nNumLock;
	/**
	 * Cursor shared by the yes/no prompt (0 or 1) and the number-lock digit selector (0 to 3).
	 */
	private static int  m_nCur;
	/**
	 * Screen position of the message bitmap, changed by script command 90.
	 */
	private static int  m_nSpMsgX;
	private static int  m_nSpMsgY;

	/**
	 * Flags: m_bMsg shows the message bitmap, and m_bWindow records that the current page's
	 * background is already painted. m_bName adds the name tab, m_bSpMsg selects the boxed
	 * placement and m_bSaveExp shows the save notice. m_bEncount comes from the map file and
	 * allows random battles; m_bDash shortens steps.
	 */
	private static boolean m_bMsg;
	private static boolean m_bFace;
	private static boolean m_bAni;
	private static boolean m_bEvtChr;
	private static boolean m_bDash;
	private static boolean m_bName;
	private static boolean m_bWindow;
	private static boolean m_bSaveExp;
	private static boolean m_bEncount;
	private static boolean m_bSpMsg;

	/**
	 * Pixel offsets of each party member's sprite from the leader's screen spot 336,204. Entry 0
	 * stays 0, and entry i is clamped to i tiles either way.
	 */
	private static int[] m_nPartyOffX=new int[3];
	private static int[] m_nPartyOffY=new int[3];
	/**
	 * Whether each follower has started trailing. The flags shift down the chain after every
	 * committed step, so a freshly stacked party spreads out one member per step.
	 */
	private static boolean[] m_bMove=new boolean[3];
	/**
	 * For each encounter area, one 0/1 flag per enemy party number 0 to 127 saying whether it can
	 * appear. The 16 areas form a 4 by 4 grid of 16-tile squares.
	 */
	private static int[][] m_nEParty=new int[16][128];
	/**
	 * Tile numbers and event numbers indexed [x][y] over a 64 by 64 map that wraps at its edges.
	 * Event number 0 means no event; init fills m_nEvtInfo rows from 1, so row 0 is never a real
	 * event.
	 */
	private static int[][] m_nMap=new int[64][64];
	private static int[][] m_nEvt=new int[64][64];
	private static int[][] m_nEvtInfo=new int[256][16];

	/**
	 * Read cursor into m_nEvtDat for the running event, and that event's number, which is 0 when
	 * no event is running.
	 */
	private static int m_nEvtOff;
	private static int m_nEvtNo;
	/**
	 * Shared timer whose meaning depends on the phase: step progress, text pacing credit,
	 * remaining wait, or effect progress. Phase changes that rely on it reset it first.
	 */
	private static int m_fTime;
	/**
	 * Accumulates time to flip m_nStep, the two-frame toggle used for the ship and fly player
	 * images.
	 */
	private static int m_fStep;
	/**
	 * The previous frame's m_nScroll, kept so follower offsets can move by the per-frame
	 * difference.
	 */
	private static int m_nPreScroll;
	private static int m_fMapAniTime;
	private static int m_nMapAni;
	/**
	 * Direction of the step in progress, 0 when none. Directions use keypad codes everywhere: 2 is
	 * down (y+1), 4 left (x-1), 6 right (x+1) and 8 up (y-1).
	 */
	private static int m_nMoveDir;
	/**
	 * Direction of the leader's previous step. It is handed to the first follower when the next
	 * step starts, so followers retrace the leader's path.
	 */
	private static int m_nPreDir;
	/**
	 * Effect number for ePhase_effect; update's effect switch chooses a fade, circle, shake or
	 * instant switch from it.
	 */
	private static int m_nEftNo;
	/**
	 * The 16384-byte script buffer loaded by init. It is set to null when leaving for battle or a
	 * shop, and the next init allocates a new one.
	 */
	private static byte[] m_nEvtDat;

	/**
	 * The four digits being entered at the number lock.
	 */
	private static int[] m_nNum=new int[4];
	/**
	 * Picture number of the event image, and the last one loaded, so command 82 reloads e<n>.png
	 * only when the number changes.
	 */
	private static int m_nEvtChr;
	private static int m_nPrvEvtChr;
	/**
	 * Event image position in pixels, computed as script bytes times 4.
	 */
	private static int m_nEvtChrX;
	private static int m_nEvtChrY;

	/**
	 * Picture row, screen position and elapsed time of the one-shot animation started by command
	 * 100.
	 */
	private static int m_nAniChr;
	private static int m_nAniX;
	private static int m_nAniY;
	private static int m_fAniTime;

	/**
	 * Next text position and the current colour on the message bitmap.
	 */
	private static int m_nMsgX;
	private static int m_nMsgY;
	private static int m_nMsgColor;
	/**
	 * Current phase and, for ePhase_effect, the phase to enter when the effect ends.
	 */
	private static int m_nPhase;
	private static int m_nPhaseNext;
	/**
	 * Pacing thresholds indexed by CData.m_nMsgSpeed. Each double-byte character adds nSt to
	 * m_fTime, and reading stops for the frame once the total reaches the threshold. With nSt 512,
	 * a threshold of 1024 lets two such characters appear per frame and 20480 lets forty.
	 * Single-byte characters add no time.
	 */
	private static int[] m_nMsgSpeed={20480,2048,1024};

	/**
	 * Frame buffers. Buffers 0 and 1 hold the visible area drawn with tile n and tile n+1, the two
	 * map animation frames; buffers 2 and 3 are scratch copies used to shift them after a step.
	 */
	private static Bitmap[] m_iMap=new Bitmap[4];
	private static Canvas[] m_gMap=new Canvas[4];
	/**
	 * The 480 by 128 message page that readEvent draws text into.
	 */
	private static Bitmap   m_iMsg=null;
	private static Canvas   m_gMsg=null;
	/**
	 * The 720 by 32 one-line notice shown after a successful save.
	 */
	private static Bitmap   m_iExplain=null;
	private static Canvas   m_gExplain=null;
	private static Bitmap   m_iEvent=null;

	/**
	 * Allocates the drawing surfaces that init and update draw into, so construct before calling
	 * either. 816 by 624 is 17 by 13 tiles of 48 pixels. The fields are static, so a second
	 * instance replaces the surfaces for every instance.
	 */
	public CMap(){
//	空マップを作成
		m_iMap[0]=Bitmap.createBitmap(816,624,Bitmap.Config.RGB_565);
		m_gMap[0]=new Canvas(m_iMap[0]);
		m_iMap[1]=Bitmap.createBitmap(816,624,Bitmap.Config.RGB_565);
		m_gMap[1]=new Canvas(m_iMap[1]);
		m_iMap[2]=Bitmap.createBitmap(816,624,Bitmap.Config.RGB_565);
		m_gMap[2]=new Canvas(m_iMap[2]);
		m_iMap[3]=Bitmap.createBitmap(816,624,Bitmap.Config.RGB_565);
		m_gMap[3]=new Canvas(m_iMap[3]);
		m_iMsg=Bitmap.createBitmap(480,128,Bitmap.Config.ARGB_4444);
		m_gMsg=new Canvas(m_iMsg);
		m_iExplain=Bitmap.createBitmap(720,32,Bitmap.Config.ARGB_4444);
		m_gExplain=new Canvas(m_iExplain);
	}
	/**
	 * Tells whether tile tX,tY holds an event the action key may start. It needs a nonzero event
	 * of active type 0 with its SW switch at 0, an SQ entry of 0x7F or a CData.m_nSQ entry equal
	 * to 1, and it must not be a hidden party-member event.
	 */
	private boolean checkEvent(int tX,int tY){
		boolean bFlg=false;
		if(m_nEvtInfo[m_nEvt[tX][tY]][SQ]==0x7F || CData.m_nSQ[m_nEvtInfo[m_nEvt[tX][tY]][SQ]]==1){
			bFlg=true;
		}
		boolean bParty=true;
		// A member event (PARTY not 0x7F) is rejected when that member already fills a party slot
		// or its CData.m_nMate flag is 0. 0x7F marks an empty party slot throughout.
		int n=m_nEvtInfo[m_nEvt[tX][tY]][PARTY];
		if(m_nEvt[tX][tY]!=0 && n!=0x7F){
			for(int i=0;i<3;i++){
				if(CData.m_nParty[i]!=0x7F){
					if(n==CData.m_nParty[i]){
						bParty=false;
					}
					if(CData.m_nMate[n]==0){
						bParty=false;
					}
				}
			}
		}
		// The active type is EXEC1 while switch PSW1 is 0, else EXEC2 while PSW2 is 0, else 9.
		// Since 9 never equals 0, setting both switches disables the event.
		int nType=CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW1])==0?m_nEvtInfo[m_nEvt[tX][tY]][EXEC1]:CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW2])==0?m_nEvtInfo[m_nEvt[tX][tY]][EXEC2]:9;
		if(m_nEvt[tX][tY]==0 || nType!=0 || CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][SW])!=0 || !bFlg || !bParty){
			return false;
		}
		return true;
	}
	/**
	 * Paints the one-line notice. The text width is the GB2312 byte count times 12 pixels, half a
	 * 24-pixel glyph. nStringType 2 right-aligns with an 8-pixel margin, 4 centres, and anything
	 * else starts at x 4. For 10 bytes the width is 120, so the centred x is 300.
	 */
	private void makeExplain(String s,int nStringType){
		CUtil.window(m_gExplain,0,0,720,32,8);
		if(s!=""){
			int nsize=0;
			try{
				nsize=(s.getBytes("GB2312").length)*24/2;
			}catch(Exception e){
				System.out.println("[ERR]CMap.makeExplain:"+e);
			}
			int nx=nStringType==2?720-nsize-8:nStringType==4?(720-nsize)>>1:4;
			CUtil.mes(m_gExplain,s,nx,4,3,24,1);
		}
	}
//	事象読み込み
	private void readEvent(int nSt){
		// Interprets the running event's script from m_nEvtOff. Byte 0 ends a page, 127 ends the
		// event, and 96 introduces a command whose code is the next byte; 95 breaks the line, 42
		// draws an icon, 126 sets the colour and 124 adds a name tab. Other bytes are text, two
		// bytes long when CUtil.isKanji says so. A mid-page return leaves m_nEvtOff on the next
		// unread byte, so the next call from update continues there.
		byte[] nMo=new byte[2];
		byte[] nCo=new byte[1];
		while(true){
			int nBuf=CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
			if(nBuf==0){
				break;
			}
			// Line break: returns to the left margin, which is 84 when a face portrait takes the
			// left side and 28 otherwise, and moves down one 28-pixel line.
			if(nBuf==95){
				if(m_bFace)
					m_nMsgX=84;
				else
					m_nMsgX=28;
				m_nMsgY+=28;
			}else if(nBuf==127){
				m_nEvtNo=0;
				m_bMsg=false;
				m_bFace=false;
				m_nPhase=ePhase_stand;
				return;
			}else if(nBuf==42){
				// The digit byte minus 48 ('0') is the icon index, so '5' gives icon 5. A failed
				// draw is ignored, but the 24-pixel advance still happens.
				nBuf=CUtil.BtoI(m_nEvtDat[++m_nEvtOff])-48;
				try{
					m_gMsg.drawBitmap(CData.icon(nBuf),m_nMsgX,m_nMsgY,null);
				}catch(Exception e){
				}
				m_nMsgX+=24;
			}else if(nBuf==126){
				nBuf=CUtil.BtoI(m_nEvtDat[++m_nEvtOff])-48;
				m_nMsgColor=nBuf;
			}else if(nBuf==124){
				// The name tab's argument byte is read and discarded. The flag paints a second
				// window when the page background is drawn, and the key phase clears it.
				CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
				m_bName=true;
			}else if(nBuf==96){
				// Each command leaves m_nEvtOff on the last byte it consumed, and the shared ++ at
				// the end of the loop moves past it. Commands that return advance past their own
				// arguments first.
				nBuf=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
				if(nBuf==122){
					m_nEvtNo=0;
					m_bMsg=false;
					m_bFace=false;
					m_nPhase=ePhase_stand;
					return;
				}else if(nBuf==65){
					m_nBgm=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
				}else if(nBuf==66){
					m_nSe=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
				}else if(nBuf==67){
					// Face byte 0 hides the portrait and moves text to margin 28. Byte n shows
					// portrait n-1 with text at 84.
					int nFace=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					if(nFace==0){
						m_nMsgX=28;
						m_bFace=false;
					}else{
						m_nFace=nFace-1;
						m_nMsgX=84;
						m_bFace=true;
					}
				}else if(nBuf==99){
					// Sets a member's CData.m_nMate flag. A 0 hides that member's map event and
					// lets the party walk through it.
					int n=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nSet=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nMate[n]=nSet;
					System.out.println("mate["+n+"]"+CData.m_nMate[n]);
				}else if(nBuf==68){
					// Starts a screen effect and hides the message; m_nPhaseNext brings reading
					// back to this script after the effect.
					m_nEftNo=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					m_bMsg=false;
					m_bFace=false;
					m_fTime=0;
					m_nPhase=ePhase_effect;
					m_nPhaseNext=ePhase_event;
					return;
				}else if(nBuf==100){
					// Plays a four-frame animation one tile from the leader's screen spot 336,204.
					// nPos 0 picks the tile the leader faces, 1 below, 2 left, 3 right, and any
					// other value above. The phase stays ePhase_event, so reading resumes next
					// frame while the animation plays.
					m_nAniChr=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nPos=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					m_nAniX=336;
					m_nAniY=204;
					if(nPos==0){
						if(CData.m_nDir[0]==4){
							m_nAniX-=48;
						}else if(CData.m_nDir[0]==6){
							m_nAniX+=48;
						}else if(CData.m_nDir[0]==8){
							m_nAniY-=48;
						}else{
							m_nAniY+=48;
						}
					}else if(nPos==1){
						m_nAniY+=48;
					}else if(nPos==2){
						m_nAniX-=48;
					}else if(nPos==3){
						m_nAniX+=48;
					}else{
						m_nAniY-=48;
					}
					m_fAniTime=0;
					m_bAni=true;
					return;
				}else if(nBuf==69){
					// Battle: stores the enemy party and extra byte, and saves the event number
					// and resume offset in CData so init's setEventReturn continues this script
					// afterwards. Effect 2 plays before ePhase_to_battle.
					CData.m_nEPNo=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nEPEx=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					CData.m_nEvtNo=m_nEvtNo;
					CData.m_nEvtOff=m_nEvtOff;
					m_fTime=0;
					m_nEftNo=2;
					m_nPhase=ePhase_effect;
					m_nPhaseNext=ePhase_to_battle;
					return;
				}else if(nBuf==101){
				}else if(nBuf==70){
					// Shop: reads eight stock bytes and turns 0x80 into the 0x7F empty marker;
					// effect 9 switches at once. Command 102 works the same way, except that 0x40
					// marks an empty entry and the next phase is ePhase_to_sqshop.
					CData.m_nShop[0]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[1]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[2]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[3]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[4]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[5]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[6]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[7]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					for(int i=0;i<8;i++){
						if(CData.m_nShop[i]==0x80){
							CData.m_nShop[i]=0x7F;
						}
					}
					CData.m_nEvtNo=m_nEvtNo;
					CData.m_nEvtOff=m_nEvtOff;
					m_fTime=0;
					m_nEftNo=9;
					m_nPhase=ePhase_effect;
					m_nPhaseNext=ePhase_to_shop;
					return;
				}else if(nBuf==102){
					CData.m_nShop[0]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[1]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[2]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[3]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[4]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[5]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[6]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nShop[7]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					for(int i=0;i<8;i++){
						if(CData.m_nShop[i]==0x40){
							CData.m_nShop[i]=0x7F;
						}
					}
					CData.m_nEvtNo=m_nEvtNo;
					CData.m_nEvtOff=m_nEvtOff;
					m_fTime=0;
					m_nEftNo=9;
					m_nPhase=ePhase_effect;
					m_nPhaseNext=ePhase_to_sqshop;
					return;
				}else if(nBuf==71){
					// Restores every present member by adding their maximum HP and MP; the
					// argument byte is skipped.
					CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					for(int i=0;i<3;i++){
						if(CData.m_nParty[i]!=0x7F){
							CData.addHp(CData.m_nParty[i],CData.m_nMHp[CData.m_nParty[i]]);
							CData.addMp(CData.m_nParty[i],CData.m_nMMp[CData.m_nParty[i]]);
						}
					}
				}else if(nBuf==103){
					// Stores a member number in CData.m_nPNChr, saves the resume point in CData
					// and asks for mode 11.
					CData.m_nPNChr=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					CData.m_nEvtNo=m_nEvtNo;
					CData.m_nEvtOff=m_nEvtOff;
					m_nMode=11;
					return;
				}else if(nBuf==72){
					// Gold amounts are two bytes, high byte first: 0x01,0x2C gives 300. Command
					// 104 subtracts an amount read the same way.
					int nGold=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					nGold<<=8;
					nGold|=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.inGold(nGold);
				}else if(nBuf==104){
					int nGold=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					nGold<<=8;
					nGold|=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.outGold(nGold);
				}else if(nBuf==73){
					// If the member is in no party slot, reading jumps to the matching 96,'i'
					// marker with the same argument. searchMsg returns the marker's code byte, +1
					// is its argument byte, and the loop's ++ resumes after that. If the member is
					// present, the bytes in between run.
					int nChr=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nm=0;
					for(int i=0;i<3;i++){
						if(CData.m_nParty[i]==nChr){
							nm=1;
						}
					}
					if(nm==0){
						m_nEvtOff=searchMsg(m_nEvtDat,"i",nChr,m_nEvtOff)+1;
					}
				}else if(nBuf==74){
					int nItem=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nSet=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.inItem(nItem,nSet);
				}else if(nBuf==106){
					int nItem=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nSet=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.outItem(nItem,nSet);
				}else if(nBuf==75){
					// Number lock: stores which code to compare against, clears the four digits
					// and the cursor, and plays SE 3.
					m_nNumLock=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					m_nCur=0;
					for(int i=0;i<4;i++){
						m_nNum[i]=0;
					}
					m_nSe=3;
					m_nPhase=ePhase_numlock;
					return;
				}else if(nBuf==76){
					// Warp: map, x and y bytes, then a byte whose low nibble times 2 is the new
					// facing (0 keeps the current one). The high nibble is an effect number, where
					// 0xF means no effect and 7 goes straight to standing. Followers are stacked
					// on the leader with fresh trails.
					int nMapNo=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nPosX[0]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nPosX[2]=CData.m_nPosX[1]=CData.m_nPosX[0];
					CData.m_nPosY[0]=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nPosY[2]=CData.m_nPosY[1]=CData.m_nPosY[0];
					m_nEvtOff++;
					m_nPartyOffX[0]=0;
					m_nPartyOffX[1]=0;
					m_nPartyOffX[2]=0;
					m_nPartyOffY[0]=0;
					m_nPartyOffY[1]=0;
					m_nPartyOffY[2]=0;
					m_bMove[0]=true;
					m_bMove[1]=false;
					m_bMove[2]=false;
					// This post-increment leaves m_nEvtOff past the facing byte, unlike the
					// pre-increments above.
					nBuf=CUtil.BtoI(m_nEvtDat[m_nEvtOff++]);
					if((nBuf&0x0F)!=0){
						CData.m_nDir[0]=(nBuf&0x0F)*2;
					}
					int nDir=CData.m_nDir[0];
					CData.m_nDir[1]=nDir;
					CData.m_nDir[2]=nDir;
					CData.m_nPreDir=nDir;
					m_nPreDir=nDir;
					// A different map number reloads everything through init(). The same map only
					// redraws the two frame buffers around the new position, and ends the event as
					// init() does.
					if(CData.m_nMap!=nMapNo){
						CData.m_nMap=nMapNo;
						init();
					}else{
						m_nPhase=ePhase_init;
						m_bMsg=false;
						m_bFace=false;
						m_gMap[0].drawColor(0x00000000,PorterDuff.Mode.CLEAR);
						m_gMap[1].drawColor(0x00000000,PorterDuff.Mode.CLEAR);
						for(int j=0;j<13;j++){
							for(int i=0;i<17;i++){
								int x=CData.m_nPosX[0]-8+i&0x3F;
								int y=CData.m_nPosY[0]-6+j&0x3F;
								CUtil.drawRegion(m_gMap[0],CData.chip(),m_nMap[x][y]%16*48,m_nMap[x][y]/16*48,48,48,0,i*48,j*48);
								CUtil.drawRegion(m_gMap[1],CData.chip(),(m_nMap[x][y]+1)%16*48,(m_nMap[x][y]+1)/16*48,48,48,0,i*48,j*48);
							}
						}
					}
					if(nBuf>>4!=0xF){
						m_nEftNo=nBuf>>4;
						m_fTime=0;
						if(m_nEftNo==7){
							m_nPhase=ePhase_stand;
						}else{
							m_nPhase=ePhase_effect;
							m_nPhaseNext=ePhase_stand;
						}
					}
					// A warp ends the event whichever branch ran.
					m_nEvtNo=0;
					return;
				}else if(nBuf==108){
					// Saves the resume point in CData and asks for mode 12.
					m_nEvtOff++;
					CData.m_nEvtNo=m_nEvtNo;
					CData.m_nEvtOff=m_nEvtOff;
					m_bMsg=false;
					m_bFace=false;
					m_fTime=0;
					m_nMode=12;
					return;
				}else if(nBuf==77){
					// Sets a switch; command 109 calls CData.setDefault instead.
					int nSw=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nSet=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.setSw(nSw,nSet);
				}else if(nBuf==109){
					CData.setDefault();
				}else if(nBuf==78){
					// Yes/no prompt: on "no" update skips to the 96,'n' marker, and on "yes" the
					// bytes that follow run.
					m_nEvtOff++;
					m_nCur=0;
					m_nSe=3;
					m_nPhase=ePhase_yesno;
					return;
				}else if(nBuf==79){
					// The following bytes run only while the switch is set; otherwise reading
					// jumps to the 96,'o' marker carrying the same switch number.
					int nSw=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					if(CData.getSw(nSw)==0){
						m_nEvtOff=searchMsg(m_nEvtDat,"o",nSw,m_nEvtOff)+1;
					}
				}else if(nBuf==80){
					// Jumps to the 96,'p' marker for this item when fewer than nSet are held.
					int nItem=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nSet=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					if(CData.m_nItem[nItem]<nSet){
						// The "p" and "q" markers carry two argument bytes, hence +2 here and in
						// opcode 81.
						m_nEvtOff=searchMsg(m_nEvtDat,"p",nItem,m_nEvtOff)+2;
					}
				}else if(nBuf==81){
					// Jumps to the 96,'q' marker when the two-byte amount exceeds the gold held,
					// so 0x03,0xE8 needs 1000. The marker is matched on the high byte only.
					int nHigh=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					if((nHigh<<8|CUtil.BtoI(m_nEvtDat[m_nEvtOff]))>CData.m_nGold){
						m_nEvtOff=searchMsg(m_nEvtDat,"q",nHigh,m_nEvtOff)+2;
					}
				}else if(nBuf==82){
					// Event image: 0 hides it and steps past the x and y bytes, as the other path
					// does. 126 and 127 mean the picture of party slot 1 or 2 (member number plus
					// 32), or 32 when that slot is empty.
					m_nEvtChr=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					if(m_nEvtChr==0){
						m_bEvtChr=false;
						m_nEvtOff++;
						m_nEvtOff++;
						m_nEvtOff++;
						return;
					}
					m_nEvtChrX=CUtil.BtoI(m_nEvtDat[++m_nEvtOff])<<2;
					m_nEvtChrY=CUtil.BtoI(m_nEvtDat[++m_nEvtOff])<<2;
					m_bEvtChr=true;
					if(m_nEvtChr==126){
						if(CData.m_nParty[1]!=0x7F){
							m_nEvtChr=CData.m_nParty[1]+32;
						}else{
							m_nEvtChr=32;
						}
					}else if(m_nEvtChr==127){
						if(CData.m_nParty[2]!=0x7F){
							m_nEvtChr=CData.m_nParty[2]+32;
						}else{
							m_nEvtChr=32;
						}
					}
					if(m_nEvtChr!=m_nPrvEvtChr){
						try{
							m_iEvent=null;
							m_iEvent=CUtil.createImage("e"+m_nEvtChr+".png",1);
						}catch(Exception e){
						}
						m_nPrvEvtChr=m_nEvtChr;
					}
					m_nEvtOff++;
					return;
				}else if(nBuf==114){
					// Raises a CData.m_nSQ entry and never lowers it; command 116 does the same
					// for CData.m_nQuest.
					int nNo=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nSq=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					if(CData.m_nSQ[nNo]<nSq){
						CData.m_nSQ[nNo]=nSq;
					}
				}else if(nBuf==83){
					// Jumps to the 96,'s' marker unless some present member has this item in any
					// of their three equipment slots.
					int nNo=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nm=0;
					for(int i=0;i<3;i++){
						if(CData.m_nParty[i]!=0x7F){
							for(int j=0;j<3;j++){
								if(CData.m_nEquip[CData.m_nParty[i]][j]==nNo){
									nm=1;
								}
							}
						}
					}
					if(nm==0){
						m_nEvtOff=searchMsg(m_nEvtDat,"s",nNo,m_nEvtOff)+1;
					}
				}else if(nBuf==84){
					// Removes the running event: clears both pictures and, in each map row, the
					// first tile holding this event number. It then returns, so reading resumes
					// next frame.
					m_nEvtInfo[m_nEvtNo][PIC1]=0;
					m_nEvtInfo[m_nEvtNo][PIC2]=0;
					for(int j=0;j<64;j++){
						for(int i=0;i<64;i++){
							if(m_nEvt[i][j]==m_nEvtNo){
								m_nEvt[i][j]=0;
								break;
							}
						}
					}
					m_nEvtOff++;
					return;
				}else if(nBuf==116){
					int nNo=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nSet=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					if(CData.m_nQuest[nNo]<nSet){
						CData.m_nQuest[nNo]=nSet;
					}
				}else if(nBuf==85){
					// Facing byte d maps to 2, 4, 6 or 8 by d*2+2 and is applied to all three
					// members.
					int nDir=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					CData.m_nDir[0]=(nDir<<1)+2;
					CData.m_nDir[2]=CData.m_nDir[1]=CData.m_nDir[0];
					m_nEvtOff++;
					return;
				}else if(nBuf==117){
					// Teaches a skill the member doesn't know yet, placing it in the first 0x7F
					// slot of eight. Nothing changes when there is no free slot.
					int nChr=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nSkill=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nm=1;
					for(int i=0;i<8;i++){
						if(CData.m_nSkill[nChr][i]==nSkill){
							nm=0;
							break;
						}
					}
					if(nm==1){
						for(int i=0;i<8;i++){
							if(CData.m_nSkill[nChr][i]==0x7F){
								CData.m_nSkill[nChr][i]=nSkill;
								break;
							}
						}
					}
				}else if(nBuf==86){
					// Forced walk: direction byte d gives the keypad code (d+1)*2. The stand phase
					// uses up the step count one step at a time before it reads keys.
					CData.m_nMoveDir=(CUtil.BtoI(m_nEvtDat[++m_nEvtOff])+1)<<1;
					CData.m_nMoveStep=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					return;
				}else if(nBuf==118){
					m_nEvtOff++;
				}else if(nBuf==87){
					// Party change: nPr 0 empties the first slot holding the member. Any other
					// value puts the member into the first empty slot, and nothing happens when
					// all three slots are full.
					int nChr=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					int nPr=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					if(nPr==0){
						for(int i=0;i<3;i++){
							if(CData.m_nParty[i]==nChr){
								CData.m_nParty[i]=0x7F;
								break;
							}
						}
					}else{
						for(int i=0;i<3;i++){
							if(CData.m_nParty[i]==0x7F){
								CData.m_nParty[i]=nChr;
								break;
							}
						}
					}
				}else if(nBuf==119){
					// Stores an index in CData.m_nName, saves the resume point and asks for mode
					// 10.
					CData.m_nName=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
					m_nEvtOff++;
					CData.m_nEvtNo=m_nEvtNo;
					CData.m_nEvtOff=m_nEvtOff;
					m_nMode=10;
					return;
				}else if(nBuf==88){
					// Wait: the byte times 68 time units, counted down by ePhase_wait; a byte of
					// 10 waits 680.
					m_fTime=CUtil.BtoI(m_nEvtDat[++m_nEvtOff])*68;
					m_nEvtOff++;
					m_nPhase=ePhase_wait;
					return;
				}else if(nBuf==120){
					// Asks for mode 1 after setting the BGM request to 0 and removing UI commands
					// 5 and 6.
					m_nEvtOff++;
					m_nBgm=0;
					CUi.removeCommand(5);
					CUi.removeCommand(6);
					m_nMode=1;
					return;
				}else if(nBuf==89){
					CData.m_nState=CUtil.BtoI(m_nEvtDat[++m_nEvtOff]);
				}else if(nBuf==121){
					m_nEvtOff++;
					CData.resetTemp();
				}else if(nBuf==90){
					// Message placement: 1 selects the boxed style with colour 1 at twice the x
					// and y bytes. Anything else restores the default spot 0,352 with colour 3.
					// Both paths consume four bytes and force the window to be repainted.
					if(CUtil.BtoI(m_nEvtDat[++m_nEvtOff])==1){
						m_bSpMsg=true;
						m_nMsgColor=1;
						m_nSpMsgX=CUtil.BtoI(m_nEvtDat[++m_nEvtOff])<<1;
						m_nSpMsgY=CUtil.BtoI(m_nEvtDat[++m_nEvtOff])<<1;
						m_nEvtOff++;
					}else{
						m_bSpMsg=false;
						m_nMsgColor=3;
						m_nSpMsgX=0;
						m_nSpMsgY=352;
						m_nEvtOff++;
						m_nEvtOff++;
						m_nEvtOff++;
					}
					m_bWindow=false;
					return;
				}
			}else if(CUtil.isKanji(nBuf)){
				// Double-byte glyph: the page window is painted before the first glyph and each
				// glyph advances 24 pixels. The pacing check may end the frame with m_nEvtOff
				// already past both bytes.
				if(!m_bWindow){
					if(m_bSpMsg){
						CUtil.m_pPaint.setColor(CConst.COLOR[0]);
						m_gMsg.drawRect(0,0,720,128,CUtil.m_pPaint);
					}else{
						m_gMsg.drawColor(0x00000000,PorterDuff.Mode.CLEAR);
						CUtil.windowex(m_gMsg,0,0,0);
						if(m_bName){
							CUtil.windowex(m_gMsg,0,6,1);
						}
					}
					m_bWindow=true;
				}
				m_bMsg=true;
				nMo[0]=(byte)nBuf;
				nMo[1]=m_nEvtDat[++m_nEvtOff];
				try{
					CUtil.mes(m_gMsg,new String(nMo,"GB2312"),m_nMsgX,m_nMsgY,m_nMsgColor,24,1);
				}catch(Exception e){
				}
				m_nMsgX+=24;
				m_fTime+=nSt;
				if(m_fTime>=m_nMsgSpeed[CData.m_nMsgSpeed]){
					m_fTime-=m_nMsgSpeed[CData.m_nMsgSpeed];
					m_nEvtOff++;
					return;
				}
			}else{
				// Single-byte text: 170 to 175 insert CData.m_szName[nBuf-170] and end the frame.
				// 187 to 189 insert the name of party slot nBuf-187, falling back to slot 0 when
				// that slot is empty. Any other byte is a 12-pixel half-width glyph.
				if(!m_bWindow){
					if(m_bSpMsg){
						CUtil.m_pPaint.setColor(CConst.COLOR[0]);
						m_gMsg.drawRect(0,0,720,128,CUtil.m_pPaint);
					}else{
						m_gMsg.drawColor(0x00000000,PorterDuff.Mode.CLEAR);
						CUtil.windowex(m_gMsg,0,0,0);
						if(m_bName){
							CUtil.windowex(m_gMsg,0,6,1);
						}
					}
					m_bWindow=true;
				}
				m_bMsg=true;
				if(nBuf>=170 && nBuf<=175){
					int ns=nBuf-170;
					CUtil.mes(m_gMsg,CData.m_szName[ns],m_nMsgX,m_nMsgY,m_nMsgColor,24,1);
					m_nMsgX+=CData.m_szName[ns].length()*24;
					m_nEvtOff++;
					return;
				}else if(nBuf>=187 && nBuf<=189){
					int ns=CData.m_nParty[nBuf-187];
					if(ns==127){
						ns=CData.m_nParty[0];
					}
					CUtil.mes(m_gMsg,CData.m_szName[ns],m_nMsgX,m_nMsgY,m_nMsgColor,24,1);
					m_nMsgX+=CData.m_szName[ns].length()*24;
				}else{
					nCo[0]=(byte)nBuf;
					try{
						CUtil.mes(m_gMsg,new String(nCo,"GB2312"),m_nMsgX,m_nMsgY,m_nMsgColor,24,1);
					}catch(Exception e){
					}
					m_nMsgX+=12;
				}
			}
			m_nEvtOff++;
		}
		// The page has ended: the text position resets for the next page, and the phase waits for
		// the action key, except in boxed style where reading goes on. The final ++ steps past the
		// 0.
		if(m_bFace)
			m_nMsgX=84;
		else
			m_nMsgX=28;
		m_nMsgY=8;
		m_nPhase=ePhase_key;
		if(m_bSpMsg){
			m_nPhase=ePhase_event;
		}
		m_nEvtOff++;
	}
	/**
	 * Serialises CData, writes it to the last-used slot and shows the save notice. Returns true
	 * only when both the slot write and CRam.save succeed.
	 */
	private boolean save(){
		boolean bFlg=false;
		CData.encode();
		if(CRam.saveSlot(CRam.getLastSlot())){
			bFlg=CRam.save();
			if(bFlg){
				m_bSaveExp=true;
			}
		}
		return bFlg;
	}
	/**
	 * Called by init and after landing the airship, so party sprites match the current party. A
	 * failed image load is ignored, leaving that slot's previous bitmap.
	 */
	private void loadChar(){
		try{
			CData.m_iChar[IFLY]=CUtil.createImage("2.png",0);
		}catch(Exception e){
		}
		// Loads the airship picture and the walking sprites. Member m's eight frames come from
		// p(m*8+17+j).png, into slots starting at IPLAYER0+i*8; an empty slot gets 0.png. For
		// example, member 2 uses p33..p40.
		for(int i=0;i<3;i++){
			if(CData.m_nParty[i]!=0x7F){
				int nChr=CData.m_nParty[i]*8+17;
				for(int j=0;j<8;j++){
					try{
						CData.m_iChar[j+IPLAYER0+i*8]=CUtil.createImage("p"+(nChr+j)+".png",0);
					}catch(Exception e){
					}
				}
			}else{
				for(int j=0;j<8;j++){
					try{
						CData.m_iChar[j+IPLAYER0+i*8]=CUtil.createImage("0.png",0);
					}catch(Exception e){
					}
				}
			}
		}
	}
	/**
	 * Scans from nOff for byte 96, followed by the first GB2312 byte of szPreSt and, when nSr is 0
	 * or more, an argument byte equal to nSr; nSr -1 matches any argument. Returns the offset of
	 * the opcode byte, one past the 96, or -1 when nothing matches before 16382. Stopping there
	 * keeps nCount+2 inside the 16384-byte buffer.
	 */
	private int searchMsg(byte[] nDat,String szPreSt,int nSr,int nOff){
		int nCount=0;
		try{
			byte[] nMo=szPreSt.getBytes("GB2312");
			nCount=nOff;
			while(nCount<16382){
				// nSr of -1 or less skips the argument comparison. Otherwise the byte after the
				// code byte must equal nSr.
				if(nDat[nCount]==96 && nDat[nCount+1]==nMo[0] && ((nSr<=-1) || (nSr>-1 && CUtil.BtoI(nDat[nCount+2])==nSr)))
					break;
				nCount++;
			}
		}catch(Exception e){
		}
		// Moves from the 96 to the code byte, so a marker at 500 gives 501. When the loop ran out,
		// this yields 16383, which is reported as -1.
		nCount++;
		if(nCount>16382){
			nCount=-1;
		}
		return nCount;
	}
	/**
	 * Starts the event on tile tX,tY: resets the text position and colour, points m_nEvtOff at its
	 * script, and enters ePhase_event so the next update reads it.
	 */
	private void setEvent(int tX,int tY){
		if(m_bFace)
			m_nMsgX=84;
		else
			m_nMsgX=28;
		m_nMsgY=8;
		m_nMsgColor=3;
		m_bWindow=false;
		m_nEvtNo=m_nEvt[tX][tY];
		m_nEvtOff=m_nEvtInfo[m_nEvtNo][EOF];
		int nPic=CData.getSw(m_nEvtInfo[m_nEvtNo][PSW1])==0?m_nEvtInfo[m_nEvtNo][PIC1]:CData.getSw(m_nEvtInfo[m_nEvtNo][PSW2])==0?m_nEvtInfo[m_nEvtNo][PIC2]:0;
		// Events with pictures above 63 use the directional sheet and turn to face the leader. A
		// leader facing 4 makes the event face 6, 6 makes it face 4, 2 makes it face 8, and
		// anything else makes it face 2.
		if(nPic>63){
			if(CData.m_nDir[0]==4){
				m_nEvtInfo[m_nEvtNo][DIR]=6;
			}else if(CData.m_nDir[0]==6){
				m_nEvtInfo[m_nEvtNo][DIR]=4;
			}else if(CData.m_nDir[0]==2){
				m_nEvtInfo[m_nEvtNo][DIR]=8;
			}else{
				m_nEvtInfo[m_nEvtNo][DIR]=2;
			}
		}
		m_fTime=0;
		m_nPhase=ePhase_event;
	}
	/**
	 * Resumes the script saved in CData after a battle, shop or other mode. If CData.m_bEPWin is
	 * false, reading jumps to the byte after the 96,'e' marker's code byte instead, and the flag
	 * is set back to true. The saved number and offset are cleared so a later init does not resume
	 * them again.
	 */
	private void setEventReturn(){
		if(m_bFace)
			m_nMsgX=84;
		else
			m_nMsgX=28;
		m_nMsgY=8;
		m_nMsgColor=3;
		m_bWindow=false;
		m_nEvtNo=CData.m_nEvtNo;
		m_nEvtOff=CData.m_nEvtOff;
		if(CData.m_bEPWin==false){
			CData.m_bEPWin=true;
			m_nEvtOff=searchMsg(m_nEvtDat,"e",-1,m_nEvtOff);
			m_nEvtOff++;
		}
		CData.m_nEvtNo=0;
		CData.m_nEvtOff=0;
		m_fTime=0;
		m_nPhase=ePhase_event;
	}
	/**
	 * Moves wandering events: each event whose active type is 4 or more either advances a step in
	 * progress or waits EWAIT_TIME, then picks a direction and tests the target tile. update calls
	 * this only in the stand and move phases.
	 */
	private void updateMoveEvent(int nSt){
		for(int i=0;i<256;i++){
			int nType=CData.getSw(m_nEvtInfo[i][PSW1])==0?m_nEvtInfo[i][EXEC1]:CData.getSw(m_nEvtInfo[i][PSW2])==0?m_nEvtInfo[i][EXEC2]:0;
			if(nType>=4){
				if(CData.m_nEMoveDir[i]>0){
					CData.m_fETime[i]+=nSt;
					if(CData.m_fETime[i]>EMOVE_TIME){
						CData.m_fETime[i]=EMOVE_TIME;
					}
					// The pixel offset is elapsed/EMOVE_TIME times 48 in fixed point, so 512 of
					// 1024 gives 24.
					int x=CMath.fx2i(CMath.fx_mul(CMath.fx_div(CData.m_fETime[i],EMOVE_TIME),CMath.i2fx(48)));
					if(CData.m_nEMoveDir[i]==2){
						CData.m_nEOffY[i]=x;
					}else if(CData.m_nEMoveDir[i]==8){
						CData.m_nEOffY[i]=-x;
					}else if(CData.m_nEMoveDir[i]==4){
						CData.m_nEOffX[i]=-x;
					}else if(CData.m_nEMoveDir[i]==6){
						CData.m_nEOffX[i]=x;
					}
					// Step finished: the event's tile moves one square, wrapping at 64, and its
					// direction, timer and offsets clear.
					if(CData.m_fETime[i]>=EMOVE_TIME){
						if(CData.m_nEMoveDir[i]==2){
							CData.m_nEY[i]=(CData.m_nEY[i]+1)&0x3F;
						}else if(CData.m_nEMoveDir[i]==8){
							CData.m_nEY[i]=(CData.m_nEY[i]-1)&0x3F;
						}else if(CData.m_nEMoveDir[i]==4){
							CData.m_nEX[i]=(CData.m_nEX[i]-1)&0x3F;
						}else if(CData.m_nEMoveDir[i]==6){
							CData.m_nEX[i]=(CData.m_nEX[i]+1)&0x3F;
						}
						CData.m_nEMoveDir[i]=0;
						CData.m_fETime[i]=0;
						CData.m_nEOffX[i]=0;
						CData.m_nEOffY[i]=0;
					}
				}else{
					CData.m_fETime[i]+=nSt;
					if(CData.m_fETime[i]<=EWAIT_TIME){
						continue;
					}
					CData.m_fETime[i]=0;
					int n=CData.getSw(m_nEvtInfo[i][PSW1])==0?m_nEvtInfo[i][EXEC1]:CData.getSw(m_nEvtInfo[i][PSW2])==0?m_nEvtInfo[i][EXEC2]:0;
					// Type 4 picks rand%5 times 2, giving 2, 4, 6 or 8, or skipping this turn on
					// 0. Type 7 moves only while no member faces up (8). Other types keep their
					// last direction.
					switch(n){
						case 4:{
							n=CMath.MT_rand()%5;
							if(n!=0){
								CData.m_nEDir[i]=n*2;
								break;
							}
							continue;
						}
						case 7:{
							if(CData.m_nDir[0]!=8 && CData.m_nDir[1]!=8 && CData.m_nDir[2]!=8){
								break;
							}
							continue;
						}
						default:
							break;
					}
				}
				int tY=-1;
				int tX=-1;
				if(CData.m_nEDir[i]==4){
					tX=(CData.m_nEX[i]-1)&0x3F;
					tY=CData.m_nEY[i];
				}else if(CData.m_nEDir[i]==6){
					tX=(CData.m_nEX[i]+1)&0x3F;
					tY=CData.m_nEY[i];
				}else if(CData.m_nEDir[i]==8){
					tX=CData.m_nEX[i];
					tY=(CData.m_nEY[i]-1)&0x3F;
				}else if(CData.m_nEDir[i]==2){
					tX=CData.m_nEX[i];
					tY=(CData.m_nEY[i]+1)&0x3F;
				}
				// The event moves when the target tile number is below 32 and any event there can
				// be passed: picture under 23, SW switch at 1, or SQ entry not yet 1. An event
				// with its SQ entry at 1 blocks, as does one belonging to a present member.
				if(tX>=0){
					boolean bWin=false;
					boolean bFlg=true;
					if(m_nEvt[tX][tY]==0){
						bFlg=true;
					}else if(m_nEvtInfo[m_nEvt[tX][tY]][SQ]==0x7F){
						bFlg=true;
					}else if(CData.m_nSQ[m_nEvtInfo[m_nEvt[tX][tY]][SQ]]==1){
						bFlg=false;
					}else{
						bWin=true;
					}
					boolean bParty=true;
					for(int j=0;j<3;j++){
						if(m_nEvt[tX][tY]!=0 && CData.m_nParty[j]!=0x7F && m_nEvtInfo[m_nEvt[tX][tY]][PARTY]==CData.m_nParty[j]){
							bParty=false;
						}
					}
					int nPic=CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW1])==0?m_nEvtInfo[m_nEvt[tX][tY]][PIC1]:CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW2])==0?m_nEvtInfo[m_nEvt[tX][tY]][PIC2]:0;
					if(m_nMap[tX][tY]<32 && (nPic<23 || CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][SW])==1 || bWin) && bFlg && bParty){
						CData.m_nEMoveDir[i]=CData.m_nEDir[i];
					}
				}
				// Enters ePhase_move when a player step is already pending but the phase is still
				// stand.
				if(m_nMoveDir>0 && m_nPhase!=ePhase_move){
					m_fTime=0;
					m_nPhase=ePhase_move;
				}
			}
		}
	}

	/**
	 * BGM number requested by the last update, or -1 for none.
	 */
	public int bgm(){
		return m_nBgm;
	}
//	マップ読み込み
	public void init(){
		// Loads the map and resets the field state; the 16384-byte buffer is the size searchMsg
		// assumes. The map file holds the chip set, the encounter flag and 256 encounter bytes,
		// then 64 rows of 64 tile bytes and 100 battle-map bytes. After those come the battle
		// head, BG1 and its type, BG2 and its type, and the map animation flag.
		m_nEvtDat=new byte[16384];
		makeExplain(CConst.MSG[0x07],4);
		int nMapNo=CData.m_nMap;
		try{
			InputStream is=CUtil.m_pAm.open(nMapNo+".map");
			int nBuf=0;
			CData.m_nChip=is.read();
			CData.setChip();
			m_bEncount=is.read()!=0;
			for(int i=0;i<0x100;i++){
				nBuf=is.read();
				for(int k=0;k<8;k++){
					// Byte i covers area i/16 and parties (i%16)*8 to (i%16)*8+7, least
					// significant bit first. Byte 17, bit 0, is area 1, party 8.
					m_nEParty[i/0x10][(i%0x10)*8+k]=nBuf%2;
					nBuf=nBuf/2;
				}
			}
			for(int j1=0;j1<64;j1++){
				for(int i1=0;i1<64;i1++){
					m_nMap[i1][j1]=is.read();
					m_nEvt[i1][j1]=0;
				}
			}
			for(int i1=0;i1<100;i1++){
				// The battle map is stored ten per row, as [i%10][i/10].
				CData.m_nBattleMap[i1%10][i1/10]=(byte)is.read();
			}
			CData.m_nBattleHead=(byte)is.read();
			CData.m_nBG1=(byte)is.read();
			CData.m_nBG1Type=(byte)is.read();
			CData.m_nBG2=(byte)is.read();
			CData.m_nBG2Type=(byte)is.read();
			CData.setBG(CData.m_nBG1,CData.m_nBG2);
			CData.m_bMapAni=is.read()!=0;
			is.close();
			is=CUtil.m_pAm.open(nMapNo+".evt");
			// The whole event file is read into the buffer with a single read call.
			if(is.read(m_nEvtDat)==-1){
				System.out.println("[ERR]CMap.init:evt not read!!");
			}
			is.close();

			// Each event entry holds x and y (an x of 0x7F ends the list), ten header bytes and
			// four skipped bytes, then script up to 127. Events are numbered from 1, up to 254 of
			// them.
			int m=0;
			for(int i1=1;i1<255;i1++){
				int tX=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				if(tX==0x7F){
					break;
				}
				int tY=CUtil.BtoI(m_nEvtDat[m]);
				m++;
//				事象Noのディレクトリを作成
				m_nEvt[tX][tY]=i1;
				m_nEvtInfo[i1][PIC1]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m_nEvtInfo[i1][PIC2]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m_nEvtInfo[i1][PSW1]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m_nEvtInfo[i1][PSW2]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m_nEvtInfo[i1][EXEC1]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m_nEvtInfo[i1][EXEC2]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m_nEvtInfo[i1][SW]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m_nEvtInfo[i1][ITEM]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m_nEvtInfo[i1][PARTY]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m_nEvtInfo[i1][SQ]=CUtil.BtoI(m_nEvtDat[m]);
				m++;
				m+=4;
				m_nEvtInfo[i1][EOF]=m;
				m_nEvtInfo[i1][DIR]=2;
				m_nEvtInfo[i1][ANI]=0;
				m_nEvtInfo[i1][ATIME]=0;
//				コマンド毎の引数を読み飛ばして事象の終端を探す
				do{
					if(CUtil.BtoI(m_nEvtDat[m])==96){
						m++;
						// Each length counts the code byte plus its arguments, matching readEvent:
						// 76 takes map, x, y and the facing byte, so 5. Skipping arguments keeps
						// an argument byte of 127 or 96 from being read as an end or a command.
						switch(CUtil.BtoI(m_nEvtDat[m])){
						case 65:
						case 66:
						case 67:
						case 68:
						case 71:
						case 73:
						case 75:
						case 79:
						case 83:
						case 85:
						case 88:
						case 89:
						case 103:
						case 105:
						case 107:
						case 111:
						case 115:
						case 118:
						case 119:
						case 121:{
							m+=2;
						}	break;
						case 70:
						case 102:{
							m+=9;
						}	break;
						case 69:
						case 72:
						case 74:
						case 77:
						case 80:
						case 81:
						case 86:
						case 87:
						case 99:
						case 100:
						case 104:
						case 106:
						case 112:
						case 113:
						case 114:
						case 116:
						case 117:{
							m+=3;
						}	break;
						case 76:{
							m+=5;
						}	break;
						case 78:
						case 84:
						case 108:
						case 109:
						case 110:
						case 120:
						case 122:{
							m++;
						}	break;
						case 82:
						case 90:{
							m+=4;
						}	break;
						default:
							break;
						}
					}else{
						m++;
					}
				}while(CUtil.BtoI(m_nEvtDat[m])!=127);
				m++;
				// ECT is the script length including the closing 127.
				m_nEvtInfo[i1][ECT]=m-m_nEvtInfo[i1][EOF];
			}
		}catch(Exception e){
			// After a read error the tables keep whatever was loaded, and the rest of init still
			// runs.
			System.out.println("[ERR]CMap.init:"+e);
		}
		m_gMap[0].drawColor(0x00000000,PorterDuff.Mode.CLEAR);
		m_gMap[1].drawColor(0x00000000,PorterDuff.Mode.CLEAR);
		for(int j=0;j<13;j++){
			for(int i=0;i<17;i++){
				// Column i shows map x PosX-8+i wrapped to 0..63, so at PosX 3 the leftmost column
				// is 59.
				int tX=CData.m_nPosX[0]-8+i&0x3F;
				int tY=CData.m_nPosY[0]-6+j&0x3F;
				int n=m_nMap[tX][tY];
				// The chip sheet is 16 tiles wide, so tile n sits at column n%16, row n/16; tile
				// 35 is at 144,96. Buffer 1 draws n+1, the alternate animation frame.
				CUtil.drawRegion(m_gMap[0],CData.chip(),n%16*48,n/16*48,48,48,0,i*48,j*48);
				CUtil.drawRegion(m_gMap[1],CData.chip(),(n+1)%16*48,(n+1)/16*48,48,48,0,i*48,j*48);
			}
		}
		m_bDash=false;
		for(int i=0;i<3;i++){
			int n=CData.m_nParty[i];
			// Dash is on when any present member's third equipment slot holds an item of type 32.
			if(n!=0x7F && CItem.type(CData.m_nEquip[n][2])==32){
				m_bDash=true;
				break;
			}
		}
		loadChar();
		m_nEvtNo=0;
		m_nMoveDir=0;
		m_bFace=false;
		m_bMsg=false;
		m_bEvtChr=false;
		m_nMsgColor=1;
		m_bSpMsg=false;
		m_nSpMsgX=120;
		m_nSpMsgY=368;
		m_bName=false;
		m_bWindow=false;
		m_bSaveExp=false;
		m_nPrvEvtChr=0;
		m_nStep=0;
		m_fStep=0;
		m_nPreDir=CData.m_nPreDir;
		m_nPartyOffX[0]=0;
		m_nPartyOffY[0]=0;
		// Follower offsets are rebuilt from their stored tile positions at 48 pixels per tile.
		m_nPartyOffX[1]=(CData.m_nPosX[1]-CData.m_nPosX[0])*48;
		m_nPartyOffY[1]=(CData.m_nPosY[1]-CData.m_nPosY[0])*48;
		m_nPartyOffX[2]=(CData.m_nPosX[2]-CData.m_nPosX[0])*48;
		m_nPartyOffY[2]=(CData.m_nPosY[2]-CData.m_nPosY[0])*48;
		m_nPreScroll=0;
		// When CData.m_bMove is false, the trail restarts with only the leader moving.
		if(!CData.m_bMove){
			CData.m_bMove=true;
			m_bMove[0]=true;
			m_bMove[1]=false;
			m_bMove[2]=false;
		}
		CData.m_fBG1Time=0;
		CData.m_fBG2Time=0;
		m_fMapAniTime=0;
		m_nMapAni=0;
		m_nScrX=-48;
		m_nScrY=-48;
		m_fTime=0;
		m_nPhase=ePhase_init;
		// A script saved before leaving the map (CData.m_nEvtNo>0) resumes at once.
		if(CData.m_nEvtNo>0){
			setEventReturn();
		}
	}
	public int se(){
		return m_nSe;
	}
//	マップ表示
	public int update(int nSt,int[] nKe,Canvas gc){
		// Runs one frame. nKe[0] holds direction bits for moving (1 up, 2 left, 4 right, 8 down).
		// nKe[1] holds one-shot bits: 0x10 is action, 0x20 and 0x40 mean save or mode 4, and 1, 2,
		// 4 and 8 drive prompts. Returns -1 to stay, 4, 7 for battle, 8 or 9 for the shops, or the
		// mode set by script.
		int nNew=-1;
		int nBgm1=-1;
		int nSe1=-1;
		// m_nStep flips once per WALK_TIME, whatever the phase.
		m_fStep+=nSt;
		if(m_fStep>WALK_TIME){
			m_fStep-=WALK_TIME;
			m_nStep^=0x01;
		}
		switch(m_nPhase){
			case ePhase_init:
				m_fTime=0;
				m_nPhase++;
				// standへ続く
			case ePhase_stand:
				switch(CData.m_nState){
					case eST_invisible:
					case eST_walk:{
						int tY=-1;
						int tX=-1;
						// Standing on an active type 2 event fires it once no forced steps remain.
						int n=m_nEvt[CData.m_nPosX[0]][CData.m_nPosY[0]];
						int nPrm=CData.getSw(m_nEvtInfo[n][PSW1])==0?m_nEvtInfo[n][EXEC1]:CData.getSw(m_nEvtInfo[n][PSW2])==0?m_nEvtInfo[n][EXEC2]:0;
						if((n!=0) && (nPrm==2) && (CData.getSw(m_nEvtInfo[n][SW])==0) && (CData.m_nMoveStep==0)){
							setEvent(CData.m_nPosX[0],CData.m_nPosY[0]);
						}else if(CData.m_nMoveStep>0){
							CData.m_nMoveStep-=1;
							m_nMoveDir=CData.m_nMoveDir;
						}else if((nKe[0]&2)!=0){
							CData.m_nDir[0]=4;
							tX=(CData.m_nPosX[0]-1)&0x3F;
							tY=CData.m_nPosY[0];
						}else if((nKe[0]&4)!=0){
							CData.m_nDir[0]=6;
							tX=(CData.m_nPosX[0]+1)&0x3F;
							tY=CData.m_nPosY[0];
						}else if((nKe[0]&1)!=0){
							CData.m_nDir[0]=8;
							tX=CData.m_nPosX[0];
							tY=(CData.m_nPosY[0]-1)&0x3F;
						}else if((nKe[0]&8)!=0){
							CData.m_nDir[0]=2;
							tX=CData.m_nPosX[0];
							tY=(CData.m_nPosY[0]+1)&0x3F;
						}else if((nKe[1]&0x20)!=0){
							if(CData.m_bMapSoftKey){
								if((CRam.getLastSlot()>=0) && (save())){
									nSe1=1;
									m_nPhase=ePhase_save;
								}
							}else{
								nSe1=1;
								nNew=4;
							}
						}else if((nKe[1]&0x40)!=0){
							if(CData.m_bMapSoftKey){
								nSe1=1;
								nNew=4;
							}else{
								if(save()){
									nSe1=1;
									m_nPhase=ePhase_save;
								}
							}
						}else if((nKe[1]&0x10)!=0){
							if(CData.m_nDir[0]==4){
								tX=(CData.m_nPosX[0]-1)&0x3F;
								tY=CData.m_nPosY[0];
							}else if(CData.m_nDir[0]==6){
								tX=(CData.m_nPosX[0]+1)&0x3F;
								tY=CData.m_nPosY[0];
							}else if(CData.m_nDir[0]==8){
								tX=CData.m_nPosX[0];
								tY=(CData.m_nPosY[0]-1)&0x3F;
							}else if(CData.m_nDir[0]==2){
								tX=CData.m_nPosX[0];
								tY=(CData.m_nPosY[0]+1)&0x3F;
							}
							if(checkEvent(tX,tY)){
								setEvent(tX,tY);
							}else{
								tX=CData.m_nPosX[0];
								tY=CData.m_nPosY[0];
								if(checkEvent(tX,tY)){
									setEvent(tX,tY);
								}
							}
							tY=-1;
							tX=-1;
							if((CData.m_nMap==CData.m_nFly) && (CData.m_nPosX[0]==CData.m_nFlyX) && (CData.m_nPosY[0]==CData.m_nFlyY)){
								CData.m_nDir[2]=CData.m_nDir[1];
								CData.m_nDir[1]=m_nPreDir;
								m_nPreDir=m_nMoveDir;
								if(!m_bMove[1])
									m_bMove[1]=true;
								m_fTime=0;
								m_nPhase=ePhase_flyon;
							}
						}
						if(tX!=-1){
							// Tile number below 128 and a passable event are required. tT is
							// forced to 0 for hidden member events so the picture test passes.
							int tT=CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW1])==0?m_nEvtInfo[m_nEvt[tX][tY]][PIC1]:CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW2])==0?m_nEvtInfo[m_nEvt[tX][tY]][PIC2]:0;
							boolean bFlg=false;
							boolean bWin=true;
							if(m_nEvt[tX][tY]==0){
								bWin=true;
							}else if(m_nEvtInfo[m_nEvt[tX][tY]][SQ]==0x7F){
								bWin=true;
							}else if(CData.m_nSQ[m_nEvtInfo[m_nEvt[tX][tY]][SQ]]==1){
								bWin=false;
							}else{
								bFlg=true;
							}
							boolean bParty=true;
							int nPt=m_nEvtInfo[m_nEvt[tX][tY]][PARTY];
							if(m_nEvt[tX][tY]!=0 && nPt!=0x7F){
								for(int k=0;k<3;k++){
									if(CData.m_nParty[k]!=0x7F){
										if(nPt==CData.m_nParty[k]){
											bParty=false;
											tT=0;
										}
										if(CData.m_nMate[nPt]==0){
											bParty=false;
											tT=0;
										}
									}
								}
								// The flip leaves bParty true when the member event is hidden
								// (member present or mate flag 0), so it can be walked through. A
								// visible member event blocks.
								bParty^=true;
							}
							if((m_nMap[tX][tY]<128) && ((tT<23) || (CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][SW])==1) || bFlg) && bWin && bParty){
								m_nMoveDir=CData.m_nDir[0];
							}
							// The parked ship's tile can always be entered, whatever its tile
							// number; arriving there boards it.
							if(CData.m_nMap==CData.m_nShip && tX==CData.m_nShipX && tY==CData.m_nShipY){
								m_nMoveDir=CData.m_nDir[0];
							}
						}
						if(m_nMoveDir>0){
							m_fTime=0;
							m_nPhase=ePhase_move;
						}
					} break;
					// Sailing: only tiles 128 to 134 can be sailed. Heading toward a tile below
					// 128 disembarks through ePhase_shipout. The action key starts only type 0
					// events ahead.
					case eST_ship:{
						int tY=-1;
						int tX=-1;
						if((nKe[0]&2)!=0){
							CData.m_nDir[0]=4;
							tX=(CData.m_nPosX[0]-1)&0x3F;
							tY=CData.m_nPosY[0];
						}else if((nKe[0]&4)!=0){
							CData.m_nDir[0]=6;
							tX=(CData.m_nPosX[0]+1)&0x3F;
							tY=CData.m_nPosY[0];
						}else if((nKe[0]&1)!=0){
							CData.m_nDir[0]=8;
							tX=CData.m_nPosX[0];
							tY=(CData.m_nPosY[0]-1)&0x3F;
						}else if((nKe[0]&8)!=0){
							CData.m_nDir[0]=2;
							tX=CData.m_nPosX[0];
							tY=(CData.m_nPosY[0]+1)&0x3F;
						}else if((nKe[1]&0x20)!=0){
							if(CData.m_bMapSoftKey){
								if((CRam.getLastSlot()>=0) && (save())){
									nSe1=1;
									m_nPhase=ePhase_save;
								}
							}else{
								nSe1=1;
								nNew=4;
							}
						}else if((nKe[1]&0x40)!=0){
							if(CData.m_bMapSoftKey){
								nSe1=1;
								nNew=4;
							}else{
								if(save()){
									nSe1=1;
									m_nPhase=ePhase_save;
								}
							}
						}else if((nKe[1]&0x10)!=0){
							if(CData.m_nDir[0]==4){
								tX=(CData.m_nPosX[0]-1)&0x3F;
								tY=CData.m_nPosY[0];
							}else if(CData.m_nDir[0]==6){
								tX=(CData.m_nPosX[0]+1)&0x3F;
								tY=CData.m_nPosY[0];
							}else if(CData.m_nDir[0]==8){
								tX=CData.m_nPosX[0];
								tY=(CData.m_nPosY[0]-1)&0x3F;
							}else if(CData.m_nDir[0]==2){
								tX=CData.m_nPosX[0];
								tY=(CData.m_nPosY[0]+1)&0x3F;
							}
							if(tX!=-1){
								int nPrm=CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW1])==0?m_nEvtInfo[m_nEvt[tX][tY]][EXEC1]:CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW2])==0?m_nEvtInfo[m_nEvt[tX][tY]][EXEC2]:9;
								if(m_nEvt[tX][tY]!=0 && nPrm==0 && CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][SW])==0){
									setEvent(tX,tY);
								}
								tY=-1;
								tX=-1;
							}
						}
						if(tX!=-1){
							int tT;
							if(CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW1])==0){
								tT=m_nEvtInfo[m_nEvt[tX][tY]][PIC1];
							}else if(CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW2])==0){
								tT=m_nEvtInfo[m_nEvt[tX][tY]][PIC2];
							}else{
								tT=0;
							}
							if(m_nMap[tX][tY]>127 && m_nMap[tX][tY]<135 && (tT<23 || CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][SW])==1)){
								m_nMoveDir=CData.m_nDir[0];
							}
							if(m_nMap[tX][tY]<128 && (tT<23 || CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][SW])==1)){
								m_fTime=0;
								m_nPhase=ePhase_shipout;
							}
						}
						if(m_nMoveDir>0){
							m_fTime=0;
							m_nPhase=ePhase_move;
						}
					} break;
					// Flying: any direction moves with no terrain check. Action lands when the
					// tile below is under 128 and holds no event.
					case eST_fly:{
						if((nKe[0]&2)!=0){
							CData.m_nDir[0]=4;
							m_nMoveDir=4;
						}else if((nKe[0]&4)!=0){
							CData.m_nDir[0]=6;
							m_nMoveDir=6;
						}else if((nKe[0]&1)!=0){
							CData.m_nDir[0]=8;
							m_nMoveDir=8;
						}else if((nKe[0]&8)!=0){
							CData.m_nDir[0]=2;
							m_nMoveDir=2;
						}else if((nKe[1]&0x20)!=0){
							if(CData.m_bMapSoftKey){
								if((CRam.getLastSlot()>=0) && (save())){
									nSe1=1;
									m_nPhase=ePhase_save;
								}
							}else{
								nSe1=1;
								nNew=4;
							}
						}else if((nKe[1]&0x40)!=0){
							if(CData.m_bMapSoftKey){
								nSe1=1;
								nNew=4;
							}else{
								if(save()){
									nSe1=1;
									m_nPhase=ePhase_save;
								}
							}
						}else if(((nKe[1]&0x10)!=0) && (m_nMap[CData.m_nPosX[0]][CData.m_nPosY[0]]<128) && (m_nEvt[CData.m_nPosX[0]][CData.m_nPosY[0]]==0)){
							m_fTime=0;
							m_nPhase=ePhase_flydown;
						}
						if(m_nMoveDir>0){
							m_fTime=0;
							m_nPhase=ePhase_move;
						}
					} break;
					default:
						break;
				}
				// Not moving: walking frames 1 and 3 advance to 2 or 0, so standing sprites rest
				// on an even frame.
				if(m_nPhase!=ePhase_move){
					for(int i=0;i<3;i++){
						CData.m_fPAniTime[i]=0;
						if((CData.m_nPAni[i]==1) || (CData.m_nPAni[i]==3)){
							CData.m_nPAni[i]+=1;
							CData.m_nPAni[i]&=3;
						}
					}
					break;
				}
				// 移動開始時はそのままmoveへ続く
			case ePhase_move:{
				// On the first frame of a step, facing directions pass down the chain.
				if(m_nScroll==0){
					CData.m_nDir[2]=CData.m_nDir[1];
					CData.m_nDir[1]=m_nPreDir;
					m_nPreDir=m_nMoveDir;
				}
				if(CData.m_nState==eST_fly){
					m_fTime+=nSt;
					if(m_fTime>FLY_TIME){
						m_fTime=FLY_TIME;
					}
					// Scroll is elapsed/duration times 48; walking 512 of 1024 gives 24.
					m_nScroll=CMath.fx_mul(CMath.fx_div(m_fTime,FLY_TIME),48);
				}else{
					m_fTime+=nSt;
					if(m_fTime>(m_bDash?DASH_TIME:WALK_TIME)){
						m_fTime=m_bDash?DASH_TIME:WALK_TIME;
					}
					m_nScroll=CMath.fx_mul(CMath.fx_div(m_fTime,(m_bDash?DASH_TIME:WALK_TIME)),48);
					for(int i=0;i<3;i++){
						CData.m_fPAniTime[i]+=nSt;
						if(CData.m_fPAniTime[i]>(WALK_TIME>>1)){
							CData.m_fPAniTime[i]-=(WALK_TIME>>1);
							CData.m_nPAni[i]+=1;
							CData.m_nPAni[i]&=3;
						}
					}
				}
				// The buffer slides opposite to the step: moving left takes m_nScrX from -48
				// toward 0.
				if(m_nMoveDir==4){
					m_nScrX=m_nScroll-48;
				}else if(m_nMoveDir==6){
					m_nScrX=-48-m_nScroll;
				}else if(m_nMoveDir==8){
					m_nScrY=m_nScroll-48;
				}else if(m_nMoveDir==2){
					m_nScrY=-48-m_nScroll;
				}
				// A follower that is still turning is carried by its own direction. The world's
				// scroll carries every follower not moving the same way as the leader; the net
				// per-frame change is m_nScroll-m_nPreScroll.
				for(int i=1;i<3;i++){
					if(m_bMove[i]){
						if(CData.m_nDir[i]==4 && m_nMoveDir!=4){
							m_nPartyOffX[i]+=m_nPreScroll-m_nScroll;
						}else if(CData.m_nDir[i]==6 && m_nMoveDir!=6){
							m_nPartyOffX[i]+=m_nScroll-m_nPreScroll;
						}else if(CData.m_nDir[i]==8 && m_nMoveDir!=8){
							m_nPartyOffY[i]+=m_nPreScroll-m_nScroll;
						}else if(CData.m_nDir[i]==2 && m_nMoveDir!=2){
							m_nPartyOffY[i]+=m_nScroll-m_nPreScroll;
						}
					}
					if(m_nMoveDir==4){
						if(CData.m_nDir[i]!=4 || !m_bMove[i]){
							m_nPartyOffX[i]+=m_nScroll-m_nPreScroll;
						}
					}else if(m_nMoveDir==6){
						if(CData.m_nDir[i]!=6 || !m_bMove[i]){
							m_nPartyOffX[i]+=m_nPreScroll-m_nScroll;
						}
					}else if(m_nMoveDir==8){
						if(CData.m_nDir[i]!=8 || !m_bMove[i]){
							m_nPartyOffY[i]+=m_nScroll-m_nPreScroll;
						}
					}else if(m_nMoveDir==2){
						if(CData.m_nDir[i]!=2 || !m_bMove[i]){
							m_nPartyOffY[i]+=m_nPreScroll-m_nScroll;
						}
					}
					// Offsets are clamped to i tiles so a follower never drifts past its place in
					// the line.
					if(m_nPartyOffX[i]>i*48){
						m_nPartyOffX[i]=i*48;
					}else if(m_nPartyOffX[i]<i*-48){
						m_nPartyOffX[i]=i*-48;
					}
					if(m_nPartyOffY[i]>i*48){
						m_nPartyOffY[i]=i*48;
					}else if(m_nPartyOffY[i]<i*-48){
						m_nPartyOffY[i]=i*-48;
					}
				}
				m_nPreScroll=m_nScroll;
				// Step committed: the buffers are copied aside, redrawn shifted 48 pixels, and the
				// newly exposed column or row is painted from the map.
				if(m_nScroll>=48){
					m_gMap[2].drawColor(0x00000000,PorterDuff.Mode.CLEAR);
					m_gMap[3].drawColor(0x00000000,PorterDuff.Mode.CLEAR);
					m_gMap[2].drawBitmap(m_iMap[0],0,0,null);
					m_gMap[3].drawBitmap(m_iMap[1],0,0,null);
					m_gMap[0].drawColor(0x00000000,PorterDuff.Mode.CLEAR);
					m_gMap[1].drawColor(0x00000000,PorterDuff.Mode.CLEAR);
					if(m_nMoveDir==4){
						m_gMap[0].drawBitmap(m_iMap[2],48,0,null);
						m_gMap[1].drawBitmap(m_iMap[3],48,0,null);
						// The leader's position is not yet updated here, so the new left column is
						// PosX-9 at x 0. Right is PosX+9 at x 768, top PosY-7 at y 0, and bottom
						// PosY+7 at y 576.
						int n=(CData.m_nPosX[0]-9)&0x3F;
						for(int i=0;i<13;i++){
							int tY=(CData.m_nPosY[0]-6+i)&0x3F;
							CUtil.drawRegion(m_gMap[0],CData.chip(),m_nMap[n][tY]%16*48,m_nMap[n][tY]/16*48,48,48,0,0,i*48);
							CUtil.drawRegion(m_gMap[1],CData.chip(),(m_nMap[n][tY]+1)%16*48,(m_nMap[n][tY]+1)/16*48,48,48,0,0,i*48);
						}
					}else if(m_nMoveDir==6){
						m_gMap[0].drawBitmap(m_iMap[2],-48,0,null);
						m_gMap[1].drawBitmap(m_iMap[3],-48,0,null);
						int n=(CData.m_nPosX[0]+9)&0x3F;
						for(int i=0;i<13;i++){
							int tY=(CData.m_nPosY[0]-6+i)&0x3F;
							CUtil.drawRegion(m_gMap[0],CData.chip(),m_nMap[n][tY]%16*48,m_nMap[n][tY]/16*48,48,48,0,768,i*48);
							CUtil.drawRegion(m_gMap[1],CData.chip(),(m_nMap[n][tY]+1)%16*48,(m_nMap[n][tY]+1)/16*48,48,48,0,768,i*48);
						}
					}else if(m_nMoveDir==8){
						m_gMap[0].drawBitmap(m_iMap[2],0,48,null);
						m_gMap[1].drawBitmap(m_iMap[3],0,48,null);
						int n=(CData.m_nPosY[0]-7)&0x3F;
						for(int i=0;i<17;i++){
							int tX=(CData.m_nPosX[0]-8+i)&0x3F;
							CUtil.drawRegion(m_gMap[0],CData.chip(),m_nMap[tX][n]%16*48,m_nMap[tX][n]/16*48,48,48,0,i*48,0);
							CUtil.drawRegion(m_gMap[1],CData.chip(),(m_nMap[tX][n]+1)%16*48,(m_nMap[tX][n]+1)/16*48,48,48,0,i*48,0);
						}
					}else if(m_nMoveDir==2){
						m_gMap[0].drawBitmap(m_iMap[2],0,-48,null);
						m_gMap[1].drawBitmap(m_iMap[3],0,-48,null);
						int n=(CData.m_nPosY[0]+7)&0x3F;
						for(int i=0;i<17;i++){
							int tX=(CData.m_nPosX[0]-8+i)&0x3F;
							CUtil.drawRegion(m_gMap[0],CData.chip(),m_nMap[tX][n]%16*48,m_nMap[tX][n]/16*48,48,48,0,i*48,576);
							CUtil.drawRegion(m_gMap[1],CData.chip(),(m_nMap[tX][n]+1)%16*48,(m_nMap[tX][n]+1)/16*48,48,48,0,i*48,576);
						}
					}
					m_nScrX=-48;
					m_nScrY=-48;
					// Each follower takes the tile and trail flag of the member ahead.
					CData.m_nPosX[2]=CData.m_nPosX[1];
					CData.m_nPosX[1]=CData.m_nPosX[0];
					CData.m_nPosY[2]=CData.m_nPosY[1];
					CData.m_nPosY[1]=CData.m_nPosY[0];
					if(m_nMoveDir==4){
						CData.m_nPosX[0]-=1;
					}else if(m_nMoveDir==6){
						CData.m_nPosX[0]+=1;
					}else if(m_nMoveDir==8){
						CData.m_nPosY[0]-=1;
					}else if(m_nMoveDir==2){
						CData.m_nPosY[0]+=1;
					}
					CData.m_nPosX[0]&=0x3F;
					CData.m_nPosY[0]&=0x3F;
					m_bMove[2]=m_bMove[1];
					m_bMove[1]=m_bMove[0];
					CData.m_nPreDir=m_nMoveDir;
					m_nMoveDir=0;
					m_nScroll=0;
					m_nPreScroll=0;
					m_nPhase=ePhase_stand;
					// The encounter counter counts down once per step. A roll happens only at 0,
					// when not flying and when no event is running.
					if(CData.m_nEncount>0){
						CData.m_nEncount-=1;
					}
					if(m_bEncount && CData.m_nEncount==0 && CData.m_nState!=eST_fly && m_nEvtNo==0){
						boolean bFlg=false;
						int n=1;
						for(int i=0;i<3;i++){
							if(CData.m_nParty[i]!=0x7F){
								// Equipment of type 29 prevents the roll, and type 30 halves its
								// chance: rand%18 or rand%36 must be 0.
								if(CItem.type(CData.m_nEquip[CData.m_nParty[i]][2])==29)
									bFlg=true;
								if(CItem.type(CData.m_nEquip[CData.m_nParty[i]][2])==30)
									n=2;
							}
						}
						if(!bFlg && CMath.MT_rand()%(n*18)==0){
//							エンカウント
							int nArea=CData.m_nPosY[0]/16*4+CData.m_nPosX[0]/16;
							int i=0;
							// Tries up to 1025 random party numbers; when none is flagged for the
							// area, no battle starts.
							do{
								int nParty=CMath.MT_rand()%128;
								if(m_nEParty[nArea][nParty]==1){
									m_fTime=0;
									m_nPhase=ePhase_effect;
									m_nPhaseNext=ePhase_to_battle;
									m_nEftNo=2;
									CData.m_nEPNo=nParty;
									CData.m_nEPEx=0;
									break;
								}
								i++;
							}while(i<=1024);
						}
					}
					int tX=CData.m_nPosX[0];
					int tY=CData.m_nPosY[0];
					// Active type 1 events fire when stepped on, except while flying.
					int n=CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW1])==0?m_nEvtInfo[m_nEvt[tX][tY]][EXEC1]:CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW2])==0?m_nEvtInfo[m_nEvt[tX][tY]][EXEC2]:9;
					if((CData.m_nState!=eST_fly) && (m_nEvt[tX][tY]!=0) && (n==1) && (CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][SW])==0)){
						setEvent(tX,tY);
					}
					// Walking onto the parked ship starts boarding.
					if((CData.m_nMap==CData.m_nShip) && (CData.m_nPosX[0]==CData.m_nShipX) && (CData.m_nPosY[0]==CData.m_nShipY) && (CData.m_nState==eST_walk)){
						CData.m_nDir[2]=CData.m_nDir[1];
						CData.m_nDir[1]=m_nPreDir;
						m_nPreDir=m_nMoveDir;
						if(!m_bMove[1])
							m_bMove[1]=true;
						m_fTime=0;
						m_nPhase=ePhase_shipin;
					}
				}
			} break;
			// Boarding and airship take-off: each half of the time drives fs from 0 to 48. When fs
			// restarts in the second half, the trail shifts one tile so the followers close in,
			// sliding toward the leader.
			case ePhase_shipin:{
				m_fTime+=nSt;
				if(m_fTime>=SHIP_IN_TIME)
					m_fTime=SHIP_IN_TIME;
				int fs;
				if(m_fTime<(SHIP_IN_TIME>>1)){
					fs=CMath.fx2i(CMath.fx_mul(CMath.fx_div(m_fTime,SHIP_IN_TIME>>1),CMath.i2fx(48)));
				}else{
					fs=CMath.fx2i(CMath.fx_mul(CMath.fx_div(m_fTime-(SHIP_IN_TIME>>1),SHIP_IN_TIME>>1),CMath.i2fx(48)));
					if(m_nPreScroll>fs){
						m_nPartyOffX[1]=0;
						m_nPartyOffY[1]=0;
						m_nPartyOffX[2]=(m_nPartyOffX[2]/48)*48;
						m_nPartyOffY[2]=(m_nPartyOffY[2]/48)*48;
						m_nPreScroll=0;
						CData.m_nPosX[2]=CData.m_nPosX[1];
						CData.m_nPosX[1]=CData.m_nPosX[0];
						CData.m_nPosY[2]=CData.m_nPosY[1];
						CData.m_nPosY[1]=CData.m_nPosY[0];
						CData.m_nDir[2]=CData.m_nDir[1];
						CData.m_nDir[1]=CData.m_nDir[0];
						m_bMove[2]=m_bMove[1];
						m_bMove[1]=m_bMove[0];
					}
				}
				for(int i=1;i<3;i++){
					if(((m_nPartyOffX[i]!=0)||(m_nPartyOffY[i]!=0)) && m_bMove[i]){
						if(CData.m_nDir[i]==4){
							m_nPartyOffX[i]+=m_nPreScroll-fs;
						}else if(CData.m_nDir[i]==6){
							m_nPartyOffX[i]+=fs-m_nPreScroll;
						}else if(CData.m_nDir[i]==8){
							m_nPartyOffY[i]+=m_nPreScroll-fs;
						}else if(CData.m_nDir[i]==2){
							m_nPartyOffY[i]+=fs-m_nPreScroll;
						}
					}
				}
				m_nPreScroll=fs;
				// Finished: the party stacks on one tile, the state becomes ship and the ship BGM
				// is requested.
				if(m_fTime>=SHIP_IN_TIME){
					CData.m_nPosX[2]=CData.m_nPosX[1]=CData.m_nPosX[0];
					CData.m_nPosY[2]=CData.m_nPosY[1]=CData.m_nPosY[0];
					int nDir=CData.m_nDir[0];
					CData.m_nDir[1]=nDir;
					CData.m_nDir[2]=nDir;
					m_nPreDir=nDir;
					m_nPreScroll=0;
					nBgm1=CData.m_nShipBgm;
					CData.m_nState=eST_ship;
					m_fTime=0;
					m_nPhase=ePhase_stand;
				}
			} break;
			// Leaving the ship: the ship is parked on the current tile, the party stacks and takes
			// one walking step in the facing direction.
			case ePhase_shipout:{
				int nX=CData.m_nPosX[0];
				CData.m_nPosX[1]=nX;
				CData.m_nPosX[2]=nX;
				CData.m_nShipX=nX;
				int nY=CData.m_nPosY[0];
				CData.m_nPosY[1]=nY;
				CData.m_nPosY[2]=nY;
				CData.m_nShipY=nY;
				m_nMoveDir=CData.m_nDir[0];
				m_nPartyOffX[0]=0;
				m_nPartyOffX[1]=0;
				m_nPartyOffX[2]=0;
				m_nPartyOffY[0]=0;
				m_nPartyOffY[1]=0;
				m_nPartyOffY[2]=0;
				m_bMove[0]=true;
				m_bMove[1]=false;
				m_bMove[2]=false;
				nBgm1=CData.m_nMapBgm;
				CData.m_nState=eST_walk;
				m_fTime=0;
				m_nPhase=ePhase_move;
			} break;
			case ePhase_flyon:{
				m_fTime+=nSt;
				if(m_fTime>=FLY_IN_TIME)
					m_fTime=FLY_IN_TIME;
				int fs;
				if(m_fTime<(FLY_IN_TIME>>1)){
					fs=CMath.fx2i(CMath.fx_mul(CMath.fx_div(m_fTime,FLY_IN_TIME>>1),CMath.i2fx(48)));
				}else{
					fs=CMath.fx2i(CMath.fx_mul(CMath.fx_div(m_fTime-(FLY_IN_TIME>>1),FLY_IN_TIME>>1),CMath.i2fx(48)));
					if(m_nPreScroll>fs){
						m_nPartyOffX[1]=0;
						m_nPartyOffY[1]=0;
						m_nPartyOffX[2]=(m_nPartyOffX[2]/48)*48;
						m_nPartyOffY[2]=(m_nPartyOffY[2]/48)*48;
						m_nPreScroll=0;
						CData.m_nPosX[2]=CData.m_nPosX[1];
						CData.m_nPosX[1]=CData.m_nPosX[0];
						CData.m_nPosY[2]=CData.m_nPosY[1];
						CData.m_nPosY[1]=CData.m_nPosY[0];
						CData.m_nDir[2]=CData.m_nDir[1];
						CData.m_nDir[1]=CData.m_nDir[0];
						m_bMove[2]=m_bMove[1];
						m_bMove[1]=m_bMove[0];
					}
				}
				for(int i=1;i<3;i++){
					if(((m_nPartyOffX[i]!=0)||(m_nPartyOffY[i]!=0)) && m_bMove[i]){
						if(CData.m_nDir[i]==4){
							m_nPartyOffX[i]+=m_nPreScroll-fs;
						}else if(CData.m_nDir[i]==6){
							m_nPartyOffX[i]+=fs-m_nPreScroll;
						}else if(CData.m_nDir[i]==8){
							m_nPartyOffY[i]+=m_nPreScroll-fs;
						}else if(CData.m_nDir[i]==2){
							m_nPartyOffY[i]+=fs-m_nPreScroll;
						}
					}
				}
				m_nPreScroll=fs;
				if(m_fTime>=FLY_IN_TIME){
					CData.m_nPosX[2]=CData.m_nPosX[1]=CData.m_nPosX[0];
					CData.m_nPosY[2]=CData.m_nPosY[1]=CData.m_nPosY[0];
					int nDir=CData.m_nDir[0];
					CData.m_nDir[1]=nDir;
					CData.m_nDir[2]=nDir;
					m_nPreDir=nDir;
					m_nPreScroll=0;
					nBgm1=CData.m_nFlyBgm;
					CData.m_nState=eST_fly;
					m_fTime=0;
					m_nPhase=ePhase_flyup;
				}
			}break;
			// Take-off raises the player from 0 to -96 pixels over FLY_IN_TIME; landing reverses
			// this.
			case ePhase_flyup:{
				m_fTime+=nSt;
				if(m_fTime>FLY_IN_TIME)
					m_fTime=FLY_IN_TIME;
				CData.m_nFlyHigh=CMath.fx2i(CMath.fx_mul(CMath.fx_div(m_fTime,FLY_IN_TIME),CMath.i2fx(-96)));
				if(m_fTime>=FLY_IN_TIME){
					CData.m_nFlyHigh=-96;
					m_nPhase=ePhase_stand;
				}
			} break;
			case ePhase_flydown:{
				m_fTime+=nSt;
				if(m_fTime>FLY_IN_TIME)
					m_fTime=FLY_IN_TIME;
				CData.m_nFlyHigh=CMath.fx2i(CMath.fx_mul(CMath.fx_div(m_fTime,FLY_IN_TIME),CMath.i2fx(96)))-96;
				// Landed: sprites reload, the airship is parked here, the party stacks and the map
				// BGM is requested.
				if(m_fTime>=FLY_IN_TIME){
					loadChar();
					nBgm1=CData.m_nMapBgm;
					CData.m_nState=eST_walk;
					int nX=CData.m_nPosX[0];
					CData.m_nPosX[1]=nX;
					CData.m_nPosX[2]=nX;
					CData.m_nFlyX=nX;
					int nY=CData.m_nPosY[0];
					CData.m_nPosY[1]=nY;
					CData.m_nPosY[2]=nY;
					CData.m_nFlyY=nY;
					m_nPartyOffX[0]=0;
					m_nPartyOffX[1]=0;
					m_nPartyOffX[2]=0;
					m_nPartyOffY[0]=0;
					m_nPartyOffY[1]=0;
					m_nPartyOffY[2]=0;
					m_bMove[0]=true;
					m_bMove[1]=false;
					m_bMove[2]=false;
					CData.m_nFlyHigh=0;
					m_nPhase=ePhase_stand;
				}
			} break;
			case ePhase_event:{
				// Defaults to no mode or sound; readEvent overwrites whatever it requests.
				m_nMode=-1;
				m_nBgm=-1;
				m_nSe=-1;
				readEvent(nSt);
				nNew=m_nMode;
				nBgm1=m_nBgm;
				nSe1=m_nSe;
			} break;
			case ePhase_save:{
				if((nKe[1]&0x10)!=0){
					nSe1=1;
					m_bSaveExp=false;
					m_nPhase=ePhase_stand;
				}
			} break;
			case ePhase_key:{
				// Page done: the action key clears the name tab and window and continues the
				// script.
				if((nKe[1]&0x10)!=0){
					m_bName=false;
					m_bWindow=false;
					m_nPhase=ePhase_event;
				}
			} break;
			case ePhase_wait:{
				m_fTime-=nSt;
				if(m_fTime<=0){
					m_fTime=0;
					m_nPhase=ePhase_event;
				}
			} break;
			case ePhase_yesno:{
				// Up or down toggles the cursor. Action on "no" (1) jumps to the byte after the
				// 96,'n' marker's code byte.
				if((nKe[1]&1)!=0 || (nKe[1]&8)!=0){
					nSe1=3;
					m_nCur^=0x01;
				}else if((nKe[1]&0x10)!=0){
					if(m_nCur==1){
						m_nEvtOff=searchMsg(m_nEvtDat,"n",-1,m_nEvtOff);
						m_nEvtOff++;
					}
					nSe1=1;
					m_nPhase=ePhase_event;
				}
			} break;
			case ePhase_numlock:{
				if((nKe[1]&1)!=0){
					nSe1=3;
					m_nNum[m_nCur]-=1;
					if(m_nNum[m_nCur]<0){
						m_nNum[m_nCur]=9;
					}
				}else if((nKe[1]&8)!=0){
					nSe1=3;
					m_nNum[m_nCur]+=1;
					if(m_nNum[m_nCur]>9){
						m_nNum[m_nCur]=0;
					}
				}else if((nKe[1]&2)!=0){
					nSe1=3;
					m_nCur-=1;
					// &3 wraps the digit cursor, so -1 becomes 3 and 4 becomes 0.
					m_nCur= m_nCur&3;
				}else if((nKe[1]&4)!=0){
					nSe1=3;
					m_nCur+=1;
					m_nCur= m_nCur&3;
				}else if((nKe[1]&0x10)!=0){
					// Digits 1,2,0,5 form 1205. A mismatch jumps to the 96,'k' marker and steps
					// past its code and argument bytes.
					int n=m_nNum[0]*1000+m_nNum[1]*100+m_nNum[2]*10+m_nNum[3];
					if(CData.m_nNumLock[m_nNumLock]!=n){
						m_nEvtOff=searchMsg(m_nEvtDat,"k",-1,m_nEvtOff);
						m_nEvtOff++;
						m_nEvtOff++;
					}
					nSe1=1;
					m_nPhase=ePhase_event;
				}
			} break;
			case ePhase_to_battle:{
				// The script buffer is dropped on leaving; init reloads it when the map returns.
				m_nEvtDat=null;
				nNew=7;
			} break;
			case ePhase_to_shop:{
				m_nEvtDat=null;
				nNew=8;
			} break;
			case ePhase_to_sqshop:{
				m_nEvtDat=null;
				nNew=9;
			} break;
			default:
				break;
		}
		// Wandering events move only while the party stands or steps.
		if(m_nPhase>ePhase_init && m_nPhase<=ePhase_move){
			updateMoveEvent(nSt);
		}
//	表示ルーチン
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);

//	壁紙2表示
		if(CData.m_nBG2>0){
			CData.m_fBG2Time+=nSt;
			switch(CData.m_nBG2Type){
				case 0:{
					CData.m_nBG2X=0;
					CData.m_nBG2Y=0;
					if(CData.m_fBG2Time>BG2_TIME){
						CData.m_fBG2Time-=BG2_TIME;
					}
				} break;
				case 1:{
					if(CData.m_fBG2Time>BG2_TIME){
						CData.m_fBG2Time-=BG2_TIME;
						CData.m_nBG2X+=1;
						if(CData.m_nBG2X>=1440){
							CData.m_nBG2X-=1440;
						}
					}
				} break;
				default:
					break;
			}
			int nx=CData.m_nBG2X;
			int ny=CData.m_nBG2Y;
			// The scrolled image is painted in up to four pieces so its wrap seam stays continuous
			// across the 720 by 480 screen.
			CUtil.drawRegion(gc,CData.bg2(),1440-nx,960-ny,nx>720?720:nx,ny>480?480:ny,0,0,0);
			if(nx<720)
				CUtil.drawRegion(gc,CData.bg2(),0,960-ny,720-nx,ny>480?480:ny,0,nx,0);
			if(ny<480)
				CUtil.drawRegion(gc,CData.bg2(),1440-nx,0,nx>720?720:nx,480-ny,0,0,ny);
			if(nx<720 && ny<480)
				CUtil.drawRegion(gc,CData.bg2(),0,0,720-nx,480-ny,0,nx,ny);
		}

//	アニメーションマップ表示
		if(CData.m_bMapAni){
			// Animated maps alternate buffers 0 and 1 each MAPANI_TIME; otherwise only buffer 0 is
			// shown.
			m_fMapAniTime+=nSt;
			if(m_fMapAniTime>MAPANI_TIME){
				m_fMapAniTime-=MAPANI_TIME;
				m_nMapAni^=1;
			}
			gc.drawBitmap(m_iMap[m_nMapAni],m_nScrX,m_nScrY-24,null);
		}else{
			gc.drawBitmap(m_iMap[0],m_nScrX,m_nScrY-24,null);
		}

//	イベント表示（パーティの下）
		for(int j=-1;j<12;j++){
			for(int i=-1;i<16;i++){
				int tX=CData.m_nPosX[0]-7+i&0x3F;
				int tY=CData.m_nPosY[0]-5+j&0x3F;
				boolean bEvent=false;
				if(m_nEvtInfo[m_nEvt[tX][tY]][SQ]==0x7F){
					bEvent=true;
				}else if(CData.m_nSQ[m_nEvtInfo[m_nEvt[tX][tY]][SQ]]==1){
					bEvent=true;
				}
				boolean bParty=true;
				int nPt=m_nEvtInfo[m_nEvt[tX][tY]][PARTY];
				if(nPt!=0x7F){
					for(int k=0;k<3;k++){
						if(CData.m_nParty[k]!=0x7F){
							if(nPt==CData.m_nParty[k]){
								bParty=false;
							}
							if(CData.m_nMate[nPt]==0){
								bParty=false;
							}
						}
					}
				}
				int m;
				if(CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW1])==0){
					m=m_nEvtInfo[m_nEvt[tX][tY]][PIC1];
				}else if(CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW2])==0){
					m=m_nEvtInfo[m_nEvt[tX][tY]][PIC2];
				}else{
					m=0;
				}
				if((m_nEvt[tX][tY]!=0) && (CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][SW])==0) && (m>18) && bEvent && bParty){
					int nSx=0;
					int nSy=0;
					if(m_nMoveDir==4){
						nSx=m_nScroll;
					}else if(m_nMoveDir==6){
						nSx=-m_nScroll;
					}else if(m_nMoveDir==8){
						nSy=m_nScroll;
					}else if(m_nMoveDir==2){
						nSy=-m_nScroll;
					}
					// Pictures above 73 advance their walk frame each WALK_TIME>>1; 64 to 73 use
					// the directional sheet without advancing. 35 to 63 sit 12 pixels higher on
					// sheet 0, and 19 to 34 sit on the grid.
					if(m>73){
						m_nEvtInfo[m_nEvt[tX][tY]][ATIME]+=nSt;
						if(m_nEvtInfo[m_nEvt[tX][tY]][ATIME]>WALK_TIME>>1){
							m_nEvtInfo[m_nEvt[tX][tY]][ATIME]-=WALK_TIME>>1;
							m_nEvtInfo[m_nEvt[tX][tY]][ANI]+=1;
							m_nEvtInfo[m_nEvt[tX][tY]][ANI]&=3;
						}
						// Sheet column is (DIR/2-1)*4+ANI: DIR 6, ANI 1 gives column 9, x 432.
						int nx=((m_nEvtInfo[m_nEvt[tX][tY]][DIR]/2-1)*4+m_nEvtInfo[m_nEvt[tX][tY]][ANI])*48;
						CUtil.drawRegion(gc,CData.chr(1),nx,(m-64)*48,48,48,0,i*48+nSx,nSy-24+(j*48-12));
					}else if(m>63){
						int nx=((m_nEvtInfo[m_nEvt[tX][tY]][DIR]/2-1)*4+m_nEvtInfo[m_nEvt[tX][tY]][ANI])*48;
						CUtil.drawRegion(gc,CData.chr(1),nx,(m-64)*48,48,48,0,i*48+nSx,nSy-24+(j*48-12));
					}else if(m>34){
						CUtil.drawRegion(gc,CData.chr(0),(m%8)*48,(m/8)*48,48,48,0,i*48+nSx,j*48-12+(nSy-24));
					}else{
						CUtil.drawRegion(gc,CData.chr(0),(m%8)*48,(m/8)*48,48,48,0,i*48+nSx,j*48+(nSy-24));
					}
				}
			}
		}

//	player
		switch(CData.m_nState){
			case eST_invisible:
			case eST_walk:{
				if(CData.m_nMap==CData.m_nShip){
					// Screen-relative tile that wraps across map edges: ship x 62 with leader x 2
					// gives (62+5)&63=3, minus 7 is -4. Only -7 to 7 and -5 to 5 are drawn.
					int tX=(CData.m_nShipX+(7-CData.m_nPosX[0])&0x3F)-7;
					int tY=(CData.m_nShipY+(5-CData.m_nPosY[0])&0x3F)-5;
					if(tX>-8 && tX<8 && tY>-6 && tY<6){
						int nSx=0;
						int nSy=0;
						if(m_nMoveDir==4){
							nSx=m_nScroll;
						}else if(m_nMoveDir==6){
							nSx=-m_nScroll;
						}else if(m_nMoveDir==8){
							nSy=m_nScroll;
						}else if(m_nMoveDir==2){
							nSy=-m_nScroll;
						}
						CUtil.drawRegion(gc,CData.chr(1),48,0,48,48,0,tX*48+336+nSx,tY*48+204+nSy);
					}
				}
				if(CData.m_nMap==CData.m_nFly){
					int tX=(CData.m_nFlyX+(7-CData.m_nPosX[0])&0x3F)-7;
					int tY=(CData.m_nFlyY+(5-CData.m_nPosY[0])&0x3F)-5;
					if(tX>-8 && tX<8 && tY>-6 && tY<6){
						int nSx=0;
						int nSy=0;
						if(m_nMoveDir==4){
							nSx=m_nScroll;
						}else if(m_nMoveDir==6){
							nSx=-m_nScroll;
						}else if(m_nMoveDir==8){
							nSy=m_nScroll;
						}else if(m_nMoveDir==2){
							nSy=-m_nScroll;
						}
						CUtil.drawRegion(gc,CData.chr(0),96,0,48,48,0,tX*48+336+nSx,tY*48+204+nSy);
					}
				}
				if(CData.m_nState==eST_walk){
					// Members are drawn from slot 2 down to 0 so the leader ends on top.
					for(int k=2;k>=0;k--){
						if(CData.m_nParty[k]!=0x7F){
							int n=CData.m_nChr[CData.m_nParty[k]];
							if(n!=0x7F){
								if(n>63){
									int nx=((CData.m_nDir[k]/2-1)*4+CData.m_nPAni[k])*48;
									CUtil.drawRegion(gc,CData.chr(1),nx,(n-64)*48,48,48,0,m_nPartyOffX[k]+336,m_nPartyOffY[k]+204);
								}else{
									CUtil.drawRegion(gc,CData.chr(0),(n%8)*48,(n/8)*48,48,48,0,m_nPartyOffX[k]+336,m_nPartyOffY[k]+204);
								}
							}
						}
					}
				}
			} break;
			case eST_ship:{
				if(CData.m_nMap==CData.m_nFly){
					int tX=(CData.m_nFlyX+(7-CData.m_nPosX[0])&0x3F)-7;
					int tY=(CData.m_nFlyY+(5-CData.m_nPosY[0])&0x3F)-5;
					if(tX>-8 && tX<8 && tY>-6 && tY<6){
						int nSx=0;
						int nSy=0;
						if(m_nMoveDir==4){
							nSx=m_nScroll;
						}else if(m_nMoveDir==6){
							nSx=-m_nScroll;
						}else if(m_nMoveDir==8){
							nSy=m_nScroll;
						}else if(m_nMoveDir==2){
							nSy=-m_nScroll;
						}
						gc.drawBitmap(CData.chr(IFLY),tX*48+336+nSx,tY*48+204+nSy,null);
					}
				}
				// Player image slot: DIR 2, 4, 6 or 8 minus 2 gives 0, 2, 4 or 6, plus the m_nStep
				// toggle.
				gc.drawBitmap(CData.chr(CData.m_nDir[0]-2+IPLAYER0+m_nStep),336,204,null);
			} break;
			case eST_fly:{
				if(CData.m_nMap==CData.m_nShip){
					int tX=(CData.m_nShipX+(7-CData.m_nPosX[0])&0x3F)-7;
					int tY=(CData.m_nShipY+(5-CData.m_nPosY[0])&0x3F)-5;
					if(tX>-8 && tX<8 && tY>-6 && tY<6){
						int nSx=0;
						int nSy=0;
						if(m_nMoveDir==4){
							nSx=m_nScroll;
						}else if(m_nMoveDir==6){
							nSx=-m_nScroll;
						}else if(m_nMoveDir==8){
							nSy=m_nScroll;
						}else if(m_nMoveDir==2){
							nSy=-m_nScroll;
						}
						CUtil.drawRegion(gc,CData.chr(1),48,0,48,48,0,tX*48+336+nSx,tY*48+204+nSy);
					}
				}
				// The airship sits at y 216 while the player rides m_nFlyHigh above 204.
				gc.drawBitmap(CData.chr(IFLY),336,216,null);
				gc.drawBitmap(CData.chr(CData.m_nDir[0]-2+IPLAYER0+m_nStep),336,CData.m_nFlyHigh+204,null);
			} break;
			default:
				break;
		}

//	イベント表示（パーティの上）
		for(int j=-1;j<12;j++){
			// Events drawn over the party: pictures below 19. When both switches are set, the
			// default of 19 keeps the tile hidden.
			for(int i=-1;i<16;i++){
				int tX=CData.m_nPosX[0]-7+i&0x3F;
				int tY=CData.m_nPosY[0]-5+j&0x3F;
				boolean bEvent=false;
				if(m_nEvtInfo[m_nEvt[tX][tY]][SQ]==0x7F){
					bEvent=true;
				}else if(CData.m_nSQ[m_nEvtInfo[m_nEvt[tX][tY]][SQ]]==1){
					bEvent=true;
				}
				boolean bParty=true;
				int nPt=m_nEvtInfo[m_nEvt[tX][tY]][PARTY];
				if(nPt!=0x7F){
					for(int k=0;k<3;k++){
						if(CData.m_nParty[k]!=0x7F){
							if(nPt==CData.m_nParty[k]){
								bParty=false;
							}
							if(CData.m_nMate[nPt]==0){
								bParty=false;
							}
						}
					}
				}
				int m;
				if(CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW1])==0){
					m=m_nEvtInfo[m_nEvt[tX][tY]][PIC1];
				}else if(CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][PSW2])==0){
					m=m_nEvtInfo[m_nEvt[tX][tY]][PIC2];
				}else{
					m=19;
				}
				if((m_nEvt[tX][tY]!=0) && (CData.getSw(m_nEvtInfo[m_nEvt[tX][tY]][SW])==0) && (m<19) && bEvent && bParty){
					int nSx=0;
					int nSy=0;
					if(m_nMoveDir==4){
						nSx=m_nScroll;
					}else if(m_nMoveDir==6){
						nSx=-m_nScroll;
					}else if(m_nMoveDir==8){
						nSy=m_nScroll;
					}else if(m_nMoveDir==2){
						nSy=-m_nScroll;
					}
					CUtil.drawRegion(gc,CData.chr(0),(m%8)*48,(m/8)*48,48,48,0,i*48+nSx,j*48+(nSy-24));
				}
			}
		}

//	アニメーション(ＳＴＯＰ中）
		if(m_bAni){
			m_fAniTime+=nSt;
			if(m_fAniTime>ANI_TIME){
				m_fAniTime=ANI_TIME;
			}
			// fx_div gives the fixed-point ratio and fx2i its integer part, so 2500 gives frame 2.
			int n=CMath.fx2i(CMath.fx_div(m_fAniTime,ANI_ONE_TIME));
			int nFrame=n>3?3:n;
			CUtil.drawRegion(gc,CData.chr(1),nFrame*48,(m_nAniChr-64)*48,48,48,0,m_nAniX,m_nAniY);
			if(m_fAniTime>=ANI_TIME){
				m_bAni=false;
			}
		}

//	壁紙１表示
		if(CData.m_nBG1>0){
			// BG1 type 0 stays fixed. Type 1 cycles four offsets (0,0), (360,0), (0,240) and
			// (360,240). Type 2 scrolls diagonally 1 pixel per BG1_TIME with wrapping.
			CData.m_fBG1Time+=nSt;
			switch(CData.m_nBG1Type){
				case 0:{
					CData.m_nBG1X=0;
					CData.m_nBG1Y=0;
					if(CData.m_fBG1Time>BG1_TIME){
						CData.m_fBG1Time-=BG1_TIME;
					}
				} break;
				case 1:{
					if(CData.m_fBG1Time>BG1_TIME){
						CData.m_fBG1Time-=BG1_TIME;
						CData.m_nBG1Count+=1;
						CData.m_nBG1Count&=3;
						CData.m_nBG1X=(CData.m_nBG1Count&1)*360;
						CData.m_nBG1Y=CData.m_nBG1Count/2*240;
					}
				} break;
				case 2:{
					if(CData.m_fBG1Time>BG1_TIME){
						CData.m_fBG1Time-=BG1_TIME;
						CData.m_nBG1X+=1;
						if(CData.m_nBG1X>=720){
							CData.m_nBG1X-=720;
						}
						CData.m_nBG1Y+=1;
						if(CData.m_nBG1Y>=480){
							CData.m_nBG1Y-=480;
						}
					}
				} break;
				default:
					break;
			}
			int nx=CData.m_nBG1X;
			int ny=CData.m_nBG1Y;
			if(CData.m_nBG1Type==2){
				CUtil.drawRegion(gc,CData.bg1(),720-nx,480-ny,nx>720?720:nx,ny>480?480:ny,0,0,0);
				if(nx<720){
					CUtil.drawRegion(gc,CData.bg1(),0,480-ny,720-nx,ny>480?480:ny,0,nx,0);
				}
				if(ny<480){
					CUtil.drawRegion(gc,CData.bg1(),720-nx,0,nx>720?720:nx,480-ny,0,0,ny);
				}
				if(nx<720 && ny<480){
					CUtil.drawRegion(gc,CData.bg1(),0,0,720-nx,480-ny,0,nx,ny);
				}
			}else{
				CUtil.drawRegion(gc,CData.bg1(),nx,ny,720,480,3,0,0);
			}
		}

		if(m_nPhase==ePhase_to_battle){
			// While leaving for battle, the finished frame is copied into CData.m_gBG.
			CData.m_gBG.drawBitmap(Rps05SurfaceView.m_iScr,0,0,null);
		}
		if(m_bEvtChr){
			gc.drawBitmap(m_iEvent,m_nEvtChrX,m_nEvtChrY,null);
		}
		if(m_bMsg)
			gc.drawBitmap(m_iMsg,m_nSpMsgX,m_nSpMsgY,null);
		if(m_bFace)
			gc.drawBitmap(CData.face(m_nFace),0,352,null);
		if(m_bSaveExp)
			gc.drawBitmap(m_iExplain,0,224,null);
		if(m_nPhase==ePhase_effect){
			// Effects: 0 fades to black, 1 fades in from black, 2 grows a circle after SE 32 on
			// its first frame, 3 and 4 do the same fades with near-white, 5 shakes, 9 switches at
			// once, and others wait 2048.
			switch(m_nEftNo){
			case 0:
			{
				m_fTime+=nSt;
				if(m_fTime>2048){
					m_bEvtChr=false;
					m_fTime=2048;
					m_nPhase=m_nPhaseNext;
				}
				// Alpha is eased progress times 255 plus a half for rounding, so full progress
				// gives 255.
				int n=CMath.fx2i(CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime,2048)),CMath.i2fx(0xFF))+CMath.FX32_HALF);
				CUtil.m_pPaint.setARGB(n,0,0,0);
				gc.drawRect(0,0,720,480,CUtil.m_pPaint);
			} break;
			case 1:
			{
				m_fTime+=nSt;
				if(m_fTime>2048){
					m_bEvtChr=false;
					m_fTime=2048;
					m_nPhase=m_nPhaseNext;
				}
				int n=0xFF-CMath.fx2i(CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime,2048)),CMath.i2fx(0xFF))+CMath.FX32_HALF);
				CUtil.m_pPaint.setARGB(n,0,0,0);
				gc.drawRect(0,0,720,480,CUtil.m_pPaint);
			} break;
			case 2:
			{
				if(m_fTime==0)
					nSe1=32;
				m_fTime+=nSt;
				if(m_fTime>2048){
					m_fTime=2048;
					m_nPhase=m_nPhaseNext;
				}
				CUtil.m_pPaint.setColor(CConst.COLOR[14]);
				gc.drawCircle(360,240,CMath.fx2i(CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime,2048)),CMath.i2fx(720))),CUtil.m_pPaint);
			} break;
			case 3:
			{
				m_fTime+=nSt;
				if(m_fTime>2048){
					m_bEvtChr=false;
					m_fTime=2048;
					m_nPhase=m_nPhaseNext;
				}
				int n=CMath.fx2i(CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime,2048)),CMath.i2fx(0xFF))+CMath.FX32_HALF);
				CUtil.m_pPaint.setARGB(n,248,248,248);
				gc.drawRect(0,0,720,480,CUtil.m_pPaint);
			} break;
			case 4:
			{
				m_fTime+=nSt;
				if(m_fTime>2048){
					m_bEvtChr=false;
					m_fTime=2048;
					m_nPhase=m_nPhaseNext;
				}
				int n=0xFF-CMath.fx2i(CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime,2048)),CMath.i2fx(0xFF))+CMath.FX32_HALF);
				CUtil.m_pPaint.setARGB(n,248,248,248);
				gc.drawRect(0,0,720,480,CUtil.m_pPaint);
			} break;
			case 5:
			{
				// Shake moves the screen horizontally by a random -3 to 4 pixels for 8192 time
				// units, then resets to 0.
				CData.m_nScrOffX=(CMath.MT_rand()&7)-3;
				m_fTime+=nSt;
				if(m_fTime>8192){
					CData.m_nScrOffX=0;
					m_fTime=0;
					m_nPhase=m_nPhaseNext;
				}
			} break;
			case 9:
			{
				m_nPhase=m_nPhaseNext;
			} break;
			default:
				m_fTime+=nSt;
				if(m_fTime>2048){
					m_fTime=2048;
					m_nPhase=m_nPhaseNext;
				}
				break;
			}
		}else if(m_nPhase==ePhase_save){
			CUtil.updatePress(gc,552,228,nSt);
		}else if(m_nPhase==ePhase_key){
			CUtil.updatePress(gc,CData.m_nSOX+448,448,nSt);
		}else if(m_nPhase==ePhase_yesno){
			CUtil.window(gc,CData.m_nSOX+368,272,112,80,6);
			CUtil.m_pPaint.setColor(CConst.COLOR[8]);
			gc.drawRect(CData.m_nSOX+368,m_nCur*32+282,CData.m_nSOX+368+112,m_nCur*32+282+28,CUtil.m_pPaint);
			CUtil.mes(gc,CConst.MSG[0x05],CData.m_nSOX+400,284,m_nCur==0?3:2,24,1);
			CUtil.mes(gc,CConst.MSG[0x06],CData.m_nSOX+400,316,m_nCur==1?3:2,24,1);
			CUtil.updateCursor(gc,CData.m_nSOX+368,m_nCur*32+284,nSt);
		}else if(m_nPhase==ePhase_numlock){
			CUtil.window(gc,CData.m_nSOX+172,188,136,104,6);
			CUtil.window(gc,CData.m_nSOX+188+m_nCur*24,188,32,104,8);
			gc.drawBitmap(CData.icon(24),CData.m_nSOX+192+m_nCur*24,196,null);
			gc.drawBitmap(CData.icon(25),CData.m_nSOX+192+m_nCur*24,268,null);
			for(int i=0;i<4;i++){
				CUtil.num(gc,m_nNum[i],CData.m_nSOX+196+i*24,228);
			}
		}else if(m_nPhase==ePhase_to_battle){
			CUtil.m_pPaint.setColor(CConst.COLOR[14]);
			gc.drawRect(0,0,720,480,CUtil.m_pPaint);
		}
		// This frame's sound requests become what bgm() and se() report.
		m_nBgm=nBgm1;
		m_nSe=nSe1;
		return nNew;
	}
}
