/*
 * Runs the whole game on one SurfaceView: a worker thread started in surfaceCreated loops frame by
 * frame, asks the object for the current mode (logo, title, map, battle and so on) to update and
 * draw into the fixed 720x480 bitmap m_iScr, then scales that bitmap onto the screen. Each update
 * returns the next mode number or -1, and chg_loop_mode drops the old mode object and builds the
 * new one. Key and touch handlers write button bits into m_nPad[0], which the loop turns into held
 * and newly pressed states. Almost all state is static and shared between the UI thread and the
 * game thread.
 */
package com.valdeza.Rps05;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.android.vending.licensing.LicenseCheckerCallback;

public class Rps05SurfaceView extends SurfaceView implements SurfaceHolder.Callback , Runnable  {

	private static CUi m_pUi;
	public static CSound m_pSound;
	private static CUtil m_pUtil;
	private static CMath m_pMath;
	private static Canvas m_gMain;
	private static Canvas m_gScr;
	private static Canvas m_gTB;
	private SurfaceHolder m_pSH;
	/**
	 * Volatile because the game thread polls it each frame while the UI thread clears it in
	 * surfaceDestroyed to stop the loop.
	 */
	private static volatile Thread m_pTH;
	/**
	 * Every mode draws into this 720x480 offscreen image; doDraw stretches it by m_nScale into
	 * m_rDst.
	 */
	public static Bitmap m_iScr;
	private static Bitmap m_iTB;
	private static Rect m_rDst;
	private static Rect m_rTB;
	private static Rect m_rShake;
	/**
	 * SX/SY are the drawing area after setScreenSize swaps axes for portrait; SYS_SX/SYS_SY keep
	 * the raw display width and height.
	 */
	public static int SX;
	public static int SY;
	public static int SYS_SX;
	public static int SYS_SY;
	/**
	 * Index 0 holds the bits currently down, index 1 the bits newly pressed this frame, index 2
	 * the bits that were down on the previous frame.
	 */
	public static int[] m_nPad=new int[3];
	private static CItem m_pItem;
	private static CSkill m_pSkill;
	private static CQuest m_pQuest;
	private static CQuestSub m_pSQ;
	private static CGameOver m_pGameOver;
	private static CData m_pData;
	private static CRam m_pRam;
	private static CFile m_pFile;
	private static int m_nMode;
	private static int m_nPhase;
	private static CTitle m_pTitle;
	private static CMap m_pMap;
	private static CMenu m_pMenu;
	private static CParty m_pParty;
	private static CBattle m_pBattle;
	private static CShop m_pShop;
	private static CShopSub m_pShopSub;
	private static CName m_pName;
	private static CEnding m_pEnding;
	private static int m_nFPS;
	private static int m_nFPSFrame;
	private static long m_nFPSLast;
	/**
	 * Top-left corner of the scaled game image on screen, set by setScreenSize.
	 */
	private static int OFFX,OFFY;
	private static int m_nModeLast;
	/**
	 * Only indices 0 and 1 are filled, by the logo screen.
	 */
	private static Bitmap img[]=new Bitmap[4];
	
	/**
	 * Index 0 to 5 match the licence error cases in doDraw; index 6 is a prefix joined with the
	 * raw error value.
	 */
	private final String[] s_err={"インストールされていません",
		/*1*/"IDが一致しません",
		/*2*/"マーケットで管理されていません",
		/*3*/"処理が完了していません",
		/*4*/"キーが無効です",
		/*5*/"権限が設定されていません",
		/*6*/"エラー内容："};
	
