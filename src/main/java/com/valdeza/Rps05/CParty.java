/*
 * Runs the party-formation screen as a per-frame state machine: update moves m_nPhase from a
 * slide-in animation, through choosing a party slot and then a member for it, to a slide-out, and
 * then returns 3. Five off-screen bitmaps (menu, explanation, party, member list, status) are
 * redrawn by the make* methods only when the selection changes. Each frame, renderBase or the
 * slide code draws them onto the screen. All state is static and shared, so the constructor must
 * allocate the bitmaps before init, and init must run before update. Edits go straight into
 * CData.m_nParty, where 127 marks an empty slot.
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class CParty{
	/**
	 * Length of the slide-in and slide-out animations in CMath fixed-point time; m_fTime is
	 * clamped to it, and reaching it ends the phase.
	 */
	private final static int MOVE_TIME =    1024;//移动时间

	/**
	 * Phases are compared with > and advanced with ++, so their numeric order must follow the
	 * screen flow.
	 */
	private final static int ePhase_init  = 0;//初期化
	private final static int ePhase_in    = 1;//画面进入
	private final static int ePhase_party = 2;//队伍选择
	private final static int ePhase_member= 3;//队员选择
	private final static int ePhase_out   = 4;//画面推出
	private final static int ePhase_exit  = 5;//退出
	
	private static Bitmap m_iParty       ;//队伍图像
	private static Canvas m_gParty       ;
	private static Bitmap m_iMember      ;//队员图像
	private static Canvas m_gMember      ;
	private static Bitmap m_iState       ;//状态图像
	private static Canvas m_gState       ;
	private static Bitmap m_iMenu        ;//菜单名图像
	private static Canvas m_gMenu        ;
	private static Bitmap m_iExplain     ;//解释文章图像
	private static Canvas m_gExplain     ;
	
	/**
	 * Indexed by member cursor position 0..4 (room for 8): true when that character may be placed
	 * in the current slot, rebuilt by setMember.
	 */
	private static boolean[] m_bMember = new boolean[8];
	/**
	 * Bit i of CData.m_nPNChr, copied out by init; a set flag makes OK on a slot holding character
	 * i show MSG_PARTY[3] instead of opening member selection.
	 */
	private static boolean[] m_bPNChr  = new boolean[8];
	private static int    m_nPhase;//阶段
	private static int    m_fTime;//时间(移动)
	/**
	 * The span one panel takes to slide across, and the delay between the starts of successive
	 * panels; both are set in the init phase.
	 */
	private static int    m_fOneTime;//时间(一个画面移动)
	private static int    m_fNextTime;//时间(下一个画面移动)
	private static int    m_nCur;//光标
	private static int    m_nCurMem;//光标(队员)
	
	/**
	 * Music request read through bgm(); update always resets it to -1.
	 */
	private static int    m_nBgm;
	/**
	 * Sound effect chosen in the last update: 1 on confirm, 2 on cancel or refusal, 3 on cursor
	 * move, -1 for none.
	 */
	private static int    m_nSe;
	
	/**
	 * Allocates the backing bitmaps and a Canvas over each; the make* methods draw into these
	 * canvases, so this must run before init.
	 */
	public CParty(){
		m_iParty = Bitmap.createBitmap(480, 112, Bitmap.Config.RGB_565);
		m_gParty = new Canvas(m_iParty);
		m_iMember = Bitmap.createBitmap(480, 112, Bitmap.Config.RGB_565);
		m_gMember = new Canvas(m_iMember);
		m_iState = Bitmap.createBitmap(480, 128, Bitmap.Config.RGB_565);
		m_gState = new Canvas(m_iState);
		m_iMenu = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
		m_gMenu = new Canvas(m_iMenu);
		m_iExplain = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
		m_gExplain = new Canvas(m_iExplain);
		
		return;
	}

	public int bgm(){
		return m_nBgm;
	}
	
	/**
	 * Resets the screen for a fresh visit: reads the locked-character bits, recomputes
	 * availability (before makeMember, which draws from m_bMember), redraws every panel with the
	 * slot cursor on 0 and no member highlight, and puts the phase back to init.
	 */
	public void init(){
		int i;
		int n;
		
		///入れ替え不可キャラ
		n = CData.m_nPNChr;
		for(i=0;i < 8;i++){
			// Example: m_nPNChr = 5 (binary 101) sets flags 0 and 2 and clears the rest.
			m_bPNChr[i] = (((n >> i) & 0x01) == 1)? true : false;
		}
		
		//加入メンバー設定
		setMember();
		///メニュー画像
		makeMenu();
		///解説画像
		makeExplain("");
		///パーティー画像
		makeParty(0);
		///メンバー画像
		makeMember(-1);
		///ステータス画像
		makeState(0);
		
		m_nPhase = ePhase_init;
		m_nCur = 0;
		m_nCurMem = 0;
		m_nBgm = -1;
		m_nSe = -1;
		
		return;
	}
	
	public int se(){
		return m_nSe;
	}
	
	/**
	 * Called once per frame with elapsed fixed-point time, a key array whose element 1 carries
	 * this frame's presses as bit flags, and the target canvas; returns -1 while active and 3 once
	 * the exit phase is reached, and stores the chosen sound in m_nSe.
	 */
	public int update(int fTime,int[] nKey,Canvas gc){
		int    i;
		int    n;
		int nRet;
		int nSe;
		int fTime1;
		int fTime2;
		
		nRet = -1;
		nSe  = -1;
		
		// From the party phase on, the resting panels are composited first so the cursor drawn
		// afterwards lies on top; the slide phases paint their own frames.
		if(m_nPhase > ePhase_in){
			//背景
			renderBase(gc);
		}
		
		switch(m_nPhase){
		case ePhase_init://初期化
			//一個物件の移動時間
			m_fOneTime = CMath.fx_div(MOVE_TIME,CMath.fx_mul(CMath.i2fx(2), MOVE_TIME) + 4096);
			m_fNextTime = CMath.fx_mul(m_fOneTime,MOVE_TIME);
			//時間
			m_fTime = 0;

			// No break: init falls through so the very first frame already draws the slide-in.
			m_nPhase++;
		case ePhase_in://画面進入
			//時間
			m_fTime += fTime;
			if(m_fTime > MOVE_TIME)m_fTime = MOVE_TIME;
			//背景
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			gc.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
			//移動量
			n = CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime,MOVE_TIME)),CMath.i2fx(32));
			//説明
			gc.drawBitmap(m_iExplain, 0, 480 - CMath.fx2i(n + CMath.FX32_HALF), null);
			//メニュー
			gc.drawBitmap(m_iMenu,0,CMath.fx2i(n - CMath.i2fx(32) + CMath.FX32_HALF),null);
			for(i=0;i < 3;i++){
				//時間
				fTime1 = CMath.fx_mul(m_fNextTime,CMath.i2fx(i));
				// Progress of panel i is clamped to 0..FX32_ONE, so panels not yet started stay
				// off screen and finished ones stay put.
				fTime2 = CMath.MATH_CLAMP(CMath.fx_div(m_fTime-fTime1,m_fOneTime), 0, CMath.FX32_ONE);
				//移動量
				n = CMath.fx2i(CMath.i2fx(600) - CMath.fx_mul(fTime2,CMath.i2fx(600)) + CMath.FX32_HALF);
				if(i == 0){//パーティー
					gc.drawBitmap(m_iParty, CData.m_nSOX+n, 48, null);
				}
				else if(i == 1){//メンバー
					gc.drawBitmap(m_iMember, CData.m_nSOX+n, 176, null);
				}
				else{//ステータス
					gc.drawBitmap(m_iState, CData.m_nSOX+n, 304, null);
				}
			}
			
			//移動時間終了
			if(m_fTime >= MOVE_TIME){
				//初期化
				m_nCur = 0;
				m_fTime = 0;
				m_nPhase++;
			}
			break;
		case ePhase_party://メイン
			//カーソル
			CUtil.updateCursor(gc,CData.m_nSOX+m_nCur*64+120, 96, fTime);
			//カーソル移動
			if((nKey[1] & 0x02) != 0){
				// Bit 0x02 steps the slot cursor back, wrapping from 0 to 2; the cursor sits at
				// m_nSOX + m_nCur*64 + 120, e.g. slot 2 at m_nSOX+248, and the party and status
				// panels are redrawn for the new slot.
				nSe = 3;
				if(--m_nCur < 0)
					m_nCur = 2;
				makeParty(m_nCur);
				makeExplain("");
				makeState(CData.m_nParty[m_nCur]);
			}
			else if((nKey[1] & 0x04) != 0){
				nSe = 3;
				if(++m_nCur > 2)
					m_nCur = 0;
				makeParty(m_nCur);
				makeExplain("");
				makeState(CData.m_nParty[m_nCur]);
			}
			else if((nKey[1] & 0x20) != 0){//キャンセル
				makeExplain("");
				nSe = 2;
				m_nPhase = ePhase_out;
			}
			else if((nKey[1] & 0x10) != 0){//OK
				// OK opens member selection for an empty slot (127) or an unlocked character; a
				// locked one shows a message and plays sound 2 instead.
				int nMem = CData.m_nParty[m_nCur];
				if(nMem == 127){
					m_nCurMem = 0;
					makeMember(m_nCurMem);
					// The status panel starts blank until the member cursor moves.
					makeState(127);
					nSe = 1;
					m_nPhase++;
				}
				else if(m_bPNChr[nMem] == false){
					m_nCurMem = 0;
					makeMember(m_nCurMem);
					makeState(127);
					nSe = 1;
					m_nPhase++;
				}
				else{
					makeExplain(CConst.MSG_PARTY[3]);
					nSe = 2;
				}
			}
			break;
		case ePhase_member://メンバー選択
			//カーソル
			CUtil.updateCursor(gc,CData.m_nSOX+m_nCurMem*64+56, 224, fTime);
			//カーソル移動
			if((nKey[1] & 0x02) != 0){
				// The member cursor covers positions 0..4 and wraps; status shows that character
				// only if m_bMember marks it available, otherwise blank.
				nSe = 3;
				if(--m_nCurMem < 0)
					m_nCurMem = 4;
				makeMember(m_nCurMem);
				makeState(m_bMember[m_nCurMem]? m_nCurMem : 127);
			}
			else if((nKey[1] & 0x04) != 0){
				nSe = 3;
				if(++m_nCurMem > 4)
					m_nCurMem = 0;
				makeMember(m_nCurMem);
				makeState(m_bMember[m_nCurMem]? m_nCurMem : 127);
			}
			else if((nKey[1] & 0x20) != 0){//キャンセル
				// Cancel drops the member highlight and returns to slot selection without touching
				// CData.m_nParty.
				nSe = 2;
				makeMember(-1);
				makeState(CData.m_nParty[m_nCur]);
				m_nPhase = ePhase_party;
			}
			else if((nKey[1] & 0x10) != 0){//OK
				if(m_nCurMem == 0){//外す
					//未設定
					nSe = 1;
					// Position 0 empties the slot; emptying slot 1 while slot 2 is filled shifts
					// slot 2 down, e.g. {1,2,4} becomes {1,4,127}.
					CData.m_nParty[m_nCur] = 127;
					if((m_nCur == 1)&&(CData.m_nParty[2] != 127)){
						CData.m_nParty[1] = CData.m_nParty[2];
						CData.m_nParty[2] = 127;
					}
					//加入メンバー設定
					setMember();
					// Availability is recomputed first so the member panel reflects the freed or
					// placed character.
					makeParty(m_nCur);
					makeMember(-1);
					makeState(CData.m_nParty[m_nCur]);
					m_nPhase = ePhase_party;
				}
				else if(m_bMember[m_nCurMem] == true){//設定
					nSe = 1;
					CData.m_nParty[m_nCur] = m_nCurMem;
					// Placing into slot 2 while slot 1 is empty moves the choice into slot 1;
					// m_nCur stays 2, so the status then shows slot 2, now 127, as blank.
					if((m_nCur == 2)&&(CData.m_nParty[1] == 127)){
						CData.m_nParty[1] = CData.m_nParty[2];
						CData.m_nParty[2] = 127;
					}
					//加入メンバー設定
					setMember();
					makeParty(m_nCur);
					makeMember(-1);
					makeState(CData.m_nParty[m_nCur]);
					m_nPhase = ePhase_party;
				}
				else{
					// A position whose character is absent or already in the party is refused with
					// sound 2.
					nSe = 2;
				}
			}

			break;
		case ePhase_out://画面退出
			//背景
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			gc.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
			//時間
			m_fTime += fTime;
			if(m_fTime > MOVE_TIME)m_fTime = MOVE_TIME;
			//移動量
			n = CMath.fx_mul(CMath.fx_ease(CMath.fx_div(m_fTime,MOVE_TIME)),CMath.i2fx(-32));
			//説明
			gc.drawBitmap(m_iExplain,0,448 - CMath.fx2i(n + CMath.FX32_HALF),null);
			//メニュー
			gc.drawBitmap(m_iMenu,0,CMath.fx2i(n + CMath.FX32_HALF),null);
			for(i=0;i < 3;i++){
				//時間
				fTime1 = CMath.fx_mul(m_fNextTime,CMath.i2fx(i));
				fTime2 = CMath.MATH_CLAMP(CMath.fx_div(m_fTime-fTime1,m_fOneTime), 0, CMath.FX32_ONE);
				//移動量
				n = CMath.fx2i(CMath.fx_mul(fTime2,CMath.i2fx(-600)) + CMath.FX32_HALF);
				if(i == 0){//パーティー
					gc.drawBitmap(m_iParty, CData.m_nSOX+n, 48, null);
				}
				else if(i == 1){//メンバー
					gc.drawBitmap(m_iMember, CData.m_nSOX+n, 176, null);
				}
				else{//ステータス
					gc.drawBitmap(m_iState, CData.m_nSOX+n, 304, null);
				}
			}
			//移動時間終了
			if(m_fTime >= MOVE_TIME){
				//初期化
				m_fTime = 0;
				m_nPhase++;
			}
			break;
		case ePhase_exit://退出
			//背景
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			gc.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
			// Stays in this phase, returning 3 every frame, until init is called again.
			nRet = 3;
			break;
		default:break;
		}
			
		m_nBgm = -1;
		m_nSe  = nSe;
		
		return nRet;
	}

	//背景画像を作る
	private void renderBase(Canvas c){
		//背景画像
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		// Draws everything at rest: menu at the top, explanation at y 448, and the three panels
		// stacked at y 48, 176 and 304, shifted by CData.m_nSOX.
		c.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
		///メニュー画像
		c.drawBitmap(m_iMenu, 0, 0, null);
		///説明画像
		c.drawBitmap(m_iExplain,0,448, null);
		///パーティー画像
		c.drawBitmap(m_iParty, CData.m_nSOX, 48, null);
		//メンバー画像
		c.drawBitmap(m_iMember, CData.m_nSOX, 176, null);
		//ステータス画像
		c.drawBitmap(m_iState, CData.m_nSOX, 304, null);
		return;
	}
	
	//説明画像制作
	private void makeExplain(String szText){
		//ウィンドウ準備
		CUtil.windowex(m_gExplain,0,0,3);
		//説明表示
		if(szText != "")	CUtil.mes(m_gExplain, szText, CData.m_nSOX+8, 4, 3, 24, 1);
	}

	//メンバー画像制作
	private void makeMember(int current){
		//窓クリア
		m_gMember.drawColor(0, PorterDuff.Mode.CLEAR);//Color.TRANSPARENT
		//ウィンドウ準備
		CUtil.window(m_gMember,0,0,720,112,6);
		//カーソル表示
		if(current >= 0){
			// Highlight box at x = current*64+80, e.g. position 3 at 272; -1 draws none.
			CUtil.window(m_gMember,current*64+80,32,64,64,8);
		}
		//ウィンドウ準備
		CUtil.windowex(m_gMember,0,0,1);
		//メンバー表示
		CUtil.mes(m_gMember, CConst.MSG_PARTY[2], 8, 4, 3, 24, 1);
		CUtil.mes(m_gMember, CConst.MSG_PARTY[4], 76, 56, 3, 24, 1);
		for(int i=0;i < 5;i++){
			if(m_bMember[i] == true){
				// Icon i comes from row i*48+96 of the character sheet and sits at x = i*64+88, 8
				// px inside its highlight box.
				CUtil.drawRegion(m_gMember, CData.chr(1),0,i*48+96,48,48,0,i*64+88,40);
			}
		}
		return;
	}
	
	//メニュー画像制作
	private void makeMenu(){
		CUtil.windowex(m_gMenu,0,0,3);
		CUtil.mes(m_gMenu, CConst.MSG_PARTY[0], CData.m_nSOX+8, 4, 3, 24, 1);
	}
	
	//パーティー画像制作
	private void makeParty(int current){
		//窓クリア
		m_gParty.drawColor(0, PorterDuff.Mode.CLEAR);//Color.TRANSPARENT
		//ウィンドウ準備
		CUtil.window(m_gParty,0,0,720,112,6);
		//カーソル表示
		if(current >= 0){
			// Slot highlight at x = current*64+144; icons at i*64+152 take sheet row
			// m_nParty[i]*48+96, so the sheet is indexed by character id.
			CUtil.window(m_gParty,current*64+144,32,64,64,8);
		}
		//ウィンドウ準備
		CUtil.windowex(m_gParty,0,0,1);
		//パーティー表示
		CUtil.mes(m_gParty, CConst.MSG_PARTY[1], 8, 4, 3, 24, 1);
		for(int i=0;i < 3;i++){
			if(CData.m_nParty[i] != 127){
				CUtil.drawRegion(m_gParty, CData.chr(1),0,CData.m_nParty[i]*48+96,48,48,0,i*64+152,40);
			}
		}
		return;
	}

	//ステータス画像制作
	private void makeState(int nCur){
		//ウィンドウ準備
		CUtil.window(m_gState,0,0,720,128,6);
		// 127 leaves only the empty window frame.
		if(nCur != 127){
			m_gState.drawBitmap(CData.face(nCur),0,0,null);
			CUtil.mes(m_gState,CConst.MSG_STATE[0],16,96,3,24,1);//レベル
			CUtil.mes(m_gState,CData.m_nLv[nCur]+"",72,96,3,24,2);
			CUtil.mes(m_gState,CConst.MSG_STATE[1],88,96,3,24,1);//経験
			CUtil.mes(m_gState,CData.m_nExp[nCur]+"",248,96,3,24,2);
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			m_gState.drawRect(132, 96, 208, 120, CUtil.m_pPaint);
			CUtil.m_pPaint.setColor(CConst.COLOR[1]);
			// The experience bar is m_nExp*72/100 px wide inside a frame spanning x 132 to 208,
			// e.g. 50 gives 36 px ending at 170.
			m_gState.drawRect(134, 98, 134+CData.m_nExp[nCur]*72/100, 118, CUtil.m_pPaint);
			CUtil.mes(m_gState,CData.m_szName[nCur],80,6,3,24,1);//名称
			CUtil.mes(m_gState,CConst.MSG_STATE[2],184,6,3,24,1);//HP
			CUtil.num(m_gState,CData.m_nHp[nCur],240,4);
			m_gState.drawBitmap(CData.icon(19),256,4,null);
			CUtil.num(m_gState,CData.m_nMHp[nCur],304,4);
			CUtil.mes(m_gState,CConst.MSG_STATE[3],328,4,3,24,1);//MP
			CUtil.num(m_gState,CData.m_nMp[nCur],384,4);
			m_gState.drawBitmap(CData.icon(19),400,4,null);
			CUtil.num(m_gState,CData.m_nMMp[nCur],448,4);
			CUtil.mes(m_gState,CConst.MSG_STATE[4],96,32,3,24,1);//攻撃力
			CUtil.num(m_gState,CData.m_nAp[nCur],160,32);
			CUtil.mes(m_gState,CConst.MSG_STATE[5],176,32,3,24,1);//防御力
			CUtil.num(m_gState,CData.m_nDp[nCur],240,32);
			CUtil.mes(m_gState,CConst.MSG_STATE[6],96,64,3,24,1);//斬撃力
			CUtil.num(m_gState,CData.m_nSp[nCur],160,64);
			CUtil.mes(m_gState,CConst.MSG_STATE[7],176,64,3,24,1);//魔法力
			CUtil.num(m_gState,CData.m_nLp[nCur],240,64);
			for(int i=0;i < 3;i++){
				int nItm = CData.m_nEquip[nCur][i];
				// Equipment entries holding 127 are skipped; each of the three rows lies 32 px
				// below the previous.
				if(nItm != 127){
					m_gState.drawBitmap(CItem.icon(nItm),256,i*32+32,null);
					CUtil.mes(m_gState,CItem.name(nItm),280,i*32+32,3,24,1);//装備
				}
			}
		}
		return;
	}

	//加入メンバー設定
	private void setMember(){
		int i;
		
		// Position 0 is always enabled first; positions 1..4 are enabled when their CData.m_nMate
		// count is positive.
		m_bMember[0] = true;
		for(i=1;i < 5;i++){
			m_bMember[i] = false;
			if(CData.m_nMate[i] > 0)m_bMember[i] = true;
		}
		for(i=0;i < 3;i++){
			// Anyone in a party slot is then disabled, using the slot value as the index, so slots
			// must hold 0..7 or 127.
			if(CData.m_nParty[i] != 127)m_bMember[CData.m_nParty[i]] = false;
		}

		return;
	}
}
