/*
 * Simulates, draws and plays back one ball. Update either replays a buffered, timestamped path
 * (for game.secondBall) or runs gravity in fixed 20 ms sub-steps, resolves overlaps against the
 * level's visible line segments, reflects and damps velocity, and detects the target; once
 * captured, the ball is pulled into a shrinking orbit. CheckLineCollision, ComputeClosestPoint and
 * SegmentIntersection pass their inputs and results through shared scratch fields (_lineCol*,
 * _closePt*, _segInt*, c2x/c2y, closestX/Y, intersectX/Y, bIntersection), so their set-then-call
 * order matters. Draw and BatchDraw read the collision state left by Update to pick squash frames
 * and eye offsets. Reset must run before Update; Multiplay_Init must run before
 * Multiplay_AddNewPoint and Multiplay_InitDrawing.
 */
package com.rennefen.joylandbounce;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

class GBounceBall
{	    
    /**
     * When true, the next Reset places the ball at prevPosX/prevPosY instead of the level start,
     * then clears this flag.
     */
    public boolean bRestorePrevPos;
    public float posX,posY;
    public int prevPosX,prevPosY;
	/**
	 * Position before the latest physics sub-step; used as the start of the motion segment tested
	 * against each line.
	 */
	public float lastX,lastY;
	public int  interpolateTimer;
	public int interpolateMaxTimer;
	/**
	 * Capacity of the trajectory arrays; zero until Multiplay_Init sets it to 100.
	 */
	public int multi_buffSizeMax; 
	/**
	 * Number of valid entries at the front of multi_buffPx, multi_buffPy and multi_tstamp.
	 */
	public int multi_buffSize;
	public float multi_buffPx[];
	public float multi_buffPy[];
	/**
	 * Timestamps parallel to the position arrays; playback expects them in non-decreasing order.
	 */
	public Long multi_tstamp[];
	/**
	 * Index of the buffered point that starts the segment the cursor falls in, or -1 while none
	 * was found.
	 */
	public int multi_tstampIndex;
	/**
	 * Playback time, advanced by dt and kept between the first and last buffered timestamps.
	 */
	public Long multi_tstampCursorPos;	
	/**
	 * Native-order direct buffer of interleaved x,y floats handed to glVertexPointer.
	 */
	public FloatBuffer multi_fBuffer;
	public float [] multi_pFloatData;
    
	/**
	 * Velocity in world units per 20 ms sub-step, since each sub-step adds it straight to the
	 * position.
	 */
	public float velX,velY;        
    public float gForceX,gForceY;
    /**
     * DefaultGForce and PlayerGForce copy one of these pairs into gForceX/gForceY.
     */
    public float defaultGForceX,defaultGForceY, playerGForceX, playerGForceY;
    public float radius;
    /**
     * Candidate centre during collision; each CheckLineCollision call may push it out of a line.
     */
    public float c2x,c2y;
    /**
     * Output of ComputeClosestPoint.
     */
    public float closestX=0,closestY=0;
    /**
     * Per-axis limit on velX and velY, so diagonal speed can reach maxVel times the square root of
     * two.
     */
    public float maxVel=10;
    /**
     * Squared speed after the latest Update, compared against the splash thresholds when drawing.
     */
    public float velocity2=0;
	/**
	 * Trail length; index 0 of the trail arrays holds the most recent sample.
	 */
	public final byte MAX_TRAIL_VALS = 4;
	public float [] lastBallPosX;
	public float [] lastBallPosY; //used for trail
	public boolean bUseSensor;
	/**
	 * Shrink countdown in ms after capture; -1 means no shrink, and drawing scales the ball by
	 * this over PORTAL_CLOSING_TIME.
	 */
	public short absorbeScaleBallTimer;	    
    /**
     * Counts 1000 ms down to 0 while the ball blends from its capture point onto the orbit.
     */
    public short orbitBallTimer;
    public float orbitStartX,orbitStartY;        
    public float nextPosX,nextPosY;
    public float dispPosX,dispPosY;    
    public float targetOrbitDx,targetOrbitDy;
    /**
     * Accumulated ms; half of it is used as the orbit angle in degrees.
     */
    public int orbitAngle;                
    public short orbitBallPX,orbitBallPY;
    /**
     * Orbit radius stored 50 times larger and reduced by dt each update; targetRadius 20 gives
     * 1000, shrinking to zero in one second.
     */
    public int ballOrbitRadius;
    /**
     * Unit normal of the latest contact, pointing from the line toward the corrected centre.
     */
    public float lastCollisionNormalX,lastCollisionNormalY;
    public float lastCollNormAngleWithSpd;
    /**
     * Ms since the scene scale effect was last triggered; it can only fire again after 1000.
     */
    public int lastScaleTimer;
    /**
     * Ms since the last collision; splash frames show below 250 and the strong squash below 125.
     */
    public int lastCollisionTimer;
    public int ignoreLine;
    /**
     * Eye offset recomputed on each draw call.
     */
    float eyesDisplX,eyesDisplY;
    /**
     * Fixed physics sub-step length in ms.
     */
    public int constUpdateTime;
    /**
     * Ms carried over that did not fill a whole sub-step.
     */
    public int updateTimer;
    public int intersectX,intersectY;
    public boolean bIntersection;
    /**
     * Accumulates rolling progress; each constUpdateTime consumed steps the face animation by one
     * frame.
     */
    public short animTimer;
    /**
     * Frame 0 to 8 within a quarter turn; nCurrRotPos holds which quarter turn, 0 to 3.
     */
    public byte nCurrFrame;
    public int nCurrRotPos;
    public boolean bCollision;
    /**
     * Ms until the next blink; blinkTimer is how long the eyes stay hidden.
     */
    public short nextBlinkTimer;
    public short blinkTimer;    
    public double currentColAngle;
    public double currentVelAngle;
    /**
     * Unit velocity taken just before the collision response reflects it.
     */
    public double vxn,vyn;
    public short splashAngle;
    public byte nSplashFramesNo;    
    /**
     * Eight splash directions and their angles, built by InitSplashBallVectors.
     */
    public float [] ballSplashVecX;
    public float [] ballSplashVecY;
    public double [] ballSplashAngles;
    public byte [] ballSplashFrames;
    /**
     * Thresholds on velocity2: light splash, strong squash, and scene scale trigger.
     */
    public short firstStepSplashVal;
    public short secondStepSplashVal;
    public short thirdStepSplashVal;
    public byte currRot;
    public boolean bExplosion;
    public short nExplTimer;
    public byte nExplFrame;
    /**
     * Ms without player input or impulse; above 10000 DrawArrow shows the hint arrow.
     */
    public int nSleepTimer;
    public boolean bEnabled;
    /**
     * False while the ball is in play; true after capture by the target, switching Update to orbit
     * mode.
     */
    public boolean bHasReachedTarget;
	/**
	 * Scratch inputs for ComputeClosestPoint: the segment endpoints.
	 */
	public short _closePtP1x;
	public short _closePtP1y;
	public short _closePtP2x;
	public short _closePtP2y;
	/**
	 * Scratch inputs for SegmentIntersection: the first segment from points 1 and 2, the second
	 * from points 3 and 4.
	 */
	public short _segIntP1x;
	public short _segIntP1y;
	public short _segIntP2x;
	public short _segIntP2y;
	public float _segIntP3x;
	public float _segIntP3y;
	public float _segIntP4x;
	public float _segIntP4y;	
	/**
	 * Scratch inputs for CheckLineCollision: the level line being tested.
	 */
	public short _lineColP1x;
	public short _lineColP1y;
	public short _lineColP2x;
	public short _lineColP2y;
    public boolean bLastLineCollided;
    public int nIntersectionCounter;
    public int nBounceCounter;
    public int LeftRightKeyTimer;
    public boolean LeftKeyPressed,RightKeyPressed;
    
    
    public GBounceBall() 
    {
    	bRestorePrevPos = false;  
    	
    	interpolateTimer = 0;
    	interpolateMaxTimer = 0;
    	        
    	multi_buffSizeMax = 0;  
    	multi_buffSize = 0;
    	multi_buffPx = null;
    	multi_buffPy = null;
        multi_tstamp = null;
    	multi_tstampIndex = 0;
    	multi_tstampCursorPos = 0L;
    	
    	multi_fBuffer = null;
    	multi_pFloatData = null;
    	
    	closestX=0;closestY=0;
    	        
        velocity2=0;
        // Trail samples, shifted once per Update.
        lastBallPosX = new float[MAX_TRAIL_VALS];                       
        lastBallPosY = new float[MAX_TRAIL_VALS];       
        
        bUseSensor = false;
        
        // -1 keeps the ball unscaled until capture.
        absorbeScaleBallTimer = -1;        
        orbitBallTimer = 0;
        orbitAngle = 0;        
        orbitBallPX = 0;
        orbitBallPY = 0;
        ballOrbitRadius = 0;
        
        lastCollisionNormalX=0;
        lastCollisionNormalY=0;
        lastCollNormAngleWithSpd=0;
        lastScaleTimer = 0;
        lastCollisionTimer = 0;
        ignoreLine=-1;
        eyesDisplX= 0;eyesDisplY = 0;
        constUpdateTime=20;
        updateTimer=0;
        intersectX=0;intersectY=0;
        bIntersection = false;
        animTimer = 0;  
        nCurrFrame = 0;
        nCurrRotPos = 0;
        bCollision = false;
        // First blink comes after 1000 ms; later ones every 4000 ms.
        nextBlinkTimer = 1000;
        blinkTimer = 0;
        
        currentColAngle=0;
        currentVelAngle = 0;
        vxn = 0;
        vyn = 0;
        splashAngle = 0;
        nSplashFramesNo = 0;
        ballSplashVecX = null;
        ballSplashVecY = null;
        ballSplashAngles = null;
        ballSplashFrames = null;
        
        firstStepSplashVal = 5;
        secondStepSplashVal = 30;
        thirdStepSplashVal = 20;        
        currRot=0;
        bExplosion = false;
        nExplTimer = 0;
        nExplFrame = 0;
        nSleepTimer = 0;
        bEnabled = false;
        bHasReachedTarget = true;  
        bLastLineCollided = false;   
        nIntersectionCounter = 0;
        nBounceCounter = 0;
        LeftRightKeyTimer=0;
        LeftKeyPressed=false;
        RightKeyPressed=false;
        posX = 33000.0f;
        posY = 20000.0f;
        velX = 0.0f;
        velY = 0.0f;
        gForceX = 0.0f;
        gForceY = 5.0f;        
        // Splash tables must exist before any draw call reads them.
        InitSplashBallVectors();
    }
    
