package com.rennefen.joylandbounce;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame{
	//member variables
	GBounceRenderer render;

	public byte gameState;
	GLAtlas atlasMenu;
	int menuInfoPanelIdx;
	
	public Random randomizer=new Random();
	
	public int spawnNewItemTimer;
	public int overlayItemsTimerFull[];
	public int overlayItemsTimer[];
	public boolean overlayItemsActive[];
	byte overlayItemsNo;
	public int updateOIFrameTimer[];
	public int overlayItemCurrFrame[];
	public int nOIPosX[];
	public int nOIPosY[];
	public int nOISpeedX[];
	public int nOISpeedY[];
	int ovrOldx[];
	int ovrItemHeightP2;//auxiliary

	GLAtlas overlayCurrAtlas;
	int overlayAtlasIdx;
	int overlayItemsQuadIdx[];
	
	//level scores
	int levelsCount;
	int levelBestTimes[];
	int levelBestTimes_Quick[];
	String levelName[];
	glesFontText levelGLName[];
	public boolean bShowArcadeScores;			// score screen in arcade mode
	public boolean bResetScoresPosition;

	public float scoresStartPosX,scoresStartPosY;
	public int scoresWindowPosX,scoresWindowPosY;
	public int scoresWindowWidth,scoresWindowHeight;

	public byte gardenLeavesNumber;
	public boolean bPaused=false;
	
	public void DrawScores(GL10 gl)
	{
		float currY;
		int no=0;//row counter
		
		
		// draw info panel
		float pScale;
		// The panel is three quarters of the screen wide and keeps the atlas quad's aspect ratio,
		// so its height follows from the width scale.
		float pWidth=(render.screenWidth*3)/4;
		pScale=pWidth/(atlasMenu.GetWidth(menuInfoPanelIdx));
		float pHeight=pScale*atlasMenu.GetHeight(menuInfoPanelIdx);
		
		// The shared font's glyph size is changed for this screen and restored at the end, so
		// other text drawing is unaffected.
		float oldchdx=render.theFont.chdx;
		float oldchdy=render.theFont.chdy;
		render.theFont.chdx=render.screenWidth/20.0f;
		render.theFont.chdy=render.screenWidth/18.0f;
		
		float textYPaddingUp=(pHeight/20);
		float textYPaddingDown=(pHeight/10);
		scoresStartPosX=render.screenWidth/8+(pWidth/10);
		// The scroll offset is only recomputed on request, so a scrolled position carries over
		// between frames.
		if(bResetScoresPosition)
			scoresStartPosY=render.screenHeight/2-pHeight/2+textYPaddingUp;
		bResetScoresPosition=false;
		
		scoresWindowPosX=(int)scoresStartPosX;
		scoresWindowPosY=(int)(render.screenHeight/2-pHeight/2+textYPaddingUp);
		scoresWindowWidth=(int)(pWidth-2*pWidth/10);
		scoresWindowHeight=(int)(pHeight-textYPaddingUp-textYPaddingDown);
		// GL scissor y counts from the bottom edge, so the bottom padding is used here. The
		// window's lower edge from the bottom is screenHeight/2-pHeight/2+textYPaddingDown, which
		// is the same area as the top-origin window fields.
		gl.glScissor((int)(scoresStartPosX),(int)(render.screenHeight/2-pHeight/2+textYPaddingDown),scoresWindowWidth,scoresWindowHeight);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		
		no=0;
		for(int i=0;i<levelsCount;i++)
		{
			currY=scoresStartPosY+no*render.theFont.chdy;

			// A row is skipped only when it is wholly above or below the window. A row partly
			// inside is drawn and clipped by the scissor.
			if ((currY<scoresWindowPosY-render.theFont.chdy)||(currY>=scoresWindowPosY+scoresWindowHeight))
			{
				//don't show it
			} else
			{
				// Text objects are built on first display and kept for later frames.
				if(levelGLName[i]==null)
				{
					levelGLName[i]=render.theFont.CreateNewText(levelName[i].length()+2);
					levelGLName[i].Update(0,0, levelName[i],0);
				}
				gl.glPushMatrix();
				gl.glTranslatef(scoresWindowPosX, currY, 0);
				levelGLName[i].Draw(gl,render);
				
				gl.glPopMatrix();

				if (bShowArcadeScores)
				{
					// Times are in milliseconds and shown as seconds with tenths, for example
					// 12345 gives "12.3".
					render.theFont.Draw(gl, render, scoresWindowPosX+scoresWindowWidth, currY, levelBestTimes_Quick[i]/1000+"."+(levelBestTimes_Quick[i]%1000)/100, 1);
				} else {
					render.theFont.Draw(gl, render, scoresWindowPosX+scoresWindowWidth, currY, levelBestTimes[i]/1000+"."+(levelBestTimes[i]%1000)/100, 1);
				}
			}
			no++;
		}

		gl.glDisable(GL10.GL_SCISSOR_TEST);
		render.theFont.chdx=oldchdx;
		render.theFont.chdy=oldchdy;
	}
	
	public void PauseGame()
	{
		// Only state 5 can be paused.
		if (gameState==5) bPaused=true;
	}
	
	public void ResumeGame()
	{
		bPaused=false;
	}

	public void ResetOverlayObjects()
	{
		overlayItemsNo=0;
		overlayItemsTimerFull=null;
		overlayItemsTimer=null;
		nOIPosX=null;
		nOIPosY=null;
		nOISpeedX=null;
		nOISpeedY=null;
		updateOIFrameTimer=null;
		overlayItemsQuadIdx=null;
		overlayItemCurrFrame=null;
		ovrOldx=null;
		System.gc();
	}
	
	private void AllocOverlayItems(int no)
	{
		// The count is stored as a byte, so only values up to 127 keep their meaning.
		overlayItemsNo=(byte)no;
		overlayItemsTimer=null;
		overlayItemsTimer=new int[no];
		overlayItemsTimerFull=null;
		overlayItemsTimerFull=new int[no];
		overlayItemsActive=null;
		overlayItemsActive=new boolean[no];
		updateOIFrameTimer=null;
		updateOIFrameTimer=new int[no];
		overlayItemsQuadIdx=new int[no];
		overlayItemCurrFrame=new int[no];
		ovrOldx=new int[no];
	}
	
	public void InitOverlayObjects(byte planet)
	{
		ResetOverlayObjects();
		
		switch (planet)
		{
		
			case 0:
			case 1:
				//garden butterfly
				AllocOverlayItems(2);
				// The butterfly position arrays hold several slots per item, and
				// TranslateOverlayItems reads index i*5+j up to 8.
				nOIPosX=new int[gardenLeavesNumber+10];
				nOIPosY=new int[gardenLeavesNumber+10];
				overlayItemCurrFrame=new int[2];
				
				for(int i=0;i<2;i++)
					overlayItemsActive[i]=false;
				updateOIFrameTimer[0]=1;
				
				updateOIFrameTimer[1]=20;
				//get atlass
				overlayAtlasIdx=render.theItemLib.GetAtlasNamed("garden");
				if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
				{
					overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
					if (overlayCurrAtlas!=null)
					{
						overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("garden_butterfly_2_flight");
						overlayItemsQuadIdx[1]=overlayCurrAtlas.GetQuadIndex("garden_butterfly_3_flight");
					}
				}
				spawnNewItemTimer=0;
				
				break;
			
			case 3:
			case 4:
				AllocOverlayItems(3);
				if (planet==3)
				{
					overlayAtlasIdx=render.theItemLib.GetAtlasNamed("jungle");
					if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
					{
							overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
							if (overlayCurrAtlas!=null)
							{
								overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("jungle_bee");
							}
					}
				} else {
					overlayAtlasIdx=render.theItemLib.GetAtlasNamed("ruin");
					if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
					{
							overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
							if (overlayCurrAtlas!=null)
							{
								overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("ruin_firefly");
							}
					}					
				}
				for(int i=0;i<overlayItemsNo;i++)
				{
					// Gives a random initial frame delay from 5 to 29 ticks.
					updateOIFrameTimer[i]=randomizer.nextInt(25)+5;
					overlayItemsActive[i]=false;
				}
				// TranslateOverlayItems reads index i*4+j up to 10 for three items, which fits in
				// 12.
				nOIPosX=new int[12];
				nOIPosY=new int[12];

				spawnNewItemTimer=0;
				break;
			case 5:
				overlayItemsNo=6;
				nOIPosX=new int[overlayItemsNo];
				nOIPosY=new int[overlayItemsNo];
				nOISpeedX=new int[overlayItemsNo];
				nOISpeedY=new int[overlayItemsNo];
				overlayItemsQuadIdx=new int[overlayItemsNo];
				//get atlass
				overlayAtlasIdx=render.theItemLib.GetAtlasNamed("sea");
				if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
				{
					overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
					if (overlayCurrAtlas!=null)
					{
						overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("sea_bubble_medium");
						overlayItemsQuadIdx[1]=overlayCurrAtlas.GetQuadIndex("sea_bubble_small");
					}
				}
				for(int i=0;i<overlayItemsNo;i++)
				{
					// Items beyond the first two reuse the two loaded quads in turn.
					if (i>1) overlayItemsQuadIdx[i]=overlayItemsQuadIdx[i%2];
				
					// Positions are stored in hundredths of a pixel. A screen 480 wide gives x
					// from 0 to 47900.
					nOIPosX[i]=randomizer.nextInt(render.screenWidth)*100;
					nOIPosY[i]=randomizer.nextInt(render.screenHeight)*100;
					// Rise speed is 4 to 8, and the sideways drift is -1, 0 or 1.
					nOISpeedY[i]=randomizer.nextInt(5)+4;
					nOISpeedX[i]=1-randomizer.nextInt(3);
				}
				break;
			case 6:
				overlayItemsNo=20;
				nOIPosX=new int[overlayItemsNo];
				nOIPosY=new int[overlayItemsNo];
				nOISpeedX=new int[overlayItemsNo];
				nOISpeedY=new int[overlayItemsNo];
				overlayItemsQuadIdx=new int[overlayItemsNo];
				//get atlass
				overlayAtlasIdx=render.theItemLib.GetAtlasNamed("snow");
				if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
				{
					overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
					if (overlayCurrAtlas!=null)
					{
						overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("snow_flake");
						overlayItemsQuadIdx[1]=overlayCurrAtlas.GetQuadIndex("snow_flake2");
					}
				}
				for(int i=0;i<overlayItemsNo;i++)
				{
					if (i>1) overlayItemsQuadIdx[i]=overlayItemsQuadIdx[i%2];
				
					nOIPosX[i]=randomizer.nextInt(render.screenWidth)*100;
					nOIPosY[i]=randomizer.nextInt(render.screenHeight)*100;
					nOISpeedY[i]=randomizer.nextInt(5)+4;
					// Sideways drift is -1 to 2.
					nOISpeedX[i]=2-randomizer.nextInt(4);
				}
				break;
			case 7:
				overlayItemsNo=10;
				nOIPosX=new int[overlayItemsNo];
				nOIPosY=new int[overlayItemsNo];
				nOISpeedX=new int[overlayItemsNo];
				nOISpeedY=new int[overlayItemsNo];
				overlayItemsQuadIdx=new int[overlayItemsNo];
				//get atlass
				overlayAtlasIdx=render.theItemLib.GetAtlasNamed("hell");
				if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
				{
					overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
					if (overlayCurrAtlas!=null)
					{
						overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("hell_spark");
					}
				}
				for(int i=0;i<overlayItemsNo;i++)
				{
					if (i>0) overlayItemsQuadIdx[i]=overlayItemsQuadIdx[0];
				
					nOIPosX[i]=randomizer.nextInt(render.screenWidth)*100;
					nOIPosY[i]=randomizer.nextInt(render.screenHeight)*100;
					// Vertical speed is already scaled by 100, from -300 to -900.
					nOISpeedY[i]=(-3-randomizer.nextInt(7))*100;
					nOISpeedX[i]=4-randomizer.nextInt(8);
				}
				break;
			default:
				break;
		}
	}
	/**
	 * This shifts the overlay items against a view move of dx,dy pixels. Each factor of 100 turns
	 * pixels into the stored hundredths. Larger factors move an item faster than the view.
	 */
	public void TranslateOverlayItems(byte planet, int dx, int dy)
	{
		switch (planet)
		{
		
			case 0:
			case 1:
				//butterflies
				for(int i=0;i<2;i++)
				{
					if ((overlayItemsActive!=null)&&(overlayItemsActive[i]))
					{
						//translate the item's stored positions
						for(int j=1;j<4;j++)
						{
							// Only slots 1 to 3 of each item's group of five are shifted.
							nOIPosX[i*5+j]-=dx*100;
							nOIPosY[i*5+j]-=dy*100;
						}
					}
				}
				break;
		
			case 3:
			case 4:
				for(int i=0;i<overlayItemsNo;i++)
				{
					if ((overlayItemsActive!=null)&&(overlayItemsActive[i]))
					{
						//translate fireflies
						for(int j=1;j<3;j++)
						{
							nOIPosX[i*4+j]-=dx*100;
							nOIPosY[i*4+j]-=dy*100;
						}
					}
				}	
				break;
				
			case 5:
			{
				//bubbles
				ovrItemHeightP2=(int)overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0])/2;
				if ((nOIPosX!=null)) {
					for(int i=0;i<overlayItemsNo;i++)
					{
						nOIPosX[i]-=dx*100;
						nOIPosY[i]-=dy*100;
						// For example, with width 480 and margin 8, x below -800 gets 48800 added.
						if((nOIPosX[i]+ovrItemHeightP2*100)<0)//left to the right
							nOIPosX[i]+=(render.screenWidth+ovrItemHeightP2)*100;
						if((nOIPosX[i]-ovrItemHeightP2*100)>=(render.screenWidth*100))//right to the left
							nOIPosX[i]-=(render.screenWidth+ovrItemHeightP2)*100;
					}
				}
			}break;
			case 6:
			{
				//snow flakes
				ovrItemHeightP2=(int)overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0])/2;
				if ((nOIPosX!=null)) {
					for(int i=0;i<overlayItemsNo;i++)
					{
						// Flakes move at 1.5 times the view shift.
						nOIPosX[i]-=dx*150;
						nOIPosY[i]-=dy*150;
						if((nOIPosX[i]+ovrItemHeightP2*100)<0)//left to the right
							nOIPosX[i]+=(render.screenWidth+ovrItemHeightP2)*100;
						if((nOIPosX[i]-ovrItemHeightP2*100)>=(render.screenWidth*100))//right to the left
							nOIPosX[i]-=(render.screenWidth+ovrItemHeightP2)*100;
							
						if((nOIPosY[i]+ovrItemHeightP2*100)<0)//up to the down
							nOIPosY[i]+=(render.screenHeight+ovrItemHeightP2)*100;
						if((nOIPosY[i]-ovrItemHeightP2*100)>=(render.screenHeight*100))//down to the up
							nOIPosY[i]-=(render.screenHeight+ovrItemHeightP2)*100;
					}
				}
			}break;
			case 7:
			{
				//sparks
				if (nOIPosX!=null) {
					for(int i=0;i<overlayItemsNo;i++)
					{
						// Sparks wrap with no margin. Their shift is 2 times the view move
						// horizontally and 1.5 times vertically.
						nOIPosX[i]-=dx*200;
						nOIPosY[i]-=dy*150;
						
						if(nOIPosX[i]<0)//left to the right
							nOIPosX[i]+=render.screenWidth*100;
						if(nOIPosX[i]>=(render.screenWidth*100))//right to the left
							nOIPosX[i]-=render.screenWidth*100;
							
						if(nOIPosY[i]<0)//up to the down
							nOIPosY[i]+=render.screenHeight*100;
						if(nOIPosY[i]>=(render.screenHeight*100))//down to the up
							nOIPosY[i]-=render.screenHeight*100;
					}
				}
			}break;
			default:
				break;
		}
	}
	
}
