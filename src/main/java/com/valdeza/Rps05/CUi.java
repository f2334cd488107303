/*
 * Manages the on-screen touch keys and a small status bar for the game view. init loads the key
 * bitmaps, digit bitmaps and hit masks into static arrays and builds the frame bitmap.
 * setKeyLayout turns the CData screen direction, key style and key size into the pixel rectangles
 * in m_nKeyLayout and m_rKey. checkKey, checkMask and renderKey all read those rectangles, so the
 * layout must be rebuilt whenever those settings or the screen size change. checkKey turns a touch
 * into a bitmask of s_key values, renderKey draws each key pressed or released from such a mask,
 * and updateTB draws the battery percent and a clock.
 */
package com.valdeza.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.io.InputStream;
import java.util.Calendar;

public class CUi
{
    private static final int KEY_MAX = 7;
    /**
     * Clock refresh period, counted down by the inc values passed to updateTB (120 * 1024 =
     * 122880).
     */
    private static final int TB_UPDATE_TIME = 120 * 1024;
    private static Paint m_pPaint;
    private static int m_nFontOff;
    public static int[][] m_nKeyLayout = new int[KEY_MAX][7];   //x,y,width,height,command(-1 = None),text offset x,text offset y
    public static int m_nBtyMax;
    public static int m_nBtyNow;
    private static int m_fTBTime;
    private static int m_nHour;
    private static int m_nMinute;
    public static Bitmap m_iFrame;
    public static Canvas m_gFrame;
    public static int m_nWallY;
    /**
     * First index 0 holds the released images (ku) and 1 the pressed images (kd), as renderKey
     * picks 1 when a key's bit is set.
     */
    private static Bitmap [][] m_iKey = new Bitmap[2][15];
    private static Rect [] m_rKey = new Rect[KEY_MAX];
    /**
     * Per-key hit masks of 0/1 values, read row by row with the key's unscaled width as row
     * length; checkMask uses A2 for direction 0 with style 0 and A1 otherwise.
     */
    private static int [][] m_nMaskA1 = new int[4][16 * 16 * 24];
    private static int [][] m_nMaskA2 = new int[4][22 * 20 * 32];
    private static int [] m_nMaskB = new int[96 * 96];
    /**
     * Entries 0 to 9 are indexed by single decimal digits in updateTB, and entry 10 is the
     * background drawn first.
     */
    private static Bitmap [] m_iTb = new Bitmap[11];

    /**
     * Scale factor per CData.m_nKeySize index, so that index must stay within 0 to 6.
     */
    private static final float [] s_key_size = { 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f };
    /**
     * Bit reported by checkKey and tested by renderKey for each key, in m_nKeyLayout order.
     */
    private static final int [] s_key = {8, 2, 4, 1, 16, 32, 64};