    public void Multiplay_Init()
    {
    	// Arrays are allocated only once; later calls just empty the buffer, keeping the capacity
    	// of 100.
    	multi_buffSizeMax = 100;
    	if ( multi_buffPx == null )
    	{
    		multi_buffPx = new float[ multi_buffSizeMax ];
    		multi_buffPy = new float[ multi_buffSizeMax ];
    		multi_tstamp = new Long[ multi_buffSizeMax ];
    	}
    	multi_buffSize = 0;
    	multi_tstampIndex = 0;
    }
    
    public void Multiplay_Reset()
    {
    	// Empties the buffer but leaves the arrays and capacity for reuse.
    	multi_buffSize = 0;
    	//we have to keep the max buffer size    	    	
    }
    
    /**
     * Synchronized with Multiplay_UpdateOnTrajectory on this ball, so appending and playback never
     * interleave on the shared arrays.
     */
    public synchronized void Multiplay_AddNewPoint( float pointx, float pointy, Long timestamp )
    {    	
    	// A full buffer drops its older half: with capacity 100, entries 50 to 99 move to 0 to 49
    	// and the size becomes 50.
    	if ( multi_buffSize == multi_buffSizeMax )
    	{
    		int stidx = multi_buffSizeMax / 2;
    		for ( int i = 0; i < stidx; i++ )
    		{
    			multi_tstamp[i] = multi_tstamp[ stidx + i ];
    			multi_buffPx[i] = multi_buffPx[ stidx + i ];
    			multi_buffPy[i] = multi_buffPy[ stidx + i ];
    		}
    		multi_buffSize = stidx;
    	}
    	// Appends at the end; timestamps are expected to arrive in increasing order.
    	multi_buffPx[multi_buffSize] = pointx;
    	multi_buffPy[multi_buffSize] = pointy;
    	multi_tstamp[multi_buffSize] = timestamp;
    	multi_buffSize++;
    	if ( multi_buffSize > 0 )
    	{
    		// Pulls the cursor back into the buffered time range; with timestamps 100 to 300, a
    		// cursor of 350 becomes 300 and one of 50 becomes 100.
    		if ( multi_tstampCursorPos >= multi_tstamp[multi_buffSize-1])
    			multi_tstampCursorPos = multi_tstamp[multi_buffSize-1];
        	if ( multi_tstampCursorPos < multi_tstamp[0] )
        		multi_tstampCursorPos = multi_tstamp[0];
    	}	    	
    }
    
    /**
     * Advances playback by dt ms, drops points before the current segment, and sets posX/posY by
     * linear interpolation between the two points around the cursor.
     */
    public synchronized void Multiplay_UpdateOnTrajectory(int dt)
    { 
    	multi_tstampCursorPos += dt;    	
    	if ( multi_buffSize == 0 )
    		return;
    	int i;    	
    	// Looks for i with t[i] <= cursor < t[i+1]; the clamps below handle a cursor at or beyond
    	// either end.
    	multi_tstampIndex = -1;
    	for ( i = 0; i < multi_buffSize-1; i++  )
    	{
    		if ( multi_tstampCursorPos >= multi_tstamp[i] && multi_tstampCursorPos < multi_tstamp[i+1] )
    		{
    			multi_tstampIndex = i;
    			break;
    		}
    	}
    	
    	if ( multi_tstampCursorPos >= multi_tstamp[multi_buffSize-1])
    	{    	
    		multi_tstampCursorPos = multi_tstamp[multi_buffSize-1];
    		multi_tstampIndex = multi_buffSize-1; //use last value
    	}
    	if ( multi_tstampCursorPos < multi_tstamp[0] )
    	{
    		multi_tstampCursorPos = multi_tstamp[0];
    		multi_tstampIndex = 0; //use first value
    	}

    	// No bracketing segment found, so the position stays as it was.
    	if ( multi_tstampIndex < 0 )
    		return;
    	
    	//purge the older timestamps
    	int count = multi_buffSize - multi_tstampIndex;
    	// Shifts the current segment to index 0 so the buffer only keeps points still needed.
    	if ( count > 0 )
    	{
    		for ( i = 0; i < count; i++ )
    		{    			
    			multi_tstamp[i] = multi_tstamp[ multi_tstampIndex + i ];
    			multi_buffPx[i] = multi_buffPx[ multi_tstampIndex + i ];
    			multi_buffPy[i] = multi_buffPy[ multi_tstampIndex + i ];
    		}    		
    		multi_tstampIndex = 0;
    		multi_buffSize = count;
    	}
    	
    	if ( multi_buffSize == 0 )
    		return;
    	    	    	
    	// Example: timestamps 140 and 180, x values 40 and 80, cursor 150: delta 10, gap 40, posX
    	// = 40 + 40*10/40 = 50.
    	if ( multi_tstampIndex < multi_buffSize-1 )
    	{
    		//interpolate between position
    		Long tstampdelta = multi_tstampCursorPos - multi_tstamp[ multi_tstampIndex ];
    		Long tstampgap = multi_tstamp[multi_tstampIndex+1] - multi_tstamp[ multi_tstampIndex ];
    		// The float-by-Long product unboxes to float, so the fraction is not truncated.
    		posX = multi_buffPx[multi_tstampIndex] + ((multi_buffPx[multi_tstampIndex+1] - multi_buffPx[multi_tstampIndex])*tstampdelta)/tstampgap;    		
    		posY = multi_buffPy[multi_tstampIndex] + ((multi_buffPy[multi_tstampIndex+1] - multi_buffPy[multi_tstampIndex])*tstampdelta)/tstampgap;    		    		
    	}else
    	{    		    		
    		posX = multi_buffPx[multi_buffSize-1];
    		posY = multi_buffPy[multi_buffSize-1];
    	}    	
    }

