/*
 * Describes one library item: its id, its filename and quad name, the atlas and quad it draws
 * from, and its half-size. Animated items also keep per-frame times and their current playback
 * position.
 */
package com.rennefen.joylandbounce;

class GItem {
	
	public short id;
	
	public GLAtlas pAtlas;
	public float size;
	
	public short atlasIdx;
	public short quadIdx;
	
	public String itemName;
	
	public String szFilename;
	
	public byte type;// 0-static, 1-animated
	public byte animFrames;
	public int[] animTimer;
	public byte nCurrFrame;
	public int nCurrTimer;
	
	
	public GItem()
	{
		id = 0;
		pAtlas = null;
		atlasIdx = 0;
		// -1 means the quad has not been looked up yet; GBounceItemLib sets -2 when the lookup
		// fails.
		quadIdx = -1;
		
		itemName="";
		szFilename="";

		type = 0;
		animFrames = 0;

		nCurrFrame = 0;
		nCurrTimer = 0;
	}
}
