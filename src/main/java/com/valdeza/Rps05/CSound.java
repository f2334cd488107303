/*
 * Keeps the game's music and sound effects in static state: up to 8 BGM tracks, each its own
 * MediaPlayer, and 36 effects held in one SoundPool. init must come first, since it stores the
 * context and creates the pool that loadBgm and loadSe use. onStart then loads every track and
 * sample from consecutive raw resource ids, and onStop stops and releases them. Volumes are kept
 * as percentages and divided by 100 when handed to the players. m_nBgm remembers the current
 * track, so pausing, resuming and switching act on it.
 */
package com.valdeza.Rps05;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

// 音楽 ＣＳｏｕｎｄ（ ＢＧＭ/ＳＥ ）
//  BGM（音楽）：ＭｅｄｉａＰｌａｙｅｒで再生
//  SE（効果音）：ＳｏｕｎｄＰｏｏｌで再生

public class CSound{
	public static final int BGM_MAX     = 8;      // ＢＧＭ最大数
	public static final int SE_MAX      = 36;     // ＳＥ最大数
	//
	private static MediaPlayer m_pBgm[]   = new MediaPlayer[BGM_MAX]; // ＢＧＭ
	/**
	 * Starts at 0 from init; playBgm updates it before starting a new track.
	 */
	private static int         m_nBgm;                                // 再生中のＢＧＭ
	/**
	 * Percent values; 100 maps to full volume 1.0f and 50 to 0.5f.
	 */
	private static int         m_nBgmVol[] = new int [BGM_MAX];        // 音量
	private static SoundPool   m_pSe;                                 // ＳＥプール
	private static int         m_nSeId[]   = new int [SE_MAX];         // ＳＥ読み込み
	private static int         m_nSeVol[]  = new int [SE_MAX];         // 音量
	private static Context     m_pContext;                            // コンテキスト
	