    /**
     * Sizes come from multi_buffSizeMax, so this must follow Multiplay_Init: 4 bytes per float
     * times 2 coordinates per point.
     */
    public void Multiplay_InitDrawing()
    {
    	if ( multi_fBuffer == null )
    	{
    		ByteBuffer bb = ByteBuffer.allocateDirect(multi_buffSizeMax * 4 * 2);
    		if ( bb == null )
    			return;
    		// GL reads the buffer in the device's native byte order.
    		bb.order(ByteOrder.nativeOrder());    		
    		multi_fBuffer = bb.asFloatBuffer();
    	}
    	if ( multi_pFloatData == null )
    		multi_pFloatData = new float[multi_buffSizeMax * 2];
    }
    
    /**
     * Copies the buffered points as x,y pairs into the direct buffer and rewinds it so GL reads
     * from the first vertex.
     */
    public void Multiplay_UpdateDrawBuffer()
    {
    	for ( int i = 0; i < multi_buffSize; i++  )
    	{
    		multi_pFloatData[i*2+0] = multi_buffPx[i];
    		multi_pFloatData[i*2+1] = multi_buffPy[i];
    	}
    	multi_fBuffer.position(0);
    	multi_fBuffer.put(multi_pFloatData, 0, multi_buffSize * 2 );
    	multi_fBuffer.position(0);    	
    }
    
    /**
     * Draws the buffered trajectory as one black line strip with texture 0 bound, then restores
     * opaque white for later draws.
     */
    public void Multiplay_DrawPath( GL10 gl, GBounceRenderer render )
    {
    	gl.glColor4f( 0.0f,0.0f,0.0f, 1.0f );
    	render.BindTex( gl, 0 );
    	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	gl.glVertexPointer(2, GL10.GL_FLOAT, 0, multi_fBuffer );
    	gl.glDrawArrays( GL10.GL_LINE_STRIP, 0, multi_buffSize );
    	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    	gl.glColor4f( 1.0f,1.0f,1.0f, 1.0f );
    }
    
    public void DefaultGForce()
    {           
        // In sensor mode tilt owns gravity, so the default is not applied.
        if ( bEnabled && !bUseSensor )
        {        
	    	gForceX = defaultGForceX;
	    	gForceY = defaultGForceY;
        }
    }

    public void PlayerGForce()
    {   
    	if (  bEnabled )
    	{    		    	
	    	// Sensor mode keeps its tilt gravity, but the idle timer is still reset.
	    	if ( !bUseSensor )
	    	{
		    	gForceX = playerGForceX;
		    	gForceY = playerGForceY;
	    	}
	    	
	    	nSleepTimer = 0;
    	}
    }    
    
    /**
     * Adds a scaled push to the velocity; for example ix=0, iy=-1, power=3 lowers velY by 3.
     */
    public void ApplyImpulse(float ix, float iy, float power)
    {
    	if ( bEnabled )
    	{    		
	 	   velX = velX + (ix * power);
	 	   velY = velY + (iy * power);
	 	   nSleepTimer = 0;
    	}
    }
    
    /**
     * Builds eight directions 45 degrees apart at angle 22 + 90 - 45*i degrees (22 because 45/2 is
     * integer division).
     */
    public void InitSplashBallVectors()
    {    	
    	nSplashFramesNo = 8;    	    
    	ballSplashVecX = new float[nSplashFramesNo];
    	ballSplashVecY = new float[nSplashFramesNo];
    	splashAngle = (short)(360 / nSplashFramesNo );    	    	
    	ballSplashAngles = new double[nSplashFramesNo];    	    	    	    	
    	for ( int i = 0; i < nSplashFramesNo; i++ )
    	{    		
    		ballSplashVecX[i] = (float)Math.cos( (splashAngle/2 + 90 - splashAngle*i) * Math.PI / 180.0f);                                           
            ballSplashVecY[i] = (float)Math.sin( (splashAngle/2 + 90 - splashAngle*i) * Math.PI / 180.0f);                                           
            // The atan2 arguments are swapped, so the angle is measured from the +y axis: about
            // -22, 23, 68, 113, 158 degrees for i=0..4, then -157, -112, -67 for i=5..7 after
            // wrapping.
            ballSplashAngles[i] = Math.atan2( ballSplashVecX[i], ballSplashVecY[i]);
    	}    	
    	ballSplashFrames = new byte[nSplashFramesNo];
    	
    	// Opposite directions (i and i+4) share a sprite frame index.
    	ballSplashFrames[0] = 2;
    	ballSplashFrames[1] = 1;
    	ballSplashFrames[2] = 0;
    	ballSplashFrames[3] = 3;
    	ballSplashFrames[4] = 2;
    	ballSplashFrames[5] = 1;
    	ballSplashFrames[6] = 0;
    	ballSplashFrames[7] = 3;    	    	
    }
 
    /**
     * Restarts the ball: position, speed and timers are cleared and bEnabled is set, before
     * game.SetDefaultsGForces runs.
     */
    public void Reset( GBounceGame game, GBounceLevel level )
    {    	           
    	if ( bRestorePrevPos)
    	{
    		bRestorePrevPos = false;
    		posX = prevPosX;
    		posY = prevPosY;
    	}else
    	{	    	
	    	posX = level.startPosX;
	        posY = level.startPosY;
    	}    	
    	
        // Same start and end point, so the first motion segment has zero length.
        lastX = posX;
        lastY = posY;    	
        radius = 13.0f;
        nextBlinkTimer = 1000;
        velX = 0.0f;
        velY = 0.0f;
        gForceX = 0.0f;
        gForceY = 0.0f;        	            
        
        absorbeScaleBallTimer = -1;
        bHasReachedTarget = false;    
        game.playerTime = 0;
        bEnabled = true;
        game.SetDefaultsGForces(); 
    }
    
    //based on tilt axis
    public void UpdateSensorGForce( float sensorX, float sensorY )
    {
    	// Horizontal tilt is inverted; a downward pull divides by 20 and an upward one by 10, so
    	// sensorY 5 gives 0.25 but -5 gives -0.5.
    	if (  bEnabled )
    	{    		    
    		gForceX = (-sensorX)/20.0f;
    		if ( sensorY >= 0.0f )
    			gForceY = (sensorY)/20.0f;
    		else
    			gForceY = (sensorY)/10.0f;        		
    		nSleepTimer = 0;
    	}
    }
        
