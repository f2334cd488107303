/*
 * Keeps an in-memory image of a save file made of three 8192-byte slots plus a fourth block of
 * bookkeeping bytes, together with one working slot buffer that get, set, getAll and setAll read
 * and write. loadSlot copies one slot from the image into the working buffer, and saveSlot copies
 * it back and records the slot number. load and save move the whole image to and from rps05.ram
 * under /data/data/ plus the package name. On disk the three slots are XORed with a 7-bit checksum
 * byte kept in the bookkeeping block, and load rejects a file whose recomputed sum does not match
 * it.
 */
package com.valdeza.Rps05;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CRam {
	public static final int SLOT_SIZE = 8192;
	private static final int RAM_SIZE = SLOT_SIZE * 4;
	private static final String RAM_FILE = "/rps05.ram";

	public static final int SLOT_MAX = 3;
	
	/**
	 * Full image: bytes 0 to 3*SLOT_SIZE-1 are the slots, then offset +1 holds the last saved
	 * slot, +2 the checksum and +3 the extra flag.
	 */
	private static byte[] ram = new byte[RAM_SIZE];
	private static byte[] slot = new byte[SLOT_SIZE];
	/**
	 * Scratch copy used while encoding or decoding the file, so ram is left unchanged when a load
	 * fails its checksum.
	 */
	private static byte[] m_nRam = new byte[RAM_SIZE];
	private static int m_nSlot;
	private static boolean m_bRam;

	public CRam() {
	}

	public void init() {
		for (int i = 0; i < RAM_SIZE; i++) {
			ram[i] = 0;
		}
		for (int i = 0; i < SLOT_SIZE; i++) {
			slot[i] = 0;
		}
		// -1 means no slot number has been recorded yet.
		m_nSlot = -1;
		m_bRam = false;
	}
	
	public static boolean isRam() {
		return m_bRam;
	}
	
	public static int get(int adr) {
		int ans = -1;
		if (adr >= 0 && adr < SLOT_SIZE) {
			ans = CUtil.BtoI(slot[adr]);
		}
		return ans;
	}
	
	public static boolean getAll(byte[] data) {
		boolean ans = false;
		if (data.length >= SLOT_SIZE) {
			System.arraycopy(slot, 0, data, 0, slot.length);
			ans = true;
		}
		return ans;
	}
	
	public boolean set(int adr, int data) {
		boolean ans = false;
		if (adr >= 0 && adr < SLOT_SIZE) {
			slot[adr] = (byte)(data & 0xff);
			ans = true;
		}
		return ans;
	}
	
	public static boolean setAll(byte[] data) {
		boolean ans = false;
		if (data.length >= SLOT_SIZE) {
			System.arraycopy(data, 0, slot, 0, slot.length);
			ans = true;
		}
		return ans;
	}
	
	// checksum over the three save slots
	private static byte getCode() {
		int i;
		long code = 0; 
		// Sums the signed bytes and keeps the low 7 bits, so the code is always 0 to 127; a total
		// of 300 gives 300 & 127 = 44.
		for (i = 0; i < SLOT_SIZE * 3; i++) {
			code += m_nRam[i];
		}
		return (byte)(code & 127);
	}
	
	public static boolean load() {
		m_bRam = false;
		FileInputStream in = null;
		byte code;
		int i;
		try {
			String sFilePath = "/data/data/" + CData.m_sPkgName + RAM_FILE;
			in = new FileInputStream(sFilePath);
			while (in.read(m_nRam) > 0){
			}
			in.close();
		}catch (Exception e){
			Log.e("[ERR]", "CRam.load:" + e);
			if (in != null) {
				try{in.close();}catch (Exception e2){}
			}
			return false;
		}
		// the slots are scrambled with their stored checksum byte
		code = m_nRam[SLOT_SIZE * 3 + 2];
		for (i = 0; i < SLOT_SIZE * 3; i++) {
			m_nRam[i] = (byte)(m_nRam[i] ^ code);
		}
		
		// The checksum is recomputed on the unscrambled bytes, which matches save, where it is
		// computed before scrambling.
		if (getCode() == code) {
			System.arraycopy(m_nRam, 0, ram, 0, RAM_SIZE);
			m_bRam = true;
			// Restores the slot number that saveSlot stored in the image.
			m_nSlot = ram[SLOT_SIZE * 3 + 1];
			return true;
		}
		return false;
	}

	public static boolean save() {
		byte code;
		int i;
		System.arraycopy(ram, 0, m_nRam, 0, RAM_SIZE);
		// Must be taken before the XOR below, because load checks it against the unscrambled data.
		code = getCode();
		m_nRam[SLOT_SIZE * 3 + 2] = code;
		for (i = 0; i < SLOT_SIZE * 3; i++) {
			m_nRam[i] = (byte)(m_nRam[i] ^ code);
		}
		FileOutputStream out = null;
		try{
			String sFilePath = "/data/data/" + CData.m_sPkgName + RAM_FILE;
			out = new FileOutputStream (sFilePath);
			out.write(m_nRam);
			out.close();
		}catch(Exception e){
			Log.e("[ERR]", "CRam.save:" + e);
			if (out != null) {
				try{out.close();}catch (Exception e2){}
			}
			return false;
		}
		m_bRam = true;
		return true;
	}

	public static boolean isExtra() {
		return (ram[SLOT_SIZE * 3 + 3] > 0);
	}
	
	public static void setExtra() {
		ram[SLOT_SIZE * 3 + 3] = 1;
	}
	
	public static int getLastSlot() {
		return m_nSlot;
	}
	
	public static void setLastSlot(int id) {
		m_nSlot = id;
	}
	
	public static boolean loadSlot(int id) {
		if (id >= 0 && id < SLOT_MAX) {
			System.arraycopy(ram, SLOT_SIZE * id, slot, 0, SLOT_SIZE);
			return true;
		}
		return false;
	}

	public static boolean saveSlot(int id) {
		if (id >= 0 && id < SLOT_MAX) {
			// Recorded both in the field and in the image, so it survives a save and a later load.
			m_nSlot = id;
			System.arraycopy(slot, 0, ram, SLOT_SIZE * m_nSlot, SLOT_SIZE);
			ram[SLOT_SIZE * 3 + 1] = (byte)m_nSlot;
			return true;
		}
		return false;
	}
}