	//再生中のＢＧＭ取得
	public static int getBgm(){ return m_nBgm; }
	//ＢＧＭの音量設定
	public static void setBgmVol( int a_nVol ){
		int    ii;
		//
		for( ii = 0; ii < BGM_MAX; ii++ ){ m_nBgmVol[ii] = a_nVol; }
		try{
			if( m_pBgm[m_nBgm] != null ){
				m_pBgm[m_nBgm].setVolume( m_nBgmVol[m_nBgm]/100.0f, m_nBgmVol[m_nBgm]/100.0f );
			}
		}catch( Exception e ){
			Log.e( "[ERR]", "CSound." + "setBgmVol:" + e );
		}
	}
	//ＳＥの音量設定
	public static void setSeVol( int a_nVol ){
		// No player is touched here; the new level applies from the next playSe call.
		int    ii;
		//
		for( ii = 0; ii < SE_MAX; ii++ ){ m_nSeVol[ii] = a_nVol; }
	}
	//プリロード（初期化）
	public void init( Context a_pContext ){
		m_pContext = a_pContext;
		// Up to SE_MAX streams may play at once on the music stream; the last argument is the
		// sample-rate quality.
		m_pSe = new SoundPool( SE_MAX, AudioManager.STREAM_MUSIC, 0 );
		//
		m_nBgm = 0;  for( int ii = 0; ii < BGM_MAX; ii++ ){ m_nBgmVol[ii] = 100; }
		for( int ii = 0; ii < SE_MAX; ii++ ){ m_nSeVol[ii]  = 100; }
	}
	//ＢＧＭ読み
	public void loadBgm( int a_nId ){
		//
		if( a_nId < 0 || a_nId >= BGM_MAX ){ return; }
		try{
			// BGM resources are consecutive from this id. SE ids start 8 later, right after the
			// BGM_MAX tracks.
			// ＢＧＭのリソースＩＤは先頭から連番
			m_pBgm[a_nId] = MediaPlayer.create( m_pContext, R.raw.b00 + a_nId );
		}catch( Exception e ){
			Log.e( "[ERR]", "CSound."+"loadBgm[" + a_nId + "]:" + e );
		}
	}
	//ＳＥ読み
	public void loadSe( int a_nId ){
		// The id returned by the pool, not the index, is what playSe and onStop later pass back to
		// it.
		if( a_nId < 0 || a_nId >= SE_MAX ){ return; }
		// ＳＥのリソースＩＤはＢＧＭの後ろに連番
		try{ m_nSeId[a_nId] = m_pSe.load( m_pContext, R.raw.s00+a_nId, 1 ); }
		catch( Exception e ){
			Log.e( "[ERR]", "CSound."+"loadSe[" + a_nId + "]:" + e );
		}
	}
	//
	public void onPause(){
		// Only the current track is paused; a null slot, not yet loaded or released by onStop, is
		// skipped.
		if( m_nBgm >= 0 && m_pBgm[m_nBgm] != null ){ m_pBgm[m_nBgm].pause(); }
	}
	//
	public void onResume(){
		if( m_nBgm >= 0 && m_pBgm[m_nBgm] != null ){
			// The volume is applied again before restarting, and the track is set to loop whatever
			// loop flag playBgm was given.
			m_pBgm[m_nBgm].setVolume( m_nBgmVol[m_nBgm]/100.0f, m_nBgmVol[m_nBgm]/100.0f );
			m_pBgm[m_nBgm].start();
			m_pBgm[m_nBgm].setLooping( true );
		}
	}
	//
	public void onStart(){
		for( int ii = 0; ii < BGM_MAX; ii++ ){
			try{ loadBgm( ii ); }catch( Exception e ){}
		}
		for( int ii = 0; ii < SE_MAX; ii++ ){
			try{ loadSe( ii );  }catch( Exception e ){}
		}
	}
	public void onStop(){
		for( int ii = 0; ii < BGM_MAX; ii++ ){
			try{
				if( m_pBgm[ii] != null ){
					if( m_pBgm[ii].isPlaying() ){ m_pBgm[ii].stop(); }
					// Players are released and nulled, so playBgm returns early for any track
					// until onStart creates it again.
					m_pBgm[ii].release(); m_pBgm[ii] = null;
				}
			}catch( Exception e ){}
		}
		// The SE samples are unloaded too, as onStart loads them again.
		for( int ii = 0; ii < SE_MAX; ii++ ){
			try{ m_pSe.unload( m_nSeId[ii] ); }catch( Exception e ){}
		}
    }
	//
	//ＢＧＭ一時停止
	public void pauseBgm( int a_nBgm ){
		try{ m_pBgm[a_nBgm].pause(); }catch( Exception e ){
			Log.e( "[ERR]", "CSound."+"pauseBgm:" + e );
		}
	}
	//ＢＧＭ停止
	public void stopBgm( int a_nBgm ){
		// Stopping is done as rewind plus pause rather than MediaPlayer.stop, so the player can be
		// started again without another prepare.
		try{ m_pBgm[a_nBgm].seekTo( 0 ); m_pBgm[a_nBgm].pause(); }catch( Exception e ){
			Log.e( "[ERR]", "CSound."+"stop:" + e );
		}
	}
	//ＢＧＭ再生
	public void playBgm( int a_nBgm, boolean a_bLoop ){
		if( m_pBgm[a_nBgm] == null ){ return; }
		// Asking for the track that is already playing does nothing, so it is not restarted from
		// the beginning.
		if( m_nBgm == a_nBgm && m_pBgm[a_nBgm].isPlaying() == true ){ return; }
		// The previous track is rewound and paused before m_nBgm moves; on the first call this
		// acts on track 0, and any exception is logged by stopBgm.
		stopBgm( m_nBgm );//ＢＧＭ停止
		m_nBgm = a_nBgm;
		//
		m_pBgm[a_nBgm].setLooping( a_bLoop );
		try{
			m_pBgm[a_nBgm].setVolume( m_nBgmVol[a_nBgm]/100.0f, m_nBgmVol[a_nBgm]/100.0f );
			m_pBgm[a_nBgm].seekTo( 0 );
			m_pBgm[a_nBgm].start();
		}catch( Exception e ){
			Log.e( "[ERR]", "CSound."+"playBgm:" + e );
		}
	}
	//ＳＥ再生
	public void playSe( int a_nSe ){
		if( a_nSe < 0 ){ return; }
		// Plays once (loop 0) at normal rate with priority 1; the volume percent becomes 0.0 to
		// 1.0 for both channels. Only negative ids are filtered here.
		m_pSe.play( m_nSeId[a_nSe], m_nSeVol[a_nSe]/100.0f, m_nSeVol[a_nSe]/100.0f, 1, 0, 1.0f );
	}
	//
}