    /**
     * Queues the ball's quads into atlasExtra's batch and renders them in one call.
     */
    public void BatchDraw(GL10 gl, GBounceGame game)
    {      
    	eyesDisplX = 0; eyesDisplY = 0;
    	GLAtlas atlasExtra = game.atlasExtra;    	
        if (  bEnabled ) 
        {        	            
        	atlasExtra.ResetBatchDraw();
        	
            // The second ball is tinted green.
            if ( game.secondBall == this )
            	atlasExtra.SetNextColor( 0.5f,1.0f,0.5f );
            
            float ballScale = 1.0f;
            // While shrinking after capture, the scale falls with the timer; half of
            // PORTAL_CLOSING_TIME gives 0.5.
            if ( bHasReachedTarget && absorbeScaleBallTimer >= 0 )
            {
            	ballScale = ((float)absorbeScaleBallTimer)/game.PORTAL_CLOSING_TIME;
            }
            //draw trail - update character        

	        if ( !bHasReachedTarget )
	        {
	        	// Oldest sample first so newer ones draw on top; both float arguments shrink with
	        	// age, i=3 gives 0.29 and 0.25.
	        	for ( int i = MAX_TRAIL_VALS-1; i >= 0; i-- )
	        	{
	        		atlasExtra.AddNewBatchQuad( game.ballBackIdx, false, (byte)4, (byte)0, (byte)0,
	        				0.8f-i*0.17f, 0.7f-i*0.15f, lastBallPosX[i],lastBallPosY[i]);
	        		//draw inbetween trail particle here
	        		
	        		if ( i > 0 )
		        		atlasExtra.AddNewBatchQuad( game.ballBackIdx, false, (byte)4, (byte)0, (byte)0,
		        				0.8f-i*0.17f, (0.7f-i*0.15f)-0.05f, (lastBallPosX[i]+lastBallPosX[i-1])/2.0f,(lastBallPosY[i]+lastBallPosY[i-1])/2.0f);
		        			else
				        		atlasExtra.AddNewBatchQuad( game.ballBackIdx, false, (byte)4, (byte)0, (byte)0,
				        				0.8f-i*0.17f, (0.7f-i*0.15f)-0.05f, (lastBallPosX[i]+posX)/2.0f,(lastBallPosY[i]+posY)/2.0f);
	        	}//for
	        }//if        
	        
	        
	        // Splash sprite only shortly after a fairly fast hit; otherwise the plain ball is
	        // drawn.
	        if ( lastCollisionTimer < 250  && velocity2 > firstStepSplashVal )
	        {
	            //animate ball with last collision normal            	
	            //decompose in segments of around 45 degrees            	
	            int currSplashFrame = 0;            	            	
	            // Angle of the collision normal with y flipped, in the same frame as
	            // ballSplashAngles.
	            currentColAngle = Math.atan2( lastCollisionNormalX, -lastCollisionNormalY );
	            // Picks the sector between two consecutive splash angles; sector 4 is skipped
	            // because it crosses the atan2 wrap at pi.
	            for ( int i = 0; i < nSplashFramesNo-1; i++ )
	            {            		
	            	if ( i != 4 )
	            	if ( (currentColAngle >= ballSplashAngles[i]) && (currentColAngle < ballSplashAngles[i+1]) )
	            	{
	            		currSplashFrame = ballSplashFrames[i];
	            	}
	            }            	            	          
	            // Sector 4 spans about 158 degrees up to pi and on from -pi to about -157 degrees.
	            if ( (currentColAngle >= ballSplashAngles[4] && currentColAngle <= Math.PI) || (currentColAngle < (ballSplashAngles[5]) && currentColAngle >= (-Math.PI)) )
	            		currSplashFrame = ballSplashFrames[4];            	
	            // Sector 7 lies between about -67 and -22 degrees, closing the circle back to
	            // sector 0.
	            if ( (currentColAngle >= ballSplashAngles[nSplashFramesNo-1] && currentColAngle < (ballSplashAngles[0])) )            		
	         		currSplashFrame = ballSplashFrames[nSplashFramesNo-1];            	
	            
	            // A difference near pi means the normal opposes the pre-bounce velocity, a nearly
	            // head-on hit; the 2.6 to 3.5 window accepts that.
	            float fAng = (float)Math.abs(currentColAngle - currentVelAngle);                        
	            // A recent, fast, head-on hit uses the stronger squash sprite.
	            if ( lastCollisionTimer < 125 && velocity2 > secondStepSplashVal && fAng > 2.6f && fAng < 3.5f)
	            	atlasExtra.AddNewBatchQuad( game.ballSquash2Idx, true, (byte)4, (byte)currSplashFrame, (byte)0,
            				1.0f, 1.0f, posX, posY );
	            else            	
	            	atlasExtra.AddNewBatchQuad( game.ballSquash1Idx, true, (byte)4, (byte)currSplashFrame, (byte)0,
	            		1.0f, 1.0f, posX, posY );

	            // Starts the scene scale effect on a fresh hard hit, at most once per 1000 ms and
	            // only when no scale is running.
	            if ( lastCollisionTimer < 20 && lastScaleTimer > 1000 && velocity2 > thirdStepSplashVal && game.sceneScaleState == 0 &&
	                 fAng > 2.6f && fAng < 3.5f)
	            {                                
	                lastScaleTimer = 0;
	                game.sceneScaleState = 1;
	            }
	            
	            float dispLength = 2*radius;
	            // Eyes slide against the normal in a triangle profile: up to 2*radius at 125 ms,
	            // back to zero at 250; radius 13 and timer 50 give 10.4.
	            if ( velocity2 > secondStepSplashVal && fAng > 2.6f && fAng < 3.5f)
	            {	            	
	            	if ( lastCollisionTimer < 125 )
	            	{
		                eyesDisplX = (-lastCollisionNormalX)*(lastCollisionTimer*dispLength/125.0f);
		                eyesDisplY = (-lastCollisionNormalY)*(lastCollisionTimer*dispLength/125.0f);
	            	}else
	                {
		                eyesDisplX = (-lastCollisionNormalX)*((250-(float)lastCollisionTimer)*dispLength/125.0f);
		                eyesDisplY = (-lastCollisionNormalY)*((250-(float)lastCollisionTimer)*dispLength/125.0f);	                	
	                }
	            }
	        }else
	        {       	        	        	
	        	atlasExtra.AddNewBatchQuad( game.ballBackIdx, false, (byte)4, (byte)0, (byte)0,
                      ballScale, ballScale, posX, posY );
	        }

        	//draw eyes at higher z
	        atlasExtra.AddNewBatchQuad( game.ballMouthIdx, true, (byte)9, game.theBall.nCurrFrame, (byte)game.theBall.nCurrRotPos,
	                ballScale, ballScale, posX,posY );
	        
	        // Mouth and eyes use game.theBall's frame, rotation and blink, so every ball shows the
	        // same face animation; eyes are hidden during a blink.
	        if (  game.theBall.blinkTimer <= 0 )
	        {
	        	atlasExtra.AddNewBatchQuad( game.ballEyes1Idx, true, (byte)9, game.theBall.nCurrFrame, (byte)game.theBall.nCurrRotPos,
	        	        ballScale, ballScale, posX + eyesDisplX, posY + eyesDisplY);
	        }
	        
            if ( game.secondBall == this )
            	atlasExtra.ResetNextColor();

			// Blending is enabled for the translucent trail quads.
			gl.glEnable(GL10.GL_BLEND);        	
            atlasExtra.RenderBatchQuads( gl );
        }
    }
        