    /**
     * Unscaled x, y, width and height indexed by screen direction, key style and key; setKeyLayout
     * scales them and adds a width or height anchor, so negative values are offsets from the right
     * or bottom edge.
     */
    private static final int s_key_layout[][][][] = 
    {{
        {{ -88,-112,176, 80},{-120,-240, 80,176},{  40,-240, 80,176},{ -88,-272,176, 80},
        {-48,-200, 96, 96},{  16,-288, 96, 96},{-112,-288, 96, 96}},
        {{  64, -80, 64, 64},{  16,-128, 64, 64},{ 112,-128, 64, 64},{  64,-176, 64, 64},
        {-112,-144, 96, 96},{  16,-304, 96, 96},{-112,-304, 96, 96}}
    },{
        {{  64, -80, 64, 64},{  16,-128, 64, 64},{ 112,-128, 64, 64},{  64,-176, 64, 64},
        {-112,-112, 96, 96},{  16,-352, 96, 96},{-112,-352, 96, 96}},
        {{  64,  16, 64, 64},{  16, -32, 64, 64},{ 112, -32, 64, 64},{  64, -80, 64, 64},
        {-112, -48, 96, 96},{-112,-240, 96, 96},{-112, 144, 96, 96}}
    }};
    public CUi()
    {
        // Only the status bar and wall values are reset here; the key arrays and bitmaps are
        // filled by init.
        m_nBtyNow = 0;
        m_nBtyMax = 100;
        m_fTBTime = 0;
        m_nHour = m_nMinute = 0;
        m_nWallY = 0;
    }
    /**
     * Stores command nc for key n and centres its label, counting 8 scaled pixels per Shift_JIS
     * byte and using a text height of 16 scaled pixels. Example at scale 1.0 with a 3-byte label
     * on a 96x96 key: width 24, so x offset (96 - 24) / 2 = 36 and y offset (96 - 16) / 2 = 40.
     */
    public static void addCommand(int n, int nc)
    {
        m_nKeyLayout[n][4] = nc;
        int width = (int)(8 * s_key_size[CData.m_nKeySize]);
        // If encoding fails the width stays that of one byte and the error is only printed.
        try {
            width = width * CConst.MSG_COMMAND[nc].getBytes("Shift_JIS").length;
        }catch(Exception e)
        {
            System.out.println("[ERR]CUi.addCommand:" + e);
        }
        if(n < 4) {
            m_nKeyLayout[n][5] = (m_nKeyLayout[n][2] - width) / 2;
            m_nKeyLayout[n][6] = (m_nKeyLayout[n][3] - (int)(16 * s_key_size[CData.m_nKeySize])) / 2;
        }else{
            m_nKeyLayout[n][5] = (m_nKeyLayout[n][2] - width) / 2;
            m_nKeyLayout[n][6] = (m_nKeyLayout[n][3] - (int)(16 * s_key_size[CData.m_nKeySize])) / 2;
        }
    }
    /**
     * Hit-tests only the event's first pointer position against every key, so overlapping keys can
     * set several bits at once.
     */
    public static int checkKey(MotionEvent e)
    {
        int ret = 0;
        int x = (int)e.getX();
        int y = (int)e.getY();
        int i;
        for(i = 0; i < KEY_MAX; i++)
        {
            // The left and top edges are excluded and the right and bottom edges included: a key
            // at x 100 with width 64 matches x from 101 to 164.
            if(m_nKeyLayout[i][0] < x && m_nKeyLayout[i][0] + m_nKeyLayout[i][2] >= x){
                if(m_nKeyLayout[i][1] < y && m_nKeyLayout[i][1] + m_nKeyLayout[i][3] >= y)
                {
                    int dx = x - m_nKeyLayout[i][0];
                    int dy = y - m_nKeyLayout[i][1];
                    // The offset is divided by the scale to get mask coordinates; at scale 1.5 a
                    // dx of 30 becomes mask column 20.
                    if(checkMask(i, (int)(dx / s_key_size[CData.m_nKeySize]), (int)(dy / s_key_size[CData.m_nKeySize])))
                    {
                        switch(e.getActionMasked())
                        {
                            case MotionEvent.ACTION_POINTER_DOWN:
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                            ret |= s_key[i];
                            break;
                            case MotionEvent.ACTION_POINTER_UP:
                            case MotionEvent.ACTION_UP:
                            // The result starts at 0 each call, so on an up action the key is
                            // simply not reported.
                            ret &= ~s_key[i];
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }
    /**
     * Callers pass coordinates already unscaled; anything outside the unscaled key size is
     * rejected before the mask array is indexed.
     */
    private static boolean checkMask(int n, int x, int y)
    {
        int d = CData.m_nScrDir;
        int l = CData.m_nKeyStyle;
        if(x < 0 || y < 0)return false;
        if(n < 4){
            if(x >= m_nKeyLayout[n][2] / s_key_size[CData.m_nKeySize] || y >= m_nKeyLayout[n][3] / s_key_size[CData.m_nKeySize])return false;
            if(d == 0 && l == 0)
            {
                if(m_nMaskA2[n][x + y * (int)(m_nKeyLayout[n][2] / s_key_size[CData.m_nKeySize])] == 1)return true;
            }else{
                if(m_nMaskA1[n][x + y * (int)(m_nKeyLayout[n][2] / s_key_size[CData.m_nKeySize])] == 1)return true;
            }
        }else{
            if(x >= m_nKeyLayout[n][2] / s_key_size[CData.m_nKeySize] || y >= m_nKeyLayout[n][3] / s_key_size[CData.m_nKeySize])return false;
            if(m_nMaskB[x + y * (int)(m_nKeyLayout[n][2] / s_key_size[CData.m_nKeySize])] == 1)return true;
        }
        return false;
    }
    /**
     * Allocates a fresh screen-sized RGB_565 bitmap on each call. Frame styles 0 to 5 fill it with
     * COLOR[0], and other styles leave it as created.
     */
    public static void makeFrame()
    {
        int w = Rps05SurfaceView.SX;
        int h = Rps05SurfaceView.SY;
        m_iFrame = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        m_gFrame = new Canvas(m_iFrame);
        switch(CData.m_nFrame)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            CUtil.m_pPaint.setColor(CConst.COLOR[0]);
            m_gFrame.drawRect(0, 0, w, h, CUtil.m_pPaint);
            break;
            case 6:
            break;
            case 7:
            break;
        }       
    }
    public static void removeCommand(int n)
    {
        m_nKeyLayout[n][4] = -1;
    }
    /**
     * Recomputes all seven keys from the current screen size and CData settings and replaces every
     * m_rKey entry.
     */
    public static void setKeyLayout()
    {
        int  w = Rps05SurfaceView.SX;
        int  h = Rps05SurfaceView.SY;
        int  d = CData.m_nScrDir;
        int  l = CData.m_nKeyStyle;
        int  s = CData.m_nKeySize;
        int i;
        for(i = 0; i < KEY_MAX; i++)
        {
            if(i < 4){
                m_nKeyLayout[i][0] = (int)(s_key_layout[d][l][i][0] * s_key_size[s]);
                if(d == 0 && l == 0)
                {
                    // Direction 0 with style 0 anchors the first four keys at the horizontal
                    // centre; otherwise their table x is used from the left edge.
                    m_nKeyLayout[i][0] += w / 2;
                }
            }else if(i == 4){
                m_nKeyLayout[i][0] = (int)(s_key_layout[d][l][i][0] * s_key_size[s]);
                if(d == 0 && l == 0)
                {
                    m_nKeyLayout[i][0] += w / 2;
                }else{
                	m_nKeyLayout[i][0] += w;
                }
            }else if(i == 5){
                m_nKeyLayout[i][0] = (int)(s_key_layout[d][l][i][0] * s_key_size[s]);
                if(d == 1 && l == 1)
                {
                    m_nKeyLayout[i][0] += w;
                }
            }else if(i == 6)
            {
                m_nKeyLayout[i][0] = (int)(s_key_layout[d][l][i][0] * s_key_size[s]);
                m_nKeyLayout[i][0] += w;
            }
            // Width and height are set before y so the clamp below uses this layout's height.
            m_nKeyLayout[i][2] = (int)(s_key_layout[d][l][i][2] * s_key_size[s]);
            m_nKeyLayout[i][3] = (int)(s_key_layout[d][l][i][3] * s_key_size[s]);
            m_nKeyLayout[i][1] = (int)(s_key_layout[d][l][i][1] * s_key_size[s]);
            if(d == 1 && l == 1)
            {
                // Direction 1 with style 1 anchors y at mid-screen, all others at the bottom.
                // Example at scale 1.0 on 480x800 with direction 0 and style 0: key 0 gets x -88 +
                // 240 = 152 and y -112 + 800 = 688, giving the rectangle 152,688 to 328,768.
                m_nKeyLayout[i][1] += h / 2;
            }else{
                m_nKeyLayout[i][1] += h;
            }
            // Keys are kept 8 pixels inside the top or bottom edge; x is not clamped.
            if(m_nKeyLayout[i][1] < 0)m_nKeyLayout[i][1] = 8;
            if(m_nKeyLayout[i][1] >= h - CUi.m_nKeyLayout[i][3])m_nKeyLayout[i][1] = h - 8 - CUi.m_nKeyLayout[i][3];
            m_rKey[i] = new Rect(m_nKeyLayout[i][0], m_nKeyLayout[i][1],m_nKeyLayout[i][0] + m_nKeyLayout[i][2],
                m_nKeyLayout[i][1] + m_nKeyLayout[i][3]);
        }
    }
    /**
     * Writes only static state, so it must run before setKeyLayout results are drawn; failed image
     * loads are swallowed and leave null entries.
     */
    public void init()
    {
        m_pPaint = new Paint();
        m_pPaint.setTypeface(Typeface.MONOSPACE);
        m_pPaint.setTextSize(16);
        m_pPaint.setStrokeWidth(1);
        m_pPaint.setAntiAlias(true);
        m_pPaint.setStyle(Paint.Style.FILL);
        m_pPaint.setColor(CConst.COLOR[15]);
        m_pPaint.setFilterBitmap(false);
        // This typeface replaces the monospace one set above.
        m_pPaint.setTypeface(CUtil.m_pTypeface);
        m_nFontOff = (int)(m_pPaint.ascent());
        // Paint ascent is negative (above the baseline), so the negation stores the font height
        // above the baseline as a positive offset.
        m_nFontOff = -m_nFontOff;
        int i,j;
        for(i = 0; i < 15; i++)
        {
            try{
            m_iKey[0][i] = CUtil.createImage("ku" + i + ".png", 1);
            m_iKey[1][i] = CUtil.createImage("kd" + i + ".png", 1);
            if(i < 10)
            {
                m_iTb[i] = CUtil.createImage("tb" + i + ".png", 0);
            }
            }catch(Exception e){}
        }
        try{
        m_iTb[10] = CUtil.createImage("tb.png", 0);
        }catch(Exception e){}
        // mask files hold one bit per pixel, least significant bit first
        InputStream is;
        for(i = 0; i < 4; i++)
        {
            try{
            is = CUtil.m_pAm.open(i + ".msk");
            for(j = 0; j < 16 * 16 * 24 / 8; j++)
            {
                int m = is.read();
                for(int k = 0; k < 8; k++){
                    m_nMaskA1[i][j * 8 + k] = (m >> k) & 0x01;
                }
            }
            is.close();
            }catch(Exception e){
                System.out.println("[ERR].MaskA1:" + e);
            }
            try{
            is = CUtil.m_pAm.open((i + 4) + ".msk");
            for(j = 0; j < 22 * 20 * 32 / 8; j++)
            {
                int m = is.read();
                for(int k = 0; k < 8; k++){
                    m_nMaskA2[i][j * 8 + k] = (m >> k) & 0x01;
                }
            }
            is.close();
            }catch(Exception e){
                System.out.println("[ERR].MaskA2:" + e);
            }
        }
        try{
            is = CUtil.m_pAm.open("8.msk");
            for(j = 0; j < 96 * 96 / 8; j++)
            {
                int m = is.read();
                for(int k = 0; k < 8; k++){
                    m_nMaskB[j * 8 + k] = (m >> k) & 0x01;
                }
            }
            is.close();
        }catch(Exception e)
        {
            System.out.println("[ERR].MaskB:" + e);
        }

        // Every key starts with no command (-1).
        for(i = 0; i < KEY_MAX; i++)
        {
            m_nKeyLayout[i][4] = -1;
        }
        makeFrame();
    }
    /**
     * Keys 0 to 3 use images 0 to 3, or 4 to 7 for direction 0 with style 0; keys 4 to 6 use their
     * command plus 9, so -1 draws image 8 and a command above 5 would index past 14.
     */
    public void renderKey(Canvas g, int key)
    {
        int  d = CData.m_nScrDir;
        int  l = CData.m_nKeyStyle;
        int i;
        for(i = 0; i < 4; i++)
        {
                g.drawBitmap(m_iKey[((s_key[i] & key) != 0)?1:0][i + ((d == 0 && l == 0)? 4 : 0)], null, m_rKey[i], m_pPaint);
        }
        for(i = 4; i < KEY_MAX; i++)
        {
            g.drawBitmap(m_iKey[((s_key[i] & key) != 0)?1:0][m_nKeyLayout[i][4] + 9], null, m_rKey[i], m_pPaint);
        }
    }
    public void updateTB(Canvas g, int inc)
    {
        // m_fTBTime starts at 0, so the first call with a positive inc reads the clock at once;
        // until then hour and minute show 00.
        m_fTBTime -= inc;
        if(m_fTBTime < 0)
        {
            m_fTBTime += TB_UPDATE_TIME;
            Calendar calendar = Calendar.getInstance();
            m_nHour = calendar.get(Calendar.HOUR_OF_DAY);
            m_nMinute = calendar.get(Calendar.MINUTE);
        }
        g.drawBitmap(m_iTb[10], 0, 0, null);
        // The battery ratio becomes a truncated percent clamped to 0 to 100; for 57 of 100, digits
        // 5 and 7 are drawn at x 40 and 48.
        int n = (int)(100.0f * ((float)m_nBtyNow / m_nBtyMax));
        if(n < 0)n = 0;
        if(n > 100)n = 100;
        // The hundreds digit is drawn only when the value is 100.
        if(n / 100 > 0){
            g.drawBitmap(m_iTb[n / 100], 32, 26, null);
        }
        g.drawBitmap(m_iTb[(n % 100) / 10], 40, 26, null);
        g.drawBitmap(m_iTb[n % 10], 48, 26, null);
        // Hour and minute are drawn as two digits each, so 9:05 shows as 09 and 05.
        g.drawBitmap(m_iTb[m_nHour / 10], 24, 6, null);
        g.drawBitmap(m_iTb[m_nHour % 10], 32, 6, null);
        g.drawBitmap(m_iTb[m_nMinute / 10], 48, 6, null);
        g.drawBitmap(m_iTb[m_nMinute % 10], 56, 6, null);
        
    }
}
