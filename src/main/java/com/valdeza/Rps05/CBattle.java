/*
 * Runs one turn-based battle between up to three party members in slots 0–2 and up to three
 * enemies in slots 3–5, keeping all state in static arrays indexed by slot. init reads the enemy
 * records from an .ept asset, copies party stats from CData, builds the off-screen bitmaps and
 * sets the phase to ePhase_init, so it must run before update. update is called once per frame
 * with the elapsed time, key bits and a canvas; it draws the scene and advances a phase machine
 * through slide-in, per-member command input, enemy choices, speed-ordered actions with their
 * animations and results, poison ticks, and the win, lose or escape messages. Helpers such as
 * makeExplain, makeList, makeState and makeExp redraw cached bitmaps that render and the phase
 * code then composite. In the exit phase stats are written back to CData, the bitmaps are recycled
 * and update returns a mode other than -1.
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import java.io.InputStream;

/**
 * Every field is static, so all instances share a single battle's state; init resets the
 * per-battle values and the exit phase releases the bitmaps.
 */
public class CBattle
{
	/**
	 * Phase clock: each animated phase adds the frame's fTime, clamps it to its own length in
	 * FX_TIME units and resets it to 0 before moving on.
	 */
	static private int m_fTime;
	/**
	 * Shared by both wobbling target cursors and wrapped at 4096, so the wobble keeps its place
	 * when input switches between them.
	 */
	static private int m_fCurTime;
	/**
	 * Set from the second header byte of the .ept record (0 means true); when false, setCommand
	 * disables command 4.
	 */
	static private boolean m_bEscape;
	/**
	 * When set, command input is skipped through setAuto; key bit 0x40 toggles it during the
	 * action phases, and the AUTO image is drawn while it is on.
	 */
	static private boolean m_bAuto;

	/**
	 * 720x42 message strip that makeExplain clears and redraws; phases slide it in from the right
	 * or draw it at y = 32.
	 */
	static private Canvas   m_gExplain;
	static private Bitmap   m_iExplain;
	/**
	 * Skill or item list window, 272x384, redrawn by makeList with one 28-pixel row per entry.
	 */
	static private Canvas   m_gList;
	static private Bitmap   m_iList;
	/**
	 * Background composed once in init; render draws it first each frame.
	 */
	static private Canvas   m_gBg;
	static private Bitmap   m_iBg;
	/**
	 * Party slots hold 160x112 status panels with portrait, bars and status icons; enemy slots
	 * hold 160x32 name plates.
	 */
	static private Canvas[] m_gState = new Canvas[6];
	static private Bitmap[] m_iState = new Bitmap[6];
	/**
	 * Screen position and size per slot, set in init from the battle format and party layout.
	 */
	static private int[]    m_nX = new int[6],m_nY = new int[6];
	static private int[]    m_nW = new int[6],m_nH = new int[6];
	static private int[]    m_nLv = new int[6];
	/**
	 * Current HP and MP are kept between 0 and the matching maximum by the outcome phase; init
	 * sets an enemy's maximums to its starting values.
	 */
	static private int[]    m_nHp = new int[6];
	static private int[]    m_nMHp = new int[6];
	static private int[]    m_nMp = new int[6];
	static private int[]    m_nMMp = new int[6];
	static private int[]    m_nAp = new int[6];
	static private int[]    m_nDp = new int[6];
	static private int[]    m_nSp = new int[6];
	static private int[]    m_nLp = new int[6];
	static private int[]    m_nWp = new int[6];
	/**
	 * Buff amounts per slot, set by action types 9–12 and zeroed by type 35; a positive PAp raises
	 * physical damage by half, a positive PDp on the target cuts it to 60%, PSp adds to speed in
	 * setTurn, and a positive PLp raises type 15 damage by half.
	 */
	static private int[]    m_nPAp = new int[6],m_nPDp = new int[6],m_nPSp = new int[6],m_nPLp = new int[6],m_nPWp = new int[6];
	/**
	 * Shake and slide offsets added to a slot's drawing position; the hit phase randomises them
	 * and other phases animate them back to 0.
	 */
	static private int[]    m_nOffX = new int[6],m_nOffY = new int[6];
	static private int[]    m_nImg = new int[6];
	/**
	 * Effect visuals of the current action: entries 0–3 choose the four IEFT1 frames loaded in
	 * setAction, and each m_nEftSe entry is the sound requested when that frame first shows.
	 */
	static private int[]    m_nEftImg = new int[8],m_nEftSe = new int[4];
	static private int[]    m_nExp = new int[6],m_nGold = new int[6];
	static private int[]    m_nItem = new int[6];
	static private int[]    m_nPal = new int[6];
	/**
	 * For each enemy, 128 flags unpacked from 16 bytes of the .ept record; flag n nonzero lets
	 * setEnemyCommand pick skill n, and flags on skills of type 36–39 become resistance bits.
	 */
	static private int[][]  m_nBCmd = new int[6][128];
	/**
	 * Special skill an enemy uses once when its HP first falls below a third; the boolean records
	 * that it has been used.
	 */
	static private int[]    m_nBCmdSp = new int[6];
	static private boolean[]m_bBCmdSp = new boolean[6];
	/**
	 * Percentage chance per enemy of dropping m_nItem, tested in choiceDropItem.
	 */
	static private int[]    m_nDrop = new int[6];
	/**
	 * Up to 12 rows of [skill or item id, MP cost or owned count]; 127 in column 0 marks an empty
	 * row and m_nListMax counts the filled ones.
	 */
	static private int[][]  m_nList = new int[12][2];
	static private int      m_nListMax;
	static private String[] m_szName = new String[6];
	/**
	 * m_nState holds eState bits per slot; m_nDfState holds bits that block status effects, from
	 * equipment for the party and from the .ept record for enemies.
	 */
	static private int[]    m_nState = new int[6],m_nDfState = new int[6];
	/**
	 * eSkill bits per slot: oat halves and xat doubles type 14 damage taken, omg halves and xmg
	 * doubles type 15 damage taken.
	 */
	static private int[]    m_nTole = new int[6];
	/**
	 * Amount per slot for the action in progress, filled by setAction and applied in the outcome
	 * phase as damage, healing or buff size depending on the type.
	 */
	static private int[]    m_nDamage = new int[6];
	static private int      m_nFormat;
	static private int      m_nBg;
	/**
	 * Current ePhase value; several phases advance with ++, so the numeric order of the constants
	 * matters.
	 */
	static private int      m_nPhase;
	/**
	 * Slot numbers sorted by speed in setTurn; m_nCount indexes it while actions run.
	 */
	static private int[]    m_nTurn = new int[6];
	/**
	 * Menu or target cursor; m_nPrvCur keeps the command or list row to restore when a target
	 * choice is backed out of.
	 */
	static private int      m_nCur;
	static private int      m_nPrvCur;
	/**
	 * Enabled flags for the five commands; disabled ones draw the greyed icon set and answer
	 * confirm with sound 2.
	 */
	static private boolean[] m_bCommand = new boolean[6];
	/**
	 * CData party ids for slots 0–2; 127 marks an empty slot, which is kept dead for the whole
	 * battle.
	 */
	static private int[]    m_nParty = new int[3];
	/**
	 * Effect style of the current action; 0 and 1 play a 2*FX_TIME animation, any other value a
	 * 4*FX_TIME one.
	 */
	static private int      m_nEft;
	/**
	 * During command input, the party slot being set (0–2); during actions, the index into m_nTurn
	 * (0–5).
	 */
	static private int      m_nCount;
	/**
	 * Power, type and status bits of the action in progress, loaded by setAction and read by the
	 * animation and outcome phases.
	 */
	static private int      m_nActPow;
	static private int      m_nActType;
	static private int      m_nActState;
	/**
	 * Last animation frame index drawn; the hit phase compares against it to re-randomise the
	 * shake only when the frame changes.
	 */
	static private int      m_nActEft;
	/**
	 * Frame index whose sound has been requested, so each frame's sound is set just once; the fep
	 * phase resets it to -1.
	 */
	static private int      m_nActSe;
	/**
	 * Per slot: m_nAction 0 for a skill or 1 for an item, m_nSelect the skill or item id (1
	 * attack, 2 defend, 3 escape are set directly), m_nTarget a slot below 7, 7 for the whole
	 * party or 8 for all enemies.
	 */
	static private int[]    m_nSelect = new int[6];
	static private int[]    m_nAction = new int[6];
	static private int[]    m_nTarget = new int[6];
	/**
	 * 0 while fighting, 1 once an escape succeeds, 2 once the party loses; the exit phase picks
	 * its return mode from it.
	 */
	static private int      m_nResult;
	/**
	 * Per member, whether the win raised the level and which skill id to announce afterwards (0
	 * for none).
	 */
	static private boolean[]m_bLvUp = new boolean[3];
	static private int[]    m_nSkill = new int[3];
	/**
	 * Battle BGM from the header; m_nBgm is what bgm() reports and m_nBgmBack the music saved in
	 * init to restore on exit.
	 */
	static private int      m_nBgmNo;
	static private int      m_nBgm;
	static private int      m_nBgmBack;
	static private int      m_nSe;                      
	/**
	 * Phase that ePhase_explain_in moves to after its slide-in ends.
	 */
	static private int      m_nNextPhase;
	/**
	 * Gold total of the win, paid out when the player confirms past the result messages.
	 */
	static private int      m_nInGold;
	/**
	 * 0 lists skills, 1 lists items; passed as the type to listup and makeList.
	 */
	static private int      m_nPage;

	/**
	 * Entries 0–2 are per-member experience panels from makeExp; entry 3 is the level-up label
	 * from makeLvup.
	 */
	static private Canvas[] m_gExp = new Canvas[4];
	static private Bitmap[] m_iExp = new Bitmap[4];

	/**
	 * Image slots: 0–2 party portraits, IENEMY1 the enemy sprite, IICMD1 onward the command icons
	 * (ISTATE and IAUTO fall inside that loaded range), ITRANS a blank and IEFT1..IEFT1+3 the
	 * current effect frames.
	 */
	static private Bitmap[] img = new Bitmap[48];

	/**
	 * Animation unit: phase lengths are multiples or fractions of this value of accumulated fTime.
	 */
	static private final int FX_TIME = 1024;

	/**
	 * Bits of m_nState; dead and paralyze together form eState_inactive, which stops a slot from
	 * choosing or taking an action.
	 */
	static private final int eState_dead             = (1 << 0);
	static private final int eState_paralyze          = (1 << 1);
	static private final int eState_forget           = (1 << 2);
	static private final int eState_inactive         = eState_dead | eState_paralyze;
	static private final int eState_blind            = (1 << 3);
	static private final int eState_poison           = (1 << 4);
	/**
	 * Only tested in m_nDfState, where it makes type 19 actions deal nothing to that target.
	 */
	static private final int eState_ratio            = (1 << 5);
	static private final int eState_lp               = (1 << 12);
	static private final int eState_sp               = (1 << 11);
	static private final int eState_dp               = (1 << 10);
	static private final int eState_ap               = ( 1 << 9);
	/**
	 * Set when HP reaches 0; ePhase_fatal animates the fall and then replaces it with eState_dead.
	 */
	static private final int eState_fatal            = (1 << 13);

	/**
	 * Resistance bits stored in m_nTole, derived in init from known skills of types 36–39.
	 */
	static private final int eSkill_oat = 1 << 0;
	static private final int eSkill_omg = 1 << 1;
	static private final int eSkill_xat = 1 << 2;
	static private final int eSkill_xmg = 1 << 3;

	/**
	 * Phase values for m_nPhase; the action phases 12–20 are also the range in which key bit 0x40
	 * toggles auto mode.
	 */
	static private final int ePhase_init           = 0;
	static private final int ePhase_in             = 1;
	static private final int ePhase_state_init     = 2;
	static private final int ePhase_state          = 3;
	static private final int ePhase_command_init   = 4;
	static private final int ePhase_command_in     = 5;
	static private final int ePhase_command_select = 6;
	static private final int ePhase_command_list_in= 7;
	static private final int ePhase_command_list   = 8;
	static private final int ePhase_command_select_player = 9;
	static private final int ePhase_command_select_enemy = 10;
	static private final int ePhase_command_next   = 11;
	static private final int ePhase_action_init    = 12;
	static private final int ePhase_action_fep     = 13;
	static private final int ePhase_action         = 14;
	static private final int ePhase_action_hit     = 15;
	static private final int ePhase_action_damage  = 16;
	static private final int ePhase_action_eep     = 17;
	static private final int ePhase_outcome        = 18;
	static private final int ePhase_fatal          = 19;
	static private final int ePhase_turn_check     = 20;
	static private final int ePhase_explain_in     = 21;
	static private final int ePhase_escape         = 22;
	static private final int ePhase_capture        = 23;
	static private final int ePhase_win            = 24;
	static private final int ePhase_lose           = 25;
	static private final int ePhase_skillup        = 26;
	static private final int ePhase_itemget        = 27;
	static private final int ePhase_exit           = 28;

	/**
	 * Indices into img; IENEMY1 doubles as the first enemy slot number.
	 */
	static private final int IAUTO   = 26;
	static private final int ITRANS  = 32;
	static private final int IEFT1   = 33;
	static private final int IENEMY1 =  3;
	static private final int ISTATE  = 18;
	static private final int IICMD1  =  6;

