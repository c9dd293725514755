/*
 * Shared int constants for message speed, the number of image layers, download completion state
 * and how many call levels are kept.
 */
package com.torbevia.tinydungeon2.all;

public class TData {
	
	public static final int MesSpeedSlow				= 0;	
	public static final int MesSpeedNormal				= 1;	// 通常
	public static final int MesSpeedFast				= 2;	
	
	// 画像レイヤー数
	public static final int	ImageLayerCount = 7;
	
	public static final int DownloadedFilesNone				= 0;
	public static final int DownloadedFilesTryal			= 1;	
	public static final int DownloadedFilesComplete			= 2;

	public static final int	CallStackSize = 8;	// コールの保持する階層数
	
}
