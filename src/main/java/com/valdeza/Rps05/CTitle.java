/*
 * Runs the title screen as a small phase machine that update advances on each call: it draws a
 * scrolling background, the logo and a three-item menu, moves the cursor on key input and, once an
 * item is confirmed, frees its images and returns the next scene number. init loads the images
 * and, when saved data exists, restores display and key settings and puts the cursor on the
 * continue item; it must run before update. The chosen sound effect is left in m_nSe for se() to
 * read, and bgm() reports -1.
 */
package com.valdeza.Rps05;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

//          タイトル ＣＴｉｔｌｅ
public class CTitle{
	private static final int ePhase_init    = 0;  //初期化
	private static final int ePhase_choice  = 1;  //選択
	/**
	 * Phases 2 to 5 are unused; update would send them to the default branch, which only records
	 * the sound effect.
	 */
	private static final int ePhase_finish  = 6;  //終了
	//
	private static int m_nPhase;  //フェーズ
	private static int m_nCur;    //カーソル
	private static int m_nBgX;       //背景スクロール
	/**
	 * Set to 2 for continue or 3 for a new game; update returns it in the finish phase.
	 */
	private static int m_nMode;   //次のシーン
	private static int m_fTime;   //タイム
	//
	private static int m_nBgm;                  //ＢＧＭ
	private static int m_nSe;                  //ＳＥ
	private static Bitmap img[] = new Bitmap[8];  //イメージ
	//
	public int bgm(){ return m_nBgm; }
	public int se() { return m_nSe;  }
	
