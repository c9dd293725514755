package com.torbevia.tinydungeon2.all;

/**
 * One character of message text with its display attributes.
 */
public class TCharacter {
	char	character;  // 文字
	boolean	isName;     // 名前

	// 表示に必要な属性 (文字色、ピッチ、ウェイト)
	int		color;
	int		pitch;
	int 	wait;

    String excharacter;
}