    /**
     * Immediate-mode drawing; trail offsets are relative to posX/posY, so the current matrix must
     * already be centred on the ball, and the scales and eye translation applied here stay on it.
     */
    public void Draw(GL10 gl, GBounceGame game)
    {        
    	eyesDisplX = 0; eyesDisplY = 0;
    	
        if (  bEnabled ) 
        {        	
        	if (game.gameState == game.STATE_MAP)
        	{        	      	
                // On the map screen the ball scales with screen width against 320; width 480 gives
                // 1.5.
                float mapScale = game.render.screenWidth / 320.0f;
                gl.glScalef(mapScale,mapScale,1.0f);
        	}
        	        	        
            if ( bHasReachedTarget && absorbeScaleBallTimer >= 0 )
            {
            	gl.glScalef( ((float)absorbeScaleBallTimer)/game.PORTAL_CLOSING_TIME,((float)absorbeScaleBallTimer)/game.PORTAL_CLOSING_TIME,1.0f );
            }
            //draw trail - update character        

	        if ( !bHasReachedTarget )
	        {
	        	// Trail quads shrink and fade with age: i=3 gives scale 0.5 and alpha 0.4.
	        	for ( int i = MAX_TRAIL_VALS-1; i >= 0; i-- )
	        	{
	        		gl.glPushMatrix();
	        		        		
	        		gl.glTranslatef( lastBallPosX[i]-posX,lastBallPosY[i]-posY, 0);
	        		gl.glScalef(0.8f-i*0.1f,0.8f-i*0.1f,1.0f);
	        		if ( game.secondBall == this )
	        			gl.glColor4f(0.5f,1.0f,0.5f, 0.7f-i*0.1f);
	        		else
	        			gl.glColor4f(1.0f,1.0f,1.0f, 0.7f-i*0.1f);
	        		
	                game.atlasExtra.DrawQuad( gl, game.ballBackIdx, false, (byte)4, (byte)0, (byte)0, false );                        
	        		gl.glPopMatrix();
	        	}//for

		        // Resets the colour so the trail alpha does not carry into the body.
		        gl.glColor4f(1.0f,1.0f,1.0f, 1.0f);
	        }//if        
	        
	        if ( game.secondBall == this )
	        {
	        	gl.glColor4f(0.0f,1.0f,0.0f,1.0f);
	        }
	        
	        // Same splash frame selection, squash choice, scale trigger and eye offset as
	        // BatchDraw.
	        if ( lastCollisionTimer < 250  && velocity2 > firstStepSplashVal )
	        {
	            //animate ball with last collision normal            	
	            //decompose in segments of around 45 degrees            	
	            int currSplashFrame = 0;            	            	
	            currentColAngle = Math.atan2( lastCollisionNormalX, -lastCollisionNormalY );
	            for ( int i = 0; i < nSplashFramesNo-1; i++ )
	            {            		
	            	if ( i != 4 )
	            	if ( (currentColAngle >= ballSplashAngles[i]) && (currentColAngle < ballSplashAngles[i+1]) )
	            	{
	            		currSplashFrame = ballSplashFrames[i];
	            	}
	            }            	            	          
	            if ( (currentColAngle >= ballSplashAngles[4] && currentColAngle <= Math.PI) || (currentColAngle < (ballSplashAngles[5]) && currentColAngle >= (-Math.PI)) )
	            		currSplashFrame = ballSplashFrames[4];            	
	            if ( (currentColAngle >= ballSplashAngles[nSplashFramesNo-1] && currentColAngle < (ballSplashAngles[0])) )            		
	         		currSplashFrame = ballSplashFrames[nSplashFramesNo-1];            	
	            
	            float fAng = (float)Math.abs(currentColAngle - currentVelAngle);            
	            
	            if ( lastCollisionTimer < 125 && velocity2 > secondStepSplashVal && fAng > 2.6f && fAng < 3.5f)
	            	game.atlasExtra.DrawQuad( gl, game.ballSquash2Idx, true, (byte)4, (byte)currSplashFrame, (byte)0, false );
	            else            	
	            	game.atlasExtra.DrawQuad( gl, game.ballSquash1Idx, true, (byte)4, (byte)currSplashFrame, (byte)0, false );

	            if ( lastCollisionTimer < 20 && lastScaleTimer > 1000 && velocity2 > thirdStepSplashVal && game.sceneScaleState == 0 && fAng > 2.6f && fAng < 3.5f)
	            {                                
	                lastScaleTimer = 0;
	                game.sceneScaleState = 1;
	            }
	            
	            float dispLength = 2*radius;
	            if ( velocity2 > secondStepSplashVal && fAng > 2.6f && fAng < 3.5f)
	            {	            	
	            	if ( lastCollisionTimer < 125 )
	            	{
		                eyesDisplX = (-lastCollisionNormalX)*(lastCollisionTimer*dispLength/125.0f);
		                eyesDisplY = (-lastCollisionNormalY)*(lastCollisionTimer*dispLength/125.0f);
	            	}else
	                {
	
		                eyesDisplX = (-lastCollisionNormalX)*((250-(float)lastCollisionTimer)*dispLength/125.0f);
		                eyesDisplY = (-lastCollisionNormalY)*((250-(float)lastCollisionTimer)*dispLength/125.0f);	                	
	                }
	            }
	        }else
	        {       	        	        	
	        	game.atlasExtra.DrawQuad( gl, game.ballBackIdx, false, (byte)4, (byte)0, (byte)0, false );
	        }

        	//draw eyes at higher z		                
	        game.atlasExtra.DrawQuad( gl, game.ballMouthIdx, true, (byte)9, game.theBall.nCurrFrame, (byte)game.theBall.nCurrRotPos, false );
	        
	        if (  game.theBall.blinkTimer <= 0 )
	        {
	        	// The eye offset is applied to the matrix, not the quad.
	        	gl.glTranslatef(eyesDisplX, eyesDisplY,0);
	        	game.atlasExtra.DrawQuad( gl, game.ballEyes1Idx, true, (byte)9, game.theBall.nCurrFrame, (byte)game.theBall.nCurrRotPos, false );
	        }
	        
	        if ( game.secondBall == this )
	        {
	        	gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
	        }
        }
    }
 
    /**
     * Intersects segment P1-P2 with P3-P4 parametrically; a zero denominator means parallel or
     * degenerate segments, reported as no intersection.
     */
    public final void SegmentIntersection()
    {
        double den = (_segIntP4y - _segIntP3y) * (_segIntP2x - _segIntP1x) - (_segIntP4x - _segIntP3x) * (_segIntP2y - _segIntP1y);

        if (den != 0)
        {
            double ua = ((_segIntP4x - _segIntP3x) * (_segIntP1y - _segIntP3y) / den) - ((_segIntP4y - _segIntP3y) * (_segIntP1x - _segIntP3x) / den);
            double ub = ((_segIntP2x - _segIntP1x) * (_segIntP1y - _segIntP3y) / den) - ((_segIntP2y - _segIntP1y) * (_segIntP1x - _segIntP3x) / den);

            // Both parameters must lie strictly inside 0 to 1, so touching at an endpoint does not
            // count; P1(0,0)-P2(10,0) against P3(5,-5)-P4(5,5) gives ua=ub=0.5 and point (5,0).
            if ((ua > 0 && ua < 1) && (ub > 0 && ub < 1))
            {
                // Point taken along the first segment and truncated to int.
                intersectX = (int)(_segIntP2x * ua + _segIntP1x * (1 - ua));
                intersectY = (int)(_segIntP2y * ua + _segIntP1y * (1 - ua));
                bIntersection = true;
            }
            else
            {
                bIntersection = false;
            }
        }
        else 
        	bIntersection = false;
    }

