package com.rennefen.joylandbounce;

import android.media.MediaPlayer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame
{
	public gbounce parentActivity=null;

	public int dt;//delta time
	public boolean bPaused;
	
	public FloatBuffer mBKQuadVB;//vertex buffer
	public FloatBuffer mBKQuadTB;//texture coord buffer
	
	int levelsCount;//internal level count

	//scores window
	public float scoresStartPosY;
	public int scoresWindowPosX;
	public int scoresWindowPosY;
	public int scoresWindowWidth;
	public int scoresWindowHeight;
	public boolean bDragScores;

	//level data
	public byte currentLevel;
	boolean bSetMainMenu;
	
	public GBounceLevel level;

	int[] currentTileTex;
	int[] currentBKTex;
	
	String[] worldBackgroundTex;
	String[] worldTileTex;	
	
	GLAtlas atlasExtra;
	GLAtlas atlasMap2;
	
	GBounceGUI theGUI;
	
	//atlas gfx
	int collectStarIdx;
	
	int msgBubbleBigIdx;
	
	int extraPauseIdx;
	
	int mapMenuButtonIdx;

	
	long gameTimer;
	
	int cameraPosX;
	int cameraPosY;
	
	public float currSceneScale;

	int collectStarTimer;

	short orbitCenterX;
	short orbitCenterY;
	short orbitRadius;
	short orbitRefAngle;

	
	short absorbX;
	short absorbY;

	short STAR_COLLECT_TIME;

	byte nBurstStarCollectNo;
	int nBurstStarCollectTimer;
	
	public short collectedStarsNo;//stars already in hud
	public short orbitStarsNo;//stars rotating around the target (max 5)
	public short absorbedStarsNo;//max 5

    //special stars
	GItemInst[] specialStars;

	short[] specialStarPosX;//render positions in screen coordinates
	short[] specialStarPosY;
	byte[] specialStarState;
	
	short[] specialStarP1X;
	short[] specialStarP1Y;
	short[] specialStarP2X;
	short[] specialStarP2Y;
	
	short[] specialStarTimer;

	short[] orbitPX;
	short[] orbitPY;

	MediaPlayer mediaStarSound;
	
	public byte gameState;
	public byte menuState;	

	public byte MENUSTATE_MAIN;
	public byte MENUSTATE_SCORES;
	public byte MENUSTATE_MULTIPLAYER;

	
	public short ignoreTouchTimer;
	
	public byte soundOn;
	
	
	int showInGameMsgTimer;
	String szInGameMsg;

	
	public short PORTAL_CLOSING_TIME;
	public short nPortalClosingTimer;
	
	public short absorbeStarTimer;
	public short newOrbitStarTimer;//time count when new orbit stars appears if needed

	public short SPAWN_ORBIT_STAR_TIMER;
	
	public byte RESCUE_MOON_LEVEL_ID;
	
	public short nJumpToNextLevelTimer;
	
	GBounceRenderer render;
	GBounceBall theBall;
	
	
	public void LoadWorldTextures(GL10 gl,int wid,GBounceRenderer render)
	{
		// A negative world id leaves both textures at 0.
		if(wid>=0)
		{
			currentTileTex[0]=render.loadTexture(gl, worldTileTex[wid]);
			currentBKTex[0]=render.loadTexture(gl, worldBackgroundTex[wid]);
		}
		else
		{
			currentTileTex[0]=0;
			currentBKTex[0]=0;
		}
	}

	public void InitBackgroundQuadData(GBounceRenderer render)
	{
		mBKQuadVB=null;
		// 32 bytes hold four vertices of two 4-byte floats each.
		ByteBuffer vbb = ByteBuffer.allocateDirect(32);
        vbb.order(ByteOrder.nativeOrder());        
        mBKQuadVB = vbb.asFloatBuffer();
    		
		mBKQuadTB=null;
    	
        ByteBuffer tbb = ByteBuffer.allocateDirect(32);
        tbb.order(ByteOrder.nativeOrder());        
        mBKQuadTB = tbb.asFloatBuffer();           
                
        //working tile size in pixels
        float wdt=128.0f;
        float hgt=wdt;
        
        //tile count per screen resolution
        float xTilesNo=(float)render.screenWidth/wdt;
        float yTilesNo=(float)render.screenHeight/hgt;
        
        // Vertex order (0,0), (0,h), (w,0), (w,h) forms the two triangles of GL_TRIANGLE_STRIP.
        mBKQuadVB.put(0.0f);mBKQuadVB.put(0.0f);
        mBKQuadTB.put(0.0f);mBKQuadTB.put(0.0f);
        
        mBKQuadVB.put(0.0f);mBKQuadVB.put(render.screenHeight);
        mBKQuadTB.put(0.0f);mBKQuadTB.put(yTilesNo);
        
        mBKQuadVB.put(render.screenWidth);mBKQuadVB.put(0.0f);
        mBKQuadTB.put(xTilesNo);mBKQuadTB.put(0.0f);
        
        mBKQuadVB.put(render.screenWidth);mBKQuadVB.put(render.screenHeight);
        mBKQuadTB.put(xTilesNo);mBKQuadTB.put(yTilesNo);
        
        //reset pointer
        ((Buffer)mBKQuadVB).position(0);
        ((Buffer)mBKQuadTB).position(0);     
	}
	
	public void DrawTiledGeometry(GL10 gl, GBounceRenderer render)
	{
		if(mBKQuadVB!=null)
		{
			float wdt=128.0f;
		    float hgt=wdt;
		    
		    //camera position
	        gl.glMatrixMode(GL10.GL_TEXTURE);
	        gl.glPushMatrix();
	        gl.glLoadIdentity();
	    	        
	        // Camera pixels become tile units, so a camera at 256 scrolls the texture by two
	        // tiles.
	        gl.glTranslatef(cameraPosX/wdt, cameraPosY/hgt, 0.0f);
	        
	        gl.glMatrixMode(GL10.GL_MODELVIEW);
	            
	        //scene scale for zoom effect        
	        gl.glPushMatrix();
	        // Zoom is applied about the screen center.
	        gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0.0f);
	        gl.glScalef(currSceneScale, currSceneScale, 1.0f);
	        gl.glTranslatef(-render.screenWidth/2, -render.screenHeight/2, 0.0f);
	        
	        
	        //enable
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        
	        render.BindTex(gl,currentTileTex[0]);
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        
	        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mBKQuadTB);
	        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mBKQuadVB);
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	        
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        
	        gl.glPopMatrix();
	        
	      //restore camera position
	        gl.glMatrixMode(GL10.GL_TEXTURE);
	        gl.glPopMatrix();
	        gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}
		
	public void InitSpecialStars()
	{
		int i;
		
		specialStars=new GItemInst[5];
		
		specialStarState=new byte[5];

		specialStarPosX=new short[5];
		specialStarPosY=new short[5];

		specialStarP1X=new short[5];
		specialStarP1Y=new short[5];
		specialStarP2X=new short[5];
		specialStarP2Y=new short[5];
		specialStarTimer=new short[5];
		
		orbitPX=new short[5];
		orbitPY=new short[5];

		for(i=0;i<5;i++)
		{
			specialStars[i]=new GItemInst();
			specialStarState[i]=0;
		}
	}
	
	public void ResetSpecialStars()
	{
		int i;
		
		orbitStarsNo=0;		
		absorbedStarsNo=0;
		
		for(i=0;i<5;i++)
			specialStarState[i]=0;
	}
	
	public void DrawSpecialStars(GL10 gl)
	{
		int i;		
		
		gl.glPushMatrix();		
		
		for(i=0;i<5;i++)
		{
			if(specialStarState[i]==0)
				continue;
			
			// Every state but 4 draws from identity in screen coordinates, ignoring the scene
			// zoom. State 4 keeps the current modelview. The outer push/pop restores what these
			// identity loads overwrite.
			if(specialStarState[i]!=4)
				gl.glLoadIdentity();
			
			gl.glPushMatrix();
				
			gl.glTranslatef((float)specialStarPosX[i],(float)specialStarPosY[i], 0.0f);
			
			if(specialStarState[i]==3)
			{
				// Shrinks from full size toward a third as the timer runs down, then holds at 0.3.
				// With STAR_COLLECT_TIME 900 and the timer at 600, the scale is 0.667.
				if(specialStarTimer[i]>STAR_COLLECT_TIME/3)
					gl.glScalef((float)specialStarTimer[i]/STAR_COLLECT_TIME,(float)specialStarTimer[i]/STAR_COLLECT_TIME,0);
				else 	gl.glScalef(0.3f,0.3f,1.0f);
			}

			
			atlasExtra.DrawQuad(gl,collectStarIdx, true, (byte)7,(byte)0,(byte)0, false);
			
			gl.glPopMatrix();
		}
		
		gl.glPopMatrix();
	}

	public void UpdateSpecialStars()
	{
		int i;
		
		if(collectStarTimer>0)
		{
			collectStarTimer-=dt;
			if(collectStarTimer<=0)
				collectStarTimer=0;
		}
		
		for(i=0;i<5;i++)
		{
			switch(specialStarState[i])
			{
			case 1://collected star during game state
				specialStarTimer[i]-=dt;
				
				if(specialStarTimer[i]<0)
				{
					specialStarState[i]=0;
					specialStarTimer[i]=0;
				}
				else
				{
					// Timer counts down from STAR_COLLECT_TIME to 0, so the star starts at P1 and
					// ends at P2. With P1X=200, P2X=0 and the timer at half, X is 100. The product
					// is taken in int before dividing, then cut back to short.
					specialStarPosX[i]=(short) (specialStarP2X[i]+(specialStarP1X[i]-specialStarP2X[i])*specialStarTimer[i]/STAR_COLLECT_TIME);
					specialStarPosY[i]=(short) (specialStarP2Y[i]+(specialStarP1Y[i]-specialStarP2Y[i])*specialStarTimer[i]/STAR_COLLECT_TIME);					
				}
				break;
				
			case 2://collected star on orbit around target
				short j;
				
				// Every slot's P2 is refreshed with the orbit points each frame, not just slot i,
				// so stars in flight track the rotating orbit.
				for(j=0;j<5;j++)
				{
					specialStarP2X[j]=orbitPX[j];
					specialStarP2Y[j]=orbitPY[j];
				}

				specialStarTimer[i]-=dt;
				
				// Unlike state 1, reaching zero keeps the star in state 2, pinned to its orbit
				// point. It leaves only through NewAbsorbedStar.
				if(specialStarTimer[i]<0)
				{
					specialStarTimer[i]=0;
				}
				
				{
					specialStarPosX[i]=(short) (specialStarP2X[i]+(specialStarP1X[i]-specialStarP2X[i])*specialStarTimer[i]/STAR_COLLECT_TIME);
					specialStarPosY[i]=(short) (specialStarP2Y[i]+(specialStarP1Y[i]-specialStarP2Y[i])*specialStarTimer[i]/STAR_COLLECT_TIME);					
				}
				
				// Orbit points are in world coordinates, so the camera offset is removed to get
				// screen positions.
				specialStarPosX[i]-=cameraPosX;
				specialStarPosY[i]-=cameraPosY;
				
				break;
				
			case 3://absorbed new star on goal
				for(j=0;j<5;j++)
				{
					specialStarP2X[j]=orbitPX[j];
					specialStarP2Y[j]=orbitPY[j];
				}
				
				specialStarTimer[i]-=dt;
				
				if(specialStarTimer[i]<0)
				{
					absorbedStarsNo--;
					specialStarState[i]=0;
					specialStarTimer[i]=0;
					
					// Only the last absorbed star to finish starts the portal countdown.
					if(absorbedStarsNo==0)
						nPortalClosingTimer=PORTAL_CLOSING_TIME;
				}
				else
				{
					specialStarPosX[i]=(short) (absorbX+(specialStarP2X[i]-absorbX)*specialStarTimer[i]/STAR_COLLECT_TIME);
					specialStarPosY[i]=(short) (absorbY+(specialStarP2Y[i]-absorbY)*specialStarTimer[i]/STAR_COLLECT_TIME);
					
					specialStarPosX[i]-=cameraPosX;
					specialStarPosY[i]-=cameraPosY;
				}
				
				break;
				
			case 0:
				break;
			}
		}	
	}
	
	public void _CollectNewStar(int i,int x,int y,GItemInst colItem,GBounceLevel lvl)
	{
		collectedStarsNo++;
		
		collectStarTimer=200;
		
		specialStarState[i]=1;
		
		specialStarPosX[i]=(short) x;
		specialStarPosY[i]=(short) y;

		specialStarP1X[i]=(short) x;
		specialStarP1Y[i]=(short) y;
		specialStarP2X[i]=0;
		specialStarP2Y[i]=0;
		
		specialStarTimer[i]=STAR_COLLECT_TIME;
		
		nBurstStarCollectNo++;
		nBurstStarCollectTimer=0;
		
		// A negative checkpointID means the star counts toward no checkpoint.
		if(colItem.checkpointID>=0)
			lvl.checkpointItems[colItem.checkpointID]--;

		
		
		render.bMustUpdateOcclusion=true;
		
		if((soundOn>0)&&(mediaStarSound!=null))
		{
			// A stopped MediaPlayer must be prepared again before start can replay it. A failed
			// prepare is ignored here.
			if(mediaStarSound.isPlaying())
	    	{
	    		mediaStarSound.stop();
                try 
                {
                    mediaStarSound.prepare();// Could be heavy
                } 
                catch (Exception ex)
                {
                }                      
	    	}
			
			mediaStarSound.start();
		}
		
		UpdateCollectedStarsNo();	
	}
	
	public void CollectNewStar(int x,int y,GItemInst colItem,GBounceLevel lvl)
	{
		int i;
		int bestIndex=0;
		
		// The fallback slot is the one with the smallest timer, nearest to finishing. Ties keep
		// the lowest index.
		for(i=0;i<5;i++)
		{
			if(specialStarTimer[i]<specialStarTimer[bestIndex])
				bestIndex=i;
		}
		
		// A free slot (state 0) is always preferred over taking over the fallback.
		for(i=0;i<5;i++)
		{
			if(specialStarState[i]==0)
			{
		          _CollectNewStar(i,x,y,colItem,lvl);
		          return;
			}
		}
		
		_CollectNewStar(bestIndex,x,y,colItem,lvl);		
	}
	
	public void UpdateOrbitAndAbsorbe()
	{
		if(newOrbitStarTimer>0)
		{
			newOrbitStarTimer-=dt;
			// Orbit stars spawn one per SPAWN_ORBIT_STAR_TIMER until five are up. Absorbing then
			// starts after 1500 ms.
			if(newOrbitStarTimer<=0)
			{
				NewOrbitStar();
				if(orbitStarsNo<5)
					newOrbitStarTimer=SPAWN_ORBIT_STAR_TIMER;
				else 
				{
					absorbeStarTimer=1500;
					theBall.absorbeScaleBallTimer=(short)(PORTAL_CLOSING_TIME*3/2);
				}
			}
		}
		
		if(absorbeStarTimer>0)
		{
			absorbeStarTimer-=dt;
			if(absorbeStarTimer<=0)
			{
				NewAbsorbedStar(level.targetX,level.targetY);
				
				if((currentLevel!=RESCUE_MOON_LEVEL_ID)&&(orbitStarsNo==4))
				{
				}
					
				// Stars are absorbed every 500 ms until the orbit is empty.
				if(orbitStarsNo==0)
				{
					newOrbitStarTimer=0;
				}
				else absorbeStarTimer=500;
			}
		}
		
		if(nPortalClosingTimer>0)
		{
			nPortalClosingTimer-=dt;
			if(nPortalClosingTimer<=0)
			{
				// Setting -1 stops the greater-than-zero check from firing again. The level jump
				// follows after 3100 ms, just after the 3000 ms message.
				nPortalClosingTimer=-1;
				nJumpToNextLevelTimer=3100;
				
				StopGameSound();
				
				render.gameMsgText.UpdateWrapText(render.screenWidth/2.0f,render.screenHeight/2.0f,szInGameMsg,8,(int)atlasExtra.GetWidth(msgBubbleBigIdx),24);
				showInGameMsgTimer=3000;			
			}
		}
	}
	
	public void UpdateOrbitPoints(GBounceLevel lvl)
	{
		int i;
		float a;
	
		orbitCenterX=(short)lvl.targetX;
		orbitCenterY=(short)lvl.targetY;
		orbitRadius=(short)(lvl.targetRadius*2);
		// The angle is kept in eighths of a degree, advancing one unit per ms of dt. It wraps at
		// 2880, which keeps it inside a short.
		orbitRefAngle+=dt;
		
		if(orbitRefAngle>8*360)
			orbitRefAngle-=8*360;
		
		for(i=0;i<5;i++)
		{
			// The five stars are spaced 72 degrees apart. At orbitRefAngle 720, star 0 sits at 90
			// degrees, a full radius right of the center.
			a=(float) (((orbitRefAngle/8)+72*i)*3.141592653589793238/180);
			orbitPX[i]=(short) ((int)orbitCenterX+orbitRadius*Math.sin(a));
			orbitPY[i]=(short) ((int)orbitCenterY+orbitRadius*Math.cos(a));
		}
	}
	
	public void NewOrbitStar()
	{
		int i;

		// Searches from the top slot for any star not already orbiting. A star still flying to the
		// HUD is taken over.
		for(i=5-1;i>=0;i--)
		{
			if(specialStarState[i]!=2)
			{
				orbitStarsNo++;
				
				specialStarState[i]=2;//move it to orbit position
				
				// In state 6 the star keeps its existing start point. Otherwise it flies in from
				// the camera position.
				if(gameState!=6)
				{
					specialStarP1X[i]=(short) cameraPosX;
					specialStarP1Y[i]=(short) cameraPosY;
				}

				specialStarPosX[i]=specialStarP1X[i];
				specialStarPosY[i]=specialStarP1Y[i];
				specialStarP2X[i]=orbitPX[i];
				specialStarP2Y[i]=orbitPY[i];
				specialStarTimer[i]=STAR_COLLECT_TIME;

				return;
			}
		}
	}
	
	public void NewAbsorbedStar(int absx,int absy)
	{
		int i;

		// The highest-index orbiting star is absorbed first.
		for(i=5-1;i>=0;i--)
		{
			if(specialStarState[i]==2)
			{
		          orbitStarsNo--;
		          absorbedStarsNo++;
		          
		          specialStarState[i]=3;//move it to absorbed star
		          
		          absorbX=(short) absx;
		          absorbY=(short) absy;

		          specialStarTimer[i]=STAR_COLLECT_TIME;
		          
		          return;
			}
		}
	}	
	
	public void PointerPress(GLPoint pt)
	{
		if(ignoreTouchTimer>0)
			return;
		
		if(this.gameState==1 || this.gameState==11)
		{		
			this.theGUI.Press(pt,this.gameTimer,this);
		}
		
		if(this.gameState==1)//main menu
		{
			if(this.menuState==this.MENUSTATE_SCORES)//scores window
			{
				if( (pt.x>=scoresWindowPosX) && (pt.x<=scoresWindowPosX+scoresWindowWidth) && (pt.y>=scoresWindowPosY) && (pt.y<=scoresWindowPosY+scoresWindowHeight))
					bDragScores=true;
			}	
		}
		
		if(this.gameState==5)//in game 
		{
			if(bPaused)
			{
				theGUI.Press(pt,this.gameTimer,this);//gui
			}
			
			if(bPaused==false&&theBall.bHasReachedTarget==false)//pause button
			{
				if((pt.x>=render.screenWidth-atlasExtra.GetWidth(extraPauseIdx))&&(pt.x<=render.screenWidth)&&(pt.y<=atlasExtra.GetHeight(extraPauseIdx)))
				{
					this.PauseGame();
					
					this.theGUI.currentSet=2;
					this.theGUI.ResetButtons();
		    		this.theGUI.UpdateInGameGUI(render);
				}							
			}			
		}
		
		if(this.gameState==11)//map menu button
		{
			if(bPaused==false)
			{
				// Only the right half of the map menu button's width is hit-tested.
				if((pt.x>=render.screenWidth-atlasMap2.GetWidth(mapMenuButtonIdx)/2)&&(pt.x<=render.screenWidth)&&(pt.y<=atlasMap2.GetHeight(mapMenuButtonIdx)))
				{
					this.menuState=MENUSTATE_MAIN;
					
					this.theGUI.currentSet=0;
					this.theGUI.ResetButtons();
					
					// Touches are ignored for 500 ms after leaving to the main menu.
					this.ignoreTouchTimer=500;
					this.bSetMainMenu=true;
				}									
			}
		}
	}
	
	public void PointerDrag(GLPoint pt,GLPoint ptDelta)
	{
		if(ignoreTouchTimer>0)
			return;
		
		if(this.gameState==1 || this.gameState==11)//gui			
			theGUI.Drag(pt);
			
		if((bDragScores)&&(this.gameState==1)&&(this.menuState==this.MENUSTATE_SCORES))//scores scroll			
		{
			// Each level takes one text row of a 18th of the screen width. At 720 px wide that is
			// 40 px, so 30 levels make a 1200 px list.
			float sizeText=render.screenWidth/18.0f;
		
			scoresStartPosY-=ptDelta.y;
			
			// The list top never moves below the window top, and its bottom never rises above the
			// window bottom.
			if(scoresStartPosY>scoresWindowPosY)
				scoresStartPosY=scoresWindowPosY;
			
			if(scoresStartPosY<scoresWindowPosY-(levelsCount*sizeText)+scoresWindowHeight)
				scoresStartPosY=scoresWindowPosY-(levelsCount*sizeText)+scoresWindowHeight;
		}
		
		if(bPaused==false && this.gameState==5)//game state			
		{
			if(theBall.bUseSensor==false && theBall.bHasReachedTarget==false)
			{
				int xmod=(int) Math.abs(ptDelta.x);
				int ymod=(int) Math.abs(ptDelta.y);
				
				// Drags shorter than a twentieth of the screen are ignored. Past that, len is
				// above zero, so the division is defined.
				if(xmod>render.screenWidth/20||ymod>render.screenHeight/20)
				{
					float len=(float) Math.sqrt(xmod*xmod+ymod*ymod);
					//direction uses the full length, force is capped
					float force=len;
					if(force>1.7f)
						force=1.7f;
					
					// The impulse points opposite the drag.
					theBall.ApplyImpulse((float)-ptDelta.x/len,(float)-ptDelta.y/len,force);
				}
			}
		}

		if((bPaused==true)&&(gameState==5))			
			theGUI.Drag(pt);

	}	
	
	public void EnterToSkillerMenu()
	{
		parentActivity.GetUserCoins();
		
		this.menuState=this.MENUSTATE_MULTIPLAYER;
		
		this.theGUI.currentSet=7;
		this.theGUI.ResetButtons();
	}
}
