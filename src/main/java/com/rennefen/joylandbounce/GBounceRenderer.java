/*
 * Runs an OpenGL ES 1.x game through GLSurfaceView's render callbacks. onSurfaceCreated sets fixed
 * blend and texture state and arms the splash screen, and onSurfaceChanged records the screen size
 * and derives scale, layout and camera values from it. onDrawFrame is a per-frame state machine:
 * it shows the splash, sets bInitGameData so a later frame loads lists, textures and fonts, and
 * once bGameLoaded is set it hands each frame to the game object and draws the layers for the
 * current game state. The renderer, game and level objects share state through public fields
 * linked in the constructor. Touch and back-key handlers forward input to the game, mostly only
 * after loading has finished.
 */
package com.rennefen.joylandbounce;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Texture binds made through BindTex are tracked in currTex, so any direct glBindTexture elsewhere
 * must also reset currTex or later binds may be skipped.
 */
public class GBounceRenderer implements GLSurfaceView.Renderer {
	
	public  Context mContext;
	public  GBounceLevel theLevel;
	public  GBounceGame theGame;
	public  GBounceItemLib theItemLib;	
	
	public GLAtlas atlasTest;
			
	public glesFont theFont;
	public glesFontText fpsText;	
	public glesFontText infoText;
	public glesFontText starsLeftBehindMsg;
	public glesFontText starsCollectedText;
	public glesFontText levelEndMsg;
	public glesFontText chaosKeysFoundText;
	public glesFontText chaosKeysNotFoundText;
	public glesFontText happyEndText;
	public glesFontText titleText;
	public glesFontText mapSelectedLevelText;
	public glesFontText tutMsgControlLift;
	public glesFontText tutMsgControlSwipe;
	public glesFontText tutMsgControlTilt;
	public glesFontText tutMsgControlOptions;
	
	public glesFontText tutMsgStars;
	
	//Background texts
	public glesFontText introMissionText;
	
	//Game Messages
	public glesFontText gameMsgText;
	public glesFontText msgNewGame;
	public glesFontText gamePausedText;
	
	/**
	 * Set at the start of every onDrawFrame so that FreeResourcesOnPause, which runs outside the
	 * frame callback, has a GL handle to delete with.
	 */
	public GL10 lastGL=null;
	public int msgNo=0;
	/**
	 * counter1 and counter2 are zeroed and then counted up in DrawItems, once for each atlas drawn
	 * in its first and second pass.
	 */
	public int counter1=0,counter2=0,tricounter=0;
	//Textures for screen quads
	public int loadingTex=0;
	/**
	 * Texture ids returned by loadTexture; 0 means not loaded in the current context.
	 */
	public int quadTex=0;
	public int titleTex=0;
	
	//Level loaded flag
	public boolean bGameLoaded=false;
	/**
	 * Set once initData has finished, and required before the splash may end or a paused game may
	 * be resumed.
	 */
	public boolean bGameInitialised=false;		
	/**
	 * Request flag: the next drawn frame calls initData and clears it.
	 */
	public boolean bInitGameData=false;
	
	//Splash texture and timer
	public boolean bLoadAndDrawSplash1=false;
	public boolean bLoadAndDrawSplash2=false;
	public int[] splash1Tex=new int[1];
	public int[] splash2Tex=new int[1];
	/**
	 * Counted down by theGame.dt on each splash frame and clamped at 0.
	 */
	public int splash1Timer=1000;
	public int splash2Timer=1000;
	
	public char[] chArr=new char[256];
	public String szUtility="";
	
	//Store current texture
	public boolean bClampTexture=false;
	public int currTex=0;
	/**
	 * Counts only the glBindTexture calls that BindTex actually issues; reset at the start of each
	 * drawn frame.
	 */
	public int bindTexCounter=0;
    
	//Occlusion status
	public boolean bMustUpdateOcclusion=false;
	
	//Occlusion border in pixels
	public int occlusionBorder=0;
	
	//Screen size
	public int screenWidth=0;
	public int screenHeight=0;

	//Drawing screen quad in loading state
	public boolean bDrawLoading=false;

	//Time to update occlusion in milliseconds
	public long lastOccTime=0;

	// Define the vertexes of the quads
	public FloatBuffer fQuadVertexBuffer;
	/**
	 * Filled once by InitDrawQuad with a unit square and its matching texture coordinates;
	 * DrawQuad scales that square to any rectangle.
	 */
	public FloatBuffer fQuadTexCoordBuffer;
	/**
	 * Width divided by height, used as the horizontal half-extent of the frustum in reset3dCamera.
	 */
	public float screenRatio=1.0f;
	
	//Scale relative to a 320 pixels wide screen in portrait mode
	public float globalScale=1.0f;
	
	//Single texture loading array
	public int[] currLoadTextures=new int[1];
	
	/**
	 * No GL work happens here; textures and buffers are created from the render callbacks, which
	 * receive the GL handle.
	 */
	public GBounceRenderer(Context context)
	{
		mContext=context;		
		theFont=null;
		theFont=new glesFont();
		theGame=new GBounceGame();
		theLevel=new GBounceLevel();
		theItemLib=new GBounceItemLib();

		// Game and level hold references to each other and to this renderer, so all three share
		// one set of state.
		theLevel.game=theGame;
		theGame.mContext=mContext;
		theGame.level=theLevel;		
		theGame.render=this;
	}
	
  /**
   * Called whenever a new GL context is created, so every texture id held from an earlier context
   * is treated as gone and the load sequence starts again.
   */
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	  Log.i("gbounce", " === START ===========================");  
   gl.glDisable(GL10.GL_DITHER);
   
   gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
     GL10.GL_FASTEST);
     
   gl.glEnable(GL10.GL_BLEND);
   // Standard alpha blending; depth testing is disabled below, so layers stack in the order they
   // are drawn.
   gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
   gl.glClearColor(0, 0, 0, 1f);

   gl.glShadeModel(GL10.GL_FLAT); // Flat color shading
   gl.glDisable(GL10.GL_DEPTH_TEST);
   
   gl.glEnable(GL10.GL_TEXTURE_2D);
	   
	   //Initialize drawing of a quad
	   InitDrawQuad();
	   
	   //Reset Game States
	   ResetGameStatesOnPause();
	   
	   //Draw Splash
	   bLoadAndDrawSplash2=true;
				
    }

  /**
   * Every size-dependent value is derived here; the splash and init paths in onDrawFrame wait for
   * screenWidth>0, so they never run before this callback.
   */
  public void onSurfaceChanged(GL10 gl, int w, int h) {
	  
	    screenWidth=w;
		screenHeight=h;
		screenRatio=(float)w/(float)h;
		
	    gl.glViewport(0, 0, w, h);
	    
	    // Portrait layout leaves the top third free for buttons, for example h=800 gives
	    // startY=266 and a step of (800-266)/7 ≈ 76.3.
	    if (screenWidth<screenHeight)
		{
			theGame.theGUI.buttonsStartY=screenHeight/3;
			theGame.theGUI.buttonsStepY=(screenHeight-theGame.theGUI.buttonsStartY)/7f;
		}
	    
	    //Set camera position on center of screen
		theGame.cameraPosX=(int)(theGame.theBall.posX-screenWidth/2);
		theGame.cameraPosY=(int)(theGame.theBall.posY-screenHeight/2);
		
		if (screenWidth<screenHeight) globalScale=screenWidth/320f;
		
		theGame.InitBackgroundQuadData(this);
		
		//Position dependant messages
		if (starsLeftBehindMsg!=null) starsLeftBehindMsg.UpdateWrapText(screenWidth/2.0f, screenHeight/2.0f, "Stars left \n behind !", 24, (screenWidth*2)/3,24);
	  
  }
  

  /**
   * In onDrawFrame this projection is set and then replaced by reset2dView in the same frame.
   */
  public void reset3dCamera(GL10 gl)
	{
		gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glLoadIdentity();
	    gl.glFrustumf(-screenRatio, screenRatio, -1, 1, 1, 100);
	    
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	    
	}

	/**
	 * Builds a pixel projection with the origin at the top left and y pointing down. Scale is
	 * applied first, then translate: for w=480, x=0 maps to -1, x=240 to 0 and x=480 to 1, while
	 * y=0 maps to +1 and y=h to -1.
	 */
	public void reset2dView(GL10 gl)
	{
		//Change to 2d orhtogonal camera view
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
	    gl.glTranslatef(-1.0f,1.0f,0f);
		gl.glScalef(2.0f/screenWidth, -2.0f/screenHeight, 1.0f);
	    
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
	}

	/**
	 * Skips redundant binds by comparing with the cached currTex; this only holds while every bind
	 * either goes through here or resets currTex.
	 */
	public void BindTex(GL10 gl, int tex)
	{
		if (currTex!=tex)
		{
			bindTexCounter++;
			gl.glBindTexture(GL10.GL_TEXTURE_2D,tex);
			currTex=tex;
		}
	}
  
  /**
   * Loads a drawable resource as a 16-bit texture and returns its new GL id. The name's extension
   * is dropped and the rest lowercased, so "Font.png" looks up drawable "font" in package
   * theGame.szPackage.
   */
  public int loadTexture(GL10 gl,String szTexName)
  {		
		//Create texture
		
		gl.glGenTextures(1,currLoadTextures, 0);
		
		// GL hands out the ids of deleted textures again, so currTex may already hold the new id
		// while another texture is bound: it is reset first. Binding through BindTex keeps
		// currTex in step with the new texture.
		currTex=0;
		BindTex(gl,currLoadTextures[0]);
		
		// The default minification filter expects mipmaps, which are never generated here, so
		// LINEAR is needed for the texture to sample at all.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		if (bClampTexture){
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		} else
		{
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		}
		// MODULATE multiplies texels by the current glColor; this is how glColor4f(0,0,0,a) turns
		// quadTex into the black fade and letterbox bars.
		gl.glTexEnvf(GL10. GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10. GL_MODULATE);
		
		String szfile;
		
		if (szTexName.indexOf('.')>-1) szfile=szTexName.substring(0, szTexName.indexOf('.'));
		else szfile=szTexName;
		
		Log.i("gbounce","load texture: "+szfile);		
		Bitmap bitmap = UnscaledBitmapLoader.loadFromResource(mContext.getResources(), mContext.getResources().getIdentifier(szfile.toLowerCase(), "drawable", //
					this.theGame.szPackage), null);
				
		// Converted to ARGB_4444 before upload, which halves the texture memory of a 32-bit bitmap
		// but keeps only 4 bits per channel.
		Bitmap newBMP=bitmap.copy(Bitmap.Config.ARGB_4444, false);		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,newBMP,0);
		// texImage2D has already copied the pixels into GL, so both bitmaps can be recycled right
		// away.
		newBMP.recycle();
		bitmap.recycle();
		
		if (currLoadTextures[0]>0) Log.i("gbounce","texture loaded (ID="+currLoadTextures[0]+")");
		else Log.i("gbounce","ERROR texture loading");
		return(currLoadTextures[0]);
  }
  
  /**
   * Runs once per GL context from onDrawFrame while the splash is shown. It reads the world,
   * level, time, atlas and item lists in that order and then restores the saved session. Next it
   * switches the game to the main menu through CheckStateChanges and loads the textures and fonts
   * last.
   */
  public void initData(GL10 gl){
	 
	    theItemLib.mContext=mContext;
	    theItemLib.render=this;
	    theGame.ReadWorldList(mContext, "worlds");
	    theGame.ReadLevelsList(mContext,"levels" );    
		theGame.ReadLevelsDefaultTimes(mContext,"default_times");
		theItemLib.LoadAtlasList(mContext, "atlas_list");
		theItemLib.LoadItemsLib(mContext, "item_library");
		theGame.parentActivity.LoadGameSession();
		
		theGame.currentLevel=0;
		// Read after LoadGameSession, so it takes the highestLevel value from that session load.
		theGame.scoresLevelsCount=theGame.highestLevel;
		
		// bSetMainMenu together with bDrawLoading tells CheckStateChanges to enter the menu with
		// the loading screen showing.
		theGame.bSetMainMenu=true;
		bDrawLoading=true;
		theGame.CheckStateChanges(gl, theLevel, this);
				    
		theGame.InitGeneralSounds();
		
		//Check if VBO is available in device
		
		String ext = ((GL11) gl).glGetString(GL11.GL_EXTENSIONS);
		
		 // Only the extension string is probed here; the assignment below sets the final value.
		 if( ext.indexOf( "GL_OES_vertex_buffer_object" )>=0 || ext.indexOf( "GL_ANDROID_vertex_buffer_object" )>=0)
		 {
			 theGame.bUseVBO=true;		 
		 } else
		 {
			 theGame.bUseVBO=false;			 
		 }		
		 //VBO is always disabled
		 theGame.bUseVBO=false;		
		
		 InitBasicTexturesAndFonts(gl);
		 
		 //Set delay for touch input
		 theGame.ignoreTouchTimer=500;		 		
  }
  
  /**
   * Loads the loading, quad, title and font textures, then builds the fixed text objects. Every
   * text laid out with screenWidth or screenHeight relies on onSurfaceChanged having run first,
   * which the screenWidth>0 check before init makes sure of.
   */
  public void InitBasicTexturesAndFonts(GL10 gl)
	{	
	  	loadingTex=loadTexture(gl, "loading_logo");
	  	
		quadTex=loadTexture(gl, "quad");
		titleTex=loadTexture(gl, "title");
		int tex;
	  	// Init font in game engine
		tex=loadTexture(gl, "font");
		theFont.SetTexture(tex);
		theFont.GetWidthInfo(mContext, "font", theGame.szPackage);
		
		titleText=null;
		titleText=theFont.CreateNewText(32);
		titleText.Update(0,0,"Joyland Bounce",0);
		
		fpsText=null;
		fpsText=theFont.CreateNewText(32);
		fpsText.Update(0,30,"FPS: ",0);
		
		infoText=null;
		infoText=theFont.CreateNewText(32);
		infoText.Update(0,60,"..",0);
		
		
		
		starsLeftBehindMsg=null;
		starsLeftBehindMsg=theFont.CreateNewText(32);
		starsLeftBehindMsg.UpdateWrapText(screenWidth/2.0f, screenHeight/2.0f, "Stars left \n behind !", 24, (screenWidth*2)/3,24);
		
		levelEndMsg=null;
		levelEndMsg=theFont.CreateNewText(64);
		levelEndMsg.Update(0,0,"level completed",24);
		
		starsCollectedText=null;
		starsCollectedText=theFont.CreateNewText(16);
		starsCollectedText.Update(0,0,"0/0",0);
		
		mapSelectedLevelText=null;
		mapSelectedLevelText=theFont.CreateNewText(64);
		
		// Assumes a 141-pixel-wide button scaled to 1/2.5 of the screen width: w=480 gives 1.36
		// and a button height of about 59.9, so the caption sits at y≈119.8.
		float butXscale=(screenWidth/2.5f)/141f;
		float buttonHeight=44.0f*butXscale;
		
		mapSelectedLevelText.Update(screenWidth/2f,2f*buttonHeight,"SELECT LEVEL",8);
		
		//Init temporary texts for gui
		float fx=theFont.chdx;
		float fy=theFont.chdy;
		
		//GUI size of texts
        theFont.chdx=26;
        theFont.chdy=26;
        
        tutMsgControlLift=null; 	
        tutMsgControlLift=theFont.CreateNewText(64);
        tutMsgControlLift.UpdateWrapText(0, 0, "TAP AND HOLD \n TO LIFT", 24, 300, 24);
		
        tutMsgControlSwipe=null; 	
        tutMsgControlSwipe=theFont.CreateNewText(64);
		tutMsgControlSwipe.UpdateWrapText(0, -5, "SWIPE TO MOVE \n THE BALL AROUND", 24,300, 24);
        
		tutMsgControlTilt=null; 	
		tutMsgControlTilt=theFont.CreateNewText(64);
		tutMsgControlTilt.UpdateWrapText(0, -5, "TILT THE DEVICE \n TO MOVE THE BALL", 24,300, 24);
        
        tutMsgControlOptions=null; 	
        tutMsgControlOptions=theFont.CreateNewText(64);
        tutMsgControlOptions.UpdateWrapText(0, 0, "GO TO OPTIONS \n FOR OTHER CONTROL MODES", 24,300, 24);
		
        msgNewGame=null; 	
        msgNewGame=theFont.CreateNewText(64);
        msgNewGame.UpdateWrapText(0, 0, "THIS WILL RESET YOUR PROGRESS. \n\n ARE YOU SURE?", 24,300, 24);
        
        //GUI size of texts
        theFont.chdx=23;
        theFont.chdy=23;
        
        tutMsgStars=null; 	
        tutMsgStars=theFont.CreateNewText(64);
        tutMsgStars.UpdateWrapText(0, -5, "COLLECT ALL \n THE STARS TO REACH \n THE NEXT LEVEL", 24,310, 24);
		
    	theFont.chdx=fx;
    	theFont.chdy=fy;
		
        gameMsgText=null; 	
        gameMsgText=theFont.CreateNewText(128);
        
        //Validate GUI is initialised
        if (theGame.theGUI.ctrls[0]==null) theGame.theGUI.InitGUI(this);
        theGame.InitMenuGLText();
	} 
  
  //Reset game state flags when the surface is recreated
	public void ResetGameStatesOnPause()
	{
		// Only flags and ids are reset here; no GL object is deleted, so the splash and init
		// sequence in onDrawFrame starts again from the top.
		bGameLoaded=false;
		bGameInitialised=false;		
		bInitGameData=false;
		bLoadAndDrawSplash1=false;
		bLoadAndDrawSplash2=false;
		splash1Timer=1000;
		splash2Timer=1000;
		splash1Tex[0]=0;
		splash2Tex[0]=0;
		theGame.nJumpToNextLevelTimer=0;
	}
	
	/**
	 * Only does anything once a frame has been drawn, since lastGL is the only GL handle kept.
	 * Textures are deleted and their ids zeroed so that later loads create fresh ones.
	 */
	public void FreeResourcesOnPause()
	{
		if (lastGL!=null)
		{
			// Slots 0 to 4 hold the loading, font, tile, background and splash textures; slots
			// left at 0 are ignored by glDeleteTextures.
			int[] tex=new int[5];
			
			//Clear texture variables
			tex[2]=theGame.currentTileTex[0];
			tex[3]=theGame.currentBKTex[0];
			tex[4]=splash2Tex[0];
			// Zeroing the game's ids makes the next level load create new textures instead of
			// binding deleted ones.
			theGame.currentTileTex[0]=0;
			theGame.currentBKTex[0]=0;
			
			splash1Tex[0]=0;
			splash2Tex[0]=0;
			
			//Reset atlas arrays and clear atlases
			for (int i=0;i<theItemLib.atlasCount;i++)
			{
				if (theItemLib.atlasses[i]!=null)
				{
					// Instance arrays are reset before each atlas is cleared with the same GL
					// handle.
					if (theItemLib.atlasses[i].pAtlas!=null) theItemLib.atlasses[i].pAtlas.ResetItemInstArrays();
					theItemLib.atlasses[i].Clear(lastGL);
				}
			}
			
			if (theGame.atlasMenu!=null) theGame.atlasMenu.Clear(lastGL);
			
			if (loadingTex>0) tex[0]=loadingTex;
			//Loading texture
			loadingTex=0;
			//Font texture
			if (theFont.fontTex>0) tex[1]=theFont.fontTex;
			theFont.fontTex=0;
			lastGL.glDeleteTextures(5, tex, 0);
			theLevel.FreeVBOBuffers(lastGL);
			theGame.StopGameSound();
			theGame.FreeGeneralSounds();
			
			// Asks the VM to reclaim the freed bitmaps, buffers and sounds right away.
			System.gc();
		}
	}

  /*
   * Per-frame update and rendering.
   */
  public void onDrawFrame(GL10 gl) {
	  
	// Stored before any other step, so FreeResourcesOnPause can still act if a later step in this
	// frame fails.
	lastGL=gl;
  	
	//Update timer
    theGame.UpdateTimer();	  
	 
 	// When bDontDraw is set, only the game timer advances and nothing is drawn.
 	if (!theGame.bDontDraw)
  {
	 
	//Reset bind textures counter
 	bindTexCounter=0;

 	//Initialise game data including atlases, level data, etc...
	if (bInitGameData)
		{
		// Cleared before initData runs, so the load is never repeated even if it takes many
		// frames' worth of time.
		bInitGameData=false;
		initData(gl);		
		bGameInitialised=true;		
		}
	
	//Load and draw splash
	if (bLoadAndDrawSplash1 && screenWidth>0)
	{
		// The first splash only hands over to the second one, with its timer set to 0.
		splash1Timer=0;
		bLoadAndDrawSplash1=false;
		bLoadAndDrawSplash2=true;
	}
	if (bLoadAndDrawSplash2 && screenWidth>0)
	{
		// Loaded lazily on the first splash frame and reused until the splash ends.
		if (splash2Tex[0]==0) splash2Tex[0]=loadTexture(gl, "splash_gbounce");
		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		//Enter default modelview
		gl.glMatrixMode(GL10.GL_MODELVIEW); 
		gl.glLoadIdentity(); 
		
		reset2dView(gl);

		//Splash quad
		gl.glPushMatrix(); 
		// Centers the 512×512 splash: on 480×800 the corner is at (-16,144) with integer division,
		// so wider splashes are cropped at the sides.
		gl.glTranslatef(screenWidth/2-256, screenHeight/2-256,0);
		DrawQuad(gl, splash2Tex[0],0,0,512,512);
		gl.glPopMatrix(); 
		//
		if (splash2Timer>0){
		splash2Timer-=theGame.dt;
		if (splash2Timer<=0) splash2Timer=0;
		}
		
		// The splash stays up until three things hold: its timer has run out, initData has
		// finished and the game has reached the menu. Only then is its texture deleted and game
		// processing turned on.
		if (splash2Timer<=0 && bGameInitialised && theGame.gameState==theGame.STATE_MENU){
		splash2Timer=0;
		bLoadAndDrawSplash2=false;
		bGameLoaded=true;
		gl.glDeleteTextures(1, splash2Tex, 0);
		splash1Tex[0]=0;
		splash2Tex[0]=0;
		System.gc();
		}
		
		// Init is requested only after the splash has been drawn, so at least one splash frame
		// appears before the blocking load.
		if (!bGameInitialised) bInitGameData=true;
	}
	
	//Game logic is processed
	if (bGameLoaded)
	{
	theGame.ProcessGame(gl, theLevel, this);
		
	if (theGame.gameState==theGame.STATE_GAME || theGame.gameState==theGame.STATE_MAP)
	{	
	
	//Animate items on the level map or when the world items are not static
	if (theGame.gameState==theGame.STATE_MAP ||
	 (!theGame.worldItemsStatic[theGame.levelWorldIdx[theGame.currentLevel]])
		) 
		theItemLib.UpdateAnimatedItems(theGame.dt, theGame);
	
	// Occlusion is recomputed every frame on the map. In the game it is recomputed only when
	// forced or when the visible rectangle leaves the last occlusion rectangle.
	if (theGame.gameState==theGame.STATE_MAP ||		
		(
		bMustUpdateOcclusion ||
		theGame.cameraPosX<theLevel.occStartX || theGame.cameraPosY<theLevel.occStartY ||
		theGame.cameraPosX+screenWidth>theLevel.occStartX+theLevel.occWidth ||
		theGame.cameraPosY+screenHeight>theLevel.occStartY+theLevel.occHeight)
		)
	{
		//Recompute occlusion for the visible area extended by a border of 1/10 of the screen width
		occlusionBorder=screenWidth/10;
		
	long time1=System.currentTimeMillis();	
	// The area is the screen grown by occlusionBorder on each side: on 480×800 it starts at
	// camera-48 and covers 576×896.
	theLevel.ComputeOcclusion(gl,theGame.cameraPosX-occlusionBorder,theGame.cameraPosY-occlusionBorder,screenWidth+2*occlusionBorder,screenHeight+2*occlusionBorder,theGame);
	long time2=System.currentTimeMillis();
	lastOccTime=time2-time1;
	} 
	else
	{
		//Update the visible moving items of the current occlusion area
		if (!theGame.worldItemsStatic[theGame.levelWorldIdx[theGame.currentLevel]])
		{
		occlusionBorder=screenWidth/10;
		// Cheaper path: only the moving items inside the same extended rectangle are refreshed,
		// and only for worlds whose items are not static.
		theLevel.UpdateVisibleItems(theGame.cameraPosX-occlusionBorder,theGame.cameraPosY-occlusionBorder,screenWidth+2*occlusionBorder,screenHeight+2*occlusionBorder);
		}
	}
	}
	
	if (theGame.bResumeGame && bGameInitialised)
	{
	theGame.bResumeGame=false;
	
	// Only a game that was paused mid-level is restored: its level is reloaded, arcade mode is
	// chosen from lastGameArcade>0, and it reopens paused on the pause menu.
	if (theGame.prevGameState==theGame.STATE_GAME && theGame.bPaused)
		{			
		theGame.currentLevel=theGame.prevLevel;
		theGame.bLoadCurrentLevel=true;
		if (theGame.lastGameArcade>0) theGame.bQuickGame=true;
		else theGame.bQuickGame=false;
		
		bDrawLoading=true;
		
		theGame.CheckStateChanges(gl,theLevel,this);		
		theGame.PauseGame();
		theGame.theGUI.currentSet=theGame.theGUI.INGAME_PAUSE_SET;
		theGame.theGUI.ResetButtons();
		theGame.theGUI.UpdateInGameGUI(this);
		}
	}
	
	//Reset 3D camera
	reset3dCamera(gl);
			
	//Enter default modelview
	gl.glMatrixMode(GL10.GL_MODELVIEW); 
	gl.glLoadIdentity(); 
	
	//Reset 2D view before any of the following
	reset2dView(gl);		
	
	//Draw loading screen on top of everything
	if (bDrawLoading && theGame.delayLoadTimer<=0) DrawLoadingScreen(gl);
	else
	{
	
	if (theGame.gameState==theGame.STATE_MENU) 
		{
		theGame.DrawMenu(gl);
		}
	
	//Intro states
	if (theGame.gameState==theGame.STATE_ABDUCTION || theGame.gameState==theGame.STATE_STARS_RUNNING || theGame.gameState==theGame.STATE_MISSION)		
			{
	   			// Intro and ending states clear the screen themselves and then add letterbox bars
	   			// for screens taller than the 320×480 layout.
	   			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	   			theGame.DrawIntro(gl);
	   			DrawUpAndDownBlackQuadsInPortraitMode(gl);
			}		
	if (theGame.gameState==theGame.STATE_ENDING)		
		{
   			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
   			theGame.DrawOutro(gl);
   			DrawUpAndDownBlackQuadsInPortraitMode(gl);
		}
	
	
	if (theGame.gameState==theGame.STATE_CHAOS_INTRO)  
		{
		
   			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
   			theGame.DrawChaosIntro(gl);

		}
	
	if (theGame.gameState==theGame.STATE_HAPPY_END)  
		{		
   			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
   			theGame.DrawHappyEnd(gl);   			

		}
	
	if (theGame.gameState==theGame.STATE_GAME || 
		theGame.gameState==theGame.STATE_MAP
		)		
			{				
			// Tiles and background triangles are drawn only in the game state; the map draws items
			// alone.
			if (theGame.gameState!=theGame.STATE_MAP) 
				
			{
				theGame.DrawTiledGeometry(gl,this);
				
				theLevel.DrawBKTriangles(gl,theGame,this);
				
			}
								
			//Draw game items
			DrawItems(gl,theLevel,theGame,this);
		
		
			//Draw overlay items
			if (theGame.gameState==theGame.STATE_GAME) 
			{
				// The third argument lets overlay items advance only while the game is not paused.
				theGame.UpdateAndDrawOverlayItems(gl,(byte)theGame.levelWorldIdx[theGame.currentLevel],!theGame.bPaused);				
			}
						
			if (theGame.gameState==theGame.STATE_GAME) 
				{
					
				//Draw GUI Buttons
				DrawHUD(gl); 
				
				
				
				//Game messages above gui
				DrawGameMessages(gl);
				
				if (theGame.bPaused) 
					{
						
					
					theGame.DrawInGameMenu(gl);
					}
				}				
			if (theGame.gameState==theGame.STATE_MAP) 
			{
				//Draw GUI buttons
				theGame.DrawMenuBubble(gl, theGame.theGUI.ctrls[25], false, theGame.menuBubBigUpIdx,(byte)0,(byte)5);
				theGame.DrawMenuBubble(gl, theGame.theGUI.ctrls[26], false, theGame.menuBubBigUpIdx,(byte)0,(byte)5);
				
				theGame.DrawMenuBubbleText(gl,theGame.theGUI.ctrls[25],false, theGame.menuBubBigUpIdx,0,0,0,0, false);		
				theGame.DrawMenuBubbleText(gl,theGame.theGUI.ctrls[26],false, theGame.menuBubBigUpIdx,0,0,0,0, false);
				
				//DrawMapIcon
				theGame.atlasMap2.BindTex(gl, this);
				gl.glPushMatrix();
	        	gl.glTranslatef(screenWidth-theGame.atlasMap2.GetWidth(theGame.mapMenuButtonIdx)/2f,theGame.atlasMap2.GetHeight(theGame.mapMenuButtonIdx)/2f,0);
	       		theGame.atlasMap2.DrawQuad(gl, theGame.mapMenuButtonIdx, false, (byte)1,(byte)0,(byte)0, false);
	       		gl.glPopMatrix();
	   		 	
	   		 	
	   		 	//Info level selection
	   		 	if ((theGame.mapSelectedLevel<0) && (theGame.gameTimer%800)>400 || theGame.mapSelectedLevel>=0)
	   		 	{	   		 		
	   		 	mapSelectedLevelText.Draw(gl, this);
	   		 	}	   
	   		 	
	   		 	
	   		 	
	   		 	//Selected level ball
	   		 	if (theGame.mapSelectedLevel>=0){
	   		 	
	   		 	//Draw Selected ball
	   		 	theGame.atlasExtra.BindTex(gl,this);	 
	   		 	
	   		 	// Map positions are laid out for a 320-wide screen, so the ball's offset from the
	   		 	// camera is scaled: w=640 and an offset of 50 put the ball 100 pixels from the
	   		 	// camera.
	   		 	float mapScale=screenWidth/320.0f;
	   		 	
	   		 	float dx=(float)theGame.mapSelectedLevelPx-theGame.cameraPosX;
	   		 	float dy=(float)theGame.mapSelectedLevelPy-theGame.cameraPosY;
	   		 	
	   		 	theGame.theBall.posX=theGame.cameraPosX+dx*mapScale;
	   		 	theGame.theBall.posY=theGame.cameraPosY+dy*mapScale;
	   		 	
	   		 	//Draw the ball at the selected level position
	   		 	gl.glPushMatrix(); 
	 		    // The ball position is in world pixels, so the camera offset is subtracted here,
	 		    // the same way DrawItems does it.
	 		    gl.glTranslatef(-theGame.cameraPosX, -theGame.cameraPosY,0);
	   		 	DrawBall(gl);
	   		 	
	   		 	gl.glPopMatrix();
	   		 	}
	   		 	
			}	
			
			//Fill the area below the map and draw the title if the screen is taller than the map
			float oldScreenHeight=screenWidth/320.0f*480f;
			if (theGame.gameState==theGame.STATE_MAP && oldScreenHeight<screenHeight)
			{
				//Draw lower black rectangle
				gl.glPushMatrix();
				
				gl.glColor4f(0,0,0,1.0f);
				DrawQuad(gl, quadTex, 0, (int)oldScreenHeight, screenWidth, (int)(screenHeight-oldScreenHeight));
				gl.glColor4f(1,1,1,1f);
				
				//Draw title
				if ((screenHeight-oldScreenHeight)>=64) DrawQuad(gl, titleTex, screenWidth/2-256, (int)(oldScreenHeight+(screenHeight-oldScreenHeight)/2f-32), 512, 64);
				
				gl.glPopMatrix();				
			}
			
			
			//Draw in game texts
			
			DrawGameTexts(gl);			
			
			}
		

   		//Draw loading icon, if is loading
   		if (bDrawLoading) DrawLoadingScreen(gl);
   		
   		//Fade out
   		
   		if (bDrawLoading && theGame.delayLoadTimer>0) DrawLoadingScreen(gl);
   		else
   		if (theGame.fadeTimer>0)
   		{
   			// The overlay opacity is the share of FADE_TIME left on fadeTimer, so the screen fades
   			// from black to clear as the timer drops to 0.
   			gl.glColor4f(0,0,0,((float)theGame.fadeTimer)/((float)theGame.FADE_TIME));   			
   			DrawQuad(gl, quadTex, 0, 0, screenWidth, screenHeight);
   			gl.glColor4f(1,1,1,1);
   		}
	}
	}
	}
  }
  
  
	public void DrawUpAndDownBlackQuadsInPortraitMode(GL10 gl)
	{
  		// Letterboxes the 320×480 layout: on 480×854 the scaled height is 720, so a 67-pixel bar
  		// is drawn above and below.
  		float mapScale=screenWidth/320.0f;
  		float oldHeight=480*mapScale;
  		if (oldHeight<screenHeight)
  			{
  			gl.glPushMatrix();
			//Draw Upper black rectangle
			
			gl.glColor4f(0,0,0,1.0f);
			DrawQuad(gl, quadTex, 0, 0, screenWidth, (int)((screenHeight-oldHeight)/2f));
			
			//Draw bottom black rectangle
			DrawQuad(gl, quadTex, 0, (int)(screenHeight-(screenHeight-oldHeight)/2f), screenWidth, (int)(screenHeight-oldHeight)/2);
			
			gl.glColor4f(1,1,1,1f);
			
			gl.glPopMatrix();
  			}
	}
  
									
  
  
  /**
   * Draws a 128-pixel loading logo centered on a cleared screen, and does nothing unless
   * bDrawLoading is set.
   */
  public void DrawLoadingScreen(GL10 gl)
  {
	if (bDrawLoading)
		{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		//Draw loading texture     
		DrawQuad(gl, loadingTex, screenWidth/2-64, screenHeight/2-64, 128, 128);
		} 
  }
  
	/**
	 * Draws the pause button and, outside arcade games, the star counter. The counter uses frame 1
	 * while collectStarTimer runs and frame 0 otherwise, and the collected-stars text is drawn on
	 * top.
	 */
	public void DrawHUD(GL10 gl)
	{
		theGame.atlasExtra.BindTex(gl,this);
    	gl.glPushMatrix();
 		    
    	//Draw Pause Button
    	gl.glTranslatef(screenWidth-theGame.atlasExtra.GetWidth(theGame.extraPauseIdx)/2f,theGame.atlasExtra.GetHeight(theGame.extraPauseIdx)/2f,0);
       		theGame.atlasExtra.DrawQuad(gl, theGame.extraPauseIdx, false, (byte)1,(byte)0,(byte)0, false);
       		gl.glPopMatrix();
       	
       	//Draw Star Counter
       		if (!theGame.bQuickGame)
       		{
       		
		gl.glPushMatrix();
			int framei=0;
			if (theGame.collectStarTimer>0)
			{
				framei=1;
				gl.glTranslatef(theGame.atlasExtra.GetWidth(theGame.extraStarCounter1Idx)/4f,theGame.atlasExtra.GetHeight(theGame.extraStarCounter1Idx)/2f,0);
				theGame.atlasExtra.DrawQuad(gl, theGame.extraStarCounter1Idx, true, (byte)2,(byte)framei,(byte)0, false);
			}
			else
			{
				gl.glTranslatef(theGame.atlasExtra.GetWidth(theGame.extraStarCounter1Idx)/4f,theGame.atlasExtra.GetHeight(theGame.extraStarCounter1Idx)/2f,0);
				theGame.atlasExtra.DrawQuad(gl, theGame.extraStarCounter1Idx, true, (byte)2,(byte)framei,(byte)0, false);
			}
			gl.glPopMatrix();
			starsCollectedText.Draw(gl,this);
			
		}
	}

	public void DrawContour(GL10 gl, GBounceLevel level)
	{
		// glLoadIdentity drops the current modelview, so the "O" is placed only by the camera
		// translation below.
		gl.glLoadIdentity(); 	
		gl.glPushMatrix();
		gl.glTranslatef(-theGame.cameraPosX,-theGame.cameraPosY,0);
		theFont.Draw(gl, this,theGame.theBall.posX, theGame.theBall.posY, "O", 24);
		gl.glPopMatrix();	
	}
	
	/**
	 * Items go through a set transform order. On the map the scene is first scaled to the screen
	 * width, then zoomed by currSceneScale about the screen centre, then moved by the camera.
	 * Layer 1 is drawn in reverse atlas order before the target and ball; layer 2 is drawn in
	 * forward order after them, so layer-2 items cover the ball.
	 */
	public void DrawItems(GL10 gl,GBounceLevel level, GBounceGame game, GBounceRenderer render)
	{
		gl.glPushMatrix();
 		
		//Adjust Max 320 width on pause map 		
 		
 		float mapScale=render.screenWidth/320.0f;
 		if (theGame.gameState==theGame.STATE_MAP)
 		{ 			
 			gl.glScalef(mapScale,mapScale,1);
 		}
 		
 		gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0);
 		gl.glScalef(game.currSceneScale, game.currSceneScale,1.0f);
 		gl.glTranslatef(-render.screenWidth/2,-render.screenHeight/2,0);
 		
		gl.glTranslatef(-theGame.cameraPosX, -theGame.cameraPosY,0);
		
		counter1=0;
		counter2=0;
		for (int i=game.currentAtlasesNo-1;i>=0;i--)
		{
			if (game.currentAtlases[i].itemInstCount1>0)
			{
				counter1++;	

				game.currentAtlases[i].BindGLObjects(gl,false, render);
				game.currentAtlases[i].DrawArrays(gl, false);
				game.currentAtlases[i].UnbindArrays(gl);
			}
		}
		
		//Draw Target
		

		if (theGame.gameState==theGame.STATE_GAME)
		{
			
			theGame.atlasExtra.BindTex(gl,this);
			// The target is drawn only if its centre lies within targetRadius of the unscaled
			// screen rectangle.
			if (theLevel.targetX>game.cameraPosX-theLevel.targetRadius && theLevel.targetX<game.cameraPosX+render.screenWidth+theLevel.targetRadius && theLevel.targetY>game.cameraPosY-theLevel.targetRadius && theLevel.targetY<game.cameraPosY+render.screenHeight+theLevel.targetRadius)
			{
				DrawTarget(gl);
				if (!theGame.bQuickGame) 
				{
				if (theGame.collectedStarsNo<theGame.totalStarsNo)
				{
		    	gl.glPushMatrix();
				
				gl.glTranslatef(theLevel.targetX,theLevel.targetY,0);
				
				// Pulses over a 500-unit period between 0.5 and 1.5: nx=0 gives 0.5, nx=250 gives
				// 1.5, nx=375 gives 1.0.
				float nx=(float)(theGame.playerTime%500);
				
				float nxscl=1;
				if (nx<=250) {nxscl=0.5f+(nx)/250f; 
				gl.glScalef(nxscl,nxscl,1);	 
				
				}
				else 
				{ nxscl=0.5f+(500f-nx)/250f; 
				gl.glScalef(nxscl,nxscl,1);	
				
				}
				
				theGame.atlasExtra.DrawQuad(gl, theGame.extraMidgetIdx, false, (byte)1,theGame.nFinishCurrentFrame,(byte)0, false);
				gl.glPopMatrix();
				}
				}
			
			}
			//Draw ball
			DrawBall(gl);
		}
		for (int i=0;i<game.currentAtlasesNo;i++)
		{
			if (game.currentAtlases[i].itemInstCount2>0)
			{
				counter2++;	
				game.currentAtlases[i].BindGLObjects(gl,true, render);					
				game.currentAtlases[i].DrawArrays(gl, true);
				game.currentAtlases[i].UnbindArrays(gl);
			}
		}
		
	 	if (theGame.gameState==theGame.STATE_GAME)
			{
			theGame.atlasExtra.BindTex(gl,this);
			
			//Draw special stars
			theGame.DrawSpecialStars(gl);
			
			if (!theGame.theBall.bHasReachedTarget)
			{			
			//Draw arrow
			theGame.theBall.DrawArrow(gl, this, theLevel);			
			}
			
			}
		gl.glPopMatrix();
		
	}
	
	public void	DrawTarget(GL10 gl)
	{
		// The frame timer is frozen while paused. Every 75 units the frame steps backwards through
		// 5..0 and wraps back to 5.
		if (!theGame.bPaused) theGame.nFinishRotTimer-=theGame.dt;
		if (theGame.nFinishRotTimer<=0)
		{
			theGame.nFinishRotTimer=75;
			theGame.nFinishCurrentFrame--;
			if (theGame.nFinishCurrentFrame<0) theGame.nFinishCurrentFrame=5;
		}
		
		if (theGame.nPortalClosingTimer>=0)
		{
		gl.glPushMatrix();
			
		gl.glTranslatef(theLevel.targetX,theLevel.targetY,0);
		// While the portal closes it shrinks in proportion to the timer left; a negative timer
		// hides it, and 0 draws it at full size.
		if (theGame.nPortalClosingTimer>0) gl.glScalef((float)theGame.nPortalClosingTimer/theGame.PORTAL_CLOSING_TIME,(float)theGame.nPortalClosingTimer/theGame.PORTAL_CLOSING_TIME,1.0f);
		theGame.atlasExtra.DrawQuad(gl, theGame.targetIdx, true, (byte)6,theGame.nFinishCurrentFrame,(byte)0, false);
		gl.glPopMatrix();
		}
	}
	
	public void DrawBall(GL10 gl)
	{
		// Draw secondary ball
		if (theGame.multi_bMultiplay && theGame.multi_haveOpponent && theGame.gameState==theGame.STATE_GAME)
		{
			theGame.secondBall.BatchDraw(gl,theGame);
		}
		
		if (theGame.gameState==theGame.STATE_GAME)
			{
			theGame.theBall.BatchDraw(gl,theGame);
			}
			else
			{				
				// Outside the game, for example on the map, the ball is placed by an explicit
				// translation to its position before Draw.
				gl.glPushMatrix();	 		    
				gl.glTranslatef(theGame.theBall.posX,theGame.theBall.posY,0);
	   			theGame.theBall.Draw(gl, theGame);
	   			gl.glPopMatrix();
			}
	}
	

	
	public void DrawGameMessages(GL10 gl)
	{
		if (theGame.nJumpToNextLevelTimer>0)
		  {
			theGame.atlasExtra2.BindTex(gl,this);
			gl.glPushMatrix();
			gl.glTranslatef(screenWidth/2f,screenHeight/2f,0);
			
			//Scale the message in while the timer is above 2500
			
			float fScale=1;
			// The banner grows in over the first 500 units of the countdown: 3000 gives scale 0,
			// 2750 gives 0.5, and 2500 or less gives full size.
			if (theGame.nJumpToNextLevelTimer>2500)
			{
				fScale=1.0f-(float)(theGame.nJumpToNextLevelTimer-2500)/500.0f;
			}
			if (fScale>1.0f) fScale=1.0f;
			if (fScale<0.0f) fScale=0.0f;
			
			gl.glScalef(fScale,fScale,1.0f);
			theGame.atlasExtra2.DrawQuad(gl, theGame.levelCompletedIdx, false, (byte)1,(byte)0,(byte)0, false);
			levelEndMsg.Draw(gl,this);
			
			gl.glPopMatrix();
			
		    
		  }
		
		
		//Tutorial messages on the first level
		if (theGame.currentLevel==0)
		{
			// Tutorial bubbles appear only on level 0. The swipe hint is skipped when the ball is
			// tilt-controlled, since the tilt text already covers that control.
			if (theGame.tutorialState==theGame.TUT_STATE_CONTROL_1)
			{
				theGame.atlasExtra2.BindTex(gl,this);
				gl.glPushMatrix();
		    	gl.glTranslatef(screenWidth/2f, screenHeight/6f,0);
		    	
				gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg,1f);
		       	theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1,(byte)0,(byte)0, false);	 
		       	if (theGame.theBall.bUseSensor) tutMsgControlTilt.Draw(gl,this); else tutMsgControlLift.Draw(gl,this);
		       	gl.glPopMatrix();
			}
			else
			if (theGame.tutorialState==theGame.TUT_STATE_CONTROL_2 && !theGame.theBall.bUseSensor)
			{
				theGame.atlasExtra2.BindTex(gl,this);
				gl.glPushMatrix();
		    	gl.glTranslatef(screenWidth/2f, screenHeight/6f,0);
		    	
				gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg,1f);
		       	theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1,(byte)0,(byte)0, false);	 
		       	tutMsgControlSwipe.Draw(gl,this);		       	
		       	gl.glPopMatrix();
			}
			else if (theGame.tutorialState==theGame.TUT_STATE_CONTROL_MODES)
			{
				theGame.atlasExtra2.BindTex(gl,this);
				gl.glPushMatrix();
		    	gl.glTranslatef(screenWidth/2f, screenHeight/6f,0);
		    	
				gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg,1f);
		       	theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1,(byte)0,(byte)0, false);	 
		       	tutMsgControlOptions.Draw(gl,this);		 
		       	gl.glPopMatrix();
			}
			else if (theGame.tutorialState==theGame.TUT_STATE_STARS)
			{
				theGame.atlasExtra2.BindTex(gl,this);
				gl.glPushMatrix();
		    	gl.glTranslatef(screenWidth/2f, screenHeight/6f,0);
		    	
				gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg,1f);
		       	theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1,(byte)0,(byte)0, false);	 
		       	tutMsgStars.Draw(gl,this);		 
		       	gl.glPopMatrix();
			}
		}

		//Reminder to collect all stars to exit the level
		if (theGame.inGameShowCollectMsg>0)
		{
						
				theGame.atlasExtra2.BindTex(gl,this);
				gl.glPushMatrix();
		    	gl.glTranslatef(screenWidth/2f, screenHeight/6f,0);
		    	
				gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg,1f);
		       	theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1,(byte)0,(byte)0, false);	 
		       	tutMsgStars.Draw(gl,this);		 
		       	gl.glPopMatrix();
		}
		
		
		if (theGame.multi_bMultiplay)
		{
			// The usual case is: no result pending, no exit countdown, and either no opponent yet
			// or an opponent heard from within 5000 timer units. Every other case shows the
			// centered result or status panel.
			if (!theGame.multi_bWaitingResult && theGame.multi_exitToMenuTimer<=0 && (!theGame.multi_haveOpponent || theGame.multi_lastOpponentMoveTimer<=5000))
			{
				if (!theGame.multi_haveOpponent && !theGame.bPaused)
				{				
				// Panel height matches the 0.2 vertical scale used to draw it, and its text is a
				// third of that height.
				float panelHeight=theGame.atlasMenu.GetHeight(theGame.menuInfoPanelIdx)*0.2f*globalScale;
				
				theGame.atlasMenu.BindTex(gl,this);
   			gl.glPushMatrix();
   				
   			gl.glTranslatef(screenWidth/2,2f*panelHeight/3f,0);
   			gl.glScalef(globalScale*1f,globalScale*0.2f, 1f);		        		
   			theGame.atlasMenu.DrawQuad(gl, theGame.menuInfoPanelIdx, false, (byte)1,(byte)0,(byte)0, false);		        		
   			gl.glPopMatrix();
   			
   			float fx=theFont.chdx;
			float fy=theFont.chdy;
			
			float textSizeX=panelHeight/3f;
			float textSizeY=panelHeight/3f;
			
			theFont.chdx=textSizeX;
			theFont.chdy=textSizeY;
			
			theFont.SetCharacterSpacing(5f);
				
			// Blinks, showing during the upper half of each 500-unit period of gameTimer.
			if (theGame.gameTimer%500>250) theFont.Draw(gl, this, screenWidth/2,2f*panelHeight/3f,"WAITING PLAYER", 24);

			theFont.chdx=fx;
			theFont.chdy=fy;
			
			// Glyph size is restored from the saved values, but spacing is set back to 2 and not
			// to a saved value.
			theFont.SetCharacterSpacing(2f);
				}
			}
			else
			{
				theGame.atlasMenu.BindTex(gl,this);
	   			gl.glPushMatrix();
	   			gl.glTranslatef(screenWidth/2,screenHeight/2,0);
	   			gl.glScalef(globalScale*0.7f,globalScale*0.7f, 1f);		        		
	   			theGame.atlasMenu.DrawQuad(gl, theGame.menuInfoPanelIdx, false, (byte)1,(byte)0,(byte)0, false);		        		
	   			gl.glPopMatrix();
				
				float fx=theFont.chdx;
				float fy=theFont.chdy;
				
				float panelHeight=theGame.atlasMenu.GetHeight(theGame.menuInfoPanelIdx)*0.7f*globalScale;
				
				float vx=screenWidth/2f;
				float vy=screenHeight/2f;
				
				// Two lines of text, each an eighth of the panel height, sit one text size above
				// and below the centre.
				float textSize=panelHeight/8f;				
				
				theFont.chdx=textSize;
				theFont.chdy=textSize;
				
				theFont.SetCharacterSpacing(5f);
			
				if (theGame.multi_exitToMenuTimer>0)
				{
					
					theFont.chdx=textSize;
					theFont.chdy=textSize;
					
					// A win blinks, showing "YOU WON" with the prize; a loss is shown steadily.
					if (!theGame.multi_bGameWon || (theGame.multi_bGameWon && (theGame.gameTimer%500>250)))
					{
					if (theGame.multi_bGameWon)
					{ 
						
						theFont.Draw(gl, this, vx,vy-textSize,"YOU WON", 24);
						theFont.Draw(gl, this, vx,vy+textSize,theGame.multi_prize+" COINS", 24);
					}
					else
					{		
						
						theFont.Draw(gl, this, vx,vy-textSize,"YOU", 24);
						theFont.Draw(gl, this, vx,vy+textSize,"LOST", 24);
					}
					}
				}
				else if (theGame.multi_bWaitingResult)
				{	

					theFont.Draw(gl, this, vx,vy-textSize,"WAITING", 24);
					theFont.Draw(gl, this, vx,vy+textSize,"RESULT", 24);
					
				}
				else if (theGame.multi_haveOpponent && theGame.multi_lastOpponentMoveTimer>5000)
				{	
					theFont.Draw(gl, this, vx,vy-textSize,"CONNECT", 24);
					theFont.Draw(gl, this, vx,vy+textSize,"ERROR", 24);

				}
				
				theFont.SetCharacterSpacing(2f);
				theFont.chdx=fx;
				theFont.chdy=fy;
			}
		}
	}
	
	public void DrawGameTexts(GL10 gl)
	{
		if (!theGame.bQuickGame)
		{	
			// The warning blinks, showing for 400 of every 800 timer units while unpaused with
			// stars left behind.
			if (!theGame.bPaused	 && theLevel.StarsLeftBehind() && theGame.gameTimer%800<400)
			{
				starsLeftBehindMsg.Draw(gl,this);
			}
		}
		
	}
	
	/**
	 * Reused for every event so touch handling does not allocate objects.
	 */
	public GLPoint point=new GLPoint();	
	public GLPoint delta=new GLPoint();
    
    float dragBeginX=0,dragBeginY=0,dragEndX=0,dragEndY=0;
    
    float lastX=0.0f;
    float lastY=0.0f;
    
	/** passes on touch event for handling */
	public void PointerPress(GLPoint pt) {
		lastX=pt.x;
		lastY=pt.y;
		dragBeginX=lastX;
		dragBeginY=lastY;
		
		if (bGameLoaded)
		{
			theGame.PointerPress(pt);
			// Press-and-hold only counts in an unpaused game with touch control, not tilt.
			if (theGame.gameState==theGame.STATE_GAME && !theGame.bPaused && !theGame.theBall.bUseSensor)
			{
				theGame.bTouchPressed=true;
			} 
		}
		
	}
	
	/** passes on touch event for handling */
	public void PointerDrag(GLPoint pt) {
		dragEndX=pt.x;
		dragEndY=pt.y;
		
		if (bGameLoaded) {
			
			
			// The deltas are start minus current, so dragging the finger left or up gives positive
			// values.
			int xdelta=(int)(dragBeginX-dragEndX);
			int ydelta=(int)(dragBeginY-dragEndY);
			
			// The map moves one step once the drag passes a sixth of the screen (80 pixels on a
			// 480-wide screen), along the axis with the larger delta. x/|x| and y/|y| give ±1 with
			// a divisor that is never zero.
			if (theGame.gameState==theGame.STATE_MAP && theGame.mapMoveTimer<=0 && (Math.abs(xdelta)>screenWidth/6 || Math.abs(ydelta)>screenHeight/6
					)){
				
				if (Math.abs(xdelta)>Math.abs(ydelta)){
				
				theGame.MoveMap(xdelta/Math.abs(xdelta),0);
				} 
				else 
				{
				theGame.MoveMap(0,ydelta/Math.abs(ydelta));
				}
			}
			 
		// Unlike the map deltas, this one is measured from the previous event, not from the press.
		delta.x=lastX-dragEndX;
		delta.y=lastY-dragEndY;
		
		theGame.PointerDrag(pt,delta);
			
		lastX=pt.x;
		lastY=pt.y;
		}
	}
	/** passes on touch event for handling */
	public void PointerRelease(GLPoint pt) {
		dragEndX=pt.x;
		dragEndY=pt.y;
		int xdist=0;
		int ydist=0;
		
		if (bGameLoaded) {
			xdist=(int) Math.abs((dragBeginX-dragEndX));
		ydist=(int) Math.abs((dragBeginY-dragEndY));
		
		
		// A release within a twentieth of the screen of the press (24 pixels on a 480-wide screen)
		// counts as a tap that picks a level.
		if (theGame.gameState==theGame.STATE_MAP && xdist<screenWidth/20 && ydist<screenHeight/20)
		{
			theGame.PickLevelOnMap((int)dragEndX,(int)dragEndY);
		}
		
		point.x=(int)dragEndX;
		point.y=(int)dragEndY;
		theGame.PointerRelease(pt);
		
		// Ends press-and-hold under the same conditions that started it in PointerPress.
		if (theGame.gameState==theGame.STATE_GAME && !theGame.bPaused && !theGame.theBall.bUseSensor) theGame.bTouchPressed=false;
		}		
	}
	
	/** passes on key event for handling */
	public void BackKeyPressed()
	{
		if (theGame.gameState==theGame.STATE_GAME)
		{
		  	    // Back pauses the game except after the ball has reached the target or once a
		  	    // multiplayer claim has been sent.
		  	    if (! (theGame.gameState==theGame.STATE_GAME && theGame.theBall.bHasReachedTarget) && !(theGame.multi_bMultiplay && theGame.multi_bClaimSent))
		  	    {
		  	    theGame.PauseGame();
		  	    theGame.theGUI.currentSet=theGame.theGUI.INGAME_PAUSE_SET;
				theGame.theGUI.ResetButtons();
				theGame.theGUI.UpdateInGameGUI(this);
		  	    }			
		}
		else if (theGame.gameState==theGame.STATE_MAP)
		{
			//Go to menu from map
			theGame.menuState=theGame.MENUSTATE_MAIN;
			theGame.theGUI.currentSet=theGame.theGUI.MAIN_MENU_SET;
			theGame.theGUI.ResetButtons();
			
			// Touches are ignored for a short time after going back to the menu, the same delay
			// used after loading.
			theGame.ignoreTouchTimer=500;
			theGame.bSetMainMenu=true;
		} 
		else if (theGame.gameState==theGame.STATE_MENU)
		{
			//Go back from some menus to other menus
			if (theGame.menuState==theGame.MENUSTATE_MULTIPLAYER_NEWGAME)
			{				
				theGame.menuState=theGame.MENUSTATE_MULTIPLAYER;
				theGame.theGUI.currentSet=theGame.theGUI.MULTIPLAYER_SET;
				theGame.theGUI.ResetButtons();
			}
			else
			if (theGame.menuState==theGame.MENUSTATE_MULTIPLAYER_JOINGAME)
			{				
				theGame.menuState=theGame.MENUSTATE_MULTIPLAYER;
				theGame.theGUI.currentSet=theGame.theGUI.MULTIPLAYER_SET;
				theGame.theGUI.ResetButtons();
			}
			else if (theGame.menuState==theGame.MENUSTATE_NEW_GAME || theGame.menuState==theGame.MENUSTATE_MULTIPLAYER ||
				theGame.menuState==theGame.MENUSTATE_OPTIONS || theGame.menuState==theGame.MENUSTATE_SCORES 
					|| theGame.menuState==theGame.MENUSTATE_CREDITS)				
			//Go back from menu to main menu
			{
				theGame.menuState=theGame.MENUSTATE_MAIN;
				theGame.theGUI.currentSet=theGame.theGUI.MAIN_MENU_SET;
				theGame.theGUI.ResetButtons();
				System.gc();
			}
		}
	}
	
	
	public void InitDrawQuad()
	{
		//Init Quad Drawing
		// A float 4bytes a vertexShaderCoord have 2
		ByteBuffer pqvb = ByteBuffer.allocateDirect(4*8);
		// use the device hardware's native byte order
		pqvb.order(ByteOrder.nativeOrder());
		// create a floating point buffer from the ByteBuffer
		fQuadVertexBuffer = pqvb.asFloatBuffer();
		// A float 4bytes a Tex Coord have 2
		ByteBuffer pqtb = ByteBuffer.allocateDirect(4*8);
		pqtb.order(ByteOrder.nativeOrder());
		fQuadTexCoordBuffer = pqtb.asFloatBuffer();
		
		//Unit quad
		fQuadVertexBuffer.position(0);
		// Corners in the order (0,0), (0,1), (1,0), (1,1) form two triangles of a strip covering
		// the unit square.
		fQuadVertexBuffer.put(0.0f); 
		fQuadVertexBuffer.put(0.0f); 
		
		fQuadVertexBuffer.put(0.0f); 
		fQuadVertexBuffer.put(1.0f); 
		
		fQuadVertexBuffer.put(1.0f); 
		fQuadVertexBuffer.put(0.0f); 
		
		fQuadVertexBuffer.put(1.0f); 
		fQuadVertexBuffer.put(1.0f); 		
		fQuadVertexBuffer.position(0);
		
		//Texture
		fQuadTexCoordBuffer.position(0);
		// Texture coordinates equal the vertex coordinates, so bitmap row 0 lands at the top edge
		// of the y-down 2D view and images appear upright.
		fQuadTexCoordBuffer.put(0.0f);
		fQuadTexCoordBuffer.put(0.0f);
		
		fQuadTexCoordBuffer.put(0.0f);
		fQuadTexCoordBuffer.put(1.0f);
		
		fQuadTexCoordBuffer.put(1.0f);
		fQuadTexCoordBuffer.put(0.0f);
		
		fQuadTexCoordBuffer.put(1.0f);
		fQuadTexCoordBuffer.put(1.0f);
		fQuadTexCoordBuffer.position(0);
	}

	/**
	 * Draws the current texture over the pixel rectangle (px,py,width,height) by scaling the unit
	 * quad, tinted by the current glColor through MODULATE.
	 */
	public void DrawQuad(GL10 gl, int tex, int px, int py, int width, int height)
	{
		BindTex(gl, tex);
 		gl.glPushMatrix(); 
		// Translate comes before scale, so px and py stay in pixels while only the unit quad is
		// stretched.
		gl.glTranslatef(px,py,0);
		gl.glScalef(width, height, 1f);		
			
		//Now go to vertex arrays
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); 
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		
	    //Now draw vertex index buffer with proper texturecoords to texture mapping
		gl.glVertexPointer(2,GL10.GL_FLOAT, 0, fQuadVertexBuffer);
		gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,fQuadTexCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4); 
		
		//Disable vertex array
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);		
		gl.glPopMatrix();
	}
	
}