    /**
     * Projects c2 onto the segment: t = AP.AB/|AB|^2, with a zero-length segment giving t=0, so
     * P1.
     */
    public final void ComputeClosestPoint(boolean doClamp)
    {        
        float APx = c2x - _closePtP1x;
        float APy = c2y - _closePtP1y;
        float ABx = _closePtP2x - _closePtP1x;
        float ABy = _closePtP2y - _closePtP1y;

        float  ab2 = ABx * ABx + ABy * ABy;
        float ap_ab = APx * ABx + APy * ABy;
        float t;
        if (ab2 != 0)
            t = (ap_ab / ab2);
        else 
        	t = 0;
        // Clamping keeps the point on the segment: A(0,0), B(10,0), C(15,3) gives t=1.5, so B
        // rather than (15,0).
        if ( doClamp )
        {
            if ( t <= 0 )
            {
                closestX = _closePtP1x;
                closestY = _closePtP1y;
                return;
            }else if (t >= 1 )
            {
                closestX = _closePtP2x;
                closestY = _closePtP2y;
                return;
            }
        }
        closestX = _closePtP1x + ABx * t;
        closestY = _closePtP1y + ABy * t;
    }
    
    /**
     * Resolves c2 against one line: a crossing of the motion path from lastX/lastY is pushed back
     * to the near side, otherwise an overlap within radius is pushed out to exactly radius.
     */
    public final void CheckLineCollision()
    {
        bLastLineCollided = false;
        _closePtP1x = _lineColP1x;
        _closePtP1y = _lineColP1y;
        _closePtP2x = _lineColP2x;
        _closePtP2y = _lineColP2y;
        ComputeClosestPoint(true);

        _segIntP1x = _lineColP1x;
        _segIntP1y = _lineColP1y;
        _segIntP2x = _lineColP2x;
        _segIntP2y = _lineColP2y;
        _segIntP3x = lastX;
        _segIntP3y = lastY;
        _segIntP4x = c2x;
        _segIntP4y = c2y;
        
        SegmentIntersection();

        // bIntersection keeps the result for the last line tested, and Update reads it after its
        // loop.
        if (bIntersection)
        {
            nIntersectionCounter ++;
            float Nx = closestX - c2x;
            float Ny = closestY - c2y;
            float Nnorm = (float) Math.sqrt(Nx * Nx + Ny * Ny);
            Nx = Nx / Nnorm;
            Ny = Ny / Nnorm;

            // Moves past the line by radius: line y=0, last (5,-5), c2 (5,3), radius 13 gives
            // closest (5,0), N=(0,-1), move 16 to (5,-13).
            c2x += Nx * (radius + Nnorm);
            c2y += Ny * (radius + Nnorm);

            lastCollisionNormalX = Nx;
            lastCollisionNormalY = Ny;
        }
        else
        {
            //check endpoints
            float Nx = c2x - closestX;
            float Ny = c2y - closestY;      
            float NnormSq = Nx * Nx + Ny * Ny;
            float Nnorm = (float) Math.sqrt(Nx * Nx + Ny * Ny);
            // Squared distance comparison; closest (5,0), c2 (5,-8), radius 13 moves c2 by 5 to
            // (5,-13).
            if (NnormSq <= radius * radius)
            {
                Nx = Nx / Nnorm;
                Ny = Ny / Nnorm;
                c2x += Nx * (radius - Nnorm);
                c2y += Ny * (radius - Nnorm);

                lastCollisionNormalX = Nx;
                lastCollisionNormalY = Ny;

                bLastLineCollided = true;
            }
        }
    }
    
    public void DrawArrow( GL10 gl, GBounceRenderer render, GBounceLevel lvl )
    {
    	int tcx,tcy;
    	
    	// The hint arrow appears in sensor mode or after 10 s idle.
    	if (bUseSensor || nSleepTimer  > 10000)
    	{    	
    		int cidx = lvl.lastCheckpoint;
    		// Points at the checkpoint after the last one reached; after the final one at the
    		// target; otherwise at the first checkpoint, or the target when there are none.
    		if ( cidx+1 > 0 && cidx+1 < lvl.checkpointsNo )
    		{
    			tcx = lvl.checkpointX[cidx+1];
    			tcy = lvl.checkpointY[cidx+1];
    		}else if ( cidx == lvl.checkpointsNo-1 ) //to target
    		{
    			tcx = lvl.targetX;
    			tcy = lvl.targetY;
    		}else //to first checkpoint
    		if ( lvl.checkpointsNo > 0 )
    		{
    			tcx = lvl.checkpointX[0];
    			tcy = lvl.checkpointY[0];
    		}else //if no checkpoints, then draw to target
    		{
    			tcx = lvl.targetX;
    			tcy = lvl.targetY;
    		}
    		
    		int p1x = (int)posX;
    		int p1y = (int)posY;
    		int p2x = tcx;
    		int p2y = tcy;						
    		
    		//calculate line quadrant
    		int dx = p2x - p1x;
    		// The vector is rounded to int positions, and its length is kept non-zero for the
    		// divisions below.
    		int dy = p2y - p1y;			
    		int norm = (int)Math.sqrt( dx*dx + dy*dy );						
    		if ( norm == 0 ) norm = 1;		
    		
    		int arrowFrame = 0;
    		int arrowRot = 0;
    		boolean bMirrored = false;
    		
    		// dx*100/norm is the cosine to the x axis in percent: 75 or more (within about 41
    		// degrees) uses the horizontal frame, 25 or less uses the rotated vertical frame, the
    		// rest the diagonal frame; dx=30, dy=40 gives 60, so diagonal.
    		if ( dx >= 0 && dy >= 0 )
    		{
    			if ( dx*100/norm >= 75 )
    			{
    				arrowFrame = 0;
    				arrowRot = 0;
    				bMirrored = false;
    			}else if ( dx*100/norm <= 25 )
    			{
    				arrowFrame = 0;
    				arrowRot = 1;
    				bMirrored = false;
    			}else
    			{
    				arrowFrame = 1;
    				arrowRot = 0;
    				bMirrored = false;
    			}
    		}else if ( dx < 0 && dy >= 0 )
    		{
    			if ( dx*100/norm <= -75 )
    			{
    				arrowFrame = 0;
    				arrowRot = 0;
    				bMirrored = true;
    			}else if ( dx*100/norm >= -25 )
    			{
    				arrowFrame = 0;
    				arrowRot = 1;
    				bMirrored = false;
    			}else
    			{
    				arrowFrame = 1;
    				arrowRot = 0;
    				bMirrored = true;
    			}
    		}else if ( dx < 0 && dy < 0 )
    		{
    			if ( dx*100/norm <= -75 )
    			{
    				arrowFrame = 0;
    				arrowRot = 0;
    				bMirrored = true;
    			}else if ( dx*100/norm >= -25 )
    			{
    				arrowFrame = 0;
    				arrowRot = 3;
    				bMirrored = false;
    			}else
    			{
    				arrowFrame = 1;
    				arrowRot = 1;
    				bMirrored = true;
    			}
    		}else if ( dx >= 0 && dy < 0 )
    		{
    			if ( dx*100/norm >= 75 )
    			{
    				arrowFrame = 0;
    				arrowRot = 0;
    				bMirrored = false;
    			}else if ( dx*100/norm <= 25 )
    			{
    				arrowFrame = 0;
    				arrowRot = 3;
    				bMirrored = false;
    			}else
    			{
    				arrowFrame = 1;
    				arrowRot = 2;
    				bMirrored = true;
    			}
    		}    		    		    		    		
    		
    		// In sensor mode the arrow sits at a corner, inset by half its height.
    		if ( bUseSensor )
    		{                        
        		int quadSize = (int)render.theGame.atlasExtra.GetHeight(render.theGame.arrowIdx);
                //draw arrow
                gl.glPushMatrix();
                gl.glLoadIdentity();            	            	      
        		gl.glTranslatef( quadSize/2,render.screenHeight-quadSize/2,0);            	
        		render.theGame.atlasExtra.DrawQuad( gl, render.theGame.arrowIdx, true, (byte)2, (byte)arrowFrame, (byte)arrowRot,bMirrored );
                gl.glPopMatrix();
    		}else
    		{            		    		
    			gl.glPushMatrix();
                gl.glLoadIdentity();            	            	      
        		// Otherwise it sits at screen centre and pulses.
        		gl.glTranslatef( render.screenWidth/2.0f,render.screenHeight/2.0f,0);            		        		
        		// Scale is 0.5 + (nSleepTimer mod 500)/250, so 0.5 up to just under 2.5 every 500
        		// ms; a timer of 10250 gives 1.5.
        		gl.glScalef(0.5f+1.0f*(nSleepTimer % 500)/250.0f,0.5f+1.0f*(nSleepTimer % 500)/250.0f,1.0f);
        		
        		render.theGame.atlasExtra.DrawQuad( gl, render.theGame.arrowIdx, true, (byte)2, (byte)arrowFrame, (byte)arrowRot,bMirrored );
                gl.glPopMatrix();
    		}
    	}
    }
    
