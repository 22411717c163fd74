package com.rennefen.joylandbounce;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/* Updates, draws and spawns the overlay items (butterflies, bugs and the other
 * ambient objects) for each world.
 */
public class GBounceGame {

	// Overlay items movement and state helpers
    public int[] nOIPosX;
    public int[] nOIPosY;
    public int[] nOISpeedX;
    public int[] nOISpeedY;
    public int[] overlayItemsTimer;
    public int[] overlayItemsTimerFull;
    public boolean[] overlayItemsActive;
    public int[] overlayItemCurrFrame;
    public int[] updateOIFrameTimer;
    public int spawnNewItemTimer;
    public Random randomizer = new Random();
    int[] ovrOldx;
    int ovrItemWidthP2, ovrItemHeightP2;
    byte overlayItemsNo;
    int[] overlayItemsQuadIdx;
    GLAtlas overlayCurrAtlas;
    GBounceRenderer render;

    //overlay items animations
    public int[] overlayButterflyAnimSeq;
    public int[] overlayBugAnimSeq;
    
    public int dt = 0;
    //temporary variables holding the current overlay item position
    public int ovrMod;
    public int ovrIx;
    public int ovrCx;
    public int ovrCy;
    
    /**
     * Advances every item by dt ms only when bUpdate is true, then draws it; the world selects the
     * item kind, and other worlds draw nothing.
     */
    public void UpdateAndDrawOverlayItems(GL10 gl, byte world, boolean bUpdate)
	{
		int i;
		int segmentTime;

    	switch(world)
    	{
    	case 0:
    	case 1:
        	//butterflies
  
        	for(i=0; i < 2; i++)
        	{
       			if(overlayItemsActive[i] && updateOIFrameTimer[i] > 0){
       				if(bUpdate)
       					updateOIFrameTimer[i] -= dt;
       				if(updateOIFrameTimer[i] <= 0){
           				// Adds the duration of the current frame (110, 100 or 170 ms for frames 0
           				// to 2) until the timer is positive again, but advances only one frame, so
           				// a long dt never skips frames.
           				while(updateOIFrameTimer[i] <= 0){
           					if(overlayItemCurrFrame[i] == 0)
           						updateOIFrameTimer[i] += 110;
           					else if(overlayItemCurrFrame[i] == 1)
           						updateOIFrameTimer[i] += 100;
           					else if(overlayItemCurrFrame[i] == 2)
           						updateOIFrameTimer[i] += 170;
    		    		}
           				overlayItemCurrFrame[i]++;
           				
           				if(overlayItemCurrFrame[i] >= overlayButterflyAnimSeq.length)
           					overlayItemCurrFrame[i] = 0;
       				}
       			}
        	}
    		segmentTime = 2500;
			overlayCurrAtlas.BindTex(gl, render);

           	for(i=0; i < 2; i++){
       			if(overlayItemsActive[i]){
	           		// Each divisor is twice the fourth DrawQuad argument (3 here, 2 for bugs); the
	           		// result is the margin for the off-screen test.
	           		ovrItemWidthP2 = (int) overlayCurrAtlas.GetWidth(overlayItemsQuadIdx[i]) / 6;
	           		ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[i]) / 2;

	           		if(bUpdate)
	           			overlayItemsTimer[i] += dt;
	           		
	           		if(overlayItemsTimer[i] >= 10000){
	           			overlayItemsActive[i] = false;
	           			continue;
	           		}

	           		ovrIx = overlayItemsTimer[i] / segmentTime;
					ovrMod = overlayItemsTimer[i] % segmentTime;
					// Path points are in hundredths of a pixel, five per butterfly at i*5 to
					// i*5+4, and the position is interpolated linearly within the current 2500 ms
					// segment. The 10000 ms cutoff above keeps ovrIx at 0 to 3, so ovrIx+1 never
					// reaches the next butterfly's points.
					ovrCx = nOIPosX[i*5+ovrIx] + (nOIPosX[i*5+ovrIx+1] - nOIPosX[i*5+ovrIx]) * ovrMod / segmentTime;
					ovrCy = nOIPosY[i*5+ovrIx] + (nOIPosY[i*5+ovrIx+1] - nOIPosY[i*5+ovrIx]) * ovrMod / segmentTime;

	    	    	// Integer division truncates to whole pixels.
	    	    	ovrCx /= 100;
	    	    	ovrCy /= 100;
	    	    	
	    	    	//disable the item if it is outside the visible screen area
	    	    	if(ovrIx > 0 && ((ovrCx + ovrItemWidthP2 < 0) || (ovrCx - ovrItemWidthP2 > render.screenWidth) || (ovrCy + ovrItemHeightP2 < 0) || (ovrCy - ovrItemHeightP2 > render.screenHeight)))
	    	    	{
	    	    		overlayItemsActive[i] = false;
	    	    	}else
	    	    	{
						// Facing follows the X direction of the current path segment.
						if (nOIPosX[i*5+ovrIx+1] > nOIPosX[i*5+ovrIx]){
							gl.glPushMatrix();
							gl.glTranslatef(ovrCx, ovrCy, 0);
				           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[i],
				           			true,
				    				(byte)3, (byte)overlayItemCurrFrame[i], (byte)0,
				    				true);
							gl.glPopMatrix();
						}else{
							gl.glPushMatrix();
							gl.glTranslatef(ovrCx, ovrCy, 0);
				           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[i],
				           			true,
				    				(byte)3, (byte)overlayItemCurrFrame[i], (byte)0,
				    				false);
							gl.glPopMatrix();
						}
	    	    	}
       			}
       		}
           	if(bUpdate)
           		spawnNewItemTimer += dt;
           	// The counter resets to 0, so time beyond 2000 ms is dropped; the check runs even when
           	// bUpdate is false.
           	if(spawnNewItemTimer > 2000)
           	{
           		spawnNewItemTimer = 0;
           		GenerateNewGardenOverlayObj();
           	}
           	
    		break;
    	case 3:
    	case 4:
    		// If the per-item arrays are null, nothing is drawn or spawned for this world.
    		if(updateOIFrameTimer == null)
    			break;
    		
			overlayCurrAtlas.BindTex(gl, render);
        	// All bugs share quad overlayItemsQuadIdx[0], so the margin is computed once.
        	ovrItemWidthP2 = (int) overlayCurrAtlas.GetWidth(overlayItemsQuadIdx[0]) / 4;
        	ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0]) / 2;

			for(i=0; i < overlayItemsNo; i++){
    			if(overlayItemsActive[i]){
        			segmentTime = overlayItemsTimerFull[i];

        			if(bUpdate)
        				overlayItemsTimer[i] += dt;
        			
        			if(overlayItemsTimer[i] >= segmentTime){
        				overlayItemsActive[i] = false;
        				continue;
        			}

        			//Position on the cubic bezier curve through the four path points
        			//disable the item if it's outside the visible screen area

					int p1x = nOIPosX[i*4] + (nOIPosX[i*4+1] - nOIPosX[i*4]) * overlayItemsTimer[i] / segmentTime;
	        		int p1y = nOIPosY[i*4] + (nOIPosY[i*4+1] - nOIPosY[i*4]) * overlayItemsTimer[i] / segmentTime;
	        		int p2x = nOIPosX[i*4+1] + (nOIPosX[i*4+2] - nOIPosX[i*4+1]) * overlayItemsTimer[i] / segmentTime;
	        		int p2y = nOIPosY[i*4+1] + (nOIPosY[i*4+2] - nOIPosY[i*4+1]) * overlayItemsTimer[i] / segmentTime;
					int p3x = nOIPosX[i*4+2] + (nOIPosX[i*4+3] - nOIPosX[i*4+2]) * overlayItemsTimer[i] / segmentTime;
					int p3y = nOIPosY[i*4+2] + (nOIPosY[i*4+3] - nOIPosY[i*4+2]) * overlayItemsTimer[i] / segmentTime;
	    			int p12x = p1x + (p2x - p1x) * overlayItemsTimer[i] / segmentTime;
	    			int p12y = p1y + (p2y - p1y) * overlayItemsTimer[i] / segmentTime;
	    			int p23x = p2x + (p3x - p2x) * overlayItemsTimer[i] / segmentTime;
	    			int p23y = p2y + (p3y - p2y) * overlayItemsTimer[i] / segmentTime;
	    			int p123x = p12x + (p23x - p12x) * overlayItemsTimer[i] / segmentTime;
	    			int p123y = p12y + (p23y - p12y) * overlayItemsTimer[i] / segmentTime;

	    	    	ovrCx = p123x / 100;
	    	    	ovrCy = p123y / 100;

	    	    	// The first 500 ms are exempt because both path endpoints are placed off
	    	    	// screen.
	    	    	if(overlayItemsTimer[i] > 500 && ((ovrCx + ovrItemWidthP2 < 0) || (ovrCx - ovrItemWidthP2 > render.screenWidth) || (ovrCy + ovrItemHeightP2 < 0) || (ovrCy - ovrItemHeightP2 > render.screenHeight))){
	    	    		overlayItemsActive[i] = false;
	    	    	}else{
	    	    	
    					// Counts down only while the timer is non-negative; after that the frame
    					// advances every 30 ms.
    					if (bUpdate && updateOIFrameTimer[i] >= 0){
    						updateOIFrameTimer[i] -= dt;
    		    			if(updateOIFrameTimer[i] <= 0){
    		    				updateOIFrameTimer[i] = 30;
    		           			overlayItemCurrFrame[i]++;

    		           			if(overlayItemCurrFrame[i] >= overlayBugAnimSeq.length)
    		           				overlayItemCurrFrame[i] = 0;
    		    			}
    					}

    					
						// Facing follows the X movement since the previous draw; ovrOldx keeps the
						// last drawn X for each slot.
						if (ovrOldx[i]<ovrCx){
							gl.glPushMatrix();
							gl.glTranslatef(ovrCx, ovrCy, 0);
				           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0],
				           			true,
				    				(byte)2, (byte)overlayItemCurrFrame[i], (byte)0,
				    				true);
							gl.glPopMatrix();
						}else{
							gl.glPushMatrix();
							gl.glTranslatef(ovrCx, ovrCy, 0);
				           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0],
				           			true,
				    				(byte)2, (byte)overlayItemCurrFrame[i], (byte)0,
				    				false);
							gl.glPopMatrix();
						}
						ovrOldx[i] = ovrCx;
	    	    	}
    			}
    		}
        	if(bUpdate)
        		spawnNewItemTimer += dt;
			if(spawnNewItemTimer > 1000)
        	{
        		spawnNewItemTimer = 0;
				GenerateNewOverlayBug(world);
        	}
    		break;
    	case 5:
        	//use nOIPosX & nOIPosY to store center point and nOISpeedX and nOISpeedY to hold coefficients for X and Y movement
    		if(nOIPosX == null || nOIPosY == null)
    			break;
        	
        	// The division happens first, so widths under 50 px give 0, and the modulo below then
        	// throws ArithmeticException.
        	int wobbleDist = render.screenWidth / 50 * 100;
        	
        	int mod;
			overlayCurrAtlas.BindTex(gl, render);
           	
           	for(i = 0; i < overlayItemsNo; i++)
           	{
           		if(bUpdate){
	           		// Positions are in hundredths of a pixel and speeds in hundredths per ms;
	           		// subtracting moves items toward Y 0.
	           		nOIPosX[i] -= dt * nOISpeedX[i];
	           		nOIPosY[i] -= dt * nOISpeedY[i];
           		}
           		
           		// Respawns at the bottom edge with Y speed 4 to 8 and X speed -1 to 1.
           		if(nOIPosY[i] < 0){
           			nOIPosY[i] = render.screenHeight * 100;
           			nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
           			nOISpeedY[i] = 4 + randomizer.nextInt(5);
           			nOISpeedX[i] = 1 - randomizer.nextInt(3);
           		}
           		
           		// Triangle wave: mod runs from 0 to 2*wobbleDist as Y changes, so the X offset
           		// climbs from -wobbleDist/2 to +wobbleDist/2 and back. At 1080 px width wobbleDist
           		// is 2100, so the item sways 10.5 px each way and repeats every 126 px of rise.
           		mod = (nOIPosY[i] / 3) % (wobbleDist * 2);
           		if(mod < wobbleDist){
					gl.glPushMatrix();
					gl.glTranslatef((nOIPosX[i] - wobbleDist/2 + mod) / 100, nOIPosY[i] / 100, 0); 
		           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0],
		           			false,
							(byte)1, (byte)0, (byte)0,
		    				false);
					gl.glPopMatrix();
           		}
           		else
           		{
					gl.glPushMatrix();
					gl.glTranslatef((nOIPosX[i] - wobbleDist/2 + (wobbleDist*2 - mod)) / 100, nOIPosY[i] / 100, 0); 
		           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0],
		           			false,
							(byte)1, (byte)0, (byte)0,
		    				false);
					gl.glPopMatrix();
           		}
           		
           	} //for
    		break;
    		
    	case 6:
          	//use nOIPosX & nOIPosY to store center point and nOISpeedX and nOISpeedY to hold coefficients for X and Y movement
    		if(nOIPosX == null || nOIPosY == null)
    			break;
    		
    		overlayCurrAtlas.BindTex(gl, render);
           	
           	for(i = 0; i < overlayItemsNo; i++)
           	{
           		if(bUpdate)
           		{
	           		nOIPosY[i] += dt * nOISpeedY[i];
	           		nOIPosX[i] += dt * nOISpeedX[i];
           		}
           		
           		if(nOIPosY[i] > render.screenHeight * 100)
           		{
           			// Restarts 5 px above the top with Y speed 2 to 6 and X speed -1 to 2.
           			nOIPosY[i] = -500;
           			nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
           			nOISpeedY[i] = 2 + randomizer.nextInt(5);
           			nOISpeedX[i] = 2 - randomizer.nextInt(4);
           		}

				gl.glPushMatrix();
				gl.glTranslatef(nOIPosX[i] / 100, nOIPosY[i] / 100, 0); 
				// The first half of the items, rounded down, use quad 0 and the rest use quad 1.
				if(i < overlayItemsNo / 2)
					overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], false, (byte)1, (byte)0, (byte)0, false);
				else
					overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[1], false, (byte)1, (byte)0, (byte)0, false);

				gl.glPopMatrix();
           	} 

    		break;
    	case 7:
          	//use nOIPosX & nOIPosY to store center point and nOISpeedX and nOISpeedY to hold coefficients for X and Y movement
    		if(nOIPosX == null || nOIPosY == null)
    			break;
    		
    		overlayCurrAtlas.BindTex(gl, render);
           	
           	for(i = 0; i < overlayItemsNo; i++)
           	{
           		if(bUpdate)
           		{
	           		// Y speed is stored times 100; with the values set below, this equals dt times
	           		// -3 to -9.
	           		nOIPosY[i] += dt * nOISpeedY[i] / 100;
	           		nOIPosX[i] += dt * nOISpeedX[i];
           		}
           		
           		// X wraps around horizontally.
           		if(nOIPosX[i] < 0)
           			nOIPosX[i] += render.screenWidth * 100;
           		if(nOIPosX[i] >= render.screenWidth * 100)
           			nOIPosX[i] -= render.screenWidth * 100;
           		
           		if(nOIPosY[i] <= 0)
           		{
           			nOIPosY[i] = render.screenHeight * 100;
           			nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
           			nOISpeedY[i] = (-3 - randomizer.nextInt(7)) * 100;
           			nOISpeedX[i] = 4 - randomizer.nextInt(8);
           		}

				gl.glPushMatrix();
				gl.glTranslatef(nOIPosX[i] / 100, nOIPosY[i] / 100, 0);
				overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], false, (byte)1, (byte)0, (byte)0, false);
				gl.glPopMatrix();
           	} 

    		break;
    	}
	}

    public void GenerateNewOverlayBug(byte world)
    {
    	int m, rnd;

    	// Each free slot gets its own 50% chance per call, so several bugs can start at once.
    	for(int i=0; i < overlayItemsNo; i++){
    		if(overlayItemsActive[i])
    			continue;
    		if(randomizer.nextInt(100) < 50)
    		{
    			overlayItemsActive[i] = true;

    			if(world == 4)
    			{
    	           	// m is 0 and 3, the two path endpoints, each placed independently beyond one
    	           	// of four sides; the end point is never placed below the screen.
    	           	for(m=0;m<4;m+=3)
    	           	{
	        			rnd = randomizer.nextInt(100);
	        			if(rnd < 25) //left
	        			{
	        				// nextInt needs a positive bound, so screenWidth and screenHeight must
	        				// each be at least 3.
	        				nOIPosX[i*4+m] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+m] = randomizer.nextInt(render.screenHeight);
	        			}else if(rnd < 50) //right
	        			{
	        				nOIPosX[i*4+m] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+m] = randomizer.nextInt(render.screenHeight);
	        			}else if(rnd < 75) //outside, y < 0
	        			{
	        				nOIPosX[i*4+m] = randomizer.nextInt(render.screenWidth);
	        				nOIPosY[i*4+m] = -render.screenHeight/6 - randomizer.nextInt(render.screenHeight/3);
	        			}else{ //outside, y > screen height (y < 0 for the end point)
	        				if(m==3)
	        				{
		        				nOIPosX[i*4+m] = randomizer.nextInt(render.screenWidth);
		        				nOIPosY[i*4+m] = -render.screenHeight/6 - randomizer.nextInt(render.screenHeight/3);
	        				}else
	        				{
		        				nOIPosX[i*4+m] = randomizer.nextInt(render.screenWidth);
		        				nOIPosY[i*4+m] = render.screenHeight+render.screenHeight/6 + randomizer.nextInt(render.screenHeight/3);
	        				}
	        			}
    	           	}
    			}
           	
    			if(world == 3)
           		{
	        			rnd = randomizer.nextInt(100);
	        			// In world 3, endpoints come only from the left and right sides.
	        			if(rnd < 25) //left to right
	        			{
	        				nOIPosX[i*4+0] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+0] = randomizer.nextInt(render.screenHeight);
	        				nOIPosX[i*4+3] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+3] = randomizer.nextInt(render.screenHeight);
	        			}else if(rnd < 50) //right to left
	        			{
	        				nOIPosX[i*4+0] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+0] = randomizer.nextInt(render.screenHeight);
	        				nOIPosX[i*4+3] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+3] = randomizer.nextInt(render.screenHeight);
	        			}else if(rnd < 75) //left to left
	        			{
	        				nOIPosX[i*4+0] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+0] = randomizer.nextInt(render.screenHeight);
	        				nOIPosX[i*4+3] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+3] = randomizer.nextInt(render.screenHeight);
	        			}else{ //right to right
	        				nOIPosX[i*4+0] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+0] = randomizer.nextInt(render.screenHeight);
	        				nOIPosX[i*4+3] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+3] = randomizer.nextInt(render.screenHeight);
	        			}
           		}
    			
    			// The inner control points lie anywhere on screen.
    			for(m=1;m<3;m++){
    				nOIPosX[i*4+m] = randomizer.nextInt(render.screenWidth);
    				nOIPosY[i*4+m] = randomizer.nextInt(render.screenHeight);
    			}


    	           	// Converts all four points from whole pixels to hundredths, so each must have
    	           	// just been written in pixels.
    	           	for(m=0;m<4;m++)
    	           	{
    	           		nOIPosX[i*4+m] = nOIPosX[i*4+m] * 100;
    	           		nOIPosY[i*4+m] = nOIPosY[i*4+m] * 100;
    	           	}
        			overlayItemsTimer[i] = 0;
        			// Lifetime is 2000 to 4999 ms; it is also the time taken to travel the whole
        			// curve.
        			overlayItemsTimerFull[i] = 2000 + randomizer.nextInt(3000);

    		}
    	} //for
    }
    
    public void GenerateNewGardenOverlayObj()
    {
    	int m, rnd;
    	int randomnes = 75;
    	
    	//butterflies
    	for(int i=0; i < 2; i++)
    	{
    		// A free slot gets a 30% chance when the other butterfly is flying and 75% when
    		// neither is; an active slot is skipped.
    		if(!overlayItemsActive[i] && overlayItemsActive[1-i])
    			randomnes = 30;
    		else if(!overlayItemsActive[i] && !overlayItemsActive[1-i])
    			randomnes = 75;
			else 
    			continue;
    		
       		if(randomizer.nextInt(100) < randomnes)
       		{
       			overlayItemsActive[i] = true;
       			// m is 0 and 4, the two path endpoints, each placed beyond one of four sides.
       			for(m=0;m<5;m+=4){
        			rnd = randomizer.nextInt(100);
        			if(rnd < 25) //left
        			{
        				nOIPosX[i*5+m] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
        				nOIPosY[i*5+m] = randomizer.nextInt(render.screenHeight);
        			}else if(rnd < 50) //right
        			{
        				nOIPosX[i*5+m] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
        				nOIPosY[i*5+m] = randomizer.nextInt(render.screenHeight);
        			}else if(rnd < 75) //outside, y < 0
        			{
        				nOIPosX[i*5+m] = randomizer.nextInt(render.screenWidth);
        				nOIPosY[i*5+m] = -render.screenHeight/6 - randomizer.nextInt(render.screenHeight/3);
        			}else{ //outside, y > screen height
        				nOIPosX[i*5+m] = randomizer.nextInt(render.screenWidth);
        				nOIPosY[i*5+m] = render.screenHeight+render.screenHeight/6 + randomizer.nextInt(render.screenHeight/3);
        			}
       			}
      			
       			for(m=1;m<4;m++){
       				nOIPosX[i*5+m] = randomizer.nextInt(render.screenWidth);
       				nOIPosY[i*5+m] = randomizer.nextInt(render.screenHeight);
       			}

   				for(m=0;m<5;m++)
   				{
   					nOIPosX[i*5+m] = nOIPosX[i*5+m] * 100;
   					nOIPosY[i*5+m] = nOIPosY[i*5+m] * 100;
   				}
       			overlayItemsTimer[i] = 0;
       		}
    	}
    }

}
