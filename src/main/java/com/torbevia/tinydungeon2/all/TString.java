/*
 * Reads a text string one character at a time into one reused TCharacter, turning backslash codes
 * into newlines, colors, waits, glyph names and symbols, and setting each character's pitch from
 * the font size. The constructors call makeNameWidth, which consumes a leading name line and
 * records where the body starts. getCharacter and getString then advance stringIndex, and
 * resetStringIndex rewinds to the body start.
 */
package com.torbevia.tinydungeon2.all;

public class TString {
	private TCharacter character;
	private int stringIndex;
	private int fontsize;
	private String string;
	private char escape;
	private  int startIndex;
	private String name;
	private int nameWidth;
	private  static  final int DefaultColor=0xffffffff;
	private int defaultColor;
	public TString(String text,int size){

		string=text;
		stringIndex=0;
		escape=0;
		character=new TCharacter();
		character.color=defaultColor=DefaultColor;
		character.wait=0;
		character.isName = false;
		fontsize=size;
		name = "";
		nameWidth = makeNameWidth();
	}
	public TString(String text,int color,int size){

		string=text;
		stringIndex=0;
		escape=0;
		character=new TCharacter();
		character.color=defaultColor=color;
		character.wait=0;
		character.isName = false;
		fontsize=size;
		name = "";
		nameWidth = makeNameWidth();
	}
	/**
	 * Leaves stringIndex just past the number. A "0x" prefix takes up to eight hex digits,
	 * otherwise up to three decimal digits; e.g. "\w30a" with stringIndex on 'w' parses "30" and
	 * stops on 'a'.
	 */
	private int getParam(){
		int result=0;
		// The number follows the code letter of \c and \w; \NNN's code is its own first digit.
		int start=string.charAt(stringIndex)>='0'&&string.charAt(stringIndex)<='9'?stringIndex:stringIndex+1;
		int index=start;
		if(index+2<=string.length()&&string.charAt(index)=='0'&&string.charAt(index+1)=='x'){
			index+=2;
			for(int i=0;i<8&&index<string.length();++i,++index){
				char c=string.charAt(index);
				if(!(c>='0'&&c<='9'||c>='A'&&c<='F'||c>='a'&&c<='f'))break;
			}
		}else{
			// up to three digits, as ExUtils reads them for the log
			for(int i=0;i<3&&index<string.length();++i,++index){
				char c=string.charAt(index);
				if(c<'0'||c>'9')break;
			}
		}
		result=TF.strToInt(string.substring(start,index));
		stringIndex=index;
		return result;
	}
	/**
	 * Returns the same object on every call, so a color or wait set by \c or \w carries over to
	 * the characters after it; returns null once the string is used up.
	 */
	public TCharacter getCharacter(){
		if(string==null||stringIndex>=string.length())return null;
		character.excharacter="";
		if(stringIndex<string.length()){
			character.character=string.charAt(stringIndex);
			if(escape==0){
				// A backslash only sets escape; the character after it is read as the escape code
				// in the same call.
				if(character.character==0x5c){
					escape=character.character;
					++stringIndex;
					return getCharacter();

				}else{
					if(character.character==0x2026){
						character.excharacter = "exch000";
					}else if(character.character==0xff5e){
						character.excharacter = "exch001";
					}else if(character.character==0x2015){
						character.excharacter = "exch002";
					}else if(character.character==0x25cb){
						character.excharacter = "exch003";
					}
					++stringIndex;	
				}
			}else{
				if(character.character=='n'){
					character.character='\n';
					escape=0;
				}
				if(character.character=='c'){			
					character.color=getParam();
					escape=0;
					return getCharacter();
				}
				if(character.character=='w'){
					character.wait=getParam();
					escape=0;
					return getCharacter();
				}else{
					if(character.character>='0'&&character.character<='9'){
						// e.g. "\12a" gives "exch012"; this decrement and the increment below
						// leave stringIndex on 'a'.
						character.excharacter = "exch"+String.format("%03d", (Object)getParam());
						--stringIndex;
						// placeholder character for an external glyph
						character.character='\u5916';
						escape=0;
					}else if(character.character=='h'){
						character.character='\u2665';
						escape=0;
					}else{
						// Any other escaped character, such as a second backslash, is returned as
						// itself.
						escape=0;	
					}
					++stringIndex;	
				}
			}
		}
		// Control characters take no width;
		// half-width characters take half the font size, e.g. 24 gives 12.
		if(character.character<32){
			character.pitch=0;
		}else if(TF.isHankaku(character.character)){
			character.pitch=fontsize/2;
		}else{
			character.pitch=fontsize;
		}
		if(character.character==12304){
			character.isName = true;
		}else if(character.character==12305){
			character.isName = false;
		}
		return character;
	}
	/**
	 * Reads on only if the first character is 12304. It then continues through the first newline
	 * or the end, summing all pitches and keeping every character but 12304 and 12305 as the name.
	 * Otherwise reading restarts at 0.
	 */
	public int makeNameWidth(){
		int w = 0;
		if(string!=null){
			TCharacter newc = getCharacter();
			if(newc!=null&&newc.character==12304){
				while(newc!=null&&newc.character!='\n'){
					w += newc.pitch;
					if(newc.character!=12304&&newc.character!=12305){
						name = name+newc.character;
					}
					newc = getCharacter();
				}
			}else{
				stringIndex=0;
			}
			startIndex=stringIndex;
		}
		return w;
	}
	public String getName(){
		return name;
	}
	/**
	 * isExclude takes off two full font widths, e.g. 120 at size 24 gives 72.
	 */
	public int getNameWidth(boolean isExclude){
		return nameWidth-(isExclude ? fontsize*2:0);
	}
	/**
	 * Reads only what is still unread and leaves stringIndex at the end.
	 */
	public String getString(){
		String tempstr = "";
		TCharacter newc = getCharacter();
		while(newc!=null){
			tempstr = tempstr+newc.character;
			newc = getCharacter();
		}
		return tempstr;
	}
	/**
	 * Restores the starting color, but not wait.
	 */
	public void resetStringIndex()
	{
		stringIndex=startIndex;
		character.color=defaultColor;
	}
	public void setDefaultStringIndex(){
		stringIndex=0;
	}
}