	//描画
	private void render_title(  Canvas a_pCanvas, int a_fTime, int a_nPhase ){
		//描画：背景
		CUtil.m_pPaint.setColor( CConst.COLOR[0] );a_pCanvas.drawRect(0,0,720,480,CUtil.m_pPaint);
		// The scroll grows by the fixed-point product of the frame time and 60, converted back to
		// an integer, and 720 is subtracted once it reaches the 720-pixel width.
		m_nBgX += CMath.fx2i( CMath.fx_mul(a_fTime,CMath.i2fx(60)) );
		if( m_nBgX >= 720 ){ m_nBgX -= 720; }
		//<背景1>
		CUtil.drawRegion( a_pCanvas, img[1], 720-m_nBgX,0,720,480,  0,0, 0 );
		CUtil.drawRegion( a_pCanvas, img[1],  0,0,720,480,  0,m_nBgX, 0 );
		//描画：ロゴ
		a_pCanvas.drawBitmap( img[0], 120, 32, null );
		//描画：選択肢
		if( a_nPhase == ePhase_choice ){
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			// Highlight rows are 32 pixels apart from y 310; for m_nCur 2 the bar spans y 374 to
			// 406. The selected item's text uses color index 3, the others 2.
			a_pCanvas.drawRect( 240, m_nCur*32+310,   464, m_nCur*32+310 + 32, CUtil.m_pPaint  );
			CUtil.mes( a_pCanvas, CConst.MSG_TITLE[1], 256, 312, (m_nCur==0)?3:2, 24, 1 );
			CUtil.mes( a_pCanvas, CConst.MSG_TITLE[2], 256, 344, (m_nCur==1)?3:2, 24, 1 );
			CUtil.mes( a_pCanvas, CConst.MSG_TITLE[3], 256, 376, (m_nCur==2)?3:2, 24, 1 );
			CUtil.updateCursor( a_pCanvas, 224, m_nCur*32+312, a_fTime );
			//描画：下部メッセージ
			CUtil.m_pPaint.setColor( CConst.COLOR[1] );
			CUtil.mes( a_pCanvas, CConst.MSG_TITLE[0], 192, 448, 1, 24, 1 );
		}
		return;
	}
	//初期化
	public void init(){
		//イメージ
    try{
    img[0] = CUtil.createImage( "t0.png", 0 );
    img[1] = CUtil.createImage( "t1.png", 1 );
    }
        
    catch( Exception e )
    {
      System.out.println("[ERR]" + "CTitle.init:" + e );
    }
		//カーソル 初期化
		m_nCur = 0;
		// With saved data the cursor starts on item 1, the stored fit, key, frame and orientation
		// settings are applied, and the screen size and key layout are then recomputed from them.
		if( CRam.load() == true ){
			m_nCur = 1;  //１：つづける
			int nSlot = CRam.getLastSlot();
			// Only slots 0 to 2 are loaded, so the -1 stored when a new game starts is skipped.
			if( nSlot >= 0 && nSlot < 3 ){ CRam.loadSlot(nSlot); }
			CData.m_bFit      = CRam.get(CData.D_FIT)==0 ?false:true;//フィットモード
			CData.m_nKeyStyle = CRam.get(CData.D_KEYSTYLE);		//キースタイル
			CData.m_nKeySize  = CRam.get(CData.D_KEYSIZE);		//キーサイズ
			CData.m_nFrame    = CRam.get(CData.D_FRAME);		//フレーム
			CData.m_nScrDir   = CRam.get(CData.D_SCRDIR);		//縦/横画面の選択
			if( CData.m_nScrDir == 0 ){ Rps05.m_pActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ); }
			else{                       Rps05.m_pActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ); }
			Rps05SurfaceView.setScreenSize();
			CUi.setKeyLayout();
		}
		//ＢＧＭ SE
		m_nBgm = -1;
		m_nSe  = -1;
		//タイム
		m_fTime  =  0;
		//初期化
		m_nPhase = ePhase_init;
		m_nMode  = 0;
		//背景
		m_nBgX=0;
	}
	//処理＆描画
	public int update( int a_fTime, int a_nKey[], Canvas a_pCanvas ){
		//戻り値（-1：継続）
		int    rValue = -1;
		int nSe = -1;
		m_fTime += a_fTime;
		// Cases fall through: init resets the timer and drops into choice, and choice drops into
		// default to store the sound effect; finish runs apart because default ends with break.
		switch( m_nPhase ){
			//[0]初期化
			case ePhase_init:
				m_fTime = 0;
				m_nPhase++;
			//[1]選択
			case ePhase_choice:
				//描画：タイトル
				render_title( a_pCanvas, a_fTime, m_nPhase );
				// Key bits in a_nKey[1]: 1 moves up, 8 moves down, 0x10 confirms, and only the
				// first of these in that order is handled per call. The cursor wraps across 0 to
				// 2, so up from 0 gives 2.
				if(      (a_nKey[1]&1)    != 0 ){ nSe = 3;
					m_nCur --;  //カーソル移動：上
					if( m_nCur <  0 ){ m_nCur = 2; }
					m_fTime = 0;
				}else if((a_nKey[1]&8)    != 0 ){ nSe = 3;
					m_nCur ++;  //カーソル移動：下
					if( m_nCur >  2 ){ m_nCur = 0; }
					m_fTime = 0;
				}else if((a_nKey[1]&0x10) != 0 ){ nSe = 1;
					//決定：選択
					switch( m_nCur ){
            // Item 2 opens a web page in a browser; the break leaves only the inner switch, so the
            // phase stays choice and the title keeps running.
            case 2:
        try{
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/"));
                Rps05.m_pActivity.startActivity(intent);   
        }
        catch(Exception e)
        {
        
        }
					
            break;
						//つづきから     ⇒終了
						case 1:
						//はじめから     ⇒終了
						case 0:
							m_nPhase = ePhase_finish;
							if( m_nCur == 1 ){ m_nMode =2;   }
							// A new game clears the last slot and resets fit, key size and frame
							// before recomputing the screen size and key layout.
							if( m_nCur == 0 ){
                CRam.setLastSlot( -1 );
                CData.m_bFit      = false;
                CData.m_nKeySize  = 2;
                CData.m_nFrame    = 0;
                Rps05SurfaceView.setScreenSize();
                CUi.setKeyLayout();
                m_nMode =3;
              }
						break;
					}
					m_fTime = 0;
				}
			//ＳＥ（終了フェーズでは更新しない）
			default:
				// nSe is 3 for a cursor move, 1 for a confirm, or -1 when no key was acted on.
				m_nSe = nSe;
			break;
			//[6]終了
			case ePhase_finish:
				int ii;
        // Slots 0 to 2 are recycled and cleared; init loads only slots 0 and 1, so the null check
        // skips slot 2. The screen is then blanked with color 0.
        for( ii=0; ii<3; ii++ ){
				  if( img[ii] != null ){ img[ii].recycle(); } img[ii] = null;
        }
				CUtil.m_pPaint.setColor( CConst.COLOR[0] );a_pCanvas.drawRect(0,0,720,480,CUtil.m_pPaint);
				// Returned on every call while the phase stays finish; in all other phases the
				// result is -1.
				rValue = m_nMode;  //次へ
			break;
		}
		return rValue;
	}
	//
}
