/*
 * Routes touch, key, trackball and sensor input from the UI thread to the GBounceRenderer that
 * each constructor creates and installs as the renderer. Work that touches game state is wrapped
 * in queueEvent so that it runs on the GL thread. Every input handler increments the renderer's
 * msgNo counter. Most handlers then sleep briefly on the UI thread, which slows the rate at which
 * later events arrive. All handlers return true, so the view consumes every key, trackball and
 * touch event.
 */
package com.rennefen.joylandbounce;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

class BounceGLSurfaceView extends GLSurfaceView {

	public GBounceRenderer mRenderer;

	public BounceGLSurfaceView(Context context) {
		super(context);
		mRenderer = new GBounceRenderer(context);
		setRenderer(mRenderer);
	}

	public BounceGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRenderer = new GBounceRenderer(context);
		setRenderer(mRenderer);
	}
	
	float dragBeginX = 0;
	float dragBeginY = 0;
	float dragEndX = 0;
	float dragEndY = 0;
	float lastX=0,lastY=0;

	public GLPoint point = new GLPoint();
	public GLPoint delta = new GLPoint();
	
	/**
	 * The sensor values are captured in final parameters and applied to the game on the GL thread,
	 * not on the caller's thread.
	 */
	public void UpdateSensor(final float x, final float y, final float z)
	{
		queueEvent(new Runnable(){
			public void run() {
				mRenderer.theGame.UpdateSensor(x,y,z);
			}});
		
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		mRenderer.msgNo++;
		
		// no delay for the center key while the game is running without the sensor
		if ((keyCode != KeyEvent.KEYCODE_DPAD_CENTER) || mRenderer.theGame.bPaused || mRenderer.theGame.theBall.bUseSensor)
		{		
			try {Thread.sleep(100);} catch (InterruptedException e) {}
		}
		return true;
	}	

	@Override
	public boolean onTrackballEvent(final MotionEvent event) {
		mRenderer.msgNo++;
		return true;
	}

	@Override
	public boolean onKeyUp( int keyCode, final KeyEvent event)
	{
		mRenderer.msgNo++;
		// The back key is the only key handled beyond counting, and it acts on release; every key
		// release still sleeps 100 ms.
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			this.queueEvent(new Runnable(){
				public void run() {
					mRenderer.BackKeyPressed();
				}});
		}
		try {Thread.sleep(100);} catch (InterruptedException e) {}
		return true;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		mRenderer.msgNo++;


		// getAction is compared as a whole value, so only single-pointer down, move and up reach
		// the renderer; other actions are only counted.
		if (event.getAction()==MotionEvent.ACTION_DOWN)
		{
			// Each event gets a point of its own: the GL thread may read it after the next event.
			final GLPoint point = new GLPoint();
			point.x=event.getX();
			point.y=event.getY();
			this.queueEvent(new Runnable(){
				public void run() {
					mRenderer.PointerPress(point);
				}});
		}
		if (event.getAction()==MotionEvent.ACTION_MOVE)
		{
			final GLPoint point = new GLPoint();
			point.x=event.getX();
			point.y=event.getY();
			this.queueEvent(new Runnable(){
				public void run() {
					mRenderer.PointerDrag(point);
				}});
		}
		
		if (event.getAction()==MotionEvent.ACTION_UP)
		{
			final GLPoint point = new GLPoint();
			point.x=event.getX();
			point.y=event.getY();
			this.queueEvent(new Runnable(){
				public void run() {
					mRenderer.PointerRelease(point);
				}});
		}
		
		try {Thread.sleep(30);} catch (InterruptedException e) {}			
		return true;
	}
	

	
}
