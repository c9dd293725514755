package com.torbevia.tinydungeon2.all;

/**
 * Shared screen geometry; the surface rectangle places scaled content.
 */
public class TScreenStatus{
	boolean wide;					//ワイド画面かどうか
	int canvasWidth;				//キャンバスの幅
	int canvasHeight;				//キャンバスの高さ
	float magnification;			//サーフェース幅の画面拡大率
	int surfaceWidth;				//サーフェース幅
	int surfaceHeight;				//サーフェース高さ
	int left;						//左座標
	int top;						//上座標
	float density;					//ピクセル密度
}