    /**
     * Steps the face frame one way; leaving 0 to 8 moves the quarter turn, so frame 8 with dir 1
     * becomes frame 0 at the next rotation.
     */
    public final void SetNextFrameAnimation( int dir )
    {
    	if ( dir > 0 )
    		nCurrFrame++;
    	else
    		nCurrFrame--;
    	if ( nCurrFrame < 0 || nCurrFrame > 8 )
    	{
    		switch ( nCurrRotPos )
    		{
    		case 0:
    			if ( dir > 0 )
    				nCurrRotPos = 1;
    			else
    				nCurrRotPos = 3;
    			break;
    		case 1:
    			if ( dir > 0 )
    				nCurrRotPos = 2;
    			else
    				nCurrRotPos = 0;
    			break;
    		case 2:
    			if ( dir > 0 )
    				nCurrRotPos = 3;
    			else
    				nCurrRotPos = 1;
    			break;
    		case 3:
    			if ( dir > 0 )
    				nCurrRotPos = 0;
    			else
    				nCurrRotPos = 2;
    			break;
    		}        	                                    
    	}
    	
    	if ( nCurrFrame < 0 )
    		nCurrFrame = 8; 
    	if ( nCurrFrame > 8 )
    		nCurrFrame = 0;
    }
    
    public void AddNewMultiplayerBallPosition( long timestamp, float newx, float newy )
    {
    	
    }
        