	/**
	 * Checks the three enemy slots in shuffled order and returns the first item whose drop roll
	 * succeeds, or 0xff when none does.
	 */
	private int choiceDropItem()
	{
		int   i;
		int[] r = new int[3];
		r[0] = 3;
		r[1] = 4;
		r[2] = 5;

		CUtil.shuffle(r, 3);

		for( i = 0; i < 3; i++ ){
			if( m_nMHp[r[i]] == 0 )
				continue;
			// The roll passes when MT_rand() % 100 is below the percentage, e.g. m_nDrop 25 passes
			// for results 0–24; a drop rate of 0 never passes.
			if( m_nDrop[r[i]] != 0 && (CMath.MT_rand() % 100) < m_nDrop[r[i]] )
				return(m_nItem[r[i]]);
		}
		return(0xff);
	}
	/**
	 * Fills m_nList with the member's usable skills (type 0) or the inventory's usable items
	 * (otherwise) and sets m_nListMax to the count.
	 */
	private void listup(int type,int no)
	{
		int i,j;

		// Clears all 12 rows first so rows past the new count read as empty.
		for( i = 0; i < 12; i++ ){
			m_nList[i][0] = 127;
			m_nList[i][1] = 0;
		}
		j = 0;
		if( type == 0 ){
			for( i = 0; i < 8; i++ ){
				if( CData.m_nSkill[no][i] == 127 )
					continue;
				// Skills of type 36 and above are passive resistances used only in init, so they
				// never appear in the list.
				if( CSkill.type(CData.m_nSkill[no][i]) > 35 )
					continue;
				m_nList[j][0] = CData.m_nSkill[no][i];
				m_nList[j][1] = CSkill.mp(m_nList[j][0]);
				j++;
			}
		}
		else {
			// Items are scanned by id and listed with their owned count; types above 12 are left
			// out and the scan stops once 12 rows are filled.
			for( i = 0; i < 128; i++ ){
				if( CData.m_nItem[i] == 0 )
					continue;
				if( CItem.type(i) > 12 )
					continue;
				m_nList[j][0] = i;
				m_nList[j][1] = CData.m_nItem[i];
				j++;
				if( j > 11 )
					break;
			}
		}
		m_nListMax = j;
	}
	/**
	 * Draws "MSG_BATTLE[8] + exp" centred in the 160-pixel panel for member i.
	 */
	private void makeExp(int i,int exp)
	{
		String  szp;
		int     i2,x,size;

		szp    = CConst.MSG_BATTLE[8] + exp;
		size   = 24;
		CUtil.window( m_gExp[i], 0, 0, 160, 14 * 3, 8 );

		x  = 0;
		try {
			// Width assumes each GB2312 byte is half a 24-pixel glyph, e.g. 8 bytes give 96 pixels
			// and an x of (160 - 96) >> 1 = 32.
			x  = (szp.getBytes("GB2312").length * size) / 2;
		} catch(Exception e2){ System.out.println("[ERR]CBattle.makeExp:"+e2); }
		i2 = 160 - x;
		i2 = i2 >> 1;
		CUtil.mes(m_gExp[i],szp,i2,8,3,size,1);
	}
	/**
	 * Clears the message strip and writes szp in it, right-aligned for kind 2, centred for kind 4
	 * and left-aligned at m_nSOX + 12 otherwise.
	 */
	private void makeExplain(String szp,int kind)
	{
		int     size,x,y;

		m_gExplain.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gExplain, 0, 0, 720, 14 * 3, 8 );
		if( szp == "" )
			return;

