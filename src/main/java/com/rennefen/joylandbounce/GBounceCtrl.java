/*
 * Models an on-screen control whose position and alpha ease toward targets set by Set or Animate,
 * with Process advancing them each frame. Press, Drag and Release hit-test a touch against a
 * touchSize rectangle centred on pos and track the pressed state. touchSize must be set before any
 * touch call, and tgtPos must be set through Set or Animate before Process runs.
 */
package com.rennefen.joylandbounce;

class GBounceCtrl {
	
	public boolean bButton = false;
	public boolean bDragObject = false;
	public GLPoint pos = new GLPoint();
	public float alpha = 1f;
	public float scaleX = 1f;
	public float scaleY = 1f;
	public float scaleTextX = 1f;
	public float scaleTextY = 1f;
	public boolean bPressed=false;
	public glesFontText text1=null;
	public glesFontText text2=null;
	public float dUser=0.0f;
	public GLPoint touchSize;
	
	public long timePress,timeRelease;

	public GLPoint tgtPos;
	public double animSpd;
	public float tgtAlpha;
	
	public GBounceCtrl()
	{
		bButton = false;
		bDragObject = false;
		bPressed=false;
		alpha = 1.0f;
		dUser=0;
	}
	 
	public void Set(float _px, float _py, float _alpha)
	{
		pos.x = _px;
		pos.y = _py; 
		alpha = _alpha; 
		animSpd=.0;
		// The target is the pos object itself, so the control stays where it is until Animate
		// supplies another point; Animate keeps the caller's point by reference.
		Animate(pos,_alpha,10,true);
	}
	
	/**
	 * Animate the state of the control
	 * @param _pos target position of the control
	 * @param _alpha target alpha, negative keeps the current target
	 * @param spd animation speed
	 * @param bAnimPos animate or ignore position
	 */
	public void Animate(GLPoint _pos, float _alpha, double spd,boolean bAnimPos)
	{
		if (bAnimPos)
			tgtPos = _pos; 
		if (_alpha>=0)
			tgtAlpha = _alpha;
		animSpd = spd; 
	}
	
	public void Process(double timer,int dt)
	{
		if (!bPressed || !bDragObject)
		{
			// Each step moves the fraction animSpd*dt/1000 of the remaining gap, so with animSpd
			// 10 and dt 16 ms it covers 0.16 of the gap and slows near the target. A pressed drag
			// object keeps its position.
			pos.x += (tgtPos.x-pos.x)*(animSpd*dt/1000); 
			pos.y += (tgtPos.y-pos.y)*(animSpd*dt/1000);
		}
		alpha += (tgtAlpha-alpha)*(animSpd*dt/1000);	
	}
	
	public int Press(GLPoint pt,long timer)
	{
		int result = 0;
		// A control with alpha 0.5 or less ignores presses.
		if ((alpha<=.5)) return 0;
		
		if (pt.x<pos.x-touchSize.x/2) return (result);
		if (pt.y<pos.y-touchSize.y/2) return (result);
		if (pt.x>pos.x+touchSize.x/2) return (result);
		if (pt.y>pos.y+touchSize.y/2) return (result);
		bPressed = true;
		timePress = timer;
		result = 1;
		
		return result;
	}
	
	public int Release(GLPoint pt,long timer)
	{
		int result = 0;
		if (bPressed)
		{
			bPressed=false;
			timeRelease = timer;
			result = 1;
		}
		return result;
	}
	
	public int Drag(GLPoint pt)
	{
		int result = 0;
		
		boolean res = true;

		if (pt.x<pos.x-touchSize.x/2) res=false; 
		if (pt.y<pos.y-touchSize.y/2) res=false;
		if (pt.x>pos.x+touchSize.x/2) res=false;
		if (pt.y>pos.y+touchSize.y/2) res=false;
		
		// Leaving the rectangle cancels a press on a button, but not on a drag object.
		if (!res && bPressed && !bDragObject)
		{
			bPressed=false;
		}
		
		result = res ? 1 : 0;
		
		return result;
	}
	


}
