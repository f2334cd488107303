/*
 * Static drawing and text helpers for the game: init loads assets and sets up one shared Paint
 * with an unpacked font, and the other methods draw bitmaps, digit strings, outlined text and
 * byte-coded messages onto a caller's Canvas. All text drawing goes through mes, which letter
 * calls for each piece, so the shared Paint's size, colour and m_nFontOff change with every call
 * and stay as the last call left them. Several animations keep their clocks in static fields,
 * advanced by the elapsed amount each caller passes in, so calling one twice in a frame advances
 * it twice. init must run before any drawing method, since it sets m_pAm and m_pPaint.
 */
package com.valdeza.Rps05;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CUtil
	{
	public static AssetManager m_pAm;
	public static Paint m_pPaint;
	public static Typeface m_pTypeface;
	public static int m_nFontOff;
	/**
	 * Per-slot state for up to seven popping numbers, indexed by the no argument of initPopNum and
	 * updatePopNum: the value shown and the time since it was started.
	 */
	private static int[] m_nPopNum=new int[7];
	private static int[] m_fPopTime=new int[7];
	/**
	 * Shared clocks: the pop rise duration and per-digit delay, used by every slot, and the cursor
	 * and press-icon phases, which wrap at PRESS_TIME*2.
	 */
	private static int m_fPopOneTime,m_fPopNextTime,m_fCurTime,m_fPressTime;
	/**
	 * Eight offsets of two pixels around the centre, used by mes to draw a dark outline before the
	 * coloured text.
	 */
	private static final int [] s_mesx = {-2, 0, 2, -2,2, -2, 0, 2};
	private static final int [] s_mesy = {2, 2, 2, 0,0, -2, -2, -2};

	/**
	 * Cap on each pop slot's timer, so the animation holds its last frame once the cap is reached.
	 */
	private static final int POP_TIME = 1024;
	public static final int PRESS_TIME = 1024*2;

	/**
	 * Resets all animation clocks, builds the shared Paint and makes sure a font file exists in
	 * the app's private files directory before loading it as m_pTypeface. The font is unpacked
	 * only when aqua.ttf is absent, so later starts reuse the copy already written.
	 */
	public void init(AssetManager am,Context Co)
		{
		m_pAm = am;
		for(int i=0;i<7;i++)
			{
			m_nPopNum[i]=0;
			m_fPopTime[i]=0;
			}
		m_fPopOneTime=0;
		m_fPopNextTime=0;
		m_fCurTime=0;
		m_fPressTime=0;
		m_pPaint = new Paint();
		m_pPaint.setTypeface(Typeface.MONOSPACE);
		m_pPaint.setTextSize(24);//Font Size
		m_pPaint.setStrokeWidth(1);
		m_pPaint.setAntiAlias(true);
		m_pPaint.setStyle(Paint.Style.FILL);
		m_pPaint.setColor(CConst.COLOR[0]);
		// ascent() is negative, so the negated value is the distance from the top of the text to
		// its baseline; drawing at y+m_nFontOff puts the text's top at y.
		m_nFontOff = (int)m_pPaint.ascent();
		m_nFontOff = -m_nFontOff;

		String fontPath = "aqua.ttf";
		File fontFile = Co.getFileStreamPath(fontPath);
		if (!fontFile.exists())
			{
			try
				{
				InputStream is = m_pAm.open("aqua.zip", AssetManager.ACCESS_STREAMING);
				ZipInputStream zis = new ZipInputStream(is);
				ZipEntry ze;
				// Only the zip's first entry is extracted, under its own name; the load below
				// reads aqua.ttf, so that entry must carry that name.
				ze = zis.getNextEntry();
				if(ze != null)
					{
					String path = Co.getFilesDir().toString()+"/"+ze.getName();

					FileOutputStream fos = new FileOutputStream(path,false);
					byte[] buffer = new byte[1024]; // bufferは適当な値
					int readSize;
					// read returns -1 at the end of the entry, which ends the copy.
					while ((readSize = zis.read(buffer, 0, buffer.length)) > -1)
						{
						fos.write(buffer, 0, readSize);
						}
					fos.close();
					zis.closeEntry();
					}
				
				zis.close();
				}
			catch (Exception e)
				{
				// Failures are only printed, and the typeface is still loaded below. A partly
				// written font is removed so that the next start unpacks it again.
				System.out.println("[ERR]"+e);
				fontFile.delete();
				}
			}
		m_pTypeface = Typeface.createFromFile(Co.getFilesDir().toString()+"/"+fontPath);
		m_pPaint.setTypeface(m_pTypeface);
		}	//init
	
	/**
	 * Decodes an asset image; fmt 0 asks for RGB_565 and any other value for ARGB_8888. Any
	 * failure is logged and null is returned, so callers must handle a null bitmap.
	 */
	public static Bitmap createImage(String fileName,int fmt)
		{
		Bitmap img = null;
		
		BitmapFactory.Options op = new BitmapFactory.Options();
	    op.inPurgeable = true;
		if(fmt==0)
			{
			op.inPreferredConfig = Bitmap.Config.RGB_565;		//No alpha.
			}
		else
			{
			op.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		try
			{
			InputStream is = m_pAm.open(fileName);
			img = BitmapFactory.decodeStream(is,null,op);
		    is.close();
			}
		catch (Exception e)
			{
			Log.e("[ERR]","CUtil.createImage["+fileName+"]:"+e);
			}
		return img;
		}	//createImage

	/**
	 * Draws a width by height region of src at (x_dest, y_dest), clipped to that rectangle; save
	 * and restore keep the clip from reaching later draws. trans 1 and 2 copy the region flipped
	 * horizontally or vertically, trans 3 stretches a half-size source region to fill it, and any
	 * other value draws all of src shifted so (x_src, y_src) lands at the destination.
	 */
	public static void drawRegion(Canvas c,Bitmap src,int x_src,int y_src,int width,int height,int trans,int x_dest,int y_dest)
		{
		Bitmap img;
		Matrix mat;

		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(x_dest, y_dest, x_dest+width, y_dest+height);

		switch(trans)
			{
			case 1:
				mat = new Matrix();
				mat.reset();
				mat.postScale(-1, 1);		//ミラー
				if(width>0 && height>0)
					{
					img = Bitmap.createBitmap(src, x_src, y_src, width, height, mat, false);
					c.drawBitmap(img,x_dest,y_dest,null);
					}
				break;
			case 2:
				mat = new Matrix();
				mat.reset();
				mat.postScale(1, -1);		//ミラー
				if(width>0 && height>0)
					{
					img = Bitmap.createBitmap(src, x_src, y_src, width, height, mat, false);
					c.drawBitmap(img,x_dest,y_dest,null);
					}
				break;
			case 3:		//draw the source region at double size
				// Here width and height are the destination size and the source is half of each,
				// so a 32 by 32 call reads 16 by 16 source pixels.
				if(width>0 && height>0)
					{
					c.drawBitmap(src,
								 new Rect(x_src,y_src,x_src+width/2,y_src+height/2),
								 new Rect(x_dest,y_dest,x_dest+width,y_dest+height),
								 null);
					}
				break;
			default:			//描画のみ
				// The clip limits this to the region: with x_src 32 and x_dest 100, src starts at
				// x 68 and only source columns 32 to 32+width show.
				c.drawBitmap(src,x_dest-x_src,y_dest-y_src,null);
				break;
			}
		c.restore();
		}	//drawRegion

	/**
	 * Draws slot no's value right to left, 16 pixels per digit, each digit lifted above y by a
	 * bump that rises and falls over m_fPopOneTime and starts later for each higher digit, so the
	 * digits pop one after another. vsync is the time since the last call, and initPopNum must
	 * have set the slot and the shared timings first.
	 */
	public static void updatePopNum(Canvas canvas,int no, int x, int y, int vsync) {
		int digit 	= 0;
		int val		= m_nPopNum[no];
		int fy;
		int fdelay;

		m_fPopTime[no] += vsync;
		if(m_fPopTime[no] > POP_TIME) {
			m_fPopTime[no] = POP_TIME;
		}

		do {
			fdelay = CMath.fx_mul(m_fPopNextTime, CMath.i2fx(digit));
			// This digit's progress, 0 until its delay has passed and FX32_ONE once its rise is
			// over; the sine of that times pi, scaled by 24 and rounded, is the lift, back to 0 at
			// the end.
			fy = CMath.MATH_CLAMP(CMath.fx_div(m_fPopTime[no]-fdelay, m_fPopOneTime), 0, CMath.FX32_ONE);
			fy = CMath.fx2i(CMath.fx_mul(CMath.fx_sin(CMath.fx_mul(fy, CMath.fxPI)), CMath.i2fx(24)) + CMath.FX32_HALF);
			canvas.drawBitmap(CData.num(val%10), x-digit*16, y-fy, null);
			val /= 10;
			digit++;
		} while(val > 0);
	}

	/**
	 * Fills a rectangle in palette colour bc, then resets the shared Paint to COLOR[1] for later
	 * drawing.
	 */
	public static void window(Canvas canvas,int x, int y, int w, int h, int bc){
		m_pPaint.setColor(CConst.COLOR[bc]);
		canvas.drawRect(x, y, x+w, y+h, m_pPaint);
		m_pPaint.setColor(CConst.COLOR[1]);
	}
	/**
	 * Swaps each of the first len entries with a random other position. len 0 or 1 is skipped,
	 * since with len 1 the loop picking a j other than i could never end.
	 */
	public static void shuffle(int [] arr, int len) {
		if(len > 1) {
			for(int i = 0; i < len; ++i) {
				int j;
				do j = CMath.MT_rand()%len; while(j == i);
				int tmp = arr[j];
				arr[j] = arr[i];
				arr[i] = tmp;
			}
		}
	}
	public static void windowex(Canvas canvas, int x, int y, int no) {
		canvas.drawBitmap(CData.m_iWin[no], x, y, null);
	}
	/**
	 * Draws szMes with its top at y in palette colour cn and size fs, over a translucent dark
	 * outline made of eight offset copies. vc picks the anchor from the GB2312 byte count, each
	 * byte taken as fs/2 wide: vc 2 ends the text at x, vc 4 centres it on x, other values start
	 * it at x.
	 */
	public static void mes(Canvas canvas,String szMes, int x, int y, int cn, int fs,int vc){
		int i;
		int xs = 0;
		switch(vc)
			{
			default:
				xs = x;
				break;
			case 4:
				try
					{
					// With 6 bytes and fs 24 this gives x-36, while the vc 2 case below gives
					// x-72.
					xs = x - (szMes.getBytes("GB2312")).length / 2*fs/2;
					}
				catch(Exception e)
					{
					System.out.println("[ERR]CUtil.mes:"+e);
					}
				break;
			case 2:
				try
					{
					xs = x - (szMes.getBytes("GB2312")).length*fs/2;
					}
				catch(Exception e)
					{
					System.out.println("[ERR]CUtil.mes:"+e);
					}
				break;
			}
		m_pPaint.setTextSize(fs);//Font Size
		m_pPaint.setColor(0x880F0F0F);

		m_nFontOff = (int)m_pPaint.ascent();
		m_nFontOff = -m_nFontOff;
		for(i = 0; i < 8; ++i) {
			canvas.drawText(szMes, xs+s_mesx[i], y+m_nFontOff+s_mesy[i], m_pPaint);
		}
		m_pPaint.setColor(CConst.COLOR[cn]);
		canvas.drawText(szMes, xs, y+m_nFontOff, m_pPaint);

	}

	/**
	 * Takes an unsigned byte value from BtoI; letter treats bytes in these ranges as the first of
	 * a two-byte character and skips the byte after them.
	 */
	public static boolean isKanji(int b) {
		return (b >= 0x81 && ((b < 0xaa) || (b >= 0xb0 && b <= 0xfe)));
	}
	/**
	 * Draws a GB2312 message starting at (x, y) in which single-byte characters act as codes.
	 * Two-byte characters are collected from sidx and drawn as one run through mes when a
	 * single-byte character follows; cur_x advances fs/2 per byte drawn.
	 */
	public static void letter(Canvas canvas, String szMes,int x, int y, int cn, int fs)
		{
		int sidx=0;
		int idx=0;
		int cur_x = x;
		int t_col = cn;
		byte [] szLoop=null;
		m_pPaint.setTextSize(fs);//Font Size
		m_nFontOff = (int)m_pPaint.ascent();
		m_nFontOff = -m_nFontOff;
		try
			{
			szLoop = szMes.getBytes("GB2312");
			}
		catch(UnsupportedEncodingException e)
			{
			System.out.println("[ERR]CUtil.letter:"+e);
			}
		if((szLoop).length == 0)return;
		do{
			int b = CUtil.BtoI(szLoop[idx]);
			idx += 1;
			if(isKanji(b)) {
				idx += 1;
			} else {
				String szPar;
				szPar = null;
				try {
					szPar = new String(szLoop,sidx,idx-1-sidx,"GB2312");
					CUtil.mes(canvas,szPar,cur_x,y,t_col,fs,1);
				} catch (Exception e) { }
				// A run of 4 bytes at fs 24 moves cur_x on by 48.
				cur_x += ((idx-1)-sidx)*(fs/2);
				switch(b){
				case ';':
					// end of message
					return;
				case '~':
					// next byte selects the text colour
					t_col = CUtil.BtoI(szLoop[idx]);
					idx += 1;
					// '3' minus '0' gives colour 3, and any byte outside '0' to '9' restores cn.
					t_col -= '0';
					if(t_col < 0 || t_col >= 10)
						{
						t_col = cn;
						}
					break;
				// Line break: back to x and down fs+4 pixels.
				case '`':
					cur_x = x;
					y += fs+4;
					break;
				default:
					// Bytes 0xaa to 0xaf insert m_szName[b-0xaa], advancing fs per character of
					// the name.
					if (b>=0xaa && b<=0xaf) {
						int idx1=b-0xaa;
						szPar = CData.m_szName[idx1];
						CUtil.mes(canvas,szPar,cur_x,y,t_col,fs,1);
						cur_x += CData.m_szName[idx1].length()*fs;
					} else if (b>=0xbb && b<=0xbd) {
						int paridx = CData.m_nParty[b-0xbb];
						if(paridx==0x7f)paridx=CData.m_nParty[0];
						szPar = CData.m_szName[paridx];
						CUtil.mes(canvas,szPar,cur_x,y,t_col,fs,1);
						cur_x += CData.m_szName[paridx].length()*fs;
					} else {
						// Any other single byte is drawn by itself and takes fs/2.
						byte one_byte[]={(byte)b};
						try
							{
							szPar = new String(one_byte,"GB2312");
							CUtil.mes(canvas,szPar,cur_x,y,t_col,fs,1);
							}
						catch (Exception e) { }
						cur_x += fs/2;
					}
				}
				// The next run starts after the code byte and any operand it used.
				sidx = idx;
			}
		} while((szLoop).length > idx);

		// Draws the run left over when the bytes end without a ';'.
		try
			{
			String szPar;
			szPar = new String(szLoop,sidx,idx-sidx,"GB2312");
			CUtil.mes(canvas,szPar,cur_x,y,t_col,fs,1);
			}
		catch (Exception e) { }
		}	//letter

	/**
	 * Draws icon 20 bobbing vertically: m_fPressTime grows by v and wraps at PRESS_TIME*2, giving
	 * one sine period over that span, scaled by 4 and rounded.
	 */
	public static void updatePress(Canvas c,int x,int y,int v)
		{
		int fy = 0;

		m_fPressTime += v;
		if(m_fPressTime > CUtil.PRESS_TIME*2) {
			m_fPressTime -= CUtil.PRESS_TIME*2;
		}
		fy = CMath.fx_div(m_fPressTime, CUtil.PRESS_TIME*2);
		fy = CMath.fx_mul(fy, CMath.FX32_2PI);
		fy = CMath.fx_sin(fy);
		fy = CMath.fx_mul(fy,CMath.i2fx(4));
		fy = CMath.fx2i(fy + CMath.FX32_HALF);
		c.drawBitmap(CData.icon(20),x,y+fy,null);
		}	//updatePress

	/**
	 * Same motion as updatePress but horizontal, for icon 18, on its own clock m_fCurTime.
	 */
	public static void updateCursor(Canvas c,int x,int y,int v)
		{
		int fx = 0;

		m_fCurTime += v;
		if(m_fCurTime > CUtil.PRESS_TIME*2)
			{
			m_fCurTime -= CUtil.PRESS_TIME*2;
			}
		fx = CMath.fx_div(m_fCurTime, CUtil.PRESS_TIME*2);
		fx = CMath.fx_mul(fx, CMath.FX32_2PI);
		fx = CMath.fx_sin(fx);
		fx = CMath.fx_mul(fx,CMath.i2fx(4));
		fx = CMath.fx2i(fx + CMath.FX32_HALF);
		c.drawBitmap(CData.icon(18),x+fx,y,null);
		}	//updateCursor

	/**
	 * Sets slot no's value and restarts its timer; the rise time POP_TIME/2 (512) and per-digit
	 * delay POP_TIME/8 (128) are shared by every slot.
	 */
	public static void initPopNum(int no,int n)
		{
		m_nPopNum[no] = n;
		m_fPopOneTime = POP_TIME/2;
		m_fPopNextTime = POP_TIME/8;
		m_fPopTime[no] = 0;
		}	//initPopNum

	/**
	 * Draws n right to left with the units digit at x: 305 puts 5 at x, 0 at x-16 and 3 at x-32,
	 * and 0 draws a single digit.
	 */
	public static void num(Canvas canvas,int n, int x, int y)
		{
		int digit 	= 0;
		int val		= n;

		do {
			canvas.drawBitmap(CData.num(val%10), x-digit*16, y, null);
			val /= 10;
			digit++;
		} while(val > 0);
		}	//num

	/**
	 * Reads a signed byte as 0 to 255, so -1 becomes 255 and 0x41 stays 65.
	 */
	public static int BtoI(byte x){
		return ((x>=0)?x:x+0x100);
	}
	/**
	 * order 1 sorts the first len entries ascending, and any other order sorts them descending.
	 */
	public static void sort(int [] arr, int len, int order) {
		int i, j;
		// Each pass leaves the extreme remaining value at index i: {3,1,2} ascending becomes
		// {1,3,2} after i=0, then {1,2,3}.
		for(i = 0; i < len-1; ++i) {
			for(j = i+1; j < len; ++j) {
				if(order == 1) {
					if(arr[i] > arr[j]) {
						int tmp = arr[i];
						arr[i] = arr[j];
						arr[j] = tmp;
					}
				} else {
					if(arr[i] < arr[j]) {
						int tmp = arr[i];
						arr[i] = arr[j];
						arr[j] = tmp;
					}
				}
			}
		}
	}
	public static void swap(int a, int b) {
		a = a^b;
		b = a^b;
		a = a^b;
	}
	/**
	 * Replaces each char from 0xff71 to 0xff78 with m_szName[0] to m_szName[7], so 0xff72 becomes
	 * m_szName[1]. Each code is searched from the start until no copy is left, then num moves to
	 * the next.
	 */
	public static String replaceName(String szBuf){
		StringBuffer sb = new StringBuffer(szBuf);
		String work = szBuf;
		int num = 0;
		do{
			int next = work.indexOf(0xff71+num);
			if(next != -1){
				sb.deleteCharAt(next);
				sb.insert(next, CData.m_szName[num]);
				work = sb.toString();
			}else{
				num += 1;
			}
		}while(num != 8);
		return (sb.toString());
		}	//replaceName

	}