	/**
	 * The order matters: m_pData and m_pUi must exist and be initialised before setScreenSize,
	 * which writes m_pData.m_nScale and m_pUi.m_nWallY and calls m_pUi.makeFrame, and the saved
	 * data in m_pRam is loaded before the rest reads it.
	 */
	public Rps05SurfaceView(Context context) {

		super(context);
		setFocusable(true);
		requestFocus();
		m_pSH = getHolder();
		m_pSH.addCallback(this);
		m_pSH.setFixedSize(getWidth(), getHeight());
		
		Display dsp=((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		SX = SYS_SX = dsp.getWidth();
		SY = SYS_SY = dsp.getHeight();
		Log.d("[VER]",""+Build.VERSION.SDK_INT);
		Log.d("[OK]","SX:"+SX+" SY:"+SY);
		m_gMain=new Canvas();
		m_iScr=Bitmap.createBitmap(720,480,android.graphics.Bitmap.Config.ARGB_8888);
		m_gScr=new Canvas(m_iScr);
		m_iTB=Bitmap.createBitmap(72,48,android.graphics.Bitmap.Config.RGB_565);
		m_gTB=new Canvas(m_iTB);
		m_pMath=new CMath();
		m_pSound= new CSound();
		m_pUtil=new CUtil();
		m_pUi=new CUi();
		m_pData=new CData();
		m_pItem=new CItem();
		m_pSkill=new CSkill();
		m_pQuest=new CQuest();
		m_pSQ=new CQuestSub();
		m_pRam=new CRam();
		m_pRam.init();
		m_pRam.load();
		m_pUtil.init(getResources().getAssets(),context);
		m_pUi.init();
		m_pUi.addCommand(4, 0);
		m_pSound.init(context);
		m_pData.init();
		setScreenSize();
		m_pUi.setKeyLayout();
		m_nPad[0]=m_nPad[1]=m_nPad[2]=0;
		m_nMode=0;
		m_nPhase=0;
	}
	
	/**
	 * Clears the reference to the previous mode's object first, then builds and initialises the
	 * object for the new mode and sets soft commands 5 and 6 for it; mode 1 also re-runs
	 * m_pData.init, and mode 7 loads its music before playing it.
	 */
	private void chg_loop_mode(int mode){
		m_nModeLast=m_nMode;
		m_nMode=mode;
		switch(m_nModeLast){
		case 1:m_pTitle=null;break;
		case 2:m_pFile=null;break;
		case 3:
			m_pMap=null;
			break;
		case 4:
			m_pMenu=null;
			break;
		case 7:
			m_pBattle=null;
			break;
		case 8:
			m_pShop=null;
			break;
		case 9:
			m_pShopSub=null;
			break;
		case 10:
			m_pName=null;
			break;
		case 11:
			m_pParty=null;
			break;
		case 12:
			m_pEnding=null;
			break;
		case 13:
			m_pGameOver=null;
			break;
		}
		switch(m_nMode){
		case 1:
			m_pData.init();
			m_pTitle=new CTitle();
			m_pTitle.init();
			m_pUi.removeCommand(5);
			m_pUi.removeCommand(6);
			break;
		case 2:
			m_pFile=new CFile();
			m_pFile.init();
			break;
		case 3:
			m_pMap=new CMap();
			m_pMap.init();
			// The m_bMapSoftKey setting swaps which of commands 5 and 6 gets argument 4 and which
			// gets 3; the one that would get 4 is removed instead when m_pRam.getLastSlot() is
			// negative.
			if(m_pData.m_bMapSoftKey){
				if(m_pRam.getLastSlot()>=0) m_pUi.addCommand(5, 4);
				else m_pUi.removeCommand(5);
				m_pUi.addCommand(6, 3);
			}
			else{
				m_pUi.addCommand(5, 3);
				if(m_pRam.getLastSlot()>=0) m_pUi.addCommand(6, 4);
				else m_pUi.removeCommand(6);
			}
			break;
		case 4:
			m_pMenu=new CMenu();
			m_pMenu.init();
			m_pUi.removeCommand(6);
			m_pUi.addCommand(5,1);
			break;
		case 7:
			m_pBattle=new CBattle();
			m_pBattle.init();
			m_pSound.loadBgm(m_pBattle.bgm());
			m_pSound.playBgm(m_pBattle.bgm(),true);
			m_pUi.addCommand(5,1);
			m_pUi.addCommand(6,5);
			break;
		case 8:
			m_pShop=new CShop();
			m_pShop.init();
			m_pUi.removeCommand(6);
			m_pUi.addCommand(5,1);
			break;
		case 9:
			m_pShopSub=new CShopSub();
			m_pShopSub.init();
			m_pUi.removeCommand(6);
			m_pUi.addCommand(5,1);
			break;
		case 10:
			m_pName=new CName();
			m_pName.init();
			m_pUi.addCommand(5,1);
			m_pUi.addCommand(6,2);
			break;
		case 11:
			m_pParty=new CParty();
			m_pParty.init();
			m_pUi.removeCommand(6);
			m_pUi.addCommand(5,1);
			break;
		case 12:
			m_pEnding=new CEnding();
			m_pEnding.init();
			break;
		case 13:
			m_pGameOver=new CGameOver();
			m_pGameOver.init();
			break;
		}
	}
	
	/**
	 * lockCanvas returns null when no surface is available, so that frame is skipped without
	 * drawing.
	 */
	private void doDraw(){
		m_gMain=m_pSH.lockCanvas();
		if(m_gMain != null){
			m_pUtil.m_pPaint.setColor(CConst.COLOR[0]);
			m_gMain.drawBitmap(m_pUi.m_iFrame,0,0,m_pUtil.m_pPaint);
			// mode 99: license error screen
			if(m_nMode != 99){
				// Bitmap filtering and anti-aliasing are on only in fit mode, where the image is
				// scaled to a non-integer size.
				m_pUtil.m_pPaint.setFilterBitmap(m_pData.m_bFit);
				m_pUtil.m_pPaint.setAntiAlias(m_pData.m_bFit);
				if(m_pData.m_nScrOffX!=0){
					// While m_nScrOffX is nonzero the image is drawn into a rectangle shifted
					// horizontally by that amount, sized 720 by 480 times m_nScale, instead of
					// into m_rDst.
					m_rShake=new Rect(OFFX+m_pData.m_nScrOffX,OFFY,OFFX+m_pData.m_nScrOffX+720*m_pData.m_nScale,OFFY+480*m_pData.m_nScale);
					m_gMain.drawBitmap(m_iScr, null,m_rShake, m_pUtil.m_pPaint);
				}
				else m_gMain.drawBitmap(m_iScr, null,m_rDst, m_pUtil.m_pPaint);
				m_pUtil.m_pPaint.setAntiAlias(true);
				if(m_pData.m_bTB)m_gMain.drawBitmap(m_iTB, null, m_rTB, m_pUtil.m_pPaint);
				m_pUi.renderKey(m_gMain,m_nPad[0]);
				if(m_pData.m_bFPS){
					CUtil.mes(m_gMain, m_nFPS+"fps", 16, 16,1,24,1);
				}
			}
			else{
				m_pUtil.m_pPaint.setColor(CConst.COLOR[0]);
				m_gMain.drawRect(0,0,SX,SY, m_pUtil.m_pPaint);
				m_gMain.drawBitmap(m_pUi.m_iFrame,0,0,m_pUtil.m_pPaint);
				m_pUtil.letter(m_gMain,CConst.CMSG[Rps05.m_nCode], 32, 32+m_pUtil.m_nFontOff,1,24);
				// Code 3 shows the licence check error reason below the message; the case labels
				// are constants of the error enum held in Rps05.m_nErr, and any other value is
				// printed after s_err[6].
				if(Rps05.m_nCode==3){
					switch(Rps05.m_nErr){
					case INVALID_PACKAGE_NAME:  // アプリがインストールされてない
						m_pUtil.letter(m_gMain,s_err[0],32,160+m_pUtil.m_nFontOff,1,24);break;
					case NON_MATCHING_UID:      // 間違ったアプリからのアクセス
						m_pUtil.letter(m_gMain,s_err[1],32,160+m_pUtil.m_nFontOff,1,24);break;
					case NOT_MARKET_MANAGED:    // マーケットからインストールされていない
						m_pUtil.letter(m_gMain,s_err[2],32,160+m_pUtil.m_nFontOff,1,24);break;
					case CHECK_IN_PROGRESS:     // リクエスト処理中に繰り返しリクエストを送った
						m_pUtil.letter(m_gMain,s_err[3],32,160+m_pUtil.m_nFontOff,1,24);break;
					case INVALID_PUBLIC_KEY:    // 無効な公開鍵
						m_pUtil.letter(m_gMain,s_err[4],32,160+m_pUtil.m_nFontOff,1,24);break;
					case MISSING_PERMISSION:    // アプリの権限が不足または設定されてない
						m_pUtil.letter(m_gMain,s_err[5],32,160+m_pUtil.m_nFontOff,1,24);break;
					default:m_pUtil.letter(m_gMain, s_err[6]+Rps05.m_nErr,32,160+m_pUtil.m_nFontOff,1,24);break;
					}
				}
				else if(Rps05.m_nCode != 2){
					m_pUtil.m_pPaint.setColor(CConst.COLOR[16]);
					m_pUtil.m_pPaint.setTextSize(24);
					// Tiles the text in 16 columns 120 px apart and 32 rows 24 px apart, covering
					// 1920 by 768 px, then draws the message again on top.
					for(int y=0;y<32;y++){
						for(int x=0;x<16;x++){
							m_gMain.drawText("すぐにけせ", x*120, y*24 +m_pUtil.m_nFontOff, m_pUtil.m_pPaint );
						}
					}
					m_pUtil.letter(m_gMain,CConst.CMSG[Rps05.m_nCode], 32, 32+m_pUtil.m_nFontOff,1,24);
				}
			}
			m_pSH.unlockCanvasAndPost(m_gMain);
		}
	}
	
	/**
	 * Called once per frame while the mode is 0; m_nPhase counts frames from 0 to 50 and selected
	 * phases run one initialisation step each, so loading is spread over frames while the
	 * percentage shown is m_nPhase*2.
	 */
	private int logo(int nTime,int[] nPad,Canvas g){
		try{
			switch(m_nPhase){
			case 0:
				// Only on API levels 11 to 13 is the window size re-read, and the layout rebuilt
				// if the width or height differs from the display size taken in the constructor.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
						Build.VERSION.SDK_INT < 14){//ICS未満のみ
					if(SYS_SX != Rps05.getSX(Rps05.m_pWindow)){
						SYS_SX = Rps05.getSX(Rps05.m_pWindow);
						setScreenSize();
						m_pUi.setKeyLayout();
					}
					if(SYS_SY != Rps05.getSY(Rps05.m_pWindow)){
						SYS_SY = Rps05.getSY(Rps05.m_pWindow);
						setScreenSize();
						m_pUi.setKeyLayout();
					}
				}
				img[0]=CUtil.createImage("l.png", 0);
				img[1]=CUtil.createImage("l1.png", 1);
				break;
			case 5:
				Rps05.m_pLC.checkAccess(Rps05.m_pLCC);
				break;
			case 10:
				m_pMath.init();
				break;
			case 20:
				m_pData.initGraphics();
				break;
			case 25:
				m_pItem.init();
				break;
			case 30:
				m_pSkill.init();
				break;
			case 35:
				m_pData.initChar();
				break;
			case 40:
				m_pQuest.init();
				break;
			case 45:
				m_pSQ.init();
				break;
			}
		}catch (Exception le){
		}
		int ix=0,iy=0;
		// The low two bits of m_nPhase cycle the source offset through (0,0), (360,0), (0,240) and
		// (360,240), each with its own paint alpha.
		if((m_nPhase&3)==0){ix=0;iy=0;m_pUtil.m_pPaint.setColor(0xffffffff);}
		else if((m_nPhase&3)==1){ix=360;iy=0;m_pUtil.m_pPaint.setColor(0xddffffff);}
		else if((m_nPhase&3)==2){ix=0;iy=240;m_pUtil.m_pPaint.setColor(0xeeffffff);}
		else if((m_nPhase&3)==3){ix=360;iy=240;m_pUtil.m_pPaint.setColor(0xccffffff);}

		m_pUtil.drawRegion(m_gScr,img[1], ix, iy, 720, 480, 3, 0, 0);
		m_gScr.drawBitmap(img[0], 240, 220,m_pUtil.m_pPaint);
		CUtil.mes(g, (m_nPhase*2)+"%", 378, 276,2,24,2);


		m_nPhase++;
		// Past phase 49 the counter stays at 50; while Rps05.m_nCode is 0 the method keeps
		// returning -1, so the logo stays on screen.
		if(m_nPhase>=50){
			m_nPhase=50;
			// Once a code is set, the checker is released; if allowAccessEx() holds, code becomes
			// 4 and mode 99 shows the error screen, code 1 goes to the title, and any other code
			// goes to 99.
			if(Rps05.m_nCode != 0){
				Rps05.m_pLCC=null;
				Rps05.m_pLC.onDestroy();
				Rps05.m_pLC=null;
				if(Rps05.m_pSmp.allowAccessEx()){
					Rps05.m_nCode=4;
					return 99;
				}else if(Rps05.m_nCode==1)return 1;
				else if(Rps05.m_nCode != 0)return 99;
			}
		}
		return -1;
	}
	
	/**
	 * Picks an integer scale from how many whole 720x480 images fit across (mx) and down (my),
	 * centres the result, and sets m_rDst, m_nWallY and the m_rTB corner rectangle from it. For
	 * example a 1920x1080 landscape display gives mx=my=2, so scale 2; without fit
	 * OFFX=(1920-1440)/2=240 and OFFY=(1080-960)/2=60, giving m_rDst (240,60,1680,1020).
	 */
	public static void setScreenSize(){
		int mx,my;
		int sx, sy;
		boolean bVert=Rps05.m_pActivity.isPortrait();
		SX=SYS_SX;SY=SYS_SY;
		// In portrait the width and height are swapped before any sizing.
		if(bVert){SY=SYS_SX;SX=SYS_SY;}
		mx=SX/720;
		my=SY/480;
		if(mx!=0&&my!=0){
			// When more images fit across than down, the smaller count sets the scale; in fit mode
			// the destination is SY wide and SY tall, centred horizontally.
			if(mx>my){
				sx=my;if(sx<=0)sx=1;
				m_pData.m_nScale=sx;
				if(m_pData.m_bFit){
					OFFX=SX-SY;OFFX=OFFX>>1;
					OFFY=0;
					m_rDst=new Rect(OFFX,OFFY,OFFX+SY,OFFY+SY);
					m_pUi.m_nWallY=OFFY+SY;
				}
				else{
					OFFX = SX-720*sx;
					OFFX=OFFX>>1;
					OFFY = 0;
					if(!bVert)OFFY=(SY-480*sx)>>1;
					m_rDst=new Rect(OFFX,OFFY,OFFX+sx*720,OFFY+sx*480);
					m_pUi.m_nWallY=OFFY+480*sx;
				}
			}else if(mx<my){
				sy=mx;if(sy<=0)sy=1;
				m_pData.m_nScale=sy;
				if(m_pData.m_bFit){
					OFFX = 0;
					OFFY = 0;
					if(!bVert)OFFY=(SY-SX)>>1;
					m_rDst=new Rect(OFFX,OFFY,SX+OFFX,SX+OFFY);
					m_pUi.m_nWallY=OFFY+SX;
				}
				else{
					OFFX = SX-720*sy;
					OFFX=OFFX>>1;
					
					OFFY = 0;
					if(!bVert)OFFY=(SY-480*sy)>>1;
					m_rDst=new Rect(OFFX,OFFY,OFFX+sy*720,OFFY+sy*480);
					m_pUi.m_nWallY=OFFY+480*sy;
				}
			}else{
				sx=mx;if(sx<=0)sx=1;
				sy=my;if(sy<=0)sy=1;
				if(bVert){
					m_pData.m_nScale=sx;
					if(m_pData.m_bFit){
						OFFX = 0;
						OFFY = 0;
						m_rDst=new Rect(OFFX,OFFY,SX+OFFX,SX+OFFY);
						m_pUi.m_nWallY=OFFY+SX;
					}
					else{
						OFFX = SX-720*sx;
						OFFX=OFFX>>1;
						OFFY = 0;
						m_rDst=new Rect(OFFX,OFFY,OFFX+sx*720,OFFY+sx*480);
						m_pUi.m_nWallY=OFFY+480*sx;
					}
				}
				else{
					m_pData.m_nScale=sy;
					if(m_pData.m_bFit){
						// Fit mode in landscape with equal counts uses a 3:2 area of full height:
						// for 1920x1080, tx=540*3=1620, OFFX=150, giving (150,0,1770,1080).
						int tx=(SY>>1)*3;
						OFFX=SX-tx;OFFX=OFFX>>1;
						OFFY=0;
						m_rDst=new Rect(OFFX,OFFY,OFFX+tx,OFFY+SY);
						m_pUi.m_nWallY=OFFY+SY;
					}
					else{
						OFFX = SX-720*sy;
						OFFX=OFFX>>1;
						
						OFFY = 0;
						if(!bVert)OFFY=(SY-480*sy)>>1;
						m_rDst=new Rect(OFFX,OFFY,OFFX+sy*720,OFFY+sy*480);
						m_pUi.m_nWallY=OFFY+480*sy;
					}
				}
			}
		}else{
			// When the display is smaller than 720 or 480 in either axis, fit mode is forced on
			// with scale 1; a 480x320 landscape display gives tx=480 and m_rDst (0,0,480,320).
			m_pData.m_bFit=true;
			m_pData.m_nScale=1;
			if(SX>SY){
				int tx=(SY>>1)*3;
				OFFX=SX-tx;OFFX=OFFX>>1;
				OFFY=0;
				m_rDst=new Rect(OFFX,OFFY,OFFX+tx,OFFY+SY);
				m_pUi.m_nWallY=OFFY+SY;
			}else{
				OFFX = 0;
				OFFY = 0;
				if(!bVert)OFFY=(SY-SX)>>1;
				m_rDst=new Rect(OFFX,OFFY,OFFX+SX,OFFY+SX);
				m_pUi.m_nWallY=OFFY+SX;
			}
		}
		// m_rTB sits in the bottom-right corner in portrait and the top-right corner in landscape,
		// sized 72x48 times the scale.
		if(bVert)m_rTB=new Rect(SX-m_pData.m_nScale*72,SY-m_pData.m_nScale*48,SX,SY);
		else m_rTB=new Rect(SX-m_pData.m_nScale*72,0,SX,m_pData.m_nScale*48);
		m_pUi.makeFrame();
		m_pData.set(CData.D_FIT,(m_pData.m_bFit)?1:0);
	}
	/**
	 * Bits are 1 up, 2 left, 4 right, 8 down, 0x10, 0x20 and 0x40 for the three buttons; each key
	 * ORs its bit in so several keys can be held together, and the event is also passed to the
	 * activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT)
			m_nPad[0]|=2;
		else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
			m_nPad[0]|=4;
		if(keyCode==KeyEvent.KEYCODE_DPAD_UP)
			m_nPad[0]|=1;
		else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN)
			m_nPad[0]|=8;
		if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_Z  || keyCode==KeyEvent.KEYCODE_BUTTON_A)
			m_nPad[0]|=0x10;
		else if(keyCode==KeyEvent.KEYCODE_SOFT_LEFT || keyCode==KeyEvent.KEYCODE_X || keyCode==KeyEvent.KEYCODE_BUTTON_B)
			m_nPad[0]|=0x20;
		else if(keyCode==KeyEvent.KEYCODE_SOFT_RIGHT || keyCode==KeyEvent.KEYCODE_C || keyCode==KeyEvent.KEYCODE_BUTTON_C)
			m_nPad[0]|=0x40;
		Rps05.m_pActivity.onKeyDown(keyCode, msg);
		return true;
	}
	/**
	 * Clears the same bits onKeyDown sets; unlike onKeyDown it does not pass the event on.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT)
			m_nPad[0]&=(~2);
		else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
			m_nPad[0]&=(~4);
		if(keyCode==KeyEvent.KEYCODE_DPAD_UP)
			m_nPad[0]&=(~1);
		else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN)
			m_nPad[0]&=(~8);
		if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_Z   || keyCode==KeyEvent.KEYCODE_BUTTON_A)
			m_nPad[0]&=(~0x10);
		else if(keyCode==KeyEvent.KEYCODE_SOFT_LEFT || keyCode==KeyEvent.KEYCODE_X || keyCode==KeyEvent.KEYCODE_BUTTON_B)
			m_nPad[0]&=(~0x20);
		else if(keyCode==KeyEvent.KEYCODE_SOFT_RIGHT || keyCode==KeyEvent.KEYCODE_C || keyCode==KeyEvent.KEYCODE_BUTTON_C)
			m_nPad[0]&=(~0x40);
		return true;
	}
	public boolean onTouchEvent(MotionEvent event){
		// Replaces all of m_nPad[0] with the touch layout result, so a touch event overrides any
		// held key bits.
		m_nPad[0]=m_pUi.checkKey(event);
		return true;
	}
	/**
	 * The frame loop keeps running until surfaceDestroyed sets m_pTH to null.
	 */
	public void run(){
		long st;
		m_nFPSLast=System.currentTimeMillis();
		while(m_pTH != null){
			st=System.currentTimeMillis();
			if(m_pData.m_bFPS){
				m_nFPSFrame++;
				// Once more than 1000 ms have passed, the frame count since the last update
				// becomes m_nFPS and counting restarts.
				if(st-m_nFPSLast>1000){
					m_nFPSLast=st;
					m_nFPS=m_nFPSFrame;
					m_nFPSFrame=0;
				}
			}
			int next_mode=-1,bgm=-1,se=-1;
			// A bit counts as newly pressed only if it is down now and was up last frame: held
			// 0x10 then 0x11 gives m_nPad[1]=0x01.
			m_nPad[1]=m_nPad[0]&(~m_nPad[2]);
			m_nPad[2]=m_nPad[0];
			switch(m_nMode){
			case 0:next_mode=logo(m_pData.FTIME,m_nPad,m_gScr);break;
			case 1:
				next_mode=m_pTitle.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pTitle.bgm();
				se=m_pTitle.se();
				break;
			case 2:
				next_mode=m_pFile.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pFile.bgm();
				se=m_pFile.se();
				break;
			case 3:
				next_mode=m_pMap.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pMap.bgm();
				se=m_pMap.se();
				break;
			case 4:
				next_mode=m_pMenu.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pMenu.bgm();
				se=m_pMenu.se();
				break;
			case 7:
				next_mode=m_pBattle.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pBattle.bgm();
				se=m_pBattle.se();
				break;
			case 8:
				next_mode=m_pShop.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pShop.bgm();
				se=m_pShop.se();
				break;
			case 9:
				next_mode=m_pShopSub.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pShopSub.bgm();
				se=m_pShopSub.se();
				break;
			case 10:
				next_mode=m_pName.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pName.bgm();
				se=m_pName.se();
				break;
			case 11:
				next_mode=m_pParty.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pParty.bgm();
				se=m_pParty.se();
				break;
			case 12:
				next_mode=m_pEnding.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pEnding.bgm();
				se=m_pEnding.se();
				break;
			case 13:
				next_mode=m_pGameOver.update(m_pData.FTIME,m_nPad,m_gScr);
				bgm=m_pGameOver.bgm();
				se=m_pGameOver.se();
				break;
			}
			if(m_pData.m_bTB)m_pUi.updateTB(m_gTB, m_pData.FTIME);
			// Drawing comes before the mode change, so the frame that returned a new mode is still
			// shown from the old mode's output.
			doDraw();
			if(bgm>=0)m_pSound.playBgm(bgm,true);
			if(se>0)m_pSound.playSe(se);
			if(next_mode>=0) chg_loop_mode(next_mode);
			// If the frame took at least SYNC ms the thread only yields; otherwise it spins until
			// SYNC ms have passed since the frame began.
			if(System.currentTimeMillis()-st>=m_pData.SYNC)Thread.yield();
			else while(System.currentTimeMillis()-st<m_pData.SYNC){}
		}
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}
	/**
	 * A new game thread starts every time the surface is created; the loop carries on from the
	 * current mode and phase.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		m_pTH = new Thread(this);
		m_pTH.start();
		setFocusable(true);
		requestFocus();
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		Thread th = m_pTH;
		m_pTH = null;
		// The surface may go only once the game thread has left its last frame.
		try { if (th != null) th.join(); } catch (InterruptedException e) {}
	}

}
