/*
 * Places one library item in a level, with its position, rotation and mirroring. Flags mark it as
 * deadly, collectable, collidable or drawn over the ball, and it holds a checkpoint link and its
 * own quad; checkpointID -1 means no checkpoint.
 */
package com.rennefen.joylandbounce;

class GItemInst {
	public short id; 
	public short instId; 
	public byte nRotation; 
	public boolean bMirrored; 
	public boolean bDeadly; 
	public boolean bCollectable;
	public short nCollectId;
	public boolean bCollidable;
	public boolean bEnabled;
	public boolean bOverTheBall;
	public short posX,posY;
	public GItem pItem;		
	public byte checkpointID;
	
	public GItemInst collectTarget;
	
	public GLQuad quad = new GLQuad();
	
	public GItemInst()
	{
		id = 0;
		instId = 0;
		nRotation = 0;
		bMirrored = false;
		bDeadly = false;
		bCollectable = false;
		nCollectId = 0;
		bCollidable = false;
		bEnabled = true;
		bOverTheBall = false;
		posX = 0;
		posY = 0;
		checkpointID=-1;
		
		pItem=null;
	}
}