		size = 24;
		x = 0;
		try { 
			// For example, 20 bytes give 20 * 24 / 2 = 240 pixels, so kind 4 starts at (720 - 240)
			// >> 1 = 240 and kind 2 at 720 - 240 - 12 = 468.
			x = szp.getBytes("GB2312").length * size / 2;
		} catch(Exception e){ System.out.println("[ERR]CBattle.makeExplain:"+e); }
		switch( kind ){
		 case 2:
			x = 720 - x - 12;
			break;
		 case 4:
			x = 720 - x;
			x = x >> 1;
			break;
		 default:
			x = CData.m_nSOX + 12;
			break;
		}
		y = 8;
		CUtil.mes(m_gExplain,szp,x,y,3,size,1);
	}
	/**
	 * Draws the list window sized to m_nListMax rows of 28 pixels, highlights row idx and puts
	 * that entry's description into the message strip.
	 */
	private void makeList(int type,int idx,int mp)
	{
		int i,i2,i3;

		m_gList.drawColor(0, PorterDuff.Mode.CLEAR);
		// Height is 16 plus 28 per row, e.g. 5 rows give 156 pixels.
		CUtil.window( m_gList, 0, 0, 272, 16 + m_nListMax * 28, 6 );
		if( idx >= 0 ){
			CUtil.m_pPaint.setColor(CConst.COLOR[8]);
			m_gList.drawRect( 8, 8 + idx * 28, 8 + 256, 8 + idx * 28 + 28, CUtil.m_pPaint );
			if( type == 0 )
				makeExplain(CSkill.explain(m_nList[idx][0]),1);
			else
				makeExplain(CItem.explain(m_nList[idx][0]),1);
		}

		// i3 counts drawn rows so empty entries leave no gaps.
		i3 = 0;
		for( i = 0; i < m_nListMax; i++ ){
			if( m_nList[i][0] == 127 )
				continue;
			switch( type ){
			 case 0: // skill
				m_gList.drawBitmap( CSkill.icon(m_nList[i][0]), 8, 8 + i3 * 28, null );
				i2 = 2;
				// A skill row is drawn in the brighter colour 3 only when it is highlighted and mp
				// covers its cost.
				if( i3 == idx && mp >= CSkill.mp(m_nList[i][0]) )
					i2 = 3;
				CUtil.mes( m_gList, CSkill.name(m_nList[i][0]), 32, 8 + i3 * 28, i2, 24, 1 );
				CUtil.mes( m_gList, ""+m_nList[i][1], 256, 8 + i3 * 28, i2, 24, 2 );
				break;
			 case 1: // item
				m_gList.drawBitmap( CItem.icon(m_nList[i][0]), 8, 8 + i3 * 28, null );
				i2 = 2;
				if( i3 == idx )
					i2 = 3;
				CUtil.mes( m_gList, CItem.name(m_nList[i][0]), 32, 8 + i3 * 28, i2, 24, 1 );
				CUtil.mes( m_gList, ""+m_nList[i][1], 256, 8 + i3 * 28, i2, 24, 2 );
				break;
			}
			i3++;
		}
	}
	/**
	 * Draws the level-up label once into m_iExp[3], centred with the same width rule as makeExp.
	 */
	private void makeLvup()
	{
		String  szp = CConst.MSG_BATTLE[12];
		int     size,x;

		size = 24;
		CUtil.window( m_gExp[3], 0, 0, 160, 14 * 3, 8 );

		x  = 0;
		try {
			x  = (szp.getBytes("GB2312").length * size) / 2;
		} catch(Exception e){ System.out.println("[ERR]CBattle.makeLvup:"+e); }
		x = 160 - x;
		x = x >> 1;
		CUtil.mes(m_gExp[3],szp,x,8,3,size,1);
	}
	/**
	 * Redraws one slot's cached plate: for a party member its portrait, HP and MP bars, numbers
	 * and status icons; for an enemy its centred name.
	 */
	private void makeState(int no)
	{
		int     i2,i3,i4,cnt;

		if( no <= 2 ){ // PC
			if( m_nParty[no] == 127 )
				return;

			m_gState[no].drawColor( 0, PorterDuff.Mode.CLEAR );
			// A dead member gets the window in style 8 and no portrait.
			if( (m_nState[no] & eState_dead) == 0 ){
				CUtil.window( m_gState[no],   4, 38, 152, 68, 6 );
				m_gState[no].drawBitmap(img[no], 0, 8, null);
			}
			else {
				CUtil.window( m_gState[no],   4, 38, 152, 68, 8 );
			}

			// + FX32_HALF (0.5) rounds the fixed-point value to the nearest integer
			i2 = 8 * 10;
			i3 = CMath.fx_div( CMath.i2fx(m_nHp[no]), CMath.i2fx(m_nMHp[no]) );
			i3 = CMath.fx_mul( i3, CMath.i2fx(i2)  ) + CMath.FX32_HALF;
			i3 = CMath.fx2i( i3 );

			CUtil.m_pPaint.setColor(CConst.COLOR[11]);
			m_gState[no].drawRect( 72, 64, 72+i2, 72, CUtil.m_pPaint );
			CUtil.m_pPaint.setColor(CConst.COLOR[10]);
			m_gState[no].drawRect( 72, 64, 72+i3, 72, CUtil.m_pPaint );
			m_gState[no].drawBitmap(  CData.icon(22), 72, 48, null );
			CUtil.num( m_gState[no], m_nHp[no], 136, 40 );

			i2 = 8 * 10;
			i3 = CMath.fx_div( CMath.i2fx(m_nMp[no]), CMath.i2fx(m_nMMp[no]) );
			i3 = CMath.fx_mul( i3, CMath.i2fx(i2)  ) + CMath.FX32_HALF;
			i3 = CMath.fx2i( i3 );

			CUtil.m_pPaint.setColor(CConst.COLOR[13]);
			m_gState[no].drawRect( 72, 96, 72+i2, 104, CUtil.m_pPaint );
			CUtil.m_pPaint.setColor(CConst.COLOR[12]);
			m_gState[no].drawRect( 72, 96, 72+i3, 104, CUtil.m_pPaint );
			m_gState[no].drawBitmap(  CData.icon(23), 72, 80, null );
			CUtil.num( m_gState[no], m_nMp[no], 136, 72 );

			// Status icons are placed right to left starting at x = 128, stepping 16 pixels per
			// active status.
			cnt = 8;
			if( (m_nState[no] & eState_forget) != 0 ){
				m_gState[no].drawBitmap(img[ISTATE+7], 16 * cnt, 24, null);
				cnt--;
			}
			if( (m_nState[no] & eState_paralyze) != 0 ){
				m_gState[no].drawBitmap(img[ISTATE+6], 16 * cnt, 24, null);
				cnt--;
			}
			if( (m_nState[no] & eState_blind) != 0 ){
				m_gState[no].drawBitmap(img[ISTATE+5], 16 * cnt, 24, null);
				cnt--;
			}
			if( (m_nState[no] & eState_poison) != 0 ){
				m_gState[no].drawBitmap(img[ISTATE+4], 16 * cnt, 24, null);
				cnt--;
			}
			if( (m_nState[no] & eState_lp) != 0 ){
				m_gState[no].drawBitmap(img[ISTATE+3], 16 * cnt, 24, null);
				cnt--;
			}
			if( (m_nState[no] & eState_sp) != 0 ){
				m_gState[no].drawBitmap(img[ISTATE+2], 16 * cnt, 24, null);
				cnt--;
			}
			if( (m_nState[no] & eState_dp) != 0 ){
				m_gState[no].drawBitmap(img[ISTATE+1], 16 * cnt, 24, null);
				cnt--;
			}
			if( (m_nState[no] & eState_ap) != 0 ){
				m_gState[no].drawBitmap(img[ISTATE], 16 * cnt, 24, null);
				cnt--;
			}
		}
		else {
			// Dead enemies keep their old plate; only living ones are redrawn.
			if( (m_nState[no] & eState_dead) == eState_dead )
				return;
	
			i4 = 0;
			try {
				// Name width uses 16-pixel glyphs at two bytes each, e.g. 6 bytes give 48 pixels
				// and x = (160 - 48) >> 1 = 56.
				i4 = m_szName[no].getBytes("GB2312").length * 16 / 2;
			} catch(Exception e2){ System.out.println("[ERR]CBattle.makeState:"+e2); }
			cnt = 160 - i4;
			cnt = cnt >> 1;
			CUtil.window( m_gState[no],   0,  0, 160, 32, 8 );
			CUtil.mes( m_gState[no], m_szName[no], cnt, 8, 3, 16, 1 );
		}
	}
	/**
	 * Draws the background, the enemy sprite while any enemy lives, each occupied party panel with
	 * its offsets, and the AUTO marker.
	 */
	private void render(Canvas gg)
	{
		int  i,i3,i4;

		gg.drawBitmap(m_iBg,0,0,null );
		if( ( (m_nState[3] & eState_dead) == 0 ) || ( (m_nState[4] & eState_dead) == 0 ) || ( (m_nState[5] & eState_dead) == 0 ) ){
			// The sprite offset is that of the first enemy slot whose offset is nonzero, since
			// earlier zero offsets add nothing before the break.
			i3 = i4 = 0;
			for( i = IENEMY1; i < 6; i++ ){
				i3 += m_nOffX[i];
				i4 += m_nOffY[i];
				if( i3 != 0 || i4 != 0 )
					break;
			}
			switch( m_nPhase ){
			 case ePhase_in:
			 case ePhase_fatal:
				CUtil.drawRegion( gg, img[IENEMY1],
						0, 0, m_nW[IENEMY1], 720 + i3,
						0, 120, m_nY[IENEMY1] - i4 );
				break;
			 default:
				gg.drawBitmap(img[IENEMY1], m_nX[IENEMY1] + i3, m_nY[IENEMY1] + i4, null );
				break;
			};
		}

		// Party panels are drawn last so they lie over the enemy sprite.
		for( i = 0; i < 3; i++ ){
			if( m_nParty[i] == 127 )
				continue;
			gg.drawBitmap(m_iState[i],m_nX[i] + m_nOffX[i],m_nY[i] + m_nOffY[i],null);
		}

		if( m_bAuto ){
			gg.drawBitmap( img[IAUTO], CData.m_nSOX, 96, null );
		}
	}
	/**
	 * Prepares the actor at m_nTurn[m_nCount]: loads the skill or item parameters, pays MP or uses
	 * up the item, moves a dead single target to a living one, fills m_nDamage and loads the
	 * effect frames.
	 */
	private void setAction()
	{
		int i,i2,i3,i4,i5,i6;

		i  = m_nTurn[m_nCount];
		i4 = m_nSelect[i];
		if( m_nAction[i] == 0 ){
			makeExplain(CSkill.name(i4),4);
			m_nActPow  = CSkill.pow(i4);
			m_nActType = CSkill.type(i4);
			m_nActState= CSkill.state(i4);
			m_nEft     = CSkill.effect(i4);

			m_nEftImg[0] = CSkill.eftImg(i4,0);
			m_nEftImg[1] = CSkill.eftImg(i4,1);
			m_nEftImg[2] = CSkill.eftImg(i4,2);
			m_nEftImg[3] = CSkill.eftImg(i4,3);
			m_nEftImg[4] = CSkill.eftImg(i4,4);
			m_nEftImg[5] = CSkill.eftImg(i4,5);
			m_nEftImg[6] = CSkill.eftImg(i4,6);
			m_nEftSe[0]  = CSkill.eftSe(i4,0);
			m_nEftSe[1]  = CSkill.eftSe(i4,1);
			m_nEftSe[2]  = CSkill.eftSe(i4,2);
			m_nEftSe[3]  = CSkill.eftSe(i4,3);
			// A party member's plain attack (skill 1) takes its effect and sounds from the item in
			// equipment slot 0 instead.
			if( i < 3 ){
				if( i4 == 1 ){
					i3 = CData.m_nEquip[m_nParty[i]][0];
					m_nEft       = CItem.effect(i3);
					m_nEftImg[0] = CItem.eftImg(i3,0);
					m_nEftImg[1] = CItem.eftImg(i3,1);
					m_nEftImg[2] = CItem.eftImg(i3,2);
					m_nEftImg[3] = CItem.eftImg(i3,3);
					m_nEftImg[4] = CItem.eftImg(i3,4);
					m_nEftImg[5] = CItem.eftImg(i3,5);
					m_nEftImg[6] = CItem.eftImg(i3,6);
					m_nEftSe[0]  = CItem.eftSe(i3,0);
					m_nEftSe[1]  = CItem.eftSe(i3,1);
					m_nEftSe[2]  = CItem.eftSe(i3,2);
					m_nEftSe[3]  = CItem.eftSe(i3,3);
				}
			}

			// When MP falls short the action becomes skill 0 with type 21 and no effect, e.g. 3 MP
			// against a cost of 5; otherwise the cost is paid here.
			if( (m_nMp[i] - CSkill.mp(i4)) < 0 ){
				m_nSelect[i] = 0;
				m_nActType   = 21;
				m_nEft       = 0;
				m_nActState  = 0;
				makeExplain( CSkill.name(m_nSelect[i]),4);
				for( i2 = 0; i2 < 4; i2++ ){
					m_nEftImg[i2] = 0;
					m_nEftSe[i2]  = 0;
				}
			}
			else
				m_nMp[i] = m_nMp[i] - CSkill.mp(i4);
		}
		else {
			makeExplain(CItem.name(i4),4);
			m_nActPow  = CItem.pow(i4);
			m_nActType = CItem.type(i4);
			m_nActState= CItem.state(i4);
			m_nEft     = CItem.effect(i4);
			m_nEftImg[0] = CItem.eftImg(i4,0);
			m_nEftImg[1] = CItem.eftImg(i4,1);
			m_nEftImg[2] = CItem.eftImg(i4,2);
			m_nEftImg[3] = CItem.eftImg(i4,3);
			m_nEftImg[4] = CItem.eftImg(i4,4);
			m_nEftImg[5] = CItem.eftImg(i4,5);
			m_nEftImg[6] = CItem.eftImg(i4,6);
			m_nEftSe[0]  = CItem.eftSe(i4,0);
			m_nEftSe[1]  = CItem.eftSe(i4,1);
			m_nEftSe[2]  = CItem.eftSe(i4,2);
			m_nEftSe[3]  = CItem.eftSe(i4,3);
			// When CData.outItem reports failure, the action turns into the same empty skill-0
			// action as the MP shortfall case.
			if( !CData.outItem(i4,1) ){
				m_nAction[i] = 0;
				m_nSelect[i] = 0;
				m_nActType   = 21;
				m_nEft       = 0;
				m_nActState  = 0;
				makeExplain( CSkill.name(m_nSelect[i]),4);
				for( i2 = 0; i2 < 4; i2++ ){
					m_nEftImg[i2] = 0;
					m_nEftSe[i2]  = 0;
				}
			}
		}
		// Type 8 actions keep their target even when it is dead, since the outcome phase revives
		// dead targets for that type.
		if( m_nActType != 8 ){
			if( m_nTarget[i] < 7 ){
				if( m_nTarget[i] < 3 ){
					// A dead single target moves to the next slot of the same side, wrapping, up
					// to two steps, e.g. party slot 2 dead moves to 0, then to 1 if 0 is dead too.
					if( (m_nState[m_nTarget[i]] & eState_dead) != 0 ){
						m_nTarget[i]++;
						if( m_nTarget[i] > 2 )
							m_nTarget[i] = 0;
						if( (m_nState[m_nTarget[i]] & eState_dead) != 0 ){
							m_nTarget[i]++;
							if( m_nTarget[i] > 2 )
								m_nTarget[i] = 0;
						}
					}
				}
				else {
					if( (m_nState[m_nTarget[i]] & eState_dead) != 0 ){
						m_nTarget[i]++;
						if( m_nTarget[i] > 5 )
							m_nTarget[i] = 3;
						if( (m_nState[m_nTarget[i]] & eState_dead) != 0 ){
							m_nTarget[i]++;
							if( m_nTarget[i] > 5 )
								m_nTarget[i] = 3;
						}
					}
				}
			}
		}

		// i3..i2 is the range of targets
		if( m_nTarget[i] < 7 ){
			i3 = m_nTarget[i];
			i2 = m_nTarget[i] + 1;
		}
		else if( m_nTarget[i] == 7 ){
			 i3 = 0;
			 i2 = 3;
		}
		else {
			 i3 = 3;
			 i2 = 6;
		}
		// All six entries are cleared so slots outside the range carry no leftover amount.
		for( i4 = 0; i4 < 6; i4++ ) m_nDamage[i4] = 0;
		for( ; i3 < i2; i3++ ){
			switch( m_nActType ){
			 case 0:
			 case 1:
				// Types 0 and 1 restore pow * 2 adjusted by MT_rand() % 10 - 5, e.g. pow 30 with a
				// remainder of 7 gives 62.
				m_nDamage[i3] = m_nActPow * 2 + CMath.MT_rand() % 10 - 5;
				break;
			 case 2:
				// Type 2 uses 999, though the outcome phase restores HP and MP to their maximums
				// directly for this type.
				m_nDamage[i3] = 999;
				break;
			 case 9:  // p ap
			 case 10: // p dp
			 case 11: // p sp
			 case 12: // p lp
				// Buff types 9–12 store the raw power as the buff amount.
				m_nDamage[i3] = m_nActPow;
				break;
			 case 14:
				// Type 14 damage: DP << 12 >> 8 is DP * 16 taken off FX32_ONE and clamped at 0,
				// and that factor scales attack * 4 before the >> 12.
				i4 = CMath.FX32_ONE - (m_nDp[i3] << 12 >> 8);
				if( i4 < 0 )
					i4 = 0;
				i5  = (m_nAp[i] << 2) * i4;
				i5 = i5 >> 12;
				// Variance: below 8 adds MT_rand() % 6; otherwise adds (MT_rand() % i5) >> 3, e.g.
				// 40 becomes 40–44 when the random value is non-negative.
				if( i5 != 0 ){
					if( i5 < 8 )
						i6 = i5 + (CMath.MT_rand() % 6);
					else
						i6 = i5 + ((CMath.MT_rand() % i5) >> 3);
				}
				else
					i6 = 0;
				// Modifiers apply in order, e.g. 40 becomes 60 with a PAp buff, 36 against a PDp
				// buff, 18 if the target defends, and 9 if the attacker is blind.
				if( m_nPAp[i] > 0 ){
					i6 = (i6 * 150) / 100;
				}
				if( m_nPDp[i3]  > 0 ){
					i6 = (i6 * 60 ) / 100;
				}
				if( m_nAction[i3] == 0 && m_nSelect[i3] == 2 ){
					i6 = i6 >> 1;
				}
				if( (m_nState[i] & eState_blind) != 0 )
					i6 = i6 >> 1;

				m_nDamage[i3] = i6;
				// Nonzero power scales by tenths, e.g. 9 with pow 15 gives 13; the target's
				// resistance bits then halve or double it.
				if( m_nActPow != 0 )
					m_nDamage[i3] = (m_nDamage[i3] * m_nActPow) / 10;
				if( (m_nTole[i3] & eSkill_oat) != 0 )
					m_nDamage[i3] = m_nDamage[i3] / 2;
				if( (m_nTole[i3] & eSkill_xat) != 0 )
					m_nDamage[i3] = m_nDamage[i3] * 2;
				break;
			 case 15:
				// Type 15 uses (level + LP) * pow against the target's WP factor, applies the same
				// variance, PLp and defend modifiers, and divides by 10 at the end.
				i4 = CMath.FX32_ONE - (m_nWp[i3] << 12 >> 8);
				if( i4 < 0 )
					i4 = 0;
				i5  = (m_nLv[i] + m_nLp[i]) * m_nActPow;
				i5 = i5 * i4;
				i5 = i5 >> 12;
				if( i5 != 0 ){
					if( i5 < 8 )
						i6 = i5 + (CMath.MT_rand() % 6);
					else
						i6 = i5 + ((CMath.MT_rand() % i5) >> 3);
				}
				else
					i6 = 0;
				if( m_nPLp[i] > 0 ){
					i6 = (i6 * 150) / 100;
				}
				if( m_nAction[i3] == 0 && m_nSelect[i3] == 2 ){
					i6 = i6 >> 1;
				}

				m_nDamage[i3] = i6 / 10;
				if( (m_nTole[i3] & eSkill_omg) != 0 )
					m_nDamage[i3] = m_nDamage[i3] / 2;
				if( (m_nTole[i3] & eSkill_xmg) != 0 )
					m_nDamage[i3] = m_nDamage[i3] * 2;
				break;
			 // Type 16 deals the actor's whole current HP; the outcome phase then knocks the actor
			 // out.
			 case 16:
				m_nDamage[i3] = m_nHp[i];
				break;
			 case 17:
				// Types 17 and 18 take a tenth of the target's maximum HP or MP, which the outcome
				// phase moves to the actor.
				m_nDamage[i3] = m_nMHp[i3] / 10;
				break;
			 case 18:
				m_nDamage[i3] = m_nMMp[i3] / 10;
				break;
			 case 19:	// pset
				// Types 19 and 20 take a percentage of the target's current HP or MP, e.g. pow 50
				// on 80 HP gives 40.
				if( (m_nDfState[i3] & eState_ratio) == 0 ){
					if( m_nActPow != 0 ){
						m_nDamage[i3] = m_nHp[i3] * m_nActPow / 100;
					}
				}
				break;
			 case 20:	// pset
				if( m_nActPow != 0 ){
					m_nDamage[i3] = m_nMp[i3] * m_nActPow / 100;
				}
				break;
			 default:
				m_nDamage[i3] = 0;
				break;
			}
		}
		// Loads the four effect frames into IEFT1..IEFT1+3; the first failure stops the loop and
		// leaves that slot null.
		for( i4 = 0; i4 < 4; i4++ ){
			try {
				img[IEFT1 + i4] = null;
				img[IEFT1 + i4] = CUtil.createImage("b" +(ITRANS + m_nEftImg[0 + i4])+".png", 0);
			} catch(Exception e4){ break; };
		}
	}
	/**
	 * Gives every able member a plain attack on the first enemy slot and jumps to command_next
	 * with m_nCount 2, so the next step finishes input and starts the turn.
	 */
	private void setAuto()
	{
		int i;

		for( i = 0; i < 3; i++ ){
			m_nOffY[i] = 0;
			m_nTarget[i] = 0;
			m_nAction[i] = 0;
			if( (m_nState[i] & eState_inactive) == 0 ){
				m_nSelect[i] = 1;
				m_nTarget[i] = IENEMY1+0;
			}
			else
				m_nSelect[i] = 0;
		}
		m_nCount = 2;
		m_nPhase = ePhase_command_next;
	}
	/**
	 * Enables all five commands, then drops skill when the member at m_nCount has forget or no
	 * listable skill, item when nothing usable is held, and escape when m_bEscape is false.
	 */
	private void setCommand(int no)
	{
		int i;

		for( i = 0; i < 6; i++ ) m_bCommand[i] = true;

		m_bCommand[1] = false;
		if( (m_nState[m_nCount] & eState_forget) == 0 ){
			for( i = 0; i < 8; i++ ){
				if( CData.m_nSkill[no][i] == 127 )
					continue;
				if( CSkill.type(CData.m_nSkill[no][i]) > 35 )
					continue;
				m_bCommand[1] = true;
				break;
			}
		}
		m_bCommand[2] = false;
		for( i = 0; i < 128; i++ ){
			if( CData.m_nItem[i] == 0 )
				continue;
			if( CItem.type(i) > 12 )
				continue;
			m_bCommand[2] = true;
			break;
		}
		if( m_bEscape == false )
			m_bCommand[4] = false;
	}
	/**
	 * Moves m_nCur by dir with wrap in 0–2 over the side chosen by type (0 party, 1 enemies),
	 * skipping up to two dead slots when flg is set, or else up to two empty party slots.
	 */
	private void setCursor(int type,int dir,boolean flg)
	{
		m_nCur += dir;
		if( m_nCur < 0 )
			m_nCur = 2;
		if( m_nCur > 2 )
			m_nCur = 0;
		if( flg ){
			if( (m_nState[m_nCur + type * 3] & eState_dead) != 0 ){
				m_nCur += dir;
				if( m_nCur < 0 )
					m_nCur = 2;
				if( m_nCur > 2 )
					m_nCur = 0;
				if( (m_nState[m_nCur + type * 3] & eState_dead) != 0 ){
					m_nCur += dir;
					if( m_nCur < 0 )
						m_nCur = 2;
					if( m_nCur > 2 )
						m_nCur = 0;
				}
			}
		}
		else {
			if( type == 0 && m_nParty[m_nCur] == 127 ){
				m_nCur += dir;
				if( m_nCur < 0 )
					m_nCur = 2;
				if( m_nCur > 2 )
					m_nCur = 0;
				if( m_nParty[m_nCur] == 127 ){
					m_nCur += dir;
					if( m_nCur < 0 )
						m_nCur = 2;
					if( m_nCur > 2 )
						m_nCur = 0;
				}
			}
		}
	}
	/**
	 * Chooses each able enemy's skill and target. At or above a third of max HP, or once its
	 * special has been used, it takes a random allowed skill id 0..63, the last match in the
	 * shuffled scan. The first time in a battle it drops below a third, it uses m_nBCmdSp once.
	 */
	private void setEnemyCommand()
	{
		int i,i2,i4;

		for( i = 0; i < 3; i++ ){
			i4 = i + IENEMY1;
			m_nAction[i4] = 0;
			m_nSelect[i4] = 0;

			if( (m_nState[i4] & eState_inactive) != 0 )
				continue;

			if( m_bBCmdSp[i4] || m_nHp[i4] >= (m_nMHp[i4] / 3) ){
				int[] r = new int[64];
				for( i2 = 0; i2 < 64; i2++ )
						r[i2] = i2;

				CUtil.shuffle(r, 64);
				for( i2 = 0; i2 < 64; i2++ ){
					if( m_nBCmd[i4][r[i2]] <= 0 )
						continue;
					if( CSkill.type(r[i2]) >= 36 )
						continue;
					m_nSelect[i4] = r[i2];
				}
			}
			else {
				m_nSelect[i4] = m_nBCmdSp[i4];
				m_bBCmdSp[i4] = true;
			}
			// Target 0 marks a single target, chosen from a shuffled {0, 1, 2} as the first living
			// slot; if none lives, m_nTarget keeps its previous value.
			if( CSkill.target(m_nSelect[i4]) == 0 ){
				int[] r = new int[3];
				r[1] = 1;
				r[2] = 2;
				CUtil.shuffle(r, 3);
				// Types below 14 are aimed at the enemy's own side and the rest at the party.
				if( CSkill.type(m_nSelect[i4]) < 14 ){
					for( i2 = 0; i2 < 3; i2++ ){
						if( (m_nState[IENEMY1+r[i2]] & eState_dead) != 0 )
									continue;
						m_nTarget[i4] = IENEMY1+r[i2];
						break;
					}
				}
				else {
					for( i2 = 0; i2 < 3; i2++ ){
						if( (m_nState[0+r[i2]] & eState_dead) != 0 )
									continue;
						m_nTarget[i4] = 0+r[i2];
						break;
					}
				}
			}
			else {
				// Other target kinds hit a whole side: 8 for the enemies, 7 for the party.
				if( CSkill.type(m_nSelect[i4]) < 14 )
					m_nTarget[i4] = 8;
				else
					m_nTarget[i4] = 7;
			}
		}
	}
	/**
	 * Orders the six slots by speed plus speed buff, highest first; e.g. speeds 10, 5, 12 for the
	 * party and 8, 8, 3 for the enemies give the order 2, 0, 3, 4, 1, 5.
	 */
	private void setTurn()
	{
		int i,i2,i3,i4,i5;

		for( i = 0; i < 6; i++ )
			m_nTurn[i] = i;
		for( i3 = 0; i3 < 5; i3++ ){
			for( i4 = i3 + 1; i4 < 6; i4++ ){
				i5 = (m_nSp[m_nTurn[i3]] + m_nPSp[m_nTurn[i3]]);
				i2 = (m_nSp[m_nTurn[i4]] + m_nPSp[m_nTurn[i4]]);
				if( i5 < i2 && i3 != i4 ){
					// Three XORs swap the two entries without a temporary.
					m_nTurn[i3] = m_nTurn[i3] ^ m_nTurn[i4];
					m_nTurn[i4] = m_nTurn[i4] ^ m_nTurn[i3];
					m_nTurn[i3] = m_nTurn[i3] ^ m_nTurn[i4];
				}
			}
		}
	}
	/**
	 * Both cursors share m_fCurTime, so the wobble continues across a switch. The time wraps
	 * at 4096, and the sine is scaled by 2 and rounded into a horizontal offset.
	 */
	private void updateEnemyCursor(Canvas gg,int sx,int sy,int px,int py,int fTime)
	{
		int i,i2,i4;

		m_fCurTime += fTime;
		if( m_fCurTime > 4096 )
			m_fCurTime -= 4096;
		i2 = CMath.fx_div( m_fCurTime, 4096 );
		i2 = CMath.fx_sin(   CMath.fx_mul( i2, CMath.FX32_2PI )  );
		i2 = CMath.fx2i(  CMath.fx_mul( i2, CMath.i2fx(2) ) + CMath.FX32_HALF  );
		// Draws the cursor icon over every enemy with HP above 0, spaced px and py apart from the
		// first.
		for( i = IENEMY1; i < 6; i++ ){
			if( m_nHp[i] > 0 ){
				i4 = (i-IENEMY1);
				gg.drawBitmap( CData.icon(18), sx + i2 + i4 * px, i4 * py + sy, null );
			}
		}
	}
	/**
	 * Draws the wobbling cursor over every occupied party slot, spaced px and py apart, for
	 * actions aimed at the whole party.
	 */
	private void updatePartyCursor(Canvas g,int x,int y,int px,int py,int fTime)
	{
		int i,i2;

		m_fCurTime += fTime;
		if( m_fCurTime > 4096 )
			m_fCurTime -= 4096;
		i2 = CMath.fx_div( m_fCurTime, 4096 );
		i2 = CMath.fx_sin(   CMath.fx_mul( i2, CMath.FX32_2PI )  );
		i2 = CMath.fx2i(  CMath.fx_mul( i2, CMath.i2fx(2) ) + CMath.FX32_HALF  );
		for( i = 0; i < 3; i++ ){
			if( m_nParty[i] == 127 )
				continue;
			g.drawBitmap( CData.icon(18), x + i2 + i * px, i * py + y, null );
		}
	}
	public int bgm(){ return(m_nBgm); }
	/**
	 * Loads images, builds the bitmaps, reads the battle record and prepares all six slots; a
	 * failure while reading skips the rest of that block, but the final resets still run.
	 */
	public void init()
	{
		Bitmap   bitmap;
		InputStream is;
		int      i,i2,i3,i4,i5;

		System.out.println("EPT:"+CData.m_nEPNo);
		// Loads slots IICMD1 through IICMD1+20, which also covers the ISTATE status icons and the
		// IAUTO marker.
		for( i2 = IICMD1; i2 < (IICMD1+21); i2++ ){
			try {
				img[i2] = null;
				img[i2] = CUtil.createImage("b" +(i2)+".png", 0);
			} catch(Exception e4){};
		}
		// img[ITRANS] must be loaded before the slot loop, which uses it as the blank image.
		try {
			img[ITRANS] = null;
			img[ITRANS] = CUtil.createImage("b" +(ITRANS)+".png", 0);
		} catch(Exception e4){};
		try {
			m_iExplain = Bitmap.createBitmap( 720, 14*3 , Bitmap.Config.RGB_565 );
			m_gExplain = new Canvas( m_iExplain );
			for( i2 = 0; i2 < 3; i2++ ){
				m_iState[i2] = Bitmap.createBitmap( 160, 112 , Bitmap.Config.ARGB_4444 );
				m_gState[i2] = new Canvas( m_iState[i2] );

				m_iState[i2+3] = Bitmap.createBitmap( 160, 32 , Bitmap.Config.ARGB_4444 );
				m_gState[i2+3] = new Canvas( m_iState[i2+3] );

				m_iExp[i2] = Bitmap.createBitmap( 160, 14*3 , Bitmap.Config.ARGB_4444 );
				m_gExp[i2] = new Canvas( m_iExp[i2] );
			}
			m_iList = Bitmap.createBitmap( 272, 384 , Bitmap.Config.RGB_565 );
			m_gList = new Canvas( m_iList );

			m_iExp[3] = Bitmap.createBitmap( 160, 14*3 , Bitmap.Config.RGB_565 );
			m_gExp[3] = new Canvas( m_iExp[3] );

			m_iBg = null;
			m_iBg = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888);
			m_gBg = new Canvas(m_iBg);

			is = CUtil.m_pAm.open( CData.m_nEPNo + ".ept" );
			m_nFormat = is.read();
			i2 = is.read();
			if( i2 == 0 )
				m_bEscape = true;
			else
				m_bEscape = false;

			m_nBgmNo = is.read();
			m_nBg    = is.read();
			i2 = is.read();
			i3 = is.read();
			// Background kind 0 draws CData.m_iBG under a full-screen window; any other kind loads
			// "bb" plus the header byte.
			if( m_nBg == 0 ){
				m_gBg.drawBitmap(CData.m_iBG,0,0,null);
				CUtil.window( m_gBg, 0, 0, 720, 480, 14 );
			}
			else {
				try {
					bitmap = CUtil.createImage("bb" + i2 + ".png", 0);
					m_gBg.drawBitmap(bitmap,0,0,null);
				} catch(Exception e4){ System.out.println("[ERR]CBattle.init[Bg1]:"+e4); };
			}
			for( i = 0; i < 6; i++ ){
				m_nDamage[i] = 0;
				if( i >= 3 ){
					// Each enemy record takes 64 bytes: 16-byte GB2312 name, level, HP and MP as
					// 16-bit values, five stats, gold and exp as 16-bit values, item, image,
					// palette, 16 command bytes, special skill, drop rate, defence state and 12
					// more bytes.
					byte[] buf = new byte[16];
					for( i2 = 0; i2 < 16; i2++ )
						buf[i2]= (byte)is.read();
					m_szName[i] = new String(buf,"GB2312").trim();
					m_szName[i] = CUtil.replaceName(m_szName[i]);
					m_nLv[i] = is.read();

					// 16-bit values are high byte first, e.g. 0x01 then 0x2C gives 300.
					m_nHp[i] = (is.read()<<8) | is.read();
					m_nMp[i] = (is.read()<<8) | is.read();
					m_nMHp[i] = m_nHp[i];
					m_nMMp[i] = m_nMp[i];
					m_nAp[i] = is.read();
					m_nDp[i] = is.read();
					m_nSp[i] = is.read();
					m_nLp[i] = is.read();
					m_nWp[i] = is.read();
					m_nGold[i] = (is.read()<<8) | is.read();
					m_nExp[i]  = (is.read()<<8) | is.read();
					m_nItem[i] = is.read();
					m_nImg[i] = is.read();
					m_nPal[i] = is.read();
					i5 = 0;
					// Bits are unpacked lowest first, so byte n bit b sets entry n * 8 + b; e.g. a
					// first byte of 0x05 enables skills 0 and 2.
					for( i2 = 0; i2 < 16; i2++ ){
						i3 = is.read();
						for( i4 = 0; i4 < 8; i4++ ){
							m_nBCmd[i][i5] = i3%2;
							i3 = i3 / 2;
							i5++;
						}
					}
					m_nBCmdSp[i] = is.read();
					m_bBCmdSp[i] = false;
					m_nDrop[i]   = is.read();
					m_nDfState[i]= is.read();
					is.read(); // unused

					for( i2 = 0; i2 < 11; i2++ )
						is.read(); // unused
	
					// A record with maximum HP 0 leaves the slot dead, so it is never drawn,
					// targeted or counted as alive.
					m_nState[i] = eState_dead;
					if( m_nMHp[i] > 0 )
						m_nState[i] = 0;

					// Formats 0–2 place the three enemies at x 120, 280 and 440 on a 480x480 area;
					// other formats leave positions untouched.
					switch( m_nFormat ){
					 case 0:
					 case 1:
					 case 2:
						if( i == IENEMY1 ){
							m_nX[i] = 120;
							m_nY[i] = 0;
						}
						else if( i == (IENEMY1+1) ){
							m_nX[i] = 280;
							m_nY[i] = 0;
						}
						else if( i == (IENEMY1+2) ){
							m_nX[i] = 440;
							m_nY[i] = 0;
						}
						m_nW[i] = 480;
						m_nH[i] = 480;
						break;
					 default:
						break;
					}

					if( m_nHp[i] > 0 ){
						img[i] = null;
						img[IENEMY1] = CUtil.createImage("e" +(m_nImg[i])+".png", 1);
					}
					else {
						try {
							img[i] = null;
							img[i] = img[ITRANS];
						} catch(Exception e4){};
					}
	
					// Resistance bits come from enabled command entries whose skill type is 36–39.
					m_nTole[i] = 0;
					for( i2 = 0; i2 < 64; i2++ ){
						if( m_nBCmd[i][i2] == 1 ){
							if( CSkill.type(i2) == 36 )
								m_nTole[i] = m_nTole[i] | eSkill_oat;
							if( CSkill.type(i2) == 37 )
								m_nTole[i] = m_nTole[i] | eSkill_omg;
							if( CSkill.type(i2) == 38 )
								m_nTole[i] = m_nTole[i] | eSkill_xat;
							if( CSkill.type(i2) == 39 )
								m_nTole[i] = m_nTole[i] | eSkill_xmg;
						}
					}
				}
				else {
					m_bLvUp[i] = false;
					m_nParty[i] = CData.m_nParty[i];
					if( m_nParty[i] != 127 ){
						// The item in equipment slot 2 supplies the member's status protection.
						i5 = CData.m_nEquip[m_nParty[i]][2];
						m_nDfState[i] = CItem.state(i5);

						m_nImg[i] = 0;
						m_nLv[i] = CData.m_nLv[m_nParty[i]];

						m_nHp[i] = CData.m_nHp[m_nParty[i]];
						m_nMp[i] = CData.m_nMp[m_nParty[i]];
						m_nAp[i] = CData.m_nAp[m_nParty[i]];
						m_nDp[i] = CData.m_nDp[m_nParty[i]];
						m_nSp[i] = CData.m_nSp[m_nParty[i]];
						// The member's LP value fills both LP and WP.
						m_nWp[i] = m_nLp[i] = CData.m_nLp[m_nParty[i]];

						m_nMHp[i] = CData.m_nMHp[m_nParty[i]];
						m_nMMp[i] = CData.m_nMMp[m_nParty[i]];
						m_nGold[i] = 0;
						m_nExp[i] = 0;

						m_szName[i] = CData.m_szName[m_nParty[i]];
						// A lone member sits at m_nSOX + 160, a pair at m_nSOX + 80 and m_nSOX +
						// 240, and three at m_nSOX, +160 and +320.
						if( i == 0 && (CData.m_nParty[1] == 127) && (CData.m_nParty[2] == 127) )
							m_nX[i] = CData.m_nSOX + 160;
						else {
							if( CData.m_nParty[1] != 127 && CData.m_nParty[2] == 127 )
								m_nX[i] = CData.m_nSOX + (i*160) + 80;
							else
								m_nX[i] = CData.m_nSOX + (i*160);
						}
						m_nY[i] = 352;
						m_nW[i] = 160;
						m_nH[i] = 112;
						m_nState[i] = 0;

						try {
							img[i] = null;
							img[i] = CUtil.createImage("f" +(m_nParty[i])+".png", 0);
						} catch(Exception e4){};
						m_nOffX[i] = 0;
						m_nOffY[i] = 0;

						m_nTole[i] = 0;
						for( i2 = 0; i2 < 8; i2++ ){
							i3 = CData.m_nSkill[m_nParty[i]][i2];
							if( i3 == 127 )
								continue;
							if( CSkill.type(i3) == 36 )
								m_nTole[i] = m_nTole[i] | eSkill_oat;
							if( CSkill.type(i3) == 37 )
								m_nTole[i] = m_nTole[i] | eSkill_omg;
							if( CSkill.type(i3) == 38 )
								m_nTole[i] = m_nTole[i] | eSkill_xat;
							if( CSkill.type(i3) == 39 )
								m_nTole[i] = m_nTole[i] | eSkill_xmg;
						}
					}
					else { // blank
						m_nHp[i] = 0;
						m_nState[i] = eState_dead;
						try {
							img[i] = img[ITRANS];
						} catch(Exception e4){};
					}
				}

				// Buffs and offsets start at 0 for every slot before its plate is drawn, so
				// makeState sees the fresh values.
				m_nPAp[i] = 0;
				m_nPDp[i] = 0;
				m_nPSp[i] = 0;
				m_nPLp[i] = 0;
				m_nPWp[i] = 0;
				m_nOffX[i] = 0;
				m_nOffY[i] = 0;
				makeState(i);
			}
			is.close();
		} catch(Exception e){ System.out.println("[ERR]CBattle.init[all]:"+e); };

		makeLvup();
		// The music playing before the battle is kept so the exit phase can restore it.
		m_nBgmBack = CSound.getBgm();
		m_nBgm = m_nBgmNo;
		m_bAuto = false;

		for( i = 0; i < 6; i++ )
			m_nTurn[i] = 0;
		m_nCount = 0;
		m_nResult = 0;
		m_fTime = 0;
		m_nPhase = ePhase_init;
	}
	public int se(){ return(m_nSe); }
	/**
	 * Runs one frame of the phase machine and returns -1 until the exit phase, which returns the
	 * next mode; bgm() and se() report what this frame set.
	 */
	public int update(int fTime,int[] key,Canvas gg)
	{
		int i,i2,i3,i4,i5,i6;
		String szp;
		int eMode = -1;
		// Both reset every frame, so a value other than -1 lasts only for the frame that set it.
		m_nBgm = -1;
		m_nSe  = -1;

		if( m_nPhase != ePhase_in || m_nPhase != ePhase_fatal )
			render(gg);

		if( m_nPhase >= ePhase_action_init && m_nPhase <= ePhase_turn_check ){
			if( (key[1] & 0x40) != 0 ){
				if( m_bAuto )
					m_bAuto = false;
				else
					m_bAuto = true;
			}
		}
		switch(  m_nPhase ){
		 // Falls through into ePhase_in so the slide starts on the same frame.
		 case ePhase_init: /////////////////////////////////////////////////////////////
			m_fTime = 0;
			m_nPhase++;
		 case ePhase_in:
			m_fTime  += fTime;
			if( m_fTime > FX_TIME )
				m_fTime = FX_TIME;

			// Eased progress from 0 to 1 over FX_TIME; party panels rise from 112 pixels low and
			// enemies drop from 480 pixels high.
			i  = CMath.fx_div(m_fTime,FX_TIME);
			i  = CMath.fx_ease(i);
			for( i6 = 0; i6 < 6; i6++ ){
				// Only slots with no status bits slide, so dead and empty slots are skipped.
				if( m_nState[i6] != 0  )
					continue;
				if( i6 < 3 ){
					i3 = CMath.i2fx(112);
					i3 = CMath.fx_mul(i,i3) + CMath.FX32_HALF;
					i3 = CMath.fx2i(i3);
					// Halfway through the ease the offset is 112 - 56 = 56.
					m_nOffY[i6] = 112 - i3;
				}
				else {
					i3 = CMath.i2fx(480);
					i3 = CMath.fx_mul(i,i3) + CMath.FX32_HALF;
					i3 = CMath.fx2i(i3);
					m_nOffY[i6] = i3 - 480;
				}
			}

			render(gg);
			if( m_fTime >= FX_TIME ){
				m_fTime = 0;
				m_nPhase = ePhase_command_init;
			}
			break;

		 // Each poisoned party member takes a tenth of its maximum HP and gets a pop-up number;
		 // with no poison the phase goes straight to command input.
		 case ePhase_state_init: // state
			for( i2 = 0,i3 = 0; i3 < 3; i3++ ){
				m_nDamage[i3] = 0;
				if( (m_nState[i3] & eState_poison) != 0 ){
					m_nDamage[i3] = m_nMHp[i3] / 10;
					CUtil.initPopNum(i3,m_nDamage[i3]);
					i2 = 1;
				}
			}
			if( i2 != 0 )
				m_nPhase = ePhase_state;
			else
				m_nPhase = ePhase_command_init;
			break;
		 case ePhase_state:
			m_fTime += fTime;

			for( i = 0; i < 3; i++ ){
				if( m_nDamage[i] == 0 )
					continue;
				i4 = m_nX[i];
				i5 = m_nY[i];
				i4 += 80;
				i5 += 96;
				CUtil.updatePopNum(gg,i,i4,i5,fTime);
			}
			// After four FX_TIME the poison damage is applied, with death at 0 HP, and the phase
			// moves on to command input.
			if( m_fTime >= (FX_TIME*4) ){
				for( i = 0; i < 3; i++ ){
					if( m_nDamage[i] == 0 )
						continue;

					m_nHp[i] = m_nHp[i] - m_nDamage[i];
					if( m_nHp[i] <= 0 ){
						m_nHp[i] = 0;
						m_nState[i] = eState_dead;
					}
					makeState(i);
				}
				m_fTime = 0;
				m_nPhase++;
			}
			// Checked every frame of this phase, so a wipe by poison goes to the defeat message.
			if( ((m_nState[0] & eState_inactive)!=0) && ((m_nState[1] & eState_inactive)!=0) && ((m_nState[2] & eState_inactive)!=0) ){
				makeExplain( CConst.MSG_BATTLE[9], 1 );
				m_nResult = 2;
				m_nNextPhase = ePhase_lose;
				m_nPhase = ePhase_explain_in;
			}
			break;

		 // Inactive members skip input with a blank action; auto mode overrides the choice for the
		 // whole party.
		 case ePhase_command_init:
			m_nTarget[m_nCount] = 0;
			if( (m_nState[m_nCount] & eState_inactive) != 0 ){
				m_nAction[m_nCount] = 0;
				m_nSelect[m_nCount] = 0;
				m_nPhase = ePhase_command_next;
			}
			else {
				setCommand( m_nParty[m_nCount] );
				makeExplain( CConst.MSG_BATTLE[0], 4 );
				m_nPhase = ePhase_command_in;
			}
			if( m_bAuto ){
				setAuto();
			}
			break;
		 // Over half an FX_TIME the message strip slides in, the member lifts 16 pixels and the
		 // five icons fan out from x = 336 to the 208 + i * 64 layout of the select phase.
		 case ePhase_command_in:
			m_fTime  += fTime;
			if( m_fTime > (FX_TIME/2) )
				m_fTime = FX_TIME/2;

			i  = CMath.fx_div(m_fTime,FX_TIME/2);
			i  = CMath.fx_ease(i);

			i5   = CMath.i2fx(720);
			i5   = CMath.fx_mul(i,i5);
			i5   = CMath.fx2i(i5+CMath.FX32_HALF);
			gg.drawBitmap( m_iExplain, 720 - i5, 32, null );

			i3   = CMath.i2fx(16 );
			i3   = CMath.fx_mul(i,i3);
			i3   = CMath.fx2i(i3+CMath.FX32_HALF);
			m_nOffY[m_nCount] = - i3;

			i2   = CMath.i2fx(128);
			i2   = CMath.fx_mul(i,i2);
			i2   = CMath.fx2i(i2+CMath.FX32_HALF);

			i4   = CMath.i2fx(64 );
			i4   = CMath.fx_mul(i,i4);
			i4   = CMath.fx2i(i4+CMath.FX32_HALF);

			gg.drawBitmap( img[(m_bCommand[4] ? IICMD1+5 : IICMD1+11 )] , 336+i2, 272, null );
			gg.drawBitmap( img[(m_bCommand[3] ? IICMD1+3 : IICMD1+9  )] , 336+i4, 272, null );
			gg.drawBitmap( img[(m_bCommand[2] ? IICMD1+2 : IICMD1+8  )] , 336   , 272, null );
			gg.drawBitmap( img[(m_bCommand[1] ? IICMD1+1 : IICMD1+7  )] , 336-i4, 272, null );
			gg.drawBitmap( img[(m_bCommand[0] ? IICMD1+0 : IICMD1+6  )] , 336-i2, 272, null );
			if( m_fTime >= (FX_TIME/2) ){
				m_nCur = 0;
				makeExplain( CConst.MSG_BATTLE[m_nCur], 4 );
				m_fTime = 0;
				m_nPhase = ePhase_command_select;
			}
			break;
		 // Key bit 2 moves the command cursor back and bit 4 forward, wrapping over 0–4; bit 0x10
		 // confirms, 0x20 returns to the previous member and 0x40 turns on auto.
		 case ePhase_command_select:
			gg.drawBitmap( m_iExplain, 0, 32, null );
			for( i = 0; i < 5; i++ ){
				gg.drawBitmap( img[(m_bCommand[i] ? IICMD1+i : IICMD1+6+i )] , 120 + i * 64 + 88, 272, null );
			}
			CUtil.updateCursor( gg, 120 + m_nCur * 64 + 72, 280, fTime );

			if( (key[1] & 2) != 0 ){
				m_nSe = 3;
				m_nCur--;
				if( m_nCur < 0 )
					m_nCur = 4;

				i = m_nCur;
				// Command 4 shows message 5, so message 4 is skipped.
				if( m_nCur == 4 )
					i = 5;
				makeExplain(CConst.MSG_BATTLE[i],4);
			}
			else if( (key[1] & 4) != 0 ){
				m_nSe = 3;
				m_nCur++;
				if( m_nCur > 4 )
					m_nCur = 0;
				i = m_nCur;
				if( m_nCur == 4 )
					i = 5;
				makeExplain(CConst.MSG_BATTLE[i],4);
			}
			else if( (key[1] & 0x10) != 0 ){
				if( m_bCommand[m_nCur] ){
					m_nSe = 1;
					m_nPrvCur = m_nCur;
					switch( m_nCur ){
					 // Attack targets one enemy unless the slot-0 equipment's target is 1, which
					 // keeps the all-enemies code 8.
					 case 0: // atack
						m_nAction[m_nCount] = 0;
						m_nSelect[m_nCount] = 1;
						m_nCur = -1;
						setCursor(1,1,true);
						m_nTarget[m_nCount] = 8;
						if( CItem.target(CData.m_nEquip[m_nParty[m_nCount]][0]) != 1 )
							m_nTarget[m_nCount] = 0;
						m_nPhase = ePhase_command_select_enemy;
						break;
					 case 1: // skill
						m_nAction[m_nCount] = 0;
						m_nPage = 0;
						listup(m_nPage,m_nParty[m_nCount]);
						makeList(m_nPage,0,m_nMp[m_nCount]);
						m_nPhase = ePhase_command_list_in;
						break;
					 case 2: // item
						m_nAction[m_nCount] = 1;
						m_nPage = 1;
						listup(m_nPage,m_nParty[m_nCount]);
						makeList(m_nPage,0,m_nMp[m_nCount]);
						m_nPhase = ePhase_command_list_in;
						break;
					 case 3: // defence
						m_nAction[m_nCount] = 0;
						m_nSelect[m_nCount] = 2;
						m_nPhase = ePhase_command_next;
						break;
					 case 4: // escape
						m_nAction[m_nCount] = 0;
						m_nSelect[m_nCount] = 3;
						m_nPhase = ePhase_command_next;
						break;
					}
				}
				else
					m_nSe = 2;
			}
			else if( (key[1] & 0x20) != 0 ){
				// Stepping back skips member 1 only when it is inactive; member 0 cannot step
				// back.
				if( m_nCount > 0 ){
					m_nOffY[m_nCount] = 0;
					m_nCount--;
					if( m_nCount == 1 && (m_nState[m_nCount] & eState_inactive) != 0 )
						m_nCount--;
					m_nCur = 0;
					m_nPage = 0;
					m_nPhase = ePhase_command_init;
				}
			}
			else if( (key[1] & 0x40) != 0 ){
				m_nSe = 1;
				m_bAuto = true;
				setAuto();
			}
			break;

		 // The list window opens from its centre at m_nSOX + 240 to 272 pixels wide over one
		 // FX_TIME.
		 case ePhase_command_list_in:
			gg.drawBitmap( m_iExplain, 0, 32, null );

			m_fTime  += fTime;
			if( m_fTime > FX_TIME )
				m_fTime = FX_TIME;

			i  = CMath.fx_div(m_fTime,FX_TIME);
			i  = CMath.fx_ease(i);

			i3   = CMath.i2fx(16 * 17);
			i3   = CMath.fx_mul(i,i3);
			i3   = CMath.fx2i(i3+CMath.FX32_HALF);

			CUtil.window( gg, CData.m_nSOX + (240 - (i3 >> 1)), 88, i3, 16 + (m_nListMax * 28), 6 );
			if( m_fTime >= FX_TIME ){
				makeList(m_nPage,0,m_nMp[m_nCount]);
				m_nCur = 0;
				m_fTime = 0;
				m_nPhase = ePhase_command_list;
			}
			break;
		 case ePhase_command_list:
			gg.drawBitmap( m_iExplain, 0, 32, null );
			CUtil.drawRegion(gg, m_iList,0, 0, 16 * 17, 16 + (m_nListMax * 28), 0, 224, 88);
			CUtil.updateCursor( gg, CData.m_nSOX + 96, 88 + m_nCur * 28, fTime );

			// Key bit 1 moves the list cursor up and bit 8 down, wrapping over m_nListMax rows,
			// and each move redraws the list with the new highlight.
			if( (key[1] & 1) != 0 ){
				m_nSe = 3;
				m_nCur--;
				if( m_nCur < 0 )
					m_nCur = m_nListMax - 1;
				makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
			}
			else if( (key[1] & 8) != 0 ){
				m_nSe = 3;
				m_nCur++;
				if( m_nCur > (m_nListMax - 1) )
					m_nCur = 0;
				makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
			}
			else if( (key[1] & 0x20) != 0 ){
				m_nSe = 2;
				m_nCur = 1;
				if( m_nAction[m_nCount] == 1 ){
					m_nCur = 2;
				}
				makeExplain(CConst.MSG_BATTLE[m_nCur],4);

				m_nPhase = ePhase_command_select;
			}
			else if( (key[1] & 0x40) != 0 ){
				m_nSe = 1;
				m_bAuto = true;
				setAuto();
			}
			else if( (key[1] & 0x10) != 0 ){
				m_nSe = 1;
				// An empty row still yields id 127 here, since nothing checks the row before
				// confirming.
				m_nSelect[m_nCount] = m_nList[m_nCur][0];

				i = m_nSelect[m_nCount];
				m_nPrvCur = m_nCur;
				if( m_nAction[m_nCount] == 1 ){
					m_nCur = -1;
					// Item type 8 allows aiming at dead members, other types below 13 at living
					// members, and the rest at enemies; a target value other than 1 turns the
					// whole-side code into single-target selection.
					if( CItem.type(i) == 8 ){
						setCursor(0,1,false);
						m_nTarget[m_nCount] = 7;
						m_nPhase = ePhase_command_select_player;
					}
					else if( CItem.type(i) < 13 ){
						setCursor(0,1,true);
						m_nTarget[m_nCount] = 7;
						m_nPhase = ePhase_command_select_player;
					}
					else {
						setCursor(1,1,true);
						m_nTarget[m_nCount] = 8;
						m_nPhase = ePhase_command_select_enemy;
					}
					if( CItem.target(i) != 1 )
						m_nTarget[m_nCount] = 0;
					break;
				}
				// A skill is refused with sound 2 when MP is short or the member has forget,
				// leaving the list open.
				if( CSkill.mp(i) > m_nMp[m_nCount] ){
					m_nSe = 2;
					break;
				}
				if( (m_nState[m_nCount] & eState_forget) != 0 ){
					m_nSe = 2;
					break;
				}

				m_nCur = -1;
				// Skill types below 13 target the party, with type 8 allowed to choose dead
				// members; higher types target enemies.
				if( CSkill.type(i) < 13 ){
					setCursor(0,1,CSkill.type(i) != 8);
					m_nTarget[m_nCount] = 7;
					m_nPhase = ePhase_command_select_player;
				}
				else {
					setCursor(1,1,true);
					m_nTarget[m_nCount] = 8;
					m_nPhase = ePhase_command_select_enemy;
				}
				if( CSkill.target(i) != 1 )
					m_nTarget[m_nCount] = 0;
			}
			break;

		 case ePhase_command_select_player:
			// In single mode m_nTarget is 0 until confirm stores the chosen slot.
			if( m_nTarget[m_nCount] != 7 ){
				CUtil.updateCursor( gg, m_nX[m_nCur], 352+16, fTime );
				if( (key[1] & 2) != 0 ){
					m_nSe = 3;
					setCursor(0,-1,(m_nAction[m_nCount] == 1 ? CItem.type(m_nSelect[m_nCount]) : CSkill.type(m_nSelect[m_nCount])) != 8 );
				}
				else if( (key[1] & 4) != 0 ){
					m_nSe = 3;
					setCursor(0,1,(m_nAction[m_nCount] == 1 ? CItem.type(m_nSelect[m_nCount]) : CSkill.type(m_nSelect[m_nCount])) != 8 );
				}
				else if( (key[1] & 0x10) != 0 ){
					m_nSe = 1;
					m_nTarget[m_nCount] = m_nCur;
					m_nPhase = ePhase_command_next;
				}
				else if( (key[1] & 0x20) != 0 ){
					m_nSe = 2;
					m_nCur = m_nPrvCur;
					// Backing out returns to command input for a plain attack and otherwise
					// rebuilds and reopens the list at the previous row.
					if( m_nSelect[m_nCount] == 1 ){
						m_nPhase = ePhase_command_in;
					}
					else {
						listup(m_nPage,m_nParty[m_nCount]);
						makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
						m_nPhase = ePhase_command_list_in;
					}
				}
				else if( (key[1] & 0x40) != 0 ){
					m_nSe = 1;
					m_bAuto = true;
					setAuto();
				}
				break;
			}
			// Whole-party mode only needs confirm; the cursor marks every member.
			updatePartyCursor( gg, CData.m_nSOX, 352+32, 160, 0, fTime );
			if( (key[1] & 0x10) != 0 ){
				m_nSe = 1;
				m_nPhase = ePhase_command_next;
			}
			else if( (key[1] & 0x20) != 0 ){
				m_nSe = 2;
				m_nCur = m_nPrvCur;
				if( m_nSelect[m_nCount] == 1 ){
					m_nPhase = ePhase_command_in;
				}
				else {
					listup(m_nPage,m_nParty[m_nCount]);
					makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
					m_nPhase = ePhase_command_list_in;
				}
			}
			else if( (key[1] & 0x40) != 0 ){
				m_nSe = 1;
				m_bAuto = true;
				setAuto();
			}
			break;
		 case ePhase_command_select_enemy: // defence/atack target
			if( m_nTarget[m_nCount] != 8 ){
				// Single mode shows the highlighted enemy's name plate 320 pixels below its y.
				gg.drawBitmap(m_iState[m_nCur+IENEMY1], m_nX[m_nCur+IENEMY1], m_nY[m_nCur+IENEMY1] + 320, null);
				CUtil.updateCursor( gg, CData.m_nSOX + m_nCur * 160, 240, fTime );
				if( (key[1] & 2) != 0 ){
					m_nSe = 3;
					setCursor(1,-1,true);
				}
				else if( (key[1] & 4) != 0 ){
					m_nSe = 3;
					setCursor(1,1,true);
				}
				else if( (key[1] & 0x10) != 0 ){
					m_nSe = 1;
					m_nTarget[m_nCount] = m_nCur+IENEMY1;
					// The increment lands on ePhase_command_next.
					m_nPhase++;
				}
				else if( (key[1] & 0x20) != 0 ){
					m_nSe = 2;
					if( m_nAction[m_nCount] == 0 && m_nSelect[m_nCount] == 1 ){
						m_nCur = 0;
						m_nPhase = ePhase_command_select;
					}
					else {
						m_nCur = m_nPrvCur;
						listup(m_nPage,m_nParty[m_nCount]);
						makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
						m_nPhase = ePhase_command_list_in;
					}
				}
				else if( (key[1] & 0x40) != 0 ){
					m_nSe = 1;
					m_bAuto = true;
					setAuto();
				}
				break;
			}
			for( i = IENEMY1; i < 6; i++ ){
				if( m_nHp[i] <= 0 )
					continue;
				gg.drawBitmap(m_iState[i],m_nX[i],m_nY[i] + 320, null);
			}
			updateEnemyCursor(gg,CData.m_nSOX, 240,160, 0, fTime );
			if( (key[1] & 0x10) != 0 ){
				m_nSe = 1;
				m_nPhase++;
			}
			else if( (key[1] & 0x20) != 0 ){
				m_nSe = 2;
				m_nCur = m_nPrvCur;
				m_nPhase = ePhase_command_list_in;
				if( m_nAction[m_nCount] == 0 && m_nSelect[m_nCount] == 1 )
					m_nPhase = ePhase_command_select;
			}
			else if( (key[1] & 0x40) != 0 ){
				m_nSe = 1;
				m_bAuto = true;
				setAuto();
			}
			break;

		 // After the third member, enemy choices and turn order are set and actions start from
		 // m_nTurn[0].
		 case ePhase_command_next: // select次へ
			m_nOffY[m_nCount] = 0;
			m_nCount++;
			if( m_nCount >= 3 ){
				setEnemyCommand();
				setTurn();

				m_nCount = 0;
				m_fTime = 0;
				m_nPhase++;
				break;
			}
			m_nCur = 0;
			m_nPage = 0;
			m_nPhase = ePhase_command_init;
			break;

		 // An inactive actor is skipped straight to the turn check.
		 case ePhase_action_init: // 行動
			if( (m_nState[m_nTurn[m_nCount]] & eState_inactive) != 0 ){
				m_nPhase = ePhase_turn_check;
				break;
			}
			setAction();
			m_nPhase++;
			break;
		 // Over half an FX_TIME the message slides in, a party actor lifts 16 pixels, and an enemy
		 // actor dips 16 pixels while its name plate slides in from 112 to 16 pixels left of its
		 // x.
		 case ePhase_action_fep:
			i = m_nTurn[m_nCount];
			if( i < 3 ){
				m_fTime  += fTime;
				if( m_fTime > (FX_TIME/2) )
					m_fTime = (FX_TIME/2);

				i2 = CMath.fx_ease( CMath.fx_div(m_fTime,FX_TIME/2) );
				i3 = CMath.fx2i( CMath.fx_mul(i2,CMath.i2fx(16)) + CMath.FX32_HALF );
				m_nOffY[i] = -i3;

				i2 = CMath.fx_ease( CMath.fx_div(m_fTime,FX_TIME/2) );
				i3 = CMath.fx2i( CMath.fx_mul(i2,CMath.i2fx(720)) + CMath.FX32_HALF );
				gg.drawBitmap( m_iExplain, 720 - i3, 32, null );

				if( m_fTime >= (FX_TIME/2) ){
					m_fTime = 0;
					m_nPhase++;
				}
			}
			else {
				m_fTime  += fTime;
				i3 = m_fTime;
				if( i3 > (FX_TIME/2) )
					i3 = FX_TIME/2;

				i2 = CMath.fx_ease( CMath.fx_div(i3,FX_TIME/2) );
				m_nOffY[i] = CMath.fx2i( CMath.fx_mul(i2,CMath.i2fx(16)) + CMath.FX32_HALF );

				i4 = 96 - CMath.fx2i( CMath.fx_mul(i2,CMath.i2fx(96)) + CMath.FX32_HALF );
				gg.drawBitmap(m_iState[i],m_nX[i]-i4-16, m_nY[i] + 320,null);

				i2 = CMath.fx_ease( CMath.fx_div(m_fTime,FX_TIME/2) );
				i3 = CMath.fx2i( CMath.fx_mul(i2,CMath.i2fx(720)) + CMath.FX32_HALF );
				gg.drawBitmap( m_iExplain, 720 - i3, 32, null );

				if( m_fTime >= (FX_TIME/2) ){
					m_fTime = 0;
					m_nPhase++;
				}
			}
			m_nActSe = -1;
			break;
		 case ePhase_action:// atack anime
			m_fTime  += fTime;

			i4 = m_nTarget[m_nTurn[m_nCount]];

			// Converts the target code to the slot range [i4, i5), as in setAction.
			if( i4 < 7 ){
				i5 = i4+1;
			}
			else if( i4 == 7 ){
				i4 = 0;
				i5 = 3;
			}
			else {
				i4 = 3;
				i5 = 6;
			}

			switch( m_nEft ){
			 case 0:
			 case 1:
				if( m_fTime > (FX_TIME * 2) )
					m_fTime = (FX_TIME * 2);

				// Frame index is whole FX_TIME units elapsed, capped at 3, e.g. 1500 gives 1.
				i3 = CMath.fx2i( CMath.fx_div(m_fTime,FX_TIME) );
				if( i3 > 3 )
					i3 = 3;
				// A frame's sound is requested only on the first frame it shows.
				if( m_nActSe != i3 ){
					m_nSe = m_nEftSe[i3];
					m_nActSe = i3;
				}

				for( i = i4; i < i5; i++ ){
					// Dead targets get no effect drawn unless the action is type 8.
					if( (m_nState[i] & eState_dead) == 0 ){
						if( i < 3 )
						gg.drawBitmap( img[IEFT1+i3], m_nX[i], m_nY[i] -24, null );
						else
						gg.drawBitmap( img[IEFT1+i3], m_nX[i], m_nY[i] +160, null );
					}
					else if( m_nActType == 8 ){
						if( i < 3 )
						gg.drawBitmap( img[IEFT1+i3], m_nX[i], m_nY[i] -24, null );
						else
						gg.drawBitmap( img[IEFT1+i3], m_nX[i], m_nY[i] +160, null );
					}
				}
				m_nActEft = i3;
				if( m_nTurn[m_nCount] > 2 ){
					gg.drawBitmap( m_iState[m_nTurn[m_nCount]],
						m_nX[m_nTurn[m_nCount]],
						m_nY[m_nTurn[m_nCount]] + 320, null);
				}
				gg.drawBitmap( m_iExplain, 0, 32, null );

				if( m_fTime >= (FX_TIME * 2) ){
					m_fTime = 0;
					m_nPhase++;
		
					// Types without damage numbers go straight to the step-back phase, skipping
					// the hit and damage phases.
					switch( m_nActType ){
					 default: 
						break;
					 case 3:
					 case 4:
					 case 5:
					 case 6:
					 case 7:
					 case 8:
					 case 9:
					 case 10:
					 case 11:
					 case 12:
					 case 13:
					 case 21:   // defence
					 case 40:
						m_nPhase = ePhase_action_eep;
						break;
					}
				}
				break;
			 // Other effect styles play the same frames over four FX_TIME instead of two.
			 default:
				if( m_fTime > (FX_TIME * 4) )
					m_fTime = (FX_TIME * 4);

				i3 = CMath.fx2i( CMath.fx_div(m_fTime,FX_TIME) );
				if( i3 > 3 )
					i3 = 3;
				if( m_nActSe != i3 ){
					m_nSe = m_nEftSe[i3];
					m_nActSe = i3;
				}

				for( i = i4; i < i5; i++ ){
					if( (m_nState[i] & eState_dead) == 0 ){
						if( i < 3 )
						gg.drawBitmap( img[IEFT1+i3], m_nX[i], m_nY[i] -24, null );
						else
						gg.drawBitmap( img[IEFT1+i3], m_nX[i], m_nY[i] +160, null );
					}
					else if( m_nActType == 8 ){
						if( i < 3 )
						gg.drawBitmap( img[IEFT1+i3], m_nX[i], m_nY[i] -24, null );
						else
						gg.drawBitmap( img[IEFT1+i3], m_nX[i], m_nY[i] +160, null );
					}
				}
				m_nActEft = i3;
				if( m_nTurn[m_nCount] > 2 ){
					gg.drawBitmap( m_iState[m_nTurn[m_nCount]],
						m_nX[m_nTurn[m_nCount]],
						m_nY[m_nTurn[m_nCount]] + 320, null);
				}
				gg.drawBitmap( m_iExplain, 0, 32, null );

				if( m_fTime >= (FX_TIME * 4) ){
					m_fTime = 0;
					m_nPhase++;
		
					switch( m_nActType ){
					 default: 
						break;
					 case 3:
					 case 4:
					 case 5:
					 case 6:
					 case 7:
					 case 8:
					 case 9:
					 case 10:
					 case 11:
					 case 12:
					 case 13:
					 case 21:   // defence
					 case 40:
						m_nPhase = ePhase_action_eep;
						break;
					}
				}
				break;
			}
			break;
		 // Over two FX_TIME, living targets of types 14–20 shake with new offsets from -7 to 8
		 // each third of an FX_TIME, then settle and start their pop-up numbers.
		 case ePhase_action_hit:
			m_fTime  += fTime;
			if( m_fTime > (FX_TIME * 2) )
				m_fTime = (FX_TIME * 2);

			i4 = m_nTarget[m_nTurn[m_nCount]];

			if( i4 < 7 ){
				i5 = i4+1;
			}
			else if( i4 == 7 ){
				i4 = 0;
				i5 = 3;
			}
			else {
				i4 = 3;
				i5 = 6;
			}

			i3 = CMath.fx2i( CMath.fx_div(m_fTime,FX_TIME / 3) );
			if( i3 > 11 )
				i3 = 11;

			for( i = i4; i < i5; i++ ){
				if( (m_nState[i] & eState_dead) == 0 ){
					if( m_nActType >= 14 && m_nActType < 21 ){
						if( m_nActEft != i3 ){
							m_nOffX[i] = (CMath.MT_rand() & 15) - (15 >> 1);
							m_nOffY[i] = (CMath.MT_rand() & 15) - (15 >> 1);
						}
					}
				}
			}
			m_nActEft = i3;
			if( m_nTurn[m_nCount] > 2 ){
				gg.drawBitmap( m_iState[m_nTurn[m_nCount]],
					m_nX[m_nTurn[m_nCount]],
					m_nY[m_nTurn[m_nCount]] + 320, null);
			}
			gg.drawBitmap( m_iExplain, 0, 32, null );

			if( m_fTime >= (FX_TIME * 2) ){
				for( i = i4; i < i5; i++ ){
					m_nOffX[i] = 0;
					m_nOffY[i] = 0;
					if( (m_nState[i] & eState_dead) == 0 )
						CUtil.initPopNum(i,m_nDamage[i]);
				}
				m_fTime = 0;
				m_nPhase++;
		
				switch( m_nActType ){
				 default: 
					break;
				 case 3:
				 case 4:
				 case 5:
				 case 6:
				 case 7:
				 case 8:
				 case 9:
				 case 10:
				 case 11:
				 case 12:
				 case 13:
				 case 21:   // defence
					m_nPhase = ePhase_action_eep;
					break;
				}
			}
			break;
		 // Shows the pop-up numbers for two FX_TIME, placed by side.
		 case ePhase_action_damage:
			m_fTime  += fTime;

			i4 = m_nTarget[m_nTurn[m_nCount]];

			if( i4 < 7 ){
				i5 = i4+1;
			}
			else if( i4 == 7 ){
				i4 = 0;
				i5 = 3;
			}
			else {
				i4 = 3;
				i5 = 6;
			}

			for( i = i4; i < i5; i++ ){
				if( (m_nState[i] & eState_dead) == 0 ){
					if( i < 3 )
						CUtil.updatePopNum(gg,i,m_nX[i]+64,m_nY[i]+96,fTime);
					else
						CUtil.updatePopNum(gg,i,m_nX[i]+112,m_nY[i]+176,fTime);
				}
			}
			if( m_fTime >= (FX_TIME * 2) ){
				m_fTime = 0;
				if( m_nTurn[m_nCount] > 2 ){
					// An enemy actor starts the next phase with m_fTime already at FX_TIME.
					m_fTime = FX_TIME;
				}
				m_nPhase++;
			}
			break;
		 // Adds a whole FX_TIME rather than the frame's fTime, so the step back completes in one
		 // frame with the offset landing at 0.
		 case ePhase_action_eep:
			m_fTime  += FX_TIME;
			if( m_fTime > FX_TIME )
				m_fTime = FX_TIME;

			i2 = CMath.fx_div(m_fTime,FX_TIME);
			i2 = CMath.fx_ease(i2);
			i5 = m_nTurn[m_nCount];

			if( i5 < 3 ){
				i2   = CMath.fx_mul(i2,CMath.i2fx(16));
				i4   = CMath.fx2i(i2+CMath.FX32_HALF);
				m_nOffY[i5] = i4 - 16;
			}
			else {
				i2   = CMath.fx_mul(i2,CMath.i2fx(16));
				i4   = CMath.fx2i(i2+CMath.FX32_HALF);
				m_nOffY[i5] = 16 - i4;
			}
			if( m_fTime >= FX_TIME ){
				m_fTime = 0;
				m_nPhase++;
			}
			break;

		 // Applies the action to each target slot: revival, status changes, then HP or MP, then
		 // knock-outs, self-KO for type 16 and escape rolls, and redraws the party panels.
		 case ePhase_outcome:
			i4 = m_nTarget[m_nTurn[m_nCount]];

			if( i4 < 7 ){
				i5 = i4+1;
			}
			else if( i4 == 7 ){
				i4 = 0;
				i5 = 3;
			}
			else {
				i4 = 3;
				i5 = 6;
			}

			for( i = i4; i < i5; i++ ){
				// Type 8 revives a target whose state is exactly dead and that has a maximum HP,
				// at half of it.
				if( m_nActType == 8 && m_nState[i] == eState_dead && m_nMHp[i] > 0 ){
					m_nState[i] = 0;
					m_nHp[i] = m_nMHp[i] / 2;
				}
				if( (m_nState[i] & eState_dead) == eState_dead )
					continue;
				if( m_nActState != 0 ){ // status change
					// Types below 13 remove status bits, either the four ailments at once or the
					// given bits if any are set; higher types add them with a 50% roll unless the
					// target's defence state blocks them.
					if( m_nActState == (eState_paralyze | eState_forget | eState_blind | eState_poison) && m_nActType < 13 ){
						m_nState[i] = m_nState[i] & ~m_nActState;
					}
					else {
					 if( m_nActType < 13 ){
						if( (m_nState[i] & m_nActState) != 0 ){
							m_nState[i] = m_nState[i] & ~m_nActState;
						}
					 }
					 else { 
						if( (m_nDfState[i] & m_nActState) == 0 ){
							if( (CMath.MT_rand() & 1) == 0 ){
								if( (m_nState[i] & m_nActState) == 0 ){
									m_nState[i] = m_nState[i] | m_nActState;
								}
							}
						}
					 }
					}
					// Type 35 clears all ailments and buffs along with their amounts.
					if( m_nActType == 35 ){
						m_nState[i] = m_nState[i] & ~(eState_paralyze | eState_forget | eState_blind | eState_poison | eState_ap | eState_dp | eState_sp | eState_lp);
						m_nPAp[i] = m_nPDp[i] = m_nPSp[i] = m_nPLp[i] = 0;
					}
				}
				switch( m_nActType ){ // hp, mp
					case 0:
						// Healing is capped at the maximum, e.g. 90 of 100 HP healed by 30 stops
						// at 100.
						m_nHp[i] = m_nHp[i] + m_nDamage[i];
						if( m_nHp[i] > m_nMHp[i] ) m_nHp[i] = m_nMHp[i];
						continue;
					case 1:
						m_nMp[i] = m_nMp[i] + m_nDamage[i];
						if( m_nMp[i] > m_nMMp[i] ) m_nMp[i] = m_nMMp[i];
						continue;
					case 2:
						m_nHp[i] = m_nMHp[i];
						m_nMp[i] = m_nMMp[i];
						continue;
					case 9: //p ap
						m_nPAp[i] = m_nDamage[i];
						m_nState[i] = m_nState[i] | eState_ap;
						continue;
					case 10: //p dp
						m_nPDp[i] = m_nDamage[i];
						m_nState[i] = m_nState[i] | eState_dp;
						continue;
					case 11: //p sp
						m_nPSp[i] = m_nDamage[i];
						m_nState[i] = m_nState[i] | eState_sp;
						continue;
					case 12: //p lp
						m_nPLp[i] = m_nDamage[i];
						m_nState[i] = m_nState[i] | eState_lp;
						continue;
					// These types fall through to the HP loss below the switch.
					case 14:
					case 15:
					case 16:
					case 19:
						break;
					// Type 17 heals the actor by the amount and then also subtracts it from the
					// target's HP below.
					case 17: m_nHp[m_nTurn[m_nCount]] += m_nDamage[i];
						if( m_nHp[m_nTurn[m_nCount]] > m_nMHp[m_nTurn[m_nCount]] ) m_nHp[m_nTurn[m_nCount]] = m_nMHp[m_nTurn[m_nCount]];
						break;
					case 18: m_nMp[m_nTurn[m_nCount]] += m_nDamage[i];
						if( m_nMp[m_nTurn[m_nCount]] > m_nMMp[m_nTurn[m_nCount]] ) m_nMp[m_nTurn[m_nCount]] = m_nMMp[m_nTurn[m_nCount]];
						// falls through: the target loses the MP
					case 20:
						m_nMp[i] = m_nMp[i] - m_nDamage[i];
						if( m_nMp[i] < 0 ) m_nMp[i] = 0;
						continue;
					default:
						continue;
				}
				// Reaching 0 HP marks the slot fatal so ePhase_fatal can animate it.
				m_nHp[i] = m_nHp[i] - m_nDamage[i];
				if( m_nHp[i] <= 0 ){
					m_nHp[i] = 0;
					// Format 1 marks a defeated enemy dead at once, and once two or more enemies
					// were already dead it also marks the middle enemy fatal.
					if( m_nFormat == 1 ){
						if( i > 2 ){
							for( i2 = 0,i3 = 3; i3 < 6; i3++ ){
								if( (m_nState[i3] & eState_dead) == eState_dead )
									i2++;
							}
							m_nState[i] = eState_dead;
							if( i2 > 1 ){
								m_nState[IENEMY1+1] = eState_fatal;
							}
						}
						else
							m_nState[i] = eState_fatal;
					}
					else
					m_nState[i] = eState_fatal;
				}
			}
			if( m_nActType == 16 ){
				m_nHp[m_nTurn[m_nCount]] = 0;
				m_nState[m_nTurn[m_nCount]] = eState_fatal;
			}
			// Escape succeeds on a coin flip for a party member and always for an enemy.
			if( m_nAction[m_nTurn[m_nCount]] == 0 && m_nSelect[m_nTurn[m_nCount]] == 3 ){
				if( m_nTurn[m_nCount] < 3 ){
					if( (CMath.MT_rand() & 1) == 0 )
						m_nResult = 1;
				}
				else
					m_nResult = 1;
			}

			for( i = 0; i < 3; i++ ){
				makeState(i);
			}
			m_nPhase++;
			break;
		 // Over one FX_TIME each fatal enemy slides 480 pixels up; then every fatal slot becomes
		 // dead and party panels are redrawn.
		 case ePhase_fatal: // 戦闘不能
			m_fTime  += fTime;
			if( m_fTime > FX_TIME )
				m_fTime = FX_TIME;

			i  = CMath.fx_div(m_fTime,FX_TIME);
			i  = CMath.fx_ease(i);
			for( i5 = 0; i5 < 6; i5++ ){
				if( (m_nState[i5] & eState_fatal) == 0 ) continue;
				if( i5 >= 3 ){
					i3 = CMath.i2fx(-480);
					i3 = CMath.fx_mul(i,i3) + CMath.FX32_HALF;
					m_nOffY[i5] = CMath.fx2i(i3);
				}
			}
			render(gg);
			if( m_fTime >= FX_TIME ){
				for( i5 = 0; i5 < 6; i5++ ){
					if( (m_nState[i5] & eState_fatal) == 0 ) continue;

					m_nState[i5] = eState_dead;
					if( i5 < 3 ){
						makeState(i5);
					}
				}
				m_fTime = 0;
				m_nPhase++;
			}
			break;

		 // Checks escape, then a party wipe, then an enemy wipe; otherwise the next actor goes,
		 // and after the sixth the round ends with the poison check.
		 case ePhase_turn_check:
			if( m_nResult == 1 ){
				m_nCount = 0;
				makeExplain( CConst.MSG_BATTLE[10], 1 );
				m_nNextPhase = ePhase_escape;
				m_nPhase = ePhase_explain_in;
			}
			else if( (m_nState[0] & eState_inactive)!=0 && (m_nState[1] & eState_inactive)!=0 && (m_nState[2] & eState_inactive)!=0 ){
				m_nCount = 0;
				makeExplain( CConst.MSG_BATTLE[9], 1 );
				m_nResult = 2;
				m_nNextPhase = ePhase_lose;
				m_nPhase = ePhase_explain_in;
			}
			else if( (m_nState[IENEMY1] & eState_dead)!=0 && (m_nState[IENEMY1+1] & eState_dead)!=0 && (m_nState[IENEMY1+2] & eState_dead)!=0 ){
				// Each living member sums experience from all three enemies by level difference,
				// doubles it with a type 34 item in equipment slot 2, caps it at 99 and passes it
				// to CData.upLv.
				for( i = 0; i < 3; i++ ){
					m_nExp[i] = 0;
					if( (m_nState[i] & eState_dead) != 0 )
						continue;

					for( i2 = IENEMY1; i2 < 6; i2++ ){
						// More than five levels above the member raises the enemy's exp by
						// (difference - 5) * 1228 added to FX32_ONE as the multiplier, e.g. 3684
						// for eight levels.
						if( (m_nLv[i2] - m_nLv[i]) > 5 ){
							i3 = m_nExp[i2];
							i3 = CMath.i2fx(i3);
							i4 = (m_nLv[i2] - m_nLv[i]);
							i4 = i4 - 5;
							i4 = i4 * 1228;
							i3 = CMath.fx_mul(i3,i4+CMath.FX32_ONE);
							i3 = CMath.fx2i(i3);
							m_nExp[i] += i3;
						}
						else if( m_nLv[i] <= m_nLv[i2] ){
							m_nExp[i] += m_nExp[i2];
						}
						else {
							// Lower-level enemies divide exp by half the level gap, e.g. a gap of
							// 6 gives exp / 3, and a quotient of 0 still gives 1 point.
							i3    = (m_nLv[i] - m_nLv[i2]) >> 1;
							if( i3 < 2 )
								m_nExp[i] += m_nExp[i2];
							else if( m_nExp[i2] > 0 && ( (m_nExp[i2] / i3) == 0  ) )
								m_nExp[i]++;
							else
								m_nExp[i] += m_nExp[i2] / i3;
						}
					}
					if(CItem.type(CData.m_nEquip[m_nParty[i]][2]) == 34)
						m_nExp[i] *= 2;
					if( m_nExp[i] > 99 )
						m_nExp[i] = 99;
					m_bLvUp[i] = CData.upLv(m_nParty[i],m_nExp[i]);
				}

				for( i = 0; i < 3; i++ ){
					makeExp(i,m_nExp[i]);

					m_nSkill[i] = 0;
					if( !m_bLvUp[i] )
						continue;
					// After a level-up, any skill whose learn level equals the new level is noted
					// while the member has an empty skill slot; the last such id is kept.
					for( i2 = 0; i2 < 64; i2++ ){
						if( CData.m_nUpSkill[m_nParty[i]][i2] == CData.m_nLv[m_nParty[i]] ){
							for( i4 = 0; i4 < 8; i4++ ){
								if( CData.m_nSkill[m_nParty[i]][i4] == 127 ){
									m_nSkill[i] = i2;
									break;
								}
							}
						}
					}
				}

				// Gold is the three enemies' total, doubled once if any member has a type 33 item
				// in equipment slot 2.
				m_nInGold = m_nGold[3]+m_nGold[4]+m_nGold[5];
				for( i = 0; i < 3; i++ ){
					if( m_nParty[i] == 127 )
						continue;
					if( CItem.type(CData.m_nEquip[m_nParty[i]][2]) == 33 ){
						m_nInGold = m_nInGold * 2;
						break;
					}
				}

				szp   = CConst.MSG_BATTLE[6];
				szp  += m_nInGold;
				szp  += CConst.MSG[2];
				szp  += CConst.MSG_BATTLE[7];
				makeExplain( szp, 1 );

				m_nCount = 0;
				m_nNextPhase = ePhase_win;
				m_nPhase = ePhase_explain_in;
			}
			else {
				m_nCount++;
				// After all six turn entries, the round restarts at the poison check.
				if( m_nCount > 5 ){
					m_nCount = 0;
					m_nPhase = ePhase_state_init;
				}
				else
					m_nPhase = ePhase_action_init;
			}
			m_fTime = 0;
			break;
		 // Slides the message in over one FX_TIME, then moves to m_nNextPhase; a win also drops
		 // the experience panels 80 pixels into place.
		 case ePhase_explain_in:
			m_fTime  += fTime;
			if( m_fTime > (FX_TIME) )
				m_fTime = (FX_TIME);

			i  = CMath.fx_div(m_fTime,FX_TIME);
			i  = CMath.fx_ease(i);

			i2   = CMath.i2fx(720);
			i2   = CMath.fx_mul(i,i2);
			i2   = CMath.fx2i(i2+CMath.FX32_HALF);
			gg.drawBitmap(m_iExplain, 720 - i2, 32, null );

			if( m_nNextPhase == ePhase_win || m_nNextPhase == ePhase_itemget ){
				i3 = CMath.fx_ease(   CMath.fx_div(m_fTime,FX_TIME)   );
				i3 = 80 - CMath.fx2i( CMath.fx_mul( i3, CMath.i2fx( 80 ) ) + CMath.FX32_HALF );

				// The item message keeps the panels still, as they are already in place.
				if( m_nNextPhase == ePhase_itemget )
					i3 = 0;

				for( i = 0; i < 3; i++ ){
					if( m_nParty[i] == 127 )
						continue;
					if( (m_nState[i] & eState_dead) != 0 )
						continue;
					if( m_bLvUp[i] )
						gg.drawBitmap( m_iExp[3],  m_nX[i], m_nY[i]- 84+i3, null );

					gg.drawBitmap( m_iExp[i], m_nX[i], m_nY[i]- 42 +i3, null );
					gg.drawBitmap( m_iState[i], m_nX[i], m_nY[i], null );
				}
			}
			else if( m_nNextPhase == ePhase_capture ){
				i    = CMath.fx_ease(   CMath.fx_div(m_fTime,FX_TIME)   );
				i2   = CMath.fx_mul( i, CMath.i2fx(480) ) + CMath.FX32_HALF;
				i2   = 480 - CMath.fx2i(i2);
				m_nOffY[3] = i2;

				gg.drawBitmap(img[IENEMY1],m_nX[3],m_nY[3]+m_nOffY[3],null);
			}

			if( m_fTime >= FX_TIME ){
				m_fTime = 0;
				m_nPhase = m_nNextPhase;
			}
			break;

		 // Shows the message until key bit 0x10 confirms; a win or skill message then goes on to
		 // any further skill messages, pays the gold and rolls a drop, and other results go to
		 // exit.
		 case ePhase_lose:
		 case ePhase_win:
		 case ePhase_capture:
		 case ePhase_escape:
		 case ePhase_itemget:
		 case ePhase_skillup:

			gg.drawBitmap( m_iExplain,  0, 32, null );

			if( m_nPhase == ePhase_win || m_nPhase == ePhase_itemget )
			for( i = 0; i < 3; i++ ){
				if( m_nParty[i] == 127 )
					continue;
				if( (m_nState[i] & eState_dead) != 0 )
					continue;
				if( m_bLvUp[i] )
					gg.drawBitmap( m_iExp[3],  m_nX[i], m_nY[i]- 84, null );

				gg.drawBitmap( m_iExp[i], m_nX[i], m_nY[i]- 42, null );
			}

			if( (key[1] & 0x10) != 0 ){
				m_nSe = 1;
				if( m_nPhase == ePhase_win ){
					m_fTime = 0;
					m_nCount = 0;
					m_nPhase = ePhase_exit;

					for( i = 0; i < 3; i++,m_nCount++ ){
						if( m_nSkill[m_nCount] <= 0 ){
							continue;
						}
						szp   = m_szName[m_nCount];
						szp  += CConst.MSG_BATTLE[13];
						szp  += CSkill.name(m_nSkill[m_nCount]);
						szp  += CConst.MSG_BATTLE[14];
						makeExplain( szp, 1 );
						m_nSkill[m_nCount] = 0;
						m_nCount++;
						m_nNextPhase = ePhase_skillup;
						m_nPhase = ePhase_explain_in;
						break;
					}
					// Gold is paid only when no skill message is pending; an item drop shows one
					// more message before exit.
					if( m_nPhase == ePhase_exit ){
						CData.inGold(m_nInGold);
						i = choiceDropItem();
						if( i != 0xff ){
							CData.inItem(i,1);
							szp  = CItem.name(i);
							szp += CConst.MSG_BATTLE[11];
							makeExplain( szp, 1 );
							m_fTime = 0;
							m_nNextPhase = ePhase_itemget;
							m_nPhase = ePhase_explain_in;
						}
					}
				}
				else if( m_nPhase == ePhase_skillup ){
					m_nPhase = ePhase_exit;

					// Resumes the scan for learned skills from m_nCount, moving past members with
					// none.
					for( i = 1; i < 3; i++ ){
						if( m_nCount > 2 )
							break;
						if( m_nSkill[m_nCount] <= 0 ){
							m_nCount++;
							continue;
						}

						szp   = m_szName[m_nCount];
						szp  += CConst.MSG_BATTLE[13];
						szp  += CSkill.name(m_nSkill[m_nCount]);
						szp  += CConst.MSG_BATTLE[14];
						makeExplain( szp, 1 );
						m_nSkill[m_nCount] = 0;
						m_nCount++;
						m_nNextPhase = ePhase_skillup;
						m_nPhase = ePhase_explain_in;
						break;
					}
					if( m_nPhase == ePhase_exit ){
						CData.inGold(m_nInGold);
						i = choiceDropItem();
						if( i != 0xff ){
							CData.inItem(i,1);
							szp  = CItem.name(i);
							szp += CConst.MSG_BATTLE[11];
							makeExplain( szp, 1 );
							m_fTime = 0;
							m_nNextPhase = ePhase_itemget;
							m_nPhase = ePhase_explain_in;
						}
					}
				}
				else
					m_nPhase = ePhase_exit;
				break;
			}
			break;
		 // Writes HP and MP back to CData, sets the encounter counter, recycles the bitmaps and
		 // picks the return mode and music.
		 case ePhase_exit:
			for( i = 0; i < 3; i++ ){
				if( m_nParty[i] == 127 )
					continue;
				// A knocked-out member leaves the battle with 1 HP.
				if( m_nHp[i] == 0 )
					m_nHp[i] = 1;
				CData.m_nHp[m_nParty[i]] = m_nHp[i];
				CData.m_nMp[m_nParty[i]] = m_nMp[i];
			}
			// The counter starts at 16; the first member with a type 30 item in equipment slot 2
			// doubles it, or with type 31 sets it to 0.
			CData.m_nEncount = 16;
			for( i = 0; i < 3; i++ ){
				if( m_nParty[i] == 127 )
					continue;
				if( CItem.type(CData.m_nEquip[m_nParty[i]][2]) == 30 ){
					CData.m_nEncount = CData.m_nEncount * 2;
					break;
				}
				else if( CItem.type(CData.m_nEquip[m_nParty[i]][2]) == 31 ){
					CData.m_nEncount = 0;
					break;
				}
			}

			for( i = 0; i < 48; i++ ){
				if( img[i] != null )
					img[i].recycle();
				img[i] = null;
			}
			m_gBg = null;
			m_iBg.recycle();
			m_iBg = null;

			m_gExplain = null;
			m_iExplain.recycle();
			m_iExplain = null;
			m_gList = null;
			m_iList.recycle();
			m_iList= null;

			for( i = 0; i < 3; i++ ){
				m_iState[i].recycle();
				m_iState[i] = null;
				m_iState[i+3].recycle();
				m_iState[i+3] = null;
				m_iExp[i].recycle();
				m_iExp[i] = null;
			}
			m_iExp[3].recycle();
			m_iExp[3] = null;

			// A loss with CData.m_nEPEx 0 returns mode 13 with BGM 0; every other ending restores
			// the saved music and returns mode 3.
			if( m_nResult == 2 ){
				if( CData.m_nEPEx == 0 ){
					m_nBgm = 0;
					eMode  = 13;
				}
				else {
					CData.m_bEPWin = false;
					m_nBgm  = m_nBgmBack;
					eMode = 3;
				}
			}
			else {
				m_nBgm  = m_nBgmBack;
				eMode = 3;
			}
			break;

		}
		return(eMode);
	}
}
