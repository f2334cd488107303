/*
 * Runs a game menu one frame at a time. update receives the elapsed time, a key bitmask array and
 * the target Canvas, runs the handler for the current m_nPhase, and returns an ID (-1 for none);
 * se() gives the sound-effect code that handler chose. All state is held in static fields shared
 * by the handlers: pre-rendered bitmaps for the menu bar, the explanation bar, the list panel and
 * three party status panels, plus cursor, page, step and timer values. Each sub-screen draws its
 * list into m_iList, slides it in with renderMoveList, handles keys while at rest, then slides it
 * out and goes back to the top-level choice. Inventory, party, equipment and settings are read and
 * changed in CData, and the constructor must run before init, and init before the first update.
 */
package com.valdeza.Rps05;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import java.io.UnsupportedEncodingException;

/**
 * Every field is static, so all instances share the same bitmaps, cursors and phase; the
 * ePhase_exit branch of update releases those bitmaps.
 */
public class CMenu
{
	/**
	 * The entry phases follow the menu order: entries 0 to 6 go to ePhase_item + index.
	 */
	private static final int ePhase_init = 0;
	/**
	 * From ePhase_choice on, each phase has its own handler in update; the sub-menu handlers
	 * expect m_nStep to be 0 when they are entered.
	 */
	private static final int ePhase_in = 1;
	private static final int ePhase_choice = 2;
	private static final int ePhase_choice_user = 3;
	private static final int ePhase_item = 4;
	private static final int ePhase_skill = 5;
	private static final int ePhase_equip = 6;
	private static final int ePhase_quest = 7;
	private static final int ePhase_subquest = 8;
	private static final int ePhase_pic = 9;
	private static final int ePhase_system = 10;
	private static final int ePhase_exit = 11;

	/**
	 * Length of every slide, in the same units as the dt passed to update; each slide timer is
	 * clamped to it, so the last frame lands exactly on the resting position.
	 */
	private static final int MOVE_TIME = 1024;

	/**
	 * Left x of the three party panels. Each panel is 156 px wide, so 120, 282 and 444 leave 6 px
	 * gaps, and the last one ends at 600, the same right edge as the 480 px list drawn at x 120.
	 */
	private static final int[] s_stpos = {120, 120 + 162, 120 + 162 + 162};

	private static Canvas m_gList;
	/**
	 * Index i holds the status panel of party slot i. makeState redraws one panel, and the screens
	 * blit the occupied ones at s_stpos[i], y 40.
	 */
	private static Canvas[] m_gState = new Canvas[4];
	private static Canvas m_gMenuBase;
	private static Canvas m_gMenu;
	private static Canvas m_gExplain;

	private static Bitmap m_iList;
	private static Bitmap[] m_iState = new Bitmap[4];
	private static Bitmap m_iMenuBase;
	private static Bitmap m_iMenu;
	private static Bitmap m_iExplain;
	private static Bitmap m_iView;

	/**
	 * Entries of the list page on screen, filled by setItem, setQuest, setSQ or setSkill; 127
	 * marks an empty row, which the drawing and selection code skips.
	 */
	private static int[] m_nList = new int[8];

	/**
	 * Panel index (0 to 2) of the member picked in choice_user_proc; m_nUser holds that member's
	 * ID, read from CData.m_nParty.
	 */
	private static int m_nLine;
	private static int m_nMenu;
	/**
	 * Cursor row or slot for the current screen. During ePhase_in it holds a fixed-point slide
	 * duration instead, and it is reset to 0 before ePhase_choice.
	 */
	private static int m_nCur;
	/**
	 * List row saved before the cursor moves to party targets or to a second skill pick, so that
	 * exit can put the list cursor back.
	 */
	private static int m_nPrvCur;
	private static int m_nPage;
	private static int m_nBgm;
	private static int m_nSe;
	/**
	 * Slide timer: dt is added each frame and the value is held within 0 to MOVE_TIME.
	 */
	private static int m_fTime;
	/**
	 * Phase to enter once a member is confirmed in ePhase_choice_user; during ePhase_in it holds
	 * the delay between party panels instead.
	 */
	private static int m_nNextPhase;
	/**
	 * Separate timer for updatePartyCursor, so the bobbing markers do not disturb m_fTime during a
	 * slide.
	 */
	private static int m_fPartyCurTime;
	private static int m_nPhase;
	/**
	 * Sub-step of the current phase. Handlers fall through from step 0 into step 1, so setup and
	 * the first slide frame happen in the same call.
	 */
	private static int m_nStep;
	private static int m_nUser;
	/**
	 * Meaning depends on the screen: the equipment slot (0 to 2) in equip_proc, the item ID in
	 * item_proc and the list row in skill_proc.
	 */
	private static int m_nChoice;
	/**
	 * True while the explanation bar shows a refusal message; the next cursor or page move puts
	 * the gold line back, and only once.
	 */
	private static boolean m_bMakeExplain;
	/**
	 * Tells the slide-out step whether to leave the sub-menu (true) or go on to choosing a party
	 * target (false).
	 */
	private static boolean m_bReturn;
	/**
	 * Working copy of the settings. Entries 0 to 7 match the eight rows of the system screen;
	 * entries 8 and 9 are read in init and only written back on exit.
	 */
	private static int[] m_nSys = new int[10];

	/**
	 * Creates the three full-width bars. m_iMenuBase holds the labels twice (plain row at y 0,
	 * highlighted row at y 32), m_iMenu is the 32 px bar shown on screen, and m_iExplain is the
	 * bottom bar. init must still run to create the list and status bitmaps.
	 */
	public CMenu( )
	{
		m_iMenuBase = Bitmap.createBitmap( 720, 64, Bitmap.Config.ARGB_4444 );
		m_gMenuBase = new Canvas( m_iMenuBase );
		m_iMenu =     Bitmap.createBitmap( 720, 32, Bitmap.Config.ARGB_4444 );
		m_gMenu =     new Canvas( m_iMenu );
		m_iExplain =  Bitmap.createBitmap( 720, 32, Bitmap.Config.ARGB_4444 );
		m_gExplain =  new Canvas( m_iExplain );
	}

	/**
	 * Top-level menu. Left and right move m_nMenu through eight 60 px entries with wraparound. OK
	 * opens the chosen sub-menu, or for entry 7 returns 2 with CData.m_nFileMode set to 1. Exit
	 * moves to ePhase_exit. Only one key is handled per frame because the branches are chained
	 * with else-if.
	 */
	private int choice_proc( int dt, int[] key, Canvas g )
	{
		int nID = -1;
		int nSe = -1;
		int i;

		renderBase( g );
		// party status
		for( i = 0; i < 3; ++i )
			if( CData.m_nParty[i] != 127 )
				g.drawBitmap( m_iState[i], s_stpos[i], 40, null );
		// menu cursor
		CUtil.updateCursor( g, 120 + 60*m_nMenu - 24, 0, dt );

		// key left
		if( (key[1] & 2) != 0 )
		{
			nSe = 3;
			// Left from entry 0 wraps to 7. makeMenu(true) rebuilds the bar so the highlighted
			// cell follows m_nMenu.
			if( --m_nMenu < 0 )	m_nMenu = 7;
			makeMenu( true );
		}
		// key right
		else if( (key[1] & 4) != 0 )
		{
			nSe = 3;
			if( ++m_nMenu > 7 ) m_nMenu = 0;
			makeMenu( true );
		}
		// key OK
		else if( (key[1] & 0x10) != 0 )
		{
			// SE
			nSe = 1;
			switch( m_nMenu )
			{
			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
				// Step and page are zeroed because every sub-menu starts at step 0 on its first
				// page.
				m_nStep = 0;
				m_nPage = 0;
				m_nPhase = m_nMenu + ePhase_item;
				break;
			// entries that need a party member chosen first
			case 1:
			case 2:
				// Entries 1 and 2 first need a party member. Panel 0 is redrawn in window style 8,
				// the style this file uses for the panel under the cursor, and m_nNextPhase
				// remembers which screen to open once a member is confirmed.
				makeState( 0, 8, -1 );
				m_nPhase = ePhase_choice_user;
				m_nNextPhase = m_nMenu + ePhase_item;
				break;
			case 7:
				// init checks the same file mode value to open the menu with entry 7 already
				// selected; the exit key clears it to 0.
				CData.m_nFileMode = 1;
				nID = 2;
				break;
			default:
				break;
			}
			// Reset for whichever phase comes next, so it starts with the cursor on row 0 and a
			// fresh slide timer.
			m_nCur = 0;
			m_fTime = 0;
		}
		// key exit
		else if( (key[1] & 0x20) != 0 )
		{
			CData.m_nFileMode = 0;
			// SE
			nSe = 2;
			m_nPhase = ePhase_exit;
		}

		m_nSe = nSe;
		return nID;
	}

	/**
	 * Chooses a party member for the skill and equipment screens. Left and right move m_nCur
	 * through setCharCur, repainting the old panel in style 6 and the new one in style 8. OK on an
	 * occupied slot stores the panel in m_nLine and the member ID in m_nUser, then enters
	 * m_nNextPhase. OK on an empty slot only plays SE 2.
	 */
	private int choice_user_proc( int dt, int[] key, Canvas g )
	{
		int nSe = -1;
		int i;

		renderBase( g );
		// party status
		for( i = 0; i < 3; ++i )
			if( CData.m_nParty[i] != 127 )
				g.drawBitmap( m_iState[i], s_stpos[i], 40, null );
		// pointer
		CUtil.updateCursor( g, s_stpos[m_nCur] - 8, 104, dt );

		// key left
		if( (key[1] & 2) != 0 )
		{
			nSe = 3;
			makeState( m_nCur, 6, -1 );
			setCharCur( -1 );
			makeState( m_nCur, 8, -1 );
		}
		// key right
		else if( (key[1] & 4) != 0 )
		{
			nSe = 3;
			makeState( m_nCur, 6, -1 );
			setCharCur( 1 );
			makeState( m_nCur, 8, -1 );
		}
		// key OK
		else if( (key[1] & 0x10) != 0 )
		{
			if( CData.m_nParty[m_nCur] != 127 ){
				nSe = 1;
				m_nLine = m_nCur;
				m_nUser = CData.m_nParty[m_nCur];
				m_nStep = 0;
				m_fTime = 0;
				m_nPhase = m_nNextPhase;
			}
			else{
				nSe = 2;
			}
		}
		// key exit
		else if( (key[1] & 0x20) != 0 )
		{
			nSe = 2;
			// The highlighted panel is repainted in the plain style, because the top-level menu
			// shows no panel highlighted.
			makeState( m_nCur, 6, -1 );
			m_nPhase = ePhase_choice;
		}

		m_nSe = nSe;
		return -1;
	}