    public final void Update( int dt, GBounceLevel lvl, GBounceGame game )
    {    	    
    	float velStepX,velStepY;
    	int count;
    		
    	// The second ball only follows its buffered path; no physics or target check.
    	if ( game.secondBall == this )
    	{
    		//multiplayer ball - moves along the buffered trajectory points
    		Multiplay_UpdateOnTrajectory( dt );
    		return;
    	}

    	if ( !bHasReachedTarget )
        {    	
    		LeftRightKeyTimer += dt;
    		nSleepTimer += dt;
    		lastCollisionTimer += dt;
    		lastScaleTimer += dt;
    		if ( blinkTimer >= 0 )
    		{
    			blinkTimer -= dt;
    		}
    		// Every 4000 ms the eyes close for 40 ms.
    		if ( nextBlinkTimer >= 0 )
    		{
    			nextBlinkTimer -= dt;
    			if ( nextBlinkTimer < 0 )
    			{
    				nextBlinkTimer = 4000;
    				blinkTimer = 40;
    			}
    		}
    		    		
        	// Whole sub-steps only; remainder kept: 5 carried plus dt 47 gives 2 steps and 12
        	// carried.
        	updateTimer += dt;
        	count = (updateTimer/constUpdateTime);
        	updateTimer -= constUpdateTime * count;        
        
	        bCollision = false;
	                   
	        // 500/constUpdateTime is integer 25, so each step adds 0.8*gForce; gForceY 5 takes
	        // velY 0, 4, 8, then clamped 10.
	        velStepX = gForceX*constUpdateTime/(500/constUpdateTime);
	        velStepY = gForceY*constUpdateTime/(500/constUpdateTime);                
	        int i;	        
	        // The trail shifts once per Update, not per sub-step; slot 0 holds the position before
	        // this update's movement.
	        for ( i = 3; i > 0; i-- )
	        {
	        	lastBallPosX[i] = lastBallPosX[i-1];
	        	lastBallPosY[i] = lastBallPosY[i-1];
	        }
	        lastBallPosX[0] = posX;
	        lastBallPosY[0] = posY;
	        
	        for ( int j = 0; j < count; j++ )
	        {	        	
		        velX += velStepX;
		        velY += velStepY;
	        	                
                if (  velX > 0 && velX > maxVel  )
                {
                    velX = maxVel;
                }
                if ( velX < 0 && velX < -maxVel  )
                {
                    velX = -maxVel;
                }
                
                if ( velY > 0 && velY > maxVel  )
                {
                    velY = maxVel;
                }
                if ( velY < 0 && velY < -maxVel  )
                {
                    velY = -maxVel;
                }
	        	
	        	// Start of this sub-step's motion segment for the crossing test.
	        	lastX = posX;                
            	lastY = posY;

				posX += velX;
				posY += velY;
                                        
                // c2 begins at the moved position; every line below may push it.
                c2x = posX;
                c2y = posY;
                
                for ( i = 0; i < lvl.visibleLinesNo; i++ )
                {
                	int idx = lvl.visibleLines[i];
                	int idx1 = lvl.allLineP1[idx];
                	int idx2 = lvl.allLineP2[idx];
                	
                    //Intersect Point1,Point 2 with lastX,lastY
            		_lineColP1x = lvl.pointX[idx1];
            		_lineColP1y = lvl.pointY[idx1];
            		_lineColP2x = lvl.pointX[idx2];
            		_lineColP2y = lvl.pointY[idx2];
            		CheckLineCollision();        		
                }
                // The second group of lines is tested only when the last visible line reported no
                // crossing.
                if (!bIntersection)
                {                	
                	for ( i = 0; i < lvl.visibleCollLinesNo; i++ )
                	{
                		int idx = lvl.visibleCollLines[i];
                		int idx1 = lvl.allCollLineP1[idx];
                		int idx2 = lvl.allCollLineP2[idx];
                		
	                    //Intersect Point1,Point 2 with lastX,lastY
	            		_lineColP1x = lvl.pointX[idx1];
	            		_lineColP1y = lvl.pointY[idx1];
	            		_lineColP2x = lvl.pointX[idx2];
	            		_lineColP2y = lvl.pointY[idx2];
	            		CheckLineCollision();	            		
                	}
                }
                
                // Any push larger than about 0.03 units counts as a collision.
                float diffx = (c2x - posX);
                float diffy = (c2y - posY);
                float lgt2 = (diffx*diffx + diffy*diffy);
                if ( lgt2 > 0.001f )
                {
					// Velocity direction is taken before reflection for the head-on test in
					// drawing.
					double velN = Math.sqrt(velX*velX + velY*velY);
					vxn = velX/velN;
					vyn = velY/velN;
                    currentVelAngle = Math.atan2( vxn, -vyn );
                    lastCollisionTimer = 0;

					// Normal is the total push direction, combining all lines that moved c2.
					float Nx = diffx;                    
					float Ny = diffy;
					float Nnorm = (float) Math.sqrt(Nx * Nx + Ny * Ny);
					Nx = Nx / Nnorm;
					Ny = Ny / Nnorm;
					
					//DeAccelerate on collision                    
					float vn = velX * Nx + velY * Ny;                    
					// Removes 1.5 times the normal component, so it reverses at half speed:
					// v=(0,10), N=(0,-1) gives velY -5.
					velX -= 2.0f * vn * Nx*3.0f/4.0f;
					velY -= 2.0f * vn * Ny*3.0f/4.0f;                    
					bCollision = true;
                }                               
                                
                // Commits the corrected position.
                posX = c2x;
                posY = c2y;
	        }//for

	        velocity2 = velX*velX + velY*velY;

	        // Rolling speed follows horizontal speed; fast balls advance at a fifth of the rate.
	        float absSpd = Math.abs(velX);
	        if ( absSpd > maxVel / 3 )        
	        	animTimer += (dt * absSpd/5);
	        else
	        	animTimer += (dt * absSpd);
	        while ( animTimer > constUpdateTime )
	        {
	        	animTimer -= constUpdateTime;
	        	
	        	// Roll direction follows velX and flips when gravity points up.
	        	if ( gForceY >= 0 )
	        	{
		        	if ( velX >= 0 )
		        	{
		        		SetNextFrameAnimation( 1 );
		        	}else	        	
		        		SetNextFrameAnimation( -1 );
	        	}else        		
	        	{
		        	if ( velX >= 0 )
		        	{
		        		SetNextFrameAnimation( -1 );
		        	}else	        	
		        		SetNextFrameAnimation( 1 );
	        	}	        			        	
	        }

	        //check target
	        if ( game.multi_bMultiplay && game.multi_haveOpponent || 
	        		!game.multi_bMultiplay ) //ball has reached the target?
	        {
	        	int deltaX, deltaY, rad;
	        	
	        	if (!bHasReachedTarget )
	        	{
	        		deltaX = (int)(posX - lvl.targetX);
	        		deltaY = (int)(posY - lvl.targetY);        		
	        		rad = (int)(radius + lvl.targetRadius);
	        		        		        		
	        		// Box test per axis against radius plus targetRadius.
	        		if ( (deltaX >= 0 && deltaX < rad || deltaX < 0 && -deltaX < rad) &&
	        			 (deltaY >= 0 && deltaY < rad || deltaY < 0 && -deltaY < rad)
	        			)
	        		{            		        		
	        			// In a non-quick game with stars left, the exit is refused and a message
	        			// shown for 3000 ms; the ball stays in play.
	        			if ( !game.bQuickGame && game.totalStarsNo > 0 &&  
	        				 (game.collectedStarsNo < game.totalStarsNo) )
	        			{
	        				//cannot exit yet
	        				if ( game.inGameShowCollectMsg <= 0.0f )
	        				{
	        					game.inGameShowCollectMsg = 3000.0f;	        					
	        					game.tutScaleMsg = 0.0f;
	        				}
	        				return;
	        			}
	        			
	        			// Capture: the orbit starts at the current position and tightens over the
	        			// next second.
	        			orbitStartX = posX;
	        			orbitStartY = posY;        			
	        			orbitBallTimer = 1000;
	        			ballOrbitRadius = (short)(lvl.targetRadius*50);
	        			
	        			//set closing timers
                        game.nPortalClosingTimer = 0;                            
                        
	        			// On the rescue moon level with the moon saved, five special stars orbit
	        			// and the shrink starts at once.
	        			if ( game.currentLevel == game.RESCUE_MOON_LEVEL_ID && game.bMoonSaved )
	        			{
	        				//any previous special stars are replaced by five orbiting ones
	        				for ( i = 0; i < 5; i++ )
	        				{
	        					game.specialStarTimer[i] = 0;
	        					game.specialStarState[i] = game.SSTAR_ORBIT;
	        				}
	        				
	        				game.msSpawnedStarsNo = 0;
	        				game.orbitStarsNo = 5;
	        				game.absorbeStarTimer = 2000;
	        				
	        				//start levels timer ball				
            				absorbeScaleBallTimer = (short)(game.PORTAL_CLOSING_TIME*3/2);        				
	        			}        			
	        			else 
	        				if ( game.totalStarsNo > 0 )
	        			{	    	        				        			
	    					game.newOrbitStarTimer = 1;
	        			}else	        			
	        			{	    				
			    				// With no stars, portal closing is delayed 2000 ms and the shrink
			    				// runs for 1.5 times PORTAL_CLOSING_TIME.
			    				game.nClosePortalDelayTimer = 2000;
			    				//start levels timer ball				
	            				absorbeScaleBallTimer = (short)(game.PORTAL_CLOSING_TIME*3/2);	    				
	        			}
	        			bHasReachedTarget = true;
	        			
	        			game.UpdateLevelFinishMessage();
	        			
	                    // A lower playerTime is better; each mode keeps its own best per level.
	                    if (  game.bQuickGame )
	                	{
		                    if ( game.playerTime < game.levelBestTimes_Quick[ game.currentLevel ] )
		                    {
		                    	game.levelBestTimes_Quick[ game.currentLevel ] = game.playerTime;
		                    }	                    				                    	
	                	}else
	                	{
	                		if ( game.playerTime < game.levelBestTimes[ game.currentLevel ] )
	                		{
			                    game.levelBestTimes[ game.currentLevel ] = game.playerTime;
	                		}        			
	                	}
	        		}            		                   
	        	}
	        }
        }else        	
        {
        	//update movement on ball orbiting around the target
        	if ( absorbeScaleBallTimer >= 0 )
        	{
        		// Stops at 0 rather than -1, so the ball stays drawn at scale zero.
        		absorbeScaleBallTimer -= dt;
        		if ( absorbeScaleBallTimer <= 0 )
        			absorbeScaleBallTimer = 0;
        	}
        	
        	if ( ballOrbitRadius > 0 )
        	{
        		ballOrbitRadius -= dt;
        		if ( ballOrbitRadius <= 0 )
        			ballOrbitRadius = 0;        		
        	}
        	// Half a degree per ms, one full turn every 720 ms; ballOrbitRadius/50 is integer
        	// division.
        	orbitAngle += dt;
           	orbitBallPX = (short)(lvl.targetX + (ballOrbitRadius/50)*Math.sin( (orbitAngle/2)*Math.PI / 180.0f));
           	orbitBallPY = (short)(lvl.targetY + (ballOrbitRadius/50)*Math.cos( (orbitAngle/2)*Math.PI / 180.0f));
        	// The blend uses orbitBallTimer over 1000: at 1000 the ball is at the capture point,
        	// at 250 three quarters of the way onto the orbit, at 0 on it.
        	if ( orbitBallTimer > 0 )
        	{
        		orbitBallTimer -= dt;
        		if ( orbitBallTimer <= 0 )
        			orbitBallTimer = 0;        		
        	}        	
        	
        	//update ball position here
        	posX = orbitBallPX + (orbitStartX - orbitBallPX)*orbitBallTimer/1000.0f;
        	posY = orbitBallPY + (orbitStartY - orbitBallPY)*orbitBallTimer/1000.0f;
        	
        	//update visuals
        	blinkTimer = 0;					
        	// Keeps the eyes open and the splash sprite off while orbiting.
        	lastCollisionTimer = 10000;
        	// Spins slowly backwards, 3/7 of dt per ms.
        	animTimer += dt * 3 / 7;
	        while ( animTimer > constUpdateTime )
	        {
	        	animTimer -= constUpdateTime;
        		SetNextFrameAnimation( -1 );
	        }        	
        }
    }
}
