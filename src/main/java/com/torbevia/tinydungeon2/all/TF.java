/*
 * Static helpers for drawing a bitmap at a point, hex-dumping byte arrays, classifying half-width
 * characters, clamping and wrapping indices, scanning blank-separated tokens and parsing numbers
 * or colors. dump builds each line from toHex and dumpchar.
 */
package com.torbevia.tinydungeon2.all;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class TF {
	
	/**
	 * Source and destination rects share the bitmap's width and height, so the whole bitmap is
	 * drawn unscaled with its top-left corner at (dx, dy).
	 */
	public static void DrawBitmap(Canvas canvas,Bitmap bitmap,int dx,int dy){
		int dw = bitmap.getWidth();
		int dh = bitmap.getHeight();
		canvas.drawBitmap( bitmap,
				new Rect( 0,0, dw, dh),
				new Rect( dx, dy, dw+dx, dh+dy), null );
	}
	/**
	 * The offset column counts from 0, not from j. For example, len 20 gives one full line and a
	 * second line starting "0010" with 4 bytes, padded by twelve three-space gaps so that its
	 * character column lines up.
	 */
	public static String dump( final byte[] data,int j,int len ){
		byte bb[] = new byte[16];
		String s = "";
		int i,k;
		k=0;
		for( i=0; i < len; i++){
			bb[k] = data[j];
			if ( k == 0 ){
				s = s + toHex( i, 4 ) + " ";
			}
			s = s + toHex( data[j]&0xff, 2 ) + " ";
			// k counts the bytes on the current line modulo 16, and reaching 0 again means the
			// line is complete.
			k=k+1&0xf;
			j++;
			if ( k == 0 ){
				s = s + dumpchar(bb, 16) + "\n";
			}
		}
		if( k != 0 ){
			for( i=k; i<16; i++){
				s = s + "   ";
			}
			s = s + dumpchar(bb, k) + "\n";
		}
		return s;
	}
	/**
	 * Printable ASCII and bytes 0xa0..0xdf are appended as (char) of the signed byte. Another
	 * negative byte that is not the last one is decoded together with its successor as GB2312. If
	 * that call throws, nothing is appended for the byte. Every other byte becomes '.'.
	 */
	public static String dumpchar( final byte[] data, int j ){
		String s = "";
		if ( j > 0 ){
			for ( int i=0; i < j; i++ ){
				if ((data[i]<0x20 || data[i]>=0x7f)
						&& (data[i]<(byte)0xa0 || data[i] > (byte)0xdf)){
					// non-printable byte: try to decode it as the lead byte of a GB2312 pair
					if ( data[i] < 0 && i < j-1 ){
						try{
							s = s + new String(data, i, 2,"GB2312");
							// the pair's second byte is taken
							i++;
						}catch(Exception e){
							
						}
					}else{
						s = s + '.';
					}
				}else{
					s = s + (char)data[i];
				}
			}
		}
		return s;
	}
	public static boolean isHankaku( char c ){
		boolean hankaku = true;
		if ( c < 0x100 ){
			hankaku = true;
		}else if ( c < 0xFF61 || c > 0xFF9F ){
			hankaku = false;
			if ( c == '\u00b4'
				|| c == '\u00a8'
				|| c == '\uFF3C'
				|| c == '\u00B1'
				|| c == '\u00d7'
				|| c == '\u00f7'
				|| c == '\u00b0'
				|| c == '\uffe0'
				|| c == '\uffe1'
				|| c == '\u00a7'
				|| c == '\uffe2'
				|| c == '\u00b6' ){
				//半角どころか、全角にすらなってない・・・
				hankaku = false;
			}
		}else{
			hankaku = true;
		}
		return hankaku;
	}
	/**
	 * Clamps to [0, max]: limit(-3,5)=0, limit(7,5)=5.
	 */
	public static int limit( int sel, int max ){
		return (sel < max ) ? ( ( sel < 0 ) ? 0 : sel ) : max;
	}
	/**
	 * Wraps by one period only: round(5,5)=0 and round(-1,5)=4, but round(12,5)=7, so sel must lie
	 * in [-max, 2*max).
	 */
	public static int round( int sel, int max ){
		if ( sel >= max ){
			sel = sel - max;
		}else if ( sel < 0 ){
			sel = sel + max;
		}
		return sel;
	}
	/**
	 * Returns the index of the first non-blank character at or after pos, or the text length;
	 * skipWord is the counterpart that stops at the first blank.
	 */
	public static int skipSpace( String text, int pos ){
		char c;
		int len = text.length();
		for ( ; pos < len; pos++ ){
			c = text.charAt(pos);
			if ( c != ' ' && c != '\t' ){
				break;
			}
		}
		return pos;
	}
	public static int skipWord( String text, int pos ){
		char c;
		int len = text.length();
		for ( ; pos < len; pos++ ){
			c = text.charAt(pos);
			if ( c == ' ' || c == '\t' ){
				break;
			}
		}
		return pos;
	}
	/**
	 * A "0x" prefix is parsed as a hex long and truncated to int, so "0xffffffff" gives -1. A null
	 * or unparsable string gives 0.
	 */
	public static float strToFloat( final String str ) {
		try {
			if (str.length() > 2 && "0x".equals(str.substring(0, 2)) ){
				return (int)Long.parseLong(str.substring(2, str.length()), 16);
			}else{
				return Float.valueOf(str);
			}
		}catch (Exception e){
			return 0;
		}
	}
	/**
	 * Hex first, then decimal, then Color.parseColor (e.g. "#ff0000"). isNum also accepts "1.5"
	 * and "", for which parseInt throws, so both give 0.
	 */
	public static int strToInt( final String str ) {
		try {
			if (str.length() > 2 && "0x".equals(str.substring(0, 2)) ){
				return (int)Long.parseLong(str.substring(2, str.length()), 16);
			}else if ( isNum(str) ){
				return Integer.parseInt(str);
			}else{
				return Color.parseColor(str);
			}
		}catch (Exception e){
			return 0;
		}
	}
	public static boolean isNum(String numstr){
	    // Optional sign, then digits with an optional fraction, or an optional fraction alone, so
	    // "", "+" and ".5" also match.
	    String pattern="^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$";
	    return numstr.matches(pattern);
	}
	/**
	 * Fills keta lowercase digits from the right and keeps only the low 4*keta bits:
	 * toHex(0x1ab,2)="ab".
	 */
	public static String toHex( int i, int keta ){
		byte b[] = new byte[keta];
		while ( --keta >= 0 ){
			b[keta] = '0';
			b[keta] += i & 0xf;
			if ( b[keta] > '9' ){
				b[keta] += 'a' - '0' - 10;
			}   
			i >>= 4;
		}
		return new String(b);
	}

	/**
	 * Pads with leading spaces up to keta, e.g. toStr(7,3)="  7". Negative values and longer
	 * numbers are returned unchanged; toStr0 pads with zeros instead ("007").
	 */
	public static String toStr(int i,int keta){
		String str = "" + i;
		if( i >= 0 ){
			while ( str.length() < keta ){
				str = " "+str;
			}
		}
		return str;
	}
	public static String toStr0(int i,int keta){
		String str = "" + i;
		if( i >= 0 ){
			while ( str.length() < keta ){
				str = "0"+str;
			}
		}
		return str;
	}
}