	/**
	 * Equipment screen in five steps: pick a slot on the member's panel (1), slide in the
	 * candidate list (2), pick an item (3), slide the list out (4), then go back to step 1. Step 0
	 * falls straight into step 1.
	 */
	private int equip_proc( int dt, int[] key, Canvas g )
	{
		int nSe = -1;
		int i;

		renderBase( g );
		switch( m_nStep ){
		case 0:
			m_nCur = 0;
			// Passing m_nCur as the third argument makes makeState shade that equipment row and
			// draw the other rows in colour 2.
			makeState( m_nLine, 6, m_nCur );
			m_fTime = 0;
			m_nStep++;
		// The panel is drawn at y 40 and makeState places slot rows at 304 + 32 * slot, so the
		// pointer y is 344 + 32 * m_nCur; slot 2 gives 408.
		case 1:
			// party status
			for( i = 0; i < 3; ++i )
				if( CData.m_nParty[i] != 127 )
					g.drawBitmap( m_iState[i], s_stpos[i], 40, null );
			// pointer on the equipment slot
			CUtil.updateCursor( g, s_stpos[m_nLine] - 8, 344 + m_nCur*32, dt );
			// key up
			if( (key[1] & 1) != 0 )
			{
				nSe = 3;
				if( --m_nCur < 0 )	m_nCur = 2;
				makeState( m_nLine, 6, m_nCur );
			}
			// key down
			else if( (key[1] & 8) != 0 )
			{
				nSe = 3;
				if( ++m_nCur > 2 ) m_nCur = 0;
				makeState( m_nLine, 6, m_nCur );
			}
			// key OK
			else if( (key[1] & 0x10) != 0 )
			{
				nSe = 1;
				m_nChoice = m_nCur;
				m_nCur = 0;
				m_nPage = 0;
				// The filter is 22 plus the slot. Slot 0 lists type 22, slot 1 lists type 23, and
				// slot 2 gives 24, which setItem treats as every type above 23.
				setItem( m_nPage, 22 + m_nChoice, m_nUser );
				// Passing true makes makeItemList add the stat comparison for the highlighted
				// candidate.
				makeItemList( m_nCur, true );
				m_fTime = 0;
				m_nStep++;
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				nSe = 2;
				// Leaving puts the member's panel back in the highlighted style and returns to
				// member choice with the cursor on that panel.
				m_nCur = m_nLine;
				makeState( m_nCur, 8, -1 );
				m_nPhase = ePhase_choice_user;
			}
			break;
		case 2:
			// list slides in
			m_fTime += dt;
			// Clamping makes the last frame use exactly MOVE_TIME, so renderMoveList leaves the
			// list at its resting y of 40.
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, true );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 3:
		{
			g.drawBitmap( m_iList, 120, 40, null );
			CUtil.updateCursor( g, 164, 46 + m_nCur*32, dt );
			// Read before any key changes m_nCur, so OK acts on the row the pointer was on when
			// the frame began.
			int nNo = m_nList[m_nCur];
			// key up
			if( (key[1] & 1) != 0 )
			{
				nSe = 3;
				--m_nCur;
				// Masking with 7 keeps the row within 0 to 7: from 0, decrementing gives -1, and
				// -1 & 7 is 7.
				m_nCur &= 7;
				makeItemList( m_nCur, true );
			}
			// key down
			else if( (key[1] & 8) != 0 )
			{
				nSe = 3;
				++m_nCur;
				m_nCur &= 7;
				makeItemList( m_nCur, true );
			}
			// previous page / key left
			else if( (key[1] & 2) != 0 )
			{
				nSe = 3;
				--m_nPage;
				// Pages wrap within 0 to 7 however many items match; a page past the last match
				// shows no rows.
				if( m_nPage < 0 ) m_nPage = 7;
				setItem( m_nPage, 22 + m_nChoice, m_nUser );
				makeItemList( m_nCur, true );
			}
			// next page / key right
			else if( (key[1] & 4) != 0 )
			{
				nSe = 3;
				++m_nPage;
				if( m_nPage > 7 ) m_nPage = 0;
				setItem( m_nPage, 22 + m_nChoice, m_nUser );
				makeItemList( m_nCur, true );
			}
			// key OK
			else if( (key[1] & 0x10) != 0 )
			{
				if( nNo != 127 ){
					nSe = 1;
					// The chosen item leaves the inventory and the previously equipped one goes
					// back into it. The list is then rebuilt because the counts changed, and
					// CData.setParam runs for the member before the panel is redrawn.
					int nOld = CData.m_nEquip[m_nUser][m_nChoice];
					CData.m_nEquip[m_nUser][m_nChoice] = nNo;
					CData.outItem( nNo, 1 );
					CData.inItem( nOld, 1 );
					setItem( m_nPage, 22 + m_nChoice, m_nUser );
					// The cursor goes back to the edited slot, so once the list has slid out, step
					// 1 points at it.
					m_nCur = m_nChoice;
					CData.setParam( m_nUser, false );
					makeState( m_nLine, 6, m_nCur );
					m_nStep = 4;
				}
				else{
					nSe = 2;
				}
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				nSe = 2;
				m_nCur = m_nChoice;
				m_nChoice = 0;
				m_nStep = 4;
			}
			break;
		}
		case 4:
			// list slides out
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, false );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				// Goes straight to step 1, skipping step 0, so the slot cursor is not reset to 0.
				m_nStep = 1;
			}
			break;
		}

		m_nSe = nSe;
		return -1;
	}

	/**
	 * Item screen. It lists all held items (step 0), slides them in (1), takes a choice (2),
	 * slides out (3), then either returns to the top menu or lets the player pick a party member
	 * to use the item on (4). Exit from step 4 goes back to step 1 so the list slides in again.
	 */
	private int item_proc( int dt, int[] key, Canvas g )
	{
		int nSe;

		nSe = -1;
		renderBase( g );
		switch( m_nStep ){
		case 0:
			// Passing 127 as the target makes setItem list every held item, whatever its type.
			setItem( m_nPage, 127, 127 );
			makeItemList( m_nCur, false );
			m_fTime = 0;
			m_nStep++;
		case 1:
			// list slides in
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, true );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 2:
		{
			g.drawBitmap( m_iList, 120, 40, null );
			CUtil.updateCursor( g, 164, 46 + m_nCur*32, dt );
			int nNo = m_nList[m_nCur];
			// key up
			if( (key[1] & 1) != 0 )
			{
				nSe = 3;
				--m_nCur;
				m_nCur &= 7;
				makeItemList( m_nCur, false );
				if( m_bMakeExplain ){
					makeExplain( "" );
					m_bMakeExplain = false;
				}
			}
			// key down
			else if( (key[1] & 8) != 0 )
			{
				nSe = 3;
				++m_nCur;
				m_nCur &= 7;
				makeItemList( m_nCur, false );
				if( m_bMakeExplain ){
					makeExplain( "" );
					m_bMakeExplain = false;
				}
			}
			// previous page / key left
			else if( (key[1] & 2) != 0 )
			{
				nSe = 3;
				--m_nPage;
				if( m_nPage < 0 ) m_nPage = 7;
				setItem( m_nPage, 127, 127 );
				makeItemList( m_nCur, false );
				if( m_bMakeExplain ){
					makeExplain( "" );
					m_bMakeExplain = false;
				}
			}
			// next page / key right
			else if( (key[1] & 4) != 0 )
			{
				nSe = 3;
				++m_nPage;
				if( m_nPage > 7 ) m_nPage = 0;
				setItem( m_nPage, 127, 127 );
				makeItemList( m_nCur, false );
				if( m_bMakeExplain ){
					makeExplain( "" );
					m_bMakeExplain = false;
				}
			}
			// key OK
			else if( (key[1] & 0x10) != 0 )
			{
				if( nNo != 127 ){
					// Only types below 14 can be used here. Other items and empty rows print
					// MSG_ITEM[0] in the explanation bar and set m_bMakeExplain.
					if( CItem.type( nNo ) < 14 ){
						nSe = 1;
						m_nPrvCur = m_nCur;
						m_nCur = 0;
						// For single-target items (target 0) only panel 0, where the cursor
						// starts, is highlighted; for any other target value every occupied panel
						// is highlighted.
						if( CItem.target( nNo ) == 0 ){
							setStateAll( 6 );
							makeState( m_nCur, 8, -1 );
						}
						else{
							setStateAll( 8 );
						}
						// The item ID is stored rather than its row, because step 4 looks up type,
						// power and stock by ID.
						m_nChoice = nNo;
						m_fTime = 0;
						m_bReturn = false;
						m_nStep++;
					}
					else{
						nSe = 2;
						makeExplain( CConst.MSG_ITEM[0] );
						m_bMakeExplain = true;
					}
				}
				else{
					nSe = 2;
					makeExplain( CConst.MSG_ITEM[0] );
					m_bMakeExplain = true;
				}
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				nSe = 2;
				setStateAll( 6 );
				// Setting m_bReturn makes the slide-out step go back to ePhase_choice instead of
				// on to target choice.
				m_bReturn = true;
				m_fTime = 0;
				m_nStep++;
			}
			break;
		}
		case 3:
			// list slides out
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, false );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				++m_nStep;
				// m_nStep is left at 4 here; choice_proc and choice_user_proc set it to 0 before
				// any sub-menu starts again.
				if( m_bReturn ){
					m_nPhase = ePhase_choice;
				}
			}
			break;
		case 4:
			// party status
			for( int i = 0; i < 3; ++i )
				if( CData.m_nParty[i] != 127 )
					g.drawBitmap( m_iState[i], s_stpos[i], 40, null );
			// pointer
			CUtil.updateCursor( g, s_stpos[m_nCur] - 8, 104, dt );
			// key left
			if( (key[1] & 2) != 0 )
			{
				nSe = 3;
				makeState( m_nCur, 6, -1 );
				setCharCur( -1 );
				makeState( m_nCur, 8, -1 );
			}
			// key right
			else if( (key[1] & 4) != 0 )
			{
				nSe = 3;
				makeState( m_nCur, 6, -1 );
				setCharCur( 1 );
				makeState( m_nCur, 8, -1 );
			}
			// key OK
			else if( (key[1] & 0x10) != 0 )
			{
				int nNo = CData.m_nParty[m_nCur]; 
				// Stock is checked on every OK because one selection can be used again and again
				// until CData.m_nItem for it reaches 0.
				if( (nNo != 127) && (CData.m_nItem[m_nChoice] > 0) ){
					switch( CItem.type( m_nChoice ) ){
					// restore HP
					case 0:
						// The item takes effect only if the target is below maximum, so a full
						// member costs no item and plays SE 2. HP items add twice their power:
						// power 15 adds 30.
						if( CData.m_nMHp[nNo] > CData.m_nHp[nNo] ){
							nSe = 15;
							CData.addHp( nNo, CItem.pow( m_nChoice ) * 2 );
							CData.outItem( m_nChoice, 1 );
							makeState( m_nCur, 8, -1 );
						}
						else{
							nSe = 2;
						}
						break;
					// restore MP
					case 1:
						if( CData.m_nMMp[nNo] > CData.m_nMp[nNo] ){
							nSe = 15;
							CData.addMp( nNo, CItem.pow( m_nChoice ) * 2 );
							CData.outItem( m_nChoice, 1 );
							makeState( m_nCur, 8, -1 );
						}
						else{
							nSe = 2;
						}
						break;
					// restore HP and MP fully
					case 2:
						// Full restore needs either HP or MP below maximum, and adds each maximum
						// value.
						if( (CData.m_nMHp[nNo] > CData.m_nHp[nNo]) ||
							(CData.m_nMMp[nNo] > CData.m_nMp[nNo]) ){
							nSe = 15;
							CData.addHp( nNo, CData.m_nMHp[nNo] );
							CData.addMp( nNo, CData.m_nMMp[nNo] );
							CData.outItem( m_nChoice, 1 );
							makeState( m_nCur, 8, -1 );
						}
						else{
							nSe = 2;
						}
						break;
					default:
						nSe = 2;
						break;
					}
				}
				else{
					nSe = 2;
				}
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				nSe = 2;
				// Exit restores the list row saved in m_nPrvCur and re-enters step 1, so the list
				// slides in again.
				m_nCur = m_nPrvCur;
				makeItemList( m_nCur, false );
				setItem( m_nPage, 127, 127 );
				m_nStep = 1;
			}
			break;
		}

		m_nSe = nSe;
		return -1;
	}

	// an empty message shows the gold amount
	private void makeExplain( String szMsg )
	{
		// The bar is cleared to transparent first, because it is reused for both the gold line and
		// messages.
		m_gExplain.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.windowex( m_gExplain, 0, 0, 3 );
		if( szMsg == "" ){
			CUtil.mes( m_gExplain, CConst.MSG[2], 552, 4, 3, 24, 1 );
			CUtil.mes( m_gExplain, "" + CData.m_nGold, 540, 4, 3, 24, 2 );
		}
		else{
			CUtil.mes( m_gExplain, szMsg, 128, 4, 3, 24, 1 );
		}

	}

	/**
	 * Draws the current m_nList page into m_iList: a 400 px panel, a lower box from y 304 for the
	 * selected item's explanation, eight 32 px rows with icon, name and held count, and a page
	 * indicator at y 268. With bUser set, the lower box also compares one stat before and after
	 * equipping the highlighted candidate into slot m_nChoice of member m_nUser.
	 */
	private void makeItemList( int nCur, boolean bUser )
	{
		int nItem;
		int i;

		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 304, 720, 96, 8 );
		// highlight and explanation of the selected row
		if( nCur >= 0 ){
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			// The highlight spans y 6 + 32 * row to 38 + 32 * row; row 3 covers 102 to 134, around
			// text drawn at y 104.
			m_gList.drawRect( 0, 6 + 32*nCur, 720, 6 + 32 + 32*nCur, CUtil.m_pPaint );
			nItem = m_nList[nCur];
			if( nItem != 127 ){
				CUtil.mes( m_gList, CItem.explain( nItem ), 24, 316, 3, 24, 1 );
			}
		}
		// page indicator
		m_gList.drawBitmap( CData.icon( 16 ), 184, 268, null );
		CUtil.num( m_gList, m_nPage + 1, 184 + 32, 268 );
		m_gList.drawBitmap( CData.icon( 19 ), 184 + 48, 268, null );
		// The page total is fixed at 8, matching the wraparound in equip_proc and item_proc.
		CUtil.num( m_gList, 8, 184 + 76, 268 );
		m_gList.drawBitmap( CData.icon( 17 ), 280, 268, null );
		for( i = 0; i < 8; ++i ){
			nItem = m_nList[i];
			if( nItem != 127 ){
				m_gList.drawBitmap( CItem.icon( nItem ), 84, 8 + 32*i, null );
				CUtil.mes( m_gList, CItem.name( nItem ), 108, 8 + i*32, (i == nCur) ? 3 : 2, 24, 1 );
				CUtil.mes( m_gList, CConst.MSG[4], 348, 8 + i*32, (i == nCur) ? 3 : 2, 24, 1 );
				CUtil.mes( m_gList, "" + CData.m_nItem[nItem], 392, 8 + i*32, (i == nCur) ? 3 : 2, 24, 2 );
			}
		}
		// stat comparison for equipment
		if( bUser ){
			int nPrvAp;
			int nPrvDp;
			int nVal;
			int nEq1;
			int nNewVal;
			int nList;

			nVal = nNewVal = 0;
			nEq1 = CData.m_nEquip[m_nUser][m_nChoice];
			nList = m_nList[nCur];
			if( nList != 127 ){
				switch( m_nChoice ){
				case 0:
					// Slot 0 compares the stat labelled m_szState[0]. The total is base m_nUeAp,
					// plus the slot-2 item's power when that item is of type eType_ap, plus the
					// slot-0 power. Example: base 10, slot-2 AP item 3, current power 5 and
					// candidate power 8 give 18, then 21.
					nPrvAp = (CItem.type( CData.m_nEquip[m_nUser][2] ) == CItem.eType_ap ) ? CItem.pow( CData.m_nEquip[m_nUser][2] ) : 0;
					nPrvAp += CData.m_nUeAp[m_nUser];
					nVal = nPrvAp + CItem.pow( nEq1 );
					nNewVal = nPrvAp + CItem.pow( nList );
					CUtil.mes( m_gList, CData.m_szState[0], 32, 344, 3, 24, 1 );
					break;
				case 1:
					// Slot 1 does the same with the eType_dp check, m_nUeDp and the slot-1 powers.
					nPrvDp = (CItem.type( CData.m_nEquip[m_nUser][2] ) == CItem.eType_dp ) ? CItem.pow( CData.m_nEquip[m_nUser][2] ) : 0;
					nPrvDp += CData.m_nUeDp[m_nUser];
					nVal = nPrvDp + CItem.pow( nEq1 );
					nNewVal = nPrvDp + CItem.pow( nList );
					CUtil.mes( m_gList, CData.m_szState[1], 32, 344, 3, 24, 1 );
					break;
				case 2:
					// For slot 2, the stat compared follows the candidate's type. The current
					// value counts the equipped slot-2 item only if it has that same type; the new
					// value drops it and adds the candidate, unless the candidate is the item
					// already equipped. With eType_ap, base 10, slot-0 power 5 and an equipped AP
					// item of 3 give 18, and an AP candidate of power 6 gives 21.
					switch( CItem.type( nList ) ){
					case CItem.eType_ap:
						nPrvAp = (CItem.type( nEq1 ) == CItem.eType_ap ) ? CItem.pow( nEq1 ) : 0;
						nPrvDp = CData.m_nUeAp[m_nUser];
						nVal = nPrvAp + nPrvDp + CItem.pow( CData.m_nEquip[m_nUser][0] );
						nNewVal = (nList == nEq1) ? nVal : (nPrvDp + CItem.pow( nList ) + CItem.pow( CData.m_nEquip[m_nUser][0] ));
						break;
					case CItem.eType_dp:
						nPrvAp = (CItem.type( nEq1 ) == CItem.eType_dp ) ? CItem.pow( nEq1 ) : 0;
						nPrvDp = CData.m_nUeDp[m_nUser];
						nVal = nPrvAp + nPrvDp + CItem.pow( CData.m_nEquip[m_nUser][1] );
						nNewVal = (nList == nEq1) ? nVal : (nPrvDp + CItem.pow( nList ) + CItem.pow( CData.m_nEquip[m_nUser][1] ));
						break;
					case CItem.eType_sp:
						nPrvAp = (CItem.type( nEq1 ) == CItem.eType_sp ) ? CItem.pow( nEq1 ) : 0;
						nPrvDp = CData.m_nUeSp[m_nUser];
						nVal = nPrvAp + nPrvDp;
						nNewVal = (nList == nEq1) ? nVal : (nPrvDp + CItem.pow( nList ));
						break;
					case CItem.eType_lp:
						nPrvAp = (CItem.type( nEq1 ) == CItem.eType_lp ) ? CItem.pow( nEq1 ) : 0;
						nPrvDp = CData.m_nUeLp[m_nUser];
						nVal = nPrvAp + nPrvDp;
						nNewVal = (nList == nEq1) ? nVal : (nPrvDp + CItem.pow( nList ));
						break;
					}
					// The label index is the type minus 24, and nothing is drawn for types of 28
					// or more.
					if( CItem.type( nList ) < 28 )
						CUtil.mes( m_gList, CData.m_szState[ CItem.type( nList ) - 24 ], 32, 344, 3, 24, 1 );
					break;
				}
				// Drawn as current value, arrow icon, new value at y 372, for the same range of
				// types.
				if( CItem.type( nList ) < 28 ){
					// current value -> value with the selected item
					CUtil.mes( m_gList, "" + nVal, 32 + 32, 372, 3, 24, 2 );
					m_gList.drawBitmap( CData.icon( 17 ), 40 + 32, 372, null );
					CUtil.mes( m_gList, "" + nNewVal, 100 + 32, 372, 3, 24, 2 );
				}
			}
		}
	}

	// builds the menu bar, optionally highlighting the selected entry
	private void makeMenu( boolean bSelect )
	{
		// Copies the plain label row (y 0 of m_iMenuBase) across the bar. When bSelect is set it
		// then overlays the 60 px cell of entry m_nMenu from the highlighted row at y 32; entry 2,
		// for example, takes x 240 to 300.
		CUtil.drawRegion( m_gMenu, m_iMenuBase, 0, 0, 720, 32, 0, 0, 0 );
		if( bSelect )
			CUtil.drawRegion( m_gMenu, m_iMenuBase, 120 + m_nMenu*60, 32, 60, 32, 0, 120 + m_nMenu*60, 0 );
	}

	private void makeMenuBase( )
	{
		int i;
		int nPos = 0;

		// Both rows carry the same labels; only the text colour differs, 2 on the top row and 3 on
		// the highlighted row.
		CUtil.windowex( m_gMenuBase, 0, 0, 2 );
		CUtil.windowex( m_gMenuBase, 0, 32, 3 );
		for( i = 0; i < 8; ++i ){
			// center the label in its 60 pixel cell
			try {
				// Width is taken as 12 px per Shift_JIS byte: a 4-byte label is 48 px wide and
				// gets an offset of (60 - 48) / 2 = 6. If the encoding fails, nPos keeps its
				// previous value.
				nPos = CConst.MSG_MENU[i].getBytes( "Shift_JIS" ).length;
				nPos = (60 - nPos*12) / 2;
			} catch ( UnsupportedEncodingException e ) {
				System.out.println( "[ERR]CMenu.makeMenuBase:" + e );
			}
			CUtil.mes( m_gMenuBase, CConst.MSG_MENU[i], (120 + i*60) + nPos, 4, 2, 24, 1 );
			CUtil.mes( m_gMenuBase, CConst.MSG_MENU[i], (120 + i*60) + nPos, 32 + 4, 3, 24, 1 );
		}

	}

	/**
	 * Draws the 24-picture grid as 6 columns of 80 px by 4 rows of 100 px. The cell under the
	 * cursor is framed, and a thumbnail is drawn only where CData.m_nSQ[40 + i] is above 1.
	 * Picture 13 sits in column 1, row 2, with its thumbnail at (84, 226).
	 */
	private void makePicList( int nCur )
	{
		int i;

		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		for( i = 0; i < 24; ++i ){
			if( i == nCur ){
				CUtil.window( m_gList, (i % 6)*80, (i / 6)*100 + 10, 80, 80, 8 );
			}
			if( CData.m_nSQ[40+i] > 1 ){
				m_gList.drawBitmap( CData.thumb( i ), (i % 6)*80 + 4, (i / 6)*100 + 26, null );
			}
		}
	}

	/**
	 * Draws one page of the quest list from m_nList. Each row shows a two-digit number, then
	 * MSG_QUEST[0] for state 1, or the quest name for states 2 and 3, with icon 21 added for state
	 * 3. The explanation appears only for quests above state 1.
	 */
	private void makeQuestList( int nCur )
	{
		int nNo;
		int nCol;
		int i;

		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 304, 720, 96, 8 );
		// highlight and explanation of the selected row
		if( nCur >= 0 ){
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gList.drawRect( 0, 6 + 32*nCur, 720, 6 + 32 + 32*nCur, CUtil.m_pPaint );
			nNo = m_nList[nCur];
			if( (nNo != 127) ){
				if( CData.m_nQuest[nNo] > 1 )
					CUtil.letter( m_gList, CQuest.explain( m_nList[nCur] ), 24, 312, 3, 24 );
			}
		}
		for( i = 0; i < 8; ++i ){
			nNo = m_nList[i];
			if( nNo != 127 ){
				nCol = ((i == nCur)) ? 3 : 2;
				// Numbers are 1-based and padded to two digits: index 4 prints "05" and index 9
				// prints "10".
				if( nNo < 9 ){
					CUtil.mes( m_gList, "0" + (nNo+1), 48, 8 + 32*i, nCol, 24, 1 );
				}
				else{
					CUtil.mes( m_gList, "" + (nNo+1), 48, 8 + 32*i, nCol, 24, 1 );
				}
				switch( CData.m_nQuest[nNo] ){
				case 1:
					CUtil.mes( m_gList, CConst.MSG_QUEST[0], 96, 8 + 32*i, nCol, 24, 1 );
					break;
				case 2:
				case 3:
					CUtil.mes( m_gList, CQuest.name( nNo ), 96, 8 + 32*i, nCol, 24, 1 );
					if( CData.m_nQuest[nNo] == 3 )
						m_gList.drawBitmap( CData.icon( 21 ), 408, 8 + 32*i, null );
					break;
				}
			}
		}
		// page indicator
		m_gList.drawBitmap( CData.icon( 16 ), 184, 268, null );
		CUtil.num( m_gList, m_nPage + 1, 184 + 32, 268 );
		m_gList.drawBitmap( CData.icon( 19 ), 184 + 48, 268, null );
		// The page total is CQuest.max() / 8, the same bound quest_proc wraps at.
		CUtil.num( m_gList, CQuest.max() / 8, 184 + 64, 268 );
		m_gList.drawBitmap( CData.icon( 17 ), 280, 268, null );
	}

	/**
	 * Same layout as makeQuestList, but reads the CData.m_nSQ entries and CQuestSub text, and has
	 * no state-3 icon.
	 */
	private void makeSQList( int nCur )
	{
		int nNo;
		int nCol;
		int i;

		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 304, 720, 96, 8 );
		if( nCur >= 0 ){
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gList.drawRect( 0, 6 + 32*nCur, 720, 6 + 32 + 32*nCur, CUtil.m_pPaint );
			if( (m_nList[nCur] != 127) ){
				if( CData.m_nSQ[ m_nList[nCur] ] > 1 )
					CUtil.letter( m_gList, CQuestSub.explain( m_nList[nCur] ), 24, 316, 3, 24 );
			}
		}
		for( i = 0; i < 8; ++i ){
			nNo = m_nList[i];
			if( nNo != 127 ){
				nCol = (i == nCur) ? 3 : 2;
				if( nNo < 9 ){
					CUtil.mes( m_gList, "0" + (nNo+1), 48, 8 + 32*i, nCol, 24, 1 );
				}
				else{
					CUtil.mes( m_gList, "" + (nNo+1), 48, 8 + 32*i, nCol, 24, 1 );
				}
				switch( CData.m_nSQ[nNo] ){
				case 1:
					CUtil.mes( m_gList, CConst.MSG_QUEST[0], 96, 8 + 32*i, nCol, 24, 1 );
					break;
				case 2:
				case 3:
					CUtil.mes( m_gList, CQuestSub.name( nNo ), 96, 8 + 32*i, nCol, 24, 1 );
					break;
				}
			}
		}
		// page indicator
		m_gList.drawBitmap( CData.icon( 16 ), 184, 268, null );
		CUtil.num( m_gList, m_nPage + 1, 184 + 32, 268 );
		m_gList.drawBitmap( CData.icon( 19 ), 184 + 48, 268, null );
		CUtil.num( m_gList, CQuestSub.max() / 8, 184 + 64, 268 );
		m_gList.drawBitmap( CData.icon( 17 ), 280, 268, null );
	}

	/**
	 * Lists the member's eight skill slots with icon, name and MP cost. Empty slots (127) leave
	 * their row blank but still take a cursor position.
	 */
	private void makeSkillList( int nCur )
	{
		int nNo;
		int nCol;
		int i;

		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 304, 720, 96, 8 );
		if( nCur >= 0 ){
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gList.drawRect( 0, 6 + 32*nCur, 720, 6 + 32 + 32*nCur, CUtil.m_pPaint );
			if( (m_nList[nCur] != 127) )
				CUtil.mes( m_gList, CSkill.explain( m_nList[nCur] ), 24, 316, 3, 24, 1 );
		}
		for( i = 0; i < 8; ++i ){
			nNo = m_nList[i];
			if( nNo != 127 ){
				nCol = (nCur == i) ? 3 : 2;
				m_gList.drawBitmap( CSkill.icon( nNo ), 84, 8 + 32*i, null );
				CUtil.mes( m_gList, CSkill.name( nNo ), 108, 8 + i*32, nCol, 24, 1 );
				CUtil.mes( m_gList, "" + CSkill.mp( nNo ), 392, 8 + i*32, nCol, 24, 2 );
			}
		}
	}

	/**
	 * Redraws the panel of party slot nLine in window style nStyle: face, name, level, experience
	 * with a 36 px gauge, HP, MP, four stats and three equipment rows. An nCur of 0 or more shades
	 * that equipment row and draws the others in colour 2; -1 leaves all text in colour 3. An
	 * empty slot gets only the bare window.
	 */
	private void makeState( int nLine, int nStyle, int nCur )
	{
		int i;
		int sx;
		int p;
		int nCol;
		int nEquip;

		nCol = 3;
		p = CData.m_nParty[nLine];
		m_gState[nLine].drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gState[nLine], 0, 0, 156, 400, nStyle );
		if( p != 127 ){
			// face and name
			m_gState[nLine].drawBitmap( CData.face( p ), 8*3 + 6, 8, null );
			CUtil.mes( m_gState[nLine], CData.m_szName[p], 78, 112, 3, 24, 4 );
			// level and experience
			CUtil.mes( m_gState[nLine], CConst.MSG_STATE[0], 8, 150, 3, 16, 1 );
			CUtil.num( m_gState[nLine], CData.m_nLv[p], 48, 144 );
			CUtil.mes( m_gState[nLine], CConst.MSG_STATE[1], 64, 150, 3, 16, 1 );
			CUtil.mes( m_gState[nLine], "" + CData.m_nExp[p], 148, 150, 3, 16, 2 );
			// experience gauge
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gState[nLine].drawRect( 90, 152, 126, 168, CUtil.m_pPaint );
			CUtil.m_pPaint.setColor( CConst.COLOR[1] );
			// Gauge width is experience * 36 / 100 in integer math, so 50 gives 18 px and 3 gives
			// 1 px.
			sx = (CData.m_nExp[p] * 36) / 100;
			m_gState[nLine].drawRect( 90, 152, 90 + sx, 168, CUtil.m_pPaint );
			// HP
			CUtil.mes( m_gState[nLine], CConst.MSG_STATE[2], 8, 182, nCol, 16, 1 );
			CUtil.num( m_gState[nLine], CData.m_nHp[p], 68, 176 );
			m_gState[nLine].drawBitmap( CData.icon( 19 ), 76 + 8, 176, null );
			CUtil.num( m_gState[nLine], CData.m_nMHp[p], 132, 176 );
			// MP
			CUtil.mes( m_gState[nLine], CConst.MSG_STATE[3], 8, 214, nCol, 16, 1 );
			CUtil.num( m_gState[nLine], CData.m_nMp[p], 68, 208 );
			m_gState[nLine].drawBitmap( CData.icon( 19 ), 76 + 8, 208, null );
			CUtil.num( m_gState[nLine], CData.m_nMMp[p], 132, 208 );
			// AP / DP
			CUtil.mes( m_gState[nLine], CConst.MSG_STATE[4], 8, 246, nCol, 16, 1 );
			CUtil.num( m_gState[nLine], CData.m_nAp[p],  60, 240 );
			CUtil.mes( m_gState[nLine], CConst.MSG_STATE[5], 80, 246, nCol, 16, 1 );
			CUtil.num( m_gState[nLine], CData.m_nDp[p],  132, 240 );
			// SP / LP
			CUtil.mes( m_gState[nLine], CConst.MSG_STATE[6], 8, 278, nCol, 16, 1 );
			CUtil.num( m_gState[nLine], CData.m_nSp[p],  60, 272 );
			CUtil.mes( m_gState[nLine], CConst.MSG_STATE[7], 80, 278, nCol, 16, 1 );
			CUtil.num( m_gState[nLine], CData.m_nLp[p],  132, 272 );
			// highlight of the selected equipment slot
			if( nCur >= 0 ){
				CUtil.m_pPaint.setColor( CConst.COLOR[8] );
				m_gState[nLine].drawRect( 0, 304 + (nCur)*32, 156, 304 + 24 + (nCur)*32, CUtil.m_pPaint );
			}
			for( i = 0; i < 3; ++i ){
				nEquip = CData.m_nEquip[p][i];
				if( nEquip != 127 ){
					if( nCur>= 0 ) nCol = 2;
					if( nCur>= 0 && i == nCur) nCol = 3;
					m_gState[nLine].drawBitmap( CItem.icon( nEquip ), 0, 304 + i*32, null );
					CUtil.mes( m_gState[nLine], CItem.name( nEquip ), 26, 304 + 3 + i*32, nCol, 16, 1 );
				}
			}
		}
	}

	/**
	 * Draws the eight settings rows 36 px apart. Each row has a label, its choices and a marker
	 * icon whose x comes from m_nSys; the help line MSG_SYSTEM[21 + nCur] goes in the bottom box.
	 */
	private void makeSystemList( int nCur )
	{
		int nCol;
		int i;

		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 368, 720, 44, 8 );
		CUtil.m_pPaint.setColor( CConst.COLOR[8] );
		m_gList.drawRect( 0, 6 + 36*nCur, 720, 6 + 32 + 36*nCur, CUtil.m_pPaint );
		// volume
		nCol = (0 == nCur) ? 3 : 2;
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[0], 24, 8, nCol, 24, 1 );
		// Volume is drawn as one MSG_SYSTEM[1] mark per step, 24 px apart; step 8 puts the last
		// mark at x 404.
		for( i = 0; i < m_nSys[0]; ++i )
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[1], 236 + i*24, 8, nCol, 24, 1 );
		// map soft keys
		nCol = (1 == nCur) ? 3 : 2;
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[2], 24, 44, nCol, 24, 1 );
		if( m_nSys[1] == 0 )
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[3], 220, 44, nCol, 24, 1 );
		else
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[4], 220, 44, nCol, 24, 1 );
		// message speed
		nCol = (2 == nCur) ? 3 : 2;
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[5], 24, 80, nCol, 24, 1 );
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[6], 220, 80, nCol, 24, 1 );
		// Markers for message speed, frame rate and FPS display move 72 px per value.
		m_gList.drawBitmap( CData.icon( 18 ), 196 + 72*m_nSys[2], 80, null );
		// frame rate
		nCol = (3 == nCur) ? 3 : 2;
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[7], 24, 116, nCol, 24, 1 );
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[8], 220, 116, nCol, 24, 1 );
		m_gList.drawBitmap( CData.icon( 18 ), 196 + 72*m_nSys[3], 116, null );
		// FPS display
		nCol = (4 == nCur) ? 3 : 2;
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[9], 24, 152, nCol, 24, 1 );
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[10], 220, 152, nCol, 24, 1 );
		m_gList.drawBitmap( CData.icon( 18 ), 196 + 72*m_nSys[4], 152, null );
		// screen fit
		nCol = (5 == nCur) ? 3 : 2;
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[11], 24, 188, nCol, 24, 1 );
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[12], 220, 188, nCol, 24, 1 );
		// Screen fit has two choices, 144 px apart.
		m_gList.drawBitmap( CData.icon( 18 ), 196 + 144*m_nSys[5], 188, null );
		// key size
		nCol = (6 == nCur) ? 3 : 2;
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[13], 24, 224, nCol, 24, 1 );
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[14], 220, 224, nCol, 24, 1 );
		// The key size marker moves 48 px per value, 0 to 4; key style below uses the same
		// spacing.
		m_gList.drawBitmap( CData.icon( 18 ), 196 + 48*m_nSys[6], 224, null );
		// key style
		nCol = (7 == nCur) ? 3 : 2;
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[15], 24, 260, nCol, 24, 1 );
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[16], 220, 260, nCol, 24, 1 );
		m_gList.drawBitmap( CData.icon( 18 ), 196 + 48*m_nSys[7], 260, null );
		// help text of the selected row
		CUtil.mes( m_gList, CConst.MSG_SYSTEM[21+nCur], 24, 370, 3, 24, 1 );
	}

	// picture gallery
	private int pic_proc( int dt, int[] key, Canvas g )
	{
		int nSe;

		nSe = -1;
		if( m_nStep != 7 )
			renderBase( g );
		switch( m_nStep ){
		case 0:
			makePicList( m_nCur );
			m_fTime = 0;
			m_nStep++;
		case 1:
			// list slides in
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, true );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 2:
			g.drawBitmap( m_iList, 120, 40, null );
			// The pointer sits 12 px left of its cell: cursor 13 gives (188, 268).
			CUtil.updateCursor( g, 120 - 12 + (m_nCur % 6)*80, 68 + (m_nCur/6)*100, dt );
			// key up
			if( (key[1] & 1) != 0 )
			{
				// SE
				nSe = 3;
				// one row up
				m_nCur -= 6;
				// Moving up from the top row wraps to the same column in the bottom row: 2 - 6 +
				// 24 = 20.
				if( m_nCur < 0 ) m_nCur += 24;
				makePicList( m_nCur );
			}
			// key down
			else if( (key[1] & 8) != 0 )
			{
				// SE
				nSe = 3;
				// one row down
				m_nCur += 6;
				if( m_nCur >= 24 ) m_nCur -= 24;
				makePicList( m_nCur );
			}
			// key left
			else if( (key[1] & 2) != 0 )
			{
				// SE
				nSe = 3;
				--m_nCur;
				// Left and right wrap across the whole grid, so left from 0 goes to 23 and right
				// from 23 goes to 0.
				if( m_nCur < 0 ) m_nCur += 24;
				makePicList( m_nCur );
			}
			// key right
			else if( (key[1] & 4) != 0 )
			{
				// SE
				nSe = 3;
				++m_nCur;
				if( m_nCur >= 24 ) m_nCur -= 24;
				makePicList( m_nCur );
			}
			// key OK
			else if( (key[1] & 0x10) != 0 )
			{
				if( CData.m_nSQ[40+m_nCur] > 1 ){
					nSe = 1;
					try {
						// The file name comes from the index: picture 5 loads "e105.png".
						m_iView = CUtil.createImage( "e" + (100 + m_nCur) + ".png", 0 );
					} catch( Exception e ) {
					}
					m_fTime = 0;
					m_nStep = 4;
				}
				else{
					nSe = 2;
				}
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				// Panels are reset to style 6 before leaving, so the top menu shows none
				// highlighted.
				for( int i = 0; i < 3; ++i )
					makeState( i, 6, -1 );
				nSe = 2;
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 3:
			// list slides out
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, false );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				m_nStep = 0;
				m_nPhase = ePhase_choice;
			}
			break;
		case 4:
			// full screen picture
			g.drawBitmap( m_iView, 0, 0, null );
			// wait for OK or exit
			if( ((key[1] & 0x10) != 0) || ((key[1] & 0x20) != 0) ){
				nSe = 2;
				m_fTime = 0;
				// Returning to step 2 skips the slide, so the grid reappears at once with the
				// cursor where it was.
				m_nStep = 2;
			}
			break;
		}

		m_nSe = nSe;
		return -1;
	}

	// quest list
	private int quest_proc( int dt, int[] key, Canvas g )
	{
		int nSe = -1;

		renderBase( g );
		switch( m_nStep ){
		case 0:
			setQuest( m_nPage );
			makeQuestList( m_nCur );
			m_fTime = 0;
			m_nStep++;
		case 1:
			// list slides in
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, true );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 2:
			g.drawBitmap( m_iList, 120, 40, null );
			// pointer
			CUtil.updateCursor( g, 132, 46 + m_nCur*32, dt );
			// key up
			if( (key[1] & 1) != 0 )
			{
				// SE
				nSe = 3;
				--m_nCur;
				m_nCur &= 7;
				makeQuestList( m_nCur );
			}
			// key down
			else if( (key[1] & 8) != 0 )
			{
				// SE
				nSe = 3;
				++m_nCur;
				m_nCur &= 7;
				makeQuestList( m_nCur );
			}
			// key left
			else if( (key[1] & 2) != 0 )
			{
				// SE
				nSe = 3;
				--m_nPage;
				// Pages wrap within CQuest.max() / 8. If that were 40 quests there would be 5
				// pages, and left from page 0 would go to page 4.
				if( m_nPage < 0 ) m_nPage = (CQuest.max() / 8) - 1;
				setQuest( m_nPage );
				makeQuestList( m_nCur );
			}
			// key right
			else if( (key[1] & 4) != 0 )
			{
				// SE
				nSe = 3;
				++m_nPage;
				if( m_nPage >= (CQuest.max() / 8)  ) m_nPage = 0;
				setQuest( m_nPage );
				makeQuestList( m_nCur );
			}
			// key OK does nothing here
			else if( (key[1] & 0x10) != 0 )
			{
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				// SE
				nSe = 2;
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 3:
			// list slides out
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, false );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				m_nStep = 0;
				m_nPhase = ePhase_choice;
			}
			break;
		}

		m_nSe = nSe;
		return -1;
	}

	/**
	 * Fills the whole 720 x 480 screen with COLOR[0], then draws the menu bar at the top and the
	 * explanation bar at y 448. Every handler calls it first.
	 */
	private void renderBase( Canvas g )
	{
		CUtil.m_pPaint.setColor( CConst.COLOR[0] );
		g.drawRect( 0, 0, 720, 480, CUtil.m_pPaint );
		g.drawBitmap(	m_iMenu, 0, 0, null );
		g.drawBitmap(	m_iExplain, 0, 448, null );
	}

	/**
	 * Draws the party panels, then the list at an eased y, then the menu bar again on top. Sliding
	 * in, y goes from -368 to 40; sliding out, from 40 back to -368. At -368 the 400 px list still
	 * covers y 0 to 32, which the menu bar drawn last hides.
	 */
	private void renderMoveList( Canvas g, int nTime, boolean bIn )
	{
		int i;
		int sy;
		int time;

		for( i = 0; i < 3; ++i )
			if( CData.m_nParty[i] != 127 )
				g.drawBitmap( m_iState[i], s_stpos[i], 40, null );
		// eased vertical slide of the list
		time = CMath.fx_mul( CMath.fx_ease( CMath.fx_div( nTime, MOVE_TIME ) ), CMath.i2fx( 408 ) );
		// Adding FX32_HALF rounds the fixed-point offset to the nearest pixel instead of
		// truncating it.
		sy = bIn ?
			( CMath.fx2i( time + CMath.FX32_HALF ) - 368 )
			: ( 40 - CMath.fx2i( time + CMath.FX32_HALF ) );
		g.drawBitmap( m_iList, 120, sy, null );
		// menu bar
		g.drawBitmap(	m_iMenu, 0, 0, null );
	}

	// moves the character cursor, skipping empty party slots
	private void setCharCur( int nSpan )
	{
		// After the wrapping step, up to two more steps in the same direction skip empty slots.
		// Whenever at least one slot is occupied, the cursor ends on one. With party (A, 127, C),
		// cursor 0 and nSpan 1, slot 1 is empty, so the cursor ends on 2.
		m_nCur += nSpan;
		if( nSpan < 0 ){
			if( m_nCur < 0 )
				m_nCur = 2;
			if( CData.m_nParty[m_nCur] == 127 ){
				if( --m_nCur < 0 )
					m_nCur = 2;
				if( CData.m_nParty[m_nCur] == 127 ){
					if( --m_nCur < 0 )
						m_nCur = 2;
				}
			}
		}
		else{
			if( m_nCur > 2 )
				m_nCur = 0;
			if( CData.m_nParty[m_nCur] == 127 ){
				if( ++m_nCur > 2 )
					m_nCur = 0;
				if( CData.m_nParty[m_nCur] == 127 ){
					if( ++m_nCur > 2 )
						m_nCur = 0;
				}
			}
		}

	}

	// nTarget: 127 = all items, above 23 = all equipment, otherwise one item type
	private void setItem( int nPage, int nTarget, int nUser )
	{
		int nNum;
		int i;

		// Paging works by counting matches. Until nNum reaches nPage * 8, matching held items are
		// only counted; after that they fill m_nList until 8 are placed. On page 1 the first 8
		// matches are skipped and the next 8 are shown. Items with a count of 0 never match, and a
		// page past the end leaves every row at 127.
		nNum = 0;
		for( i = 0; i < 8; ++i )
			m_nList[i] = 127;
		i = 0;
		for( int idx = 0; idx < CItem.ITEM_MAX; ++idx ){
			if( nTarget == 127 ){
				if( nPage * 8 <= nNum ){
					if( CData.m_nItem[idx] > 0 ){
						m_nList[i] = idx;
						if( ++i > 7 )
							break;
					}
				}
				else{
					if( CData.m_nItem[idx] > 0 ){
						++nNum;
					}
				}
			}
			else if( nTarget > 23 ){
				if( nPage * 8 <= nNum && CItem.type(idx) > 23 ){
					if( CData.m_nItem[idx] > 0 ){
						m_nList[i] = idx;
						if( ++i > 7 )
							break;
					}
				}
				else{
					if( (CData.m_nItem[idx] > 0) && (CItem.type(idx) > 23) )
						++nNum;
				}
			}
			else {
				if( nPage * 8 <= nNum && CItem.type(idx) == nTarget ){
					if( CData.m_nItem[idx] > 0 ){
						m_nList[i] = idx;
						if( ++i > 7 )
							break;
					}
				}
				else{
					if( (CData.m_nItem[idx] > 0) && (CItem.type(idx) == nTarget) )
						++nNum;
				}
			}
		}
	}

	/**
	 * Uses the same counting scheme as setItem over CQuest.max() entries, taking every quest whose
	 * CData.m_nQuest value is above 0.
	 */
	private void setQuest( int nPage )
	{
		int nNum;
		int i;

		nNum = 0;
		for( i = 0; i < 8; ++i )
			m_nList[i] = 127;
		i = 0;
		for( int idx = 0; idx < CQuest.max(); ++idx){
			if( nPage * 8 <= nNum ){
				if( CData.m_nQuest[idx] > 0 ){
					m_nList[i] = idx;
					if( ++i > 7 )
						break;
				}
			}
			else{
				if( CData.m_nQuest[idx] > 0 ){
					++nNum;
				}
			}
		}
	}

	/**
	 * Same scheme as setQuest, over CData.m_nSQ and CQuestSub.max().
	 */
	private void setSQ( int nPage )
	{
		int nNum;
		int i;

		nNum = 0;
		for( i = 0; i < 8; ++i )
			m_nList[i] = 127;
		i = 0;
		for( int idx = 0; idx < CQuestSub.max(); ++idx){
			if( nPage * 8 <= nNum ){
				if( CData.m_nSQ[idx] > 0 ){
					m_nList[i] = idx;
					if( ++i > 7 )
						break;
				}
			}
			else{
				if( CData.m_nSQ[idx] > 0 ){
					++nNum;
				}
			}
		}
	}

	/**
	 * Copies the member's eight skill slots as they are, empty ones included, so the list row
	 * equals the slot index; skill_proc relies on this when it swaps slots.
	 */
	private void setSkill( int nUser )
	{
		int i;

		for( i = 0; i < 8; ++i )
			m_nList[i] = CData.m_nSkill[nUser][i];
	}

	/**
	 * Applies one window style to every occupied panel and skips empty slots.
	 */
	private void setStateAll( int nType )
	{
		int i;

		for( i = 0; i < 3; ++i )
			if( CData.m_nParty[i] != 127 )
				makeState( i, nType, -1 );
	}

	/**
	 * Skill screen. Step 0 loads the member's skills, 1 slides them in, 2 takes a first pick, 3 a
	 * second pick, 4 slides out and 5 picks a target and casts. In step 3, picking a different row
	 * swaps the two slots in CData.m_nSkill; picking the same row again casts the skill.
	 */
	private int skill_proc( int dt, int[] key, Canvas g )
	{
		int nSe = -1;

		renderBase( g );
		switch( m_nStep ){
		case 0:
			m_nCur = 0;
			setSkill( m_nUser );
			makeSkillList( m_nCur );
			m_fTime = 0;
			++m_nStep;
		case 1:
			// list slides in
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, true );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 2:
		{
			// key draw
			g.drawBitmap(	m_iList, 120, 40, null );
			// pointer
			CUtil.updateCursor( g, 164, 46 + m_nCur*32, dt );
			// key up
			if( (key[1] & 1) != 0 )
			{
				// SE
				nSe = 3;
				--m_nCur;
				m_nCur &= 7;
				makeSkillList( m_nCur );
			}
			// key down
			else if( (key[1] & 8) != 0 )
			{
				// SE
				nSe = 3;
				++m_nCur;
				m_nCur &= 7;
				makeSkillList( m_nCur );
			}
			// key OK
			else if( (key[1] & 0x10) != 0 )
			{
				nSe = 1;
				m_nPrvCur = m_nCur;
				m_fTime = 0;
				++m_nStep;
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				// SE
				nSe = 2;
				// Exit from step 2 goes through step 4 with m_bReturn set, which returns to member
				// choice with this member's panel highlighted.
				m_nCur = m_nLine;
				m_bReturn = true;
				setStateAll( 6 );
				makeState( m_nCur, 8, -1 );
				m_nStep = 4;
			}
			break;
		}
		case 3:
		{
			// key draw
			g.drawBitmap(	m_iList, 120, 40, null );
			// mark on the first chosen skill
			g.drawBitmap( CData.icon( 18 ), 172, 50 + m_nPrvCur*32, null );
			CUtil.updateCursor( g, 164, 46 + m_nCur*32, dt );
			int nSelect = m_nList[m_nCur];
			// key up
			if( (key[1] & 1) != 0 )
			{
				// SE
				nSe = 3;
				--m_nCur;
				m_nCur &= 7;
				makeSkillList( m_nCur );
			}
			// key down
			else if( (key[1] & 8) != 0 )
			{
				// SE
				nSe = 3;
				++m_nCur;
				m_nCur &= 7;
				makeSkillList( m_nCur );
			}
			// key OK
			else if( (key[1] & 0x10) != 0 )
			{
				// same skill chosen twice: use it
				if( m_nPrvCur == m_nCur ){
					// Casting needs a non-empty slot, a type below 3 and enough MP. A type of 3 or
					// more, or 5 MP against a cost of 6, plays SE 2 and stays in step 3.
					if( (nSelect != 127) && (CSkill.type( nSelect ) < 3) && (CSkill.mp( nSelect ) <= CData.m_nMp[m_nUser]) ){
						m_nChoice = m_nCur;
						m_nCur = 0;
						nSe = 1;
						m_bReturn = false;
						nSelect = m_nList[m_nChoice];
						if( CSkill.target( nSelect ) == 0 ){
							setStateAll( 6 );
							makeState( m_nCur, 8, -1 );
						}
						else{
							setStateAll( 8 );
						}
						// Moves to step 4 with m_bReturn false, so after the slide out, step 5
						// asks for a target.
						++m_nStep;
					}
					else{
						nSe = 2;
					}
				}
				else{
					// swap the two skills
					nSe = 3;
					int nID = CData.m_nSkill[m_nUser][m_nCur];
					CData.m_nSkill[m_nUser][m_nCur] = CData.m_nSkill[m_nUser][m_nPrvCur];
					CData.m_nSkill[m_nUser][m_nPrvCur] = nID;
					// m_nList is reloaded from CData so it matches the swapped order before the
					// list is redrawn.
					for( int i = 0; i < 8; ++i )
						m_nList[i] = CData.m_nSkill[m_nUser][i];
					makeSkillList( m_nCur );
					m_nStep = 2;
				}
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				// SE
				nSe = 2;
				m_nStep = 2;
				m_nCur = m_nPrvCur;
			}
			break;
		}
		case 4:
			// list slides out
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, false );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				++m_nStep;
				if( m_bReturn ){
					m_nCur = m_nLine;
					makeState( m_nCur, 8, -1 );
					m_nPhase = ePhase_choice_user;
				}
			}
			break;
		case 5:
		{
			// use the skill
			int nSkill = m_nList[m_nChoice];
			// single target
			if( CSkill.target( nSkill ) == 0 ){
				for( int i = 0; i < 3; ++i )
					if( CData.m_nParty[i] != 127 )
						g.drawBitmap( m_iState[i], s_stpos[i], 40, null );
				CUtil.updateCursor( g, s_stpos[m_nCur] - 8, 104, dt );
			}
			// whole party
			else{
				for( int i = 0; i < 3; ++i )
					if( CData.m_nParty[i] != 127 )
						g.drawBitmap( m_iState[i], s_stpos[i], 40, null );
				// Whole-party skills show a bobbing marker over every occupied panel instead of
				// the single cursor, and left and right do nothing.
				updatePartyCursor( g, 8, 104, dt );
			}
			// key left
			if( (key[1] & 2) != 0 )
			{
				if( CSkill.target( nSkill ) == 0 ){
					// SE
					nSe = 3;
					makeState( m_nCur, 6, -1 );
					setCharCur( -1 );
					makeState( m_nCur, 8, -1 );
				}
			}
			// key right
			else if( (key[1] & 4) != 0 )
			{
				if( CSkill.target( nSkill ) == 0 ){
					// SE
					nSe = 3;
					makeState( m_nCur, 6, -1 );
					setCharCur( 1 );
					makeState( m_nCur, 8, -1 );
				}
			}
			// key OK
			else if( (key[1] & 0x10) != 0 )
			{
				boolean bSuc = false;

				// MP is checked on every OK because the skill can be cast again from this step:
				// with a cost of 6 and 10 MP, the first cast leaves 4 and the next one is refused.
				if( (CSkill.mp( nSkill ) <= CData.m_nMp[m_nUser]) ){
				if( CSkill.target( nSkill ) == 0 ){
					int nNo = CData.m_nParty[m_nCur]; 
					if( (nNo != 127) ){
						switch( CSkill.type( nSkill ) ){
						// restore HP
						case 0:
							if( CData.m_nMHp[nNo] > CData.m_nHp[nNo] ){
								nSe = 15;
								CData.addHp( nNo, CSkill.pow( nSkill ) * 2 );
								// The cost is taken from the caster m_nUser, who may not be the
								// target.
								CData.addMp( m_nUser, -CSkill.mp( nSkill ) );
								makeState( m_nCur, 8, -1 );
								// redraw the caster, whose MP went down
								if( CData.m_nParty[m_nCur] != m_nUser ){
									for( int i = 0; i < 3; ++i ){
										if( CData.m_nParty[i] == m_nUser ){
											makeState( i, 6, -1 );
											break;
										}
									}
								}
							}
							else
								nSe = 2;
							break;
						// restore MP
						case 1:
							if( CData.m_nMMp[nNo] > CData.m_nMp[nNo] ){
								nSe = 15;
								CData.addMp( nNo, CSkill.pow( nSkill ) * 2 );
								CData.addMp( m_nUser, -CSkill.mp( nSkill ) );
								makeState( m_nCur, 8, -1 );
								if( CData.m_nParty[m_nCur] != m_nUser ){
									for( int i = 0; i < 3; ++i ){
										if( CData.m_nParty[i] == m_nUser ){
											makeState( i, 6, -1 );
											break;
										}
									}
								}
							}
							else
								nSe = 2;
							break;
						// restore HP and MP fully
						case 2:
							if( (CData.m_nMHp[nNo] > CData.m_nHp[nNo]) || (CData.m_nMMp[nNo] > CData.m_nMp[nNo]) ){
								nSe = 15;
								CData.addHp( nNo, CData.m_nMHp[nNo] );
								CData.addMp( nNo, CData.m_nMMp[nNo] );
								CData.addMp( m_nUser, -CSkill.mp( nSkill ) );
								makeState( m_nCur, 8, -1 );
								if( CData.m_nParty[m_nCur] != m_nUser ){
									for( int i = 0; i < 3; ++i ){
										if( CData.m_nParty[i] == m_nUser ){
											makeState( i, 6, -1 );
											break;
										}
									}
								}
							}
							else
								nSe = 2;
							break;
						}
					}
					else{
						nSe = 2;
					}
				}
				else{
					switch( CSkill.type( nSkill ) ){
					// restore HP
					case 0:
						// Every occupied member below maximum HP gets twice the power. MP is
						// charged once, and only if at least one member was healed.
						for( int i = 0; i < 3; ++i ){
							int nNo = CData.m_nParty[i];
							if( (nNo != 127) && (CData.m_nMHp[nNo] > CData.m_nHp[nNo]) ){
								CData.addHp( nNo, CSkill.pow( nSkill ) * 2 );
								bSuc = true;
							}
						}
						if( bSuc ){
							nSe = 15;
							CData.addMp( m_nUser, -CSkill.mp( nSkill ) );
						}
						else
							nSe = 2;
						break;
					// restore MP
					case 1:
						for( int i = 0; i < 3; ++i ){
							int nNo = CData.m_nParty[i];
							if( (nNo != 127) && (CData.m_nMMp[nNo] > CData.m_nMp[nNo]) ){
								CData.addMp( nNo, CSkill.pow( nSkill ) * 2 );
								bSuc = true;
							}
						}
						if( bSuc ){
							nSe = 15;
							CData.addMp( m_nUser, -CSkill.mp( nSkill ) );
						}
						else
							nSe = 2;
						break;
					}
					// All occupied panels are redrawn highlighted so the new values show.
					for( int i = 0; i < 3; ++i )
						if( CData.m_nParty[i] != 127 )
							makeState( i, 8, -1 );
				}
				}
				else{
					nSe = 2;
				}
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				// SE
				nSe = 2;
				for( int i = 0; i < 3; ++i )
					if( CData.m_nParty[i] != 127 )
						makeState( i, 6, -1 );
				// Exit restores the skill row, highlights the caster's panel again and returns to
				// step 1, so the list slides in again without being reloaded.
				m_nCur = m_nPrvCur;
				makeState( m_nLine, 8, -1 );
				m_nStep = 1;
				m_fTime = 0;
			}
			break;
		}
		}

		m_nSe = nSe;
		return -1;
	}

	/**
	 * Same flow as quest_proc for the second quest list, using setSQ, makeSQList and
	 * CQuestSub.max() for paging.
	 */
	private int sq_proc( int dt, int[] key, Canvas g )
	{
		int nSe = -1;

		renderBase( g );
		switch( m_nStep ){
		case 0:
			setSQ( m_nPage );
			makeSQList( m_nCur );
			m_fTime = 0;
			m_nStep++;
		case 1:
			// list slides in
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, true );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 2:
			g.drawBitmap( m_iList, 120, 40, null );
			// pointer
			CUtil.updateCursor( g, 132, 46 + m_nCur*32, dt );
			// key up
			if( (key[1] & 1) != 0 )
			{
				// SE
				nSe = 3;
				--m_nCur;
				m_nCur &= 7;
				makeSQList( m_nCur );
			}
			// key down
			else if( (key[1] & 8) != 0 )
			{
				// SE
				nSe = 3;
				++m_nCur;
				m_nCur &= 7;
				makeSQList( m_nCur );
			}
			// key left
			else if( (key[1] & 2) != 0 )
			{
				// SE
				nSe = 3;
				--m_nPage;
				if( m_nPage < 0 ) m_nPage = (CQuestSub.max() / 8) - 1;
				setSQ( m_nPage );
				makeSQList( m_nCur );
			}
			// key right
			else if( (key[1] & 4) != 0 )
			{
				// SE
				nSe = 3;
				++m_nPage;
				if( m_nPage >= (CQuestSub.max() / 8)  ) m_nPage = 0;
				setSQ( m_nPage );
				makeSQList( m_nCur );
			}
			// key OK does nothing here
			else if( (key[1] & 0x10) != 0 )
			{
			}
			// key exit
			else if( (key[1] & 0x20) != 0 )
			{
				// SE
				nSe = 2;
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 3:
			// list slides out
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, false );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				m_nStep = 0;
				m_nPhase = ePhase_choice;
			}
			break;
		}

		m_nSe = nSe;
		return -1;
	}

	// bobbing markers over every party member
	private void updatePartyCursor( Canvas g, int xoff, int yoff, int dt )
	{
		int i;

		// Wrapping by subtraction keeps the phase continuous when one frame crosses 4096.
		m_fPartyCurTime += dt;
		if( m_fPartyCurTime > 4096 )
			m_fPartyCurTime -= 4096;
		int nTime = CMath.fx_div( m_fPartyCurTime, 4096 );
		// FX32_2PI is 2π, one full turn of the sine per 4096 units of dt. The marker
		// swings by up to 2 px either side.
		int sx = CMath.fx_mul( nTime, CMath.FX32_2PI );
		sx = CMath.fx_mul( CMath.fx_sin( sx ), CMath.i2fx( 2 ) ) + CMath.FX32_HALF;
		sx = CMath.fx2i( sx );
		// Every marker gets the same offset, so all occupied panels bob together.
		for( i = 0; i < 3; ++i )
			if( CData.m_nParty[i] != 127 )
				g.drawBitmap( CData.icon( 18 ), s_stpos[i] + xoff + sx, yoff, null );
	}

	/**
	 * Settings screen. Step 0 draws the list and 1 slides it in. In step 2, up and down pick one
	 * of eight rows, and left and right change that row's m_nSys value with wraparound, applying
	 * it at once. Step 3 slides out. Values are written through CData.set only on exit.
	 */
	private int system_proc( int dt, int[] key, Canvas g )
	{
		int nSe = -1;

		renderBase( g );
		switch( m_nStep ){
		case 0:
			m_nCur = 0;
			makeSystemList( m_nCur );
			m_fTime = 0;
			++m_nStep;
		case 1:
			// list slides in
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, true );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 2:
			// key draw
			g.drawBitmap(	m_iList, 120, 40, null );
			// pointer
			CUtil.updateCursor( g, 120, 46 + 36*m_nCur, dt );
			// key up
			if( (key[1] & 1) != 0 )
			{
				// SE
				nSe = 3;
				--m_nCur;
				if( m_nCur < 0 ) m_nCur = 7;
				makeSystemList( m_nCur );
			}
			// key down
			else if( (key[1] & 8) != 0 )
			{
				// SE
				nSe = 3;
				++m_nCur;
				if( m_nCur > 7 ) m_nCur = 0;
				makeSystemList( m_nCur );
			}
			// key left
			else if( (key[1] & 2) != 0 )
			{
				// SE
				nSe = 3;
				// The value is changed first and then brought back into range for each row. On
				// two-state rows, masking with 1 turns -1 into 1, so left from 0 toggles to 1.
				--m_nSys[m_nCur];
				switch( m_nCur ){
				// volume
				case 0:
					if( m_nSys[m_nCur] < 0 ) m_nSys[m_nCur] = 8;
					// Volume runs 0 to 8 and is passed on as step * 12, so step 5 sets both music
					// and effects to 60.
					CSound.setBgmVol( m_nSys[m_nCur]*12 );
					CSound.setSeVol( m_nSys[m_nCur]*12 );
					break;
				// map soft keys
				case 1:
					m_nSys[m_nCur] &= 1;
					break;
				// message speed
				case 2:
					if( m_nSys[m_nCur] < 0 ) m_nSys[m_nCur] = 2;
					break;
				// frame rate
				case 3:
					if( m_nSys[m_nCur] < 0 ) m_nSys[m_nCur] = 2;
					// The frame-rate value indexes CConst.FPS, so it is kept within 0 to 2.
					CData.setFPS( CConst.FPS[m_nSys[m_nCur]] );
					break;
				// FPS display
				case 4:
					m_nSys[m_nCur] &= 1;
					CData.m_bFPS = (m_nSys[m_nCur] != 0);
					break;
				// screen fit
				case 5:
					m_nSys[m_nCur] &= 1;
					CData.m_bFit = (m_nSys[m_nCur] != 0);
					// A screen-fit change resizes the view at once through
					// Rps05SurfaceView.setScreenSize.
					Rps05SurfaceView.setScreenSize();
					break;
				// key size
				case 6:
					if( m_nSys[m_nCur] < 0 ) m_nSys[m_nCur] = 4;
					CData.m_nKeySize = m_nSys[m_nCur];
					// Key size and key style changes rebuild the key layout and queue command 5
					// with argument 1 in CUi.
					CUi.setKeyLayout();
					CUi.addCommand( 5, 1 );
					break;
				// key style
				case 7:
					if( m_nSys[m_nCur] < 0 ) m_nSys[m_nCur] = 1;
					CData.m_nKeyStyle = m_nSys[m_nCur];
					CUi.setKeyLayout();
					CUi.addCommand( 5, 1 );
					break;
				}
				makeSystemList( m_nCur );
			}
			// key right
			else if( (key[1] & 4) != 0 )
			{
				// SE
				nSe = 3;
				// Right mirrors left, with the upper bound wrapping to 0; two-state rows use the
				// same mask, so 1 + 1 = 2 masks to 0.
				++m_nSys[m_nCur];
				switch( m_nCur ){
				// volume
				case 0:
					if( m_nSys[m_nCur] > 8 ) m_nSys[m_nCur] = 0;
					CSound.setBgmVol( m_nSys[m_nCur]*12 );
					CSound.setSeVol( m_nSys[m_nCur]*12 );
					break;
				// map soft keys
				case 1:
					m_nSys[m_nCur] &= 1;
					break;
				// message speed
				case 2:
					if( m_nSys[m_nCur] > 2 ) m_nSys[m_nCur] = 0;
					break;
				// frame rate
				case 3:
					if( m_nSys[m_nCur] > 2 ) m_nSys[m_nCur] = 0;
					CData.setFPS( CConst.FPS[m_nSys[m_nCur]] );
					break;
				// FPS display
				case 4:
					m_nSys[m_nCur] &= 1;
					CData.m_bFPS = (m_nSys[m_nCur] != 0);
					break;
				// screen fit
				case 5:
					m_nSys[m_nCur] &= 1;
					CData.m_bFit = (m_nSys[m_nCur] != 0);
					Rps05SurfaceView.setScreenSize();
					break;
				// key size
				case 6:
					if( m_nSys[m_nCur] > 4 ) m_nSys[m_nCur] = 0;
					CData.m_nKeySize = m_nSys[m_nCur];
					CUi.setKeyLayout();
					CUi.addCommand( 5, 1 );
					break;
				// key style
				case 7:
					if( m_nSys[m_nCur] > 1 ) m_nSys[m_nCur] = 0;
					CData.m_nKeyStyle = m_nSys[m_nCur];
					CUi.setKeyLayout();
					CUi.addCommand( 5, 1 );
					break;
				}
				makeSystemList( m_nCur );
			}
			// key OK does nothing here
			else if( (key[1] & 0x10) != 0 )
			{
			}
			// key exit: store the settings
			else if( (key[1] & 0x20) != 0 )
			{
				// SE
				nSe = 2;
				// The volume is stored as 0 to 96, clamped to 100. D_KEYSTYLE takes m_nSys[7] and
				// D_KEYSIZE takes m_nSys[6], the reverse of the row order, as init reads them. Entries
				// 8 and 9 are written back unchanged.
				CData.set( CData.D_BGMVOL, CMath.MATH_CLAMP( m_nSys[0]*12, 0, 100 ) );
				CData.set( CData.D_SOFTKEY, m_nSys[1] );
				CData.m_bMapSoftKey = (CData.get( CData.D_SOFTKEY ) != 0);
				CData.set( CData.D_MS, m_nSys[2] );
				CData.m_nMsgSpeed = m_nSys[2];
				CData.set( CData.D_FPS, m_nSys[3] );
				CData.setFPS( CConst.FPS[m_nSys[3]] );
				CData.set( CData.D_FPSVIEW, m_nSys[4] );
				CData.m_bFPS = (CData.get( CData.D_FPSVIEW ) != 0);
				CData.set( CData.D_FIT, m_nSys[5] );
				CData.m_bFit = (CData.get( CData.D_FIT ) != 0);
				CData.set( CData.D_KEYSTYLE, m_nSys[7] );
				CData.set( CData.D_KEYSIZE, m_nSys[6] );
				CData.set( CData.D_FRAME, m_nSys[9] );
				CData.set( CData.D_SCRDIR, m_nSys[8] );
				m_fTime = 0;
				++m_nStep;
			}
			break;
		case 3:
			// list slides out
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;
			renderMoveList( g, m_fTime, false );
			if( m_fTime >= MOVE_TIME )
			{
				m_fTime = 0;
				m_nStep = 0;
				m_nPhase = ePhase_choice;
			}
			break;
		}

		m_nSe = nSe;
		return -1;
	}

	/**
	 * Returns m_nBgm, which init sets to -1.
	 */
	public int bgm( )
	{
		return m_nBgm;
	}

	/**
	 * Must run after the constructor, which creates the bars it draws into, and before update. It
	 * creates the list bitmap and the three 156 x 400 status panels, builds the menu bar, shows
	 * gold in the explanation bar and loads the settings into m_nSys. With CData.m_nFileMode equal
	 * to 1, the menu opens with entry 7 selected.
	 */
	public void init( )
	{
		m_iList = Bitmap.createBitmap( 480, 400, Bitmap.Config.ARGB_4444 );
		m_gList = new Canvas( m_iList );
		for( int i = 0; i < 3; ++i ){
			m_iState[i] = Bitmap.createBitmap( 156, 400, Bitmap.Config.ARGB_4444 );
			m_gState[i] = new Canvas( m_iState[i] );
			makeState( i, 6, -1 );
		}
		m_iState[3] = Bitmap.createBitmap( 720, 400, Bitmap.Config.ARGB_4444 );
		m_gState[3] = new Canvas( m_iState[3] );
		makeMenuBase( );
		makeMenu( false );
		makeExplain( "" );
		// Volume is stored as step * 12, so integer division gives back the step: 96 gives 8 and
		// 60 gives 5.
		m_nSys[0] = CData.get( CData.D_BGMVOL )/12;
		m_nSys[1] = CData.get( CData.D_SOFTKEY );
		m_nSys[2] = CData.get( CData.D_MS );
		m_nSys[3] = CData.get( CData.D_FPS );
		m_nSys[4] = CData.get( CData.D_FPSVIEW );
		m_nSys[5] = CData.get( CData.D_FIT );
		m_nSys[6] = CData.get( CData.D_KEYSIZE );
		m_nSys[7] = CData.get( CData.D_KEYSTYLE );
		m_nSys[8] = CData.get( CData.D_SCRDIR );
		m_nSys[9] = CData.get( CData.D_FRAME );
		m_bMakeExplain = false;
		m_nPhase = ePhase_init;
		m_nMenu = 0;
		m_nCur = 0;
		m_nPage = 0;
		m_nBgm = -1;
		m_nSe = -1;
		if( CData.m_nFileMode == 1 ){
			m_nMenu = 7;
			makeMenu( true );
		}
	}

	/**
	 * Sound-effect code chosen by the last handler that ran; -1 when no key took effect.
	 */
	public int se( )
	{
		return m_nSe;
	}

	/**
	 * Requests portrait for nDir 0 and landscape for any other value, and sets the system size
	 * with width and height swapped in landscape.
	 */
	public void setScreenDir( int nDir )
	{
		if( nDir == 0 ){
			Rps05.m_pActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			Rps05SurfaceView.SYS_SX = Rps05.getSX( Rps05.m_pWindow );
			Rps05SurfaceView.SYS_SY = Rps05.getSY( Rps05.m_pWindow );
		}
		else{
			Rps05.m_pActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			Rps05SurfaceView.SYS_SX = Rps05.getSY( Rps05.m_pWindow );
			Rps05SurfaceView.SYS_SY = Rps05.getSX( Rps05.m_pWindow );
		}
	}

	/**
	 * Per-frame entry point. Runs the current phase and returns -1, or 2 when menu entry 7 is
	 * confirmed, or 3 on the exit frame after the bitmaps are released.
	 */
	public int update( int dt, int[] key, Canvas g )
	{
		int nID = -1;

		switch( m_nPhase ){
		case ePhase_init:
			final int SPEED = 2;
			// m_nCur and m_nNextPhase hold the slide-in timing during this phase
			m_nCur = CMath.fx_div( MOVE_TIME, CMath.fx_mul( CMath.i2fx( SPEED ), MOVE_TIME ) + 4096 );
			m_nNextPhase = CMath.fx_mul( m_nCur, MOVE_TIME );
			makeMenu( false );
			// No break: phase 0 falls into ePhase_in, so the first slide frame is drawn in the
			// same call.
			++m_nPhase;
		case ePhase_in:
			m_fTime += dt;
			if( m_fTime > MOVE_TIME )
				m_fTime = MOVE_TIME;

			CUtil.m_pPaint.setColor( CConst.COLOR[0] );
			g.drawRect( 0, 0, 720, 480, CUtil.m_pPaint );

			// menu bar and explanation slide in
			int sy = CMath.fx_ease( CMath.fx_div( m_fTime, MOVE_TIME ) );
			sy = CMath.fx_mul( sy, CMath.i2fx( 32 ) ) + CMath.FX32_HALF;
			// Eased from -32 to 0 over MOVE_TIME, so the menu bar drops in from above while the
			// explanation bar at 480 - (sy + 32) rises from 480 to 448, where renderBase draws it.
			sy = CMath.fx2i( sy ) - 32;
			g.drawBitmap( m_iMenu, 0, sy, null );
			g.drawBitmap( m_iExplain, 0, 480 - (sy + 32), null );
			// party status slides in one after another
			for( int i = 0; i < 3; ++i ){
				if( CData.m_nParty[i] != 127 ){
					int t = CMath.fx_mul( m_nNextPhase, CMath.i2fx( i ) );
					// Panel i starts i delays later; its progress is clamped to 0..1 and scaled to
					// 720 px, so each panel moves from x s_stpos[i] + 720 to s_stpos[i].
					t = CMath.fx_div( m_fTime - t, m_nCur );
					t = CMath.MATH_CLAMP( t, 0, CMath.FX32_ONE );
					t = CMath.fx2i( CMath.fx_mul( t, CMath.i2fx( 720 ) ) + CMath.FX32_HALF );
					g.drawBitmap( m_iState[i], 720 - t + s_stpos[i], 40, null );
				}
			}

			if( m_fTime >= MOVE_TIME ){
				makeMenu( true );
				m_nCur = 0;
				// Both fields are cleared so that the top menu and member choice start with their
				// usual meanings.
				m_nNextPhase = 0;
				m_fTime = 0;
				++m_nPhase;
			}
			break;
		case ePhase_choice:
			nID = choice_proc( dt, key, g );
			break;
		case ePhase_choice_user:
			nID = choice_user_proc( dt, key, g );
			break;
		case ePhase_item:
			nID = item_proc( dt, key, g );
			break;
		case ePhase_skill:
			nID = skill_proc( dt, key, g );
			break;
		case ePhase_equip:
			nID = equip_proc( dt, key, g );
			break;
		case ePhase_quest:
			nID = quest_proc( dt, key, g );
			break;
		case ePhase_subquest:
			nID = sq_proc( dt, key, g );
			break;
		case ePhase_pic:
			nID = pic_proc( dt, key, g );
			break;
		case ePhase_system:
			nID = system_proc( dt, key, g );
			break;
		case ePhase_exit:
			// release the bitmaps
			m_gList = null;
			m_iList.recycle( );
			m_iList = null;
			for( int i = 0; i < 3; ++i ){
				m_gState[i] = null;
				m_iState[i].recycle( );
				m_iState[i] = null;
			}
			m_gMenuBase = null;
			m_iMenuBase.recycle( );
			m_iMenuBase = null;
			m_gMenu = null;
			m_iMenu.recycle( );
			m_iMenu = null;
			m_gExplain = null;
			m_iExplain.recycle( );
			m_iExplain = null;

			nID = 3;
			break;
		}

		return nID;
	}
}
