package com.rennefen.joylandbounce;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds menu state and draws the current menu screen. The menu's control positions come from
 * theGUI.ctrls.
 */
public class GBounceGame 
{
	GBounceRenderer render;
	GBounceGUI theGUI;
	
	GLAtlas atlasMenu;
	
	String levelName[];
	int levelWorldIdx[];
	String worldTitle[];
	
	int menuInfoIcon;
	int menuBkIdx;
	int menuBubBigUpIdx;
	int menuInfoPanelIdx;
	long gameTimer;
    
    /*menu stuff*/
    public byte menuState;
    /**
     * These states are instance bytes, not constants, and DrawMenu tests each with its own if. Two
     * states left with the same value would draw both screens in one frame.
     */
    public byte MENUSTATE_MAIN;
    public byte MENUSTATE_OPTIONS;
    public byte MENUSTATE_CREDITS;
    public byte MENUSTATE_SCORES;
    public byte MENUSTATE_NEW_GAME;
    public byte MENUSTATE_MULTIPLAYER;
    public byte MENUSTATE_MULTIPLAYER_NEWGAME;
    public byte MENUSTATE_MULTIPLAYER_JOINGAME;
    
    public byte currControlMode;
    public glesFontText[] controlModeGLText;
    
    public byte currLayout;
    public glesFontText[] layoutNameGLText;
    
    public byte soundOn;
    public glesFontText[] soundOnOffGLText;
	
    public int multi_localUserCoins;
    public int multi_fee;
    public int multi_currLevel;
    public boolean multi_bShowJoinGamePanel;
        
    public Object multi_updateLobby;
    public MultiLobbyGameData multi_lobbyGames[];
    public int multi_lobbyGamesNo;
    public int multi_lobbyGamesStartIdx;
    
    /* the indices into theGUI.ctrls below follow the control layout of GBounceGUI */
   	public void DrawMenu(GL10 gl) 
    {
   		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		atlasMenu.BindTex(gl, render);
		gl.glPushMatrix();
		// The background is rotated 90 degrees, so its atlas width is scaled to the screen height.
		// A 240-wide image on a 480-high screen gets scale 2.
		float h2 = atlasMenu.GetWidth(menuBkIdx);
		gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0);
		gl.glRotatef(90, 0, 0, 1);
		gl.glScalef(render.screenHeight / h2, render.screenHeight / h2, 1.0f);
		
		atlasMenu.DrawQuad(gl, menuBkIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
 	    gl.glPopMatrix();
 	    
		if (menuState == MENUSTATE_MAIN)
		{
	 	    gl.glPushMatrix();
	 	    // The info icon is a tenth of the screen width (48 on a 480-wide screen), inset by its
	 	    // own size from the far corner.
	 	    float infoSize = render.screenWidth/10;
	 	    float h1 = atlasMenu.GetWidth(menuInfoIcon);
	    	gl.glTranslatef(render.screenWidth-infoSize, render.screenHeight-infoSize, 0);
		    gl.glScalef(infoSize/h1, infoSize/h1, 1.0f);

		    atlasMenu.DrawQuad(gl, menuInfoIcon, false, (byte) 1, (byte) 0, (byte) 0, false);

	 	    gl.glPopMatrix();
		    
		    // All bubbles are drawn before any bubble text, so the labels end up on top.
		    DrawMenuBubble(gl, theGUI.ctrls[0], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[1], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[2], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[3], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[4], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[5], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[6], false, menuBubBigUpIdx, (byte) 0, (byte) 5);		    
	 	    
		    DrawMenuBubbleText(gl, theGUI.ctrls[0], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
		    DrawMenuBubbleText(gl, theGUI.ctrls[1], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
		    
		    // glColor4f persists as GL state, so each coloured label is followed by a reset to
		    // white. Otherwise every later draw in the frame is tinted.
		    gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
		    DrawMenuBubbleText(gl, theGUI.ctrls[2], false, menuBubBigUpIdx, 0, -10, 0, 7, false);
		    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		    DrawMenuBubbleText(gl, theGUI.ctrls[3], false, menuBubBigUpIdx, 0, -9, 0, 9, false);
		    
		    DrawMenuBubbleText(gl, theGUI.ctrls[4], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
		    DrawMenuBubbleText(gl, theGUI.ctrls[5], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
		    gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);		    
		    DrawMenuBubbleText(gl, theGUI.ctrls[6], false, menuBubBigUpIdx, 0, -11, 0, 7, false);
		    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
	    
	    if (menuState == MENUSTATE_OPTIONS)
	    {
		    DrawMenuBubble(gl, theGUI.ctrls[10], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[11], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[12], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[13], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    // text2 is reassigned every frame, so the bubble always shows the current setting.
		    // soundOn, currLayout and currControlMode must be valid indices into their text
		    // arrays.
		    theGUI.ctrls[10].text2 = soundOnOffGLText[soundOn];
		 	
		    DrawMenuBubbleText(gl, theGUI.ctrls[10], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
		 	
		    theGUI.ctrls[11].text2 = layoutNameGLText[currLayout];
		    DrawMenuBubbleText(gl, theGUI.ctrls[11], false, menuBubBigUpIdx, 0, -12, 0, 5, true);
	 	    
		    theGUI.ctrls[12].text2 = controlModeGLText[currControlMode];
		    DrawMenuBubbleText(gl, theGUI.ctrls[12], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
		 	
		    DrawMenuBubbleText(gl, theGUI.ctrls[13], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
	    }
	    
	    if (menuState == MENUSTATE_CREDITS)
	    {	    	
	    	// The panel is scaled uniformly to three quarters of the screen width. On a 480-wide
	    	// screen that is 360, so a 240-wide panel gets scale 1.5.
	    	float sW = 3 * render.screenWidth/4;
	    	float h1 = sW / atlasMenu.GetWidth(menuInfoPanelIdx);
	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2.0f, render.screenHeight/2.0f, 0);
	    	gl.glScalef(h1, h1, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	
	    	gl.glPopMatrix();
			float th = render.theFont.chdx;
			float th2 = render.theFont.chdy;
			float sH = atlasMenu.GetHeight(menuInfoPanelIdx) * h1;
	    	float startX = render.screenWidth/2.0f;
	    	float startY = render.screenHeight/2.0f - sH/2;
	    	// chdx and chdy are shared font state, so each screen saves them (th, th2), resizes,
	    	// and restores them before drawing the bubbles. Here a glyph is a fourteenth of the
	    	// panel height, so rows 1 to 12 stay inside the panel.
	    	render.theFont.chdx = sH / 14;
	    	render.theFont.chdy = sH / 14;

    		gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
	    	render.theFont.Draw(gl, render, startX, startY + 1 * render.theFont.chdy, "ART AND DESIGN", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 4 * render.theFont.chdy, "PROGRAMMING", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 8 * render.theFont.chdy, "MUSIC", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 11 * render.theFont.chdy, "TESTING", 24);
    		
	    	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	render.theFont.Draw(gl, render, startX, startY + 2 * render.theFont.chdy, "ALEX MORGAN", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 5 * render.theFont.chdy, "SAM RIVERS", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 6 * render.theFont.chdy, "CHRIS PAYNE", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 9 * render.theFont.chdy, "BRIGHT TUNES", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 12 * render.theFont.chdy, "PAT QUINN", 24);
	    	
			render.theFont.chdx = th;
			render.theFont.chdy = th2;
	
	        DrawMenuBubble(gl, theGUI.ctrls[24], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubbleText(gl, theGUI.ctrls[24], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
	    }
	    
	    if (menuState == MENUSTATE_NEW_GAME)
	    {
			gl.glPushMatrix();
			// Screens 320 wide or less place the new-game panel lower, at a quarter of the height
			// instead of a sixth.
			if (render.screenWidth > 320)
				gl.glTranslatef(render.screenWidth/2+4, render.screenHeight/6, 0);
			else
				gl.glTranslatef(render.screenWidth/2+4, render.screenHeight/4, 0);
			gl.glScalef(1.0f, 0.6f, 1.0f);
			
			atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	
		    gl.glPopMatrix();
		    
		    DrawMenuBubble(gl, theGUI.ctrls[7], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[8], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[9], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    
		    DrawMenuBubbleText(gl, theGUI.ctrls[7], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[8], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[9], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
		    
			gl.glPushMatrix();
			if (render.screenWidth > 320)
				gl.glTranslatef(render.screenWidth/2, render.screenHeight/6, 0);
			else
				gl.glTranslatef(render.screenWidth/2, render.screenHeight/4, 0);
		    render.msgNewGame.Draw(gl, render);
		    gl.glPopMatrix();
	    }
	    
	    if (menuState == MENUSTATE_MULTIPLAYER)
	    {
		    // h1 is the drawn panel height: the atlas height times the 0.5 vertical scale used at
		    // 196. Text size is derived from it.
		    float h1 = atlasMenu.GetHeight(menuInfoPanelIdx) * 0.5f * render.globalScale;
	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2, render.screenHeight/3, 0);
	    	gl.glScalef(1.0f*render.globalScale, 0.5f*render.globalScale, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	gl.glPopMatrix();

	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2, render.screenHeight*2/3, 0);
	    	gl.glScalef(1.0f*render.globalScale, 0.5f*render.globalScale, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	gl.glPopMatrix();
	    	
			float th = render.theFont.chdx;
			float th2 = render.theFont.chdy;
	    	render.theFont.chdx = h1/6.5f;
	    	render.theFont.chdy = h1/6.5f;
	    	
    		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/3-h1/2 + 1*render.theFont.chdy, "START A NEW GAME", 24);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/3-h1/2 + 2*render.theFont.chdy, "SET FEE AND LEVEL", 24);
	    	
    		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight*2/3-h1/2 + 1*render.theFont.chdy, "SEARCH FOR GAMES", 24);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight*2/3-h1/2 + 2*render.theFont.chdy, "TO PLAY LIVE", 24);
	    	
			render.theFont.chdx = th;
			render.theFont.chdy = th2;

	    	DrawMenuBubble(gl, theGUI.ctrls[30], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[31], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[29], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[32], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[30], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[31], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[29], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[32], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
	    }
	    
	    if (menuState == MENUSTATE_MULTIPLAYER_NEWGAME)
	    {
		    float h1 = atlasMenu.GetHeight(menuInfoPanelIdx) * 0.5f * render.globalScale;
	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2, render.screenHeight/3, 0);
	    	gl.glScalef(1.0f*render.globalScale, 0.5f*render.globalScale, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	gl.glPopMatrix();

	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2, render.screenHeight*2/3, 0);
	    	gl.glScalef(1.0f*render.globalScale, 0.5f*render.globalScale, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	gl.glPopMatrix();
	    	
			float th = render.theFont.chdx;
			float th2 = render.theFont.chdy;
	    	render.theFont.chdx = h1/6.5f;
	    	render.theFont.chdy = h1/6.5f;
	    	
	    	String sz = "";
	    	// The plural "s" is added only for counts above 1, so 0 and 1 both read "coin".
	    	if (multi_localUserCoins > 1)
	    		sz = "s";
	    	
	    	String sz2 = "";
	    	if (multi_fee > 1)
	    		sz2 = "s";
	    	
	    	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/3-h1/2+1 * render.theFont.chdy, "CREDIT: "+multi_localUserCoins+" coin"+sz, 24);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/3-h1/2+2 * render.theFont.chdy, "FEE: "+multi_fee+" coin"+sz2, 24);
	    	
    		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	// multi_currLevel must index both levelName and levelWorldIdx, and the world index it
	    	// yields must index worldTitle.
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight*2/3-h1/2+1 * render.theFont.chdy, "WORLD: "+worldTitle[levelWorldIdx[multi_currLevel]], 24);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight*2/3-h1/2+2 * render.theFont.chdy, "LEVEL: "+levelName[multi_currLevel], 24);
	    	
			render.theFont.chdx = th;
			render.theFont.chdy = th2;

	    	DrawMenuBubble(gl, theGUI.ctrls[33], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[34], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[35], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[36], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[33], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[34], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[35], false, menuBubBigUpIdx, 0, 0, 0, 0, true);	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[36], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
	    }
	    
	    if (menuState == MENUSTATE_MULTIPLAYER_JOINGAME)
	    {
		    // h1 and w1 match the 1.0 by 0.3 scale the lobby panels are drawn with.
		    float h1 = atlasMenu.GetHeight(menuInfoPanelIdx) * 0.3f * render.globalScale;
		    float w1 = atlasMenu.GetWidth(menuInfoPanelIdx) * 1.0f * render.globalScale;
		    float c2 = h1 / 10.0f; /* inner padding of a panel */
		    float space = h1 / 5.0f; /* vertical gap between panels */
		    
		    // Rows are spaced h1 + space apart, and h is set so the middle row lands on the screen
		    // centre. For a 480-high screen with h1 = 60 and space = 12, h = 168 and the three
		    // rows sit at 168, 240 and 312.
		    float h = render.screenHeight/2 - h1 - space;
		    String sz;
		    
		    if (multi_bShowJoinGamePanel == false)
		    {	    	
			    // Reads multi_lobbyGames and multi_lobbyGamesNo under the multi_updateLobby
			    // monitor, so the count and entries stay consistent for the whole page. Code that
			    // changes either must hold the same monitor, and multi_updateLobby must be
			    // non-null here or the synchronized block throws NullPointerException.
			    synchronized (multi_updateLobby)
			    {
			    	/* up to three lobby games per page */
			        for (int i = multi_lobbyGamesStartIdx; i<multi_lobbyGamesStartIdx+3 && i >= 0 && i<multi_lobbyGamesNo; i++)
				    {
			        	int rowIdx = i - multi_lobbyGamesStartIdx;
				    	
						// The atlas is bound again for every row, because font drawing runs
						// between the panel quads.
						atlasMenu.BindTex(gl, render);
				    	gl.glPushMatrix();
				    	gl.glTranslatef(render.screenWidth/2, h + rowIdx * (h1 + space), 0);
				    	gl.glScalef(1.0f*render.globalScale, 0.3f*render.globalScale, 1.0f);
				    	
				    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
				    	gl.glPopMatrix();
					    	
				        MultiLobbyGameData obj = multi_lobbyGames[i];
				        
				        // A null entry still gets its panel but no text.
				        if (obj != null)
				        {
				        	// Top-left corner of the current panel. Text is placed inward from it
				        	// by the padding c2.
				        	int px = (int) (render.screenWidth/2 - w1 / 2);
				        	int py = (int) (h + rowIdx * (h1 + space) - h1 / 2);
				        	
				        	float th = render.theFont.chdx;
				        	float th2 = render.theFont.chdy;
				        	render.theFont.chdx = h1/5.5f;
				        	render.theFont.chdy = h1/5.5f;
			
				        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				        	render.theFont.Draw(gl, render, px + c2, py+c2, "OWNER", 0); 
				        	render.theFont.Draw(gl, render, px + w1 - 2 * c2, py+c2, "JOIN FEE", 1);
			
				            gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
			            	String s = obj.owner.getUserName();
			            	// Owner names are cut to 10 characters so they fit beside the fee
			            	// column.
			            	if (s.length() > 10)
			            		s = s.substring(0, 10);
				        	render.theFont.Draw(gl, render, px + c2, py+c2+render.theFont.chdy, s, 0);
			            	
				        	if (obj.fee > 1)
				        		sz = "s";
				        	else
				        		sz = "";
				        	
				        	render.theFont.Draw(gl, render, px + w1 - 2 * c2, py+c2+render.theFont.chdy, obj.fee+" COIN"+sz, 1);
				        	
				        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				        	render.theFont.Draw(gl, render, px + c2, py + h1 - c2 - 2 * render.theFont.chdy, "LEVEL", 0); 
				        	render.theFont.Draw(gl, render, px + w1 - 2 * c2, py + h1 - c2 - 2 * render.theFont.chdy, "PRIZE POT", 1);
			
				            gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
			            	s = obj.szLevel;
			            	if (s.length() > 13)
			            		s = s.substring(0, 10);
			                
				        	render.theFont.Draw(gl, render, px + c2, py + h1 - c2 - render.theFont.chdy, s, 0);
				        	
				        	if (obj.pot > 1)
				        		s = "s";
				        	else
				        		s = "";
				        	
				        	render.theFont.Draw(gl, render, px + w1 - 2 * c2, py + h1 - c2 - render.theFont.chdy, obj.pot+" COIN"+s, 1);
			
				        	render.theFont.chdx = th;
				        	render.theFont.chdy = th2;
				    	
	    		        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				        }
				    }
			    }
		    }
		    else
		    {
		    	atlasMenu.BindTex(gl, render);
		    	gl.glPushMatrix();
		    	gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0);
		    	gl.glScalef(1.0f*render.globalScale, 0.3f*render.globalScale, 1.0f);
		    	
		    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
		    	gl.glPopMatrix();
			    
		    	float th = render.theFont.chdx;
		    	float th2 = render.theFont.chdy;
		    	render.theFont.chdx = h1/5f;
		    	render.theFont.chdy = h1/5f;
		    	
	    		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				// The wider spacing applies only to the "JOINING GAME" banner and is set back to
				// 2.0 right after.
				render.theFont.SetCharacterSpacing(5.0f);
	        	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2-render.theFont.chdy, "JOINING", 24);
	        	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2+render.theFont.chdy, "GAME", 24);
				render.theFont.SetCharacterSpacing(2.0f);
		    	
			    render.theFont.chdx = th;
			    render.theFont.chdy = th2;
		    }
		    
		    // Page numbers are 1-based and assume three games per page. With 5 games and a start
		    // index of 3, this shows "PAGE 2 OF 2".
		    int page = multi_lobbyGamesStartIdx / 3 + 1;
		    int pages = multi_lobbyGamesNo / 3 + 1;
		    int delta = 3; /* offset of the text shadow */
		    
        	float th = render.theFont.chdx;
        	float th2 = render.theFont.chdy;
        	render.theFont.chdx = h1/5f;
        	render.theFont.chdy = h1/5f;

        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        	if (multi_lobbyGamesNo > 0)
        	{
        		// Each label is drawn twice: a black copy offset by delta, then the white one on
        		// top. Reversing the order would hide the text under its shadow.
        		gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
	        	render.theFont.Draw(gl, render, render.screenWidth/2+delta, render.screenHeight/2+3*h1/2+space+render.theFont.chdy+delta, "PAGE "+page+" OF "+pages, 24);
    			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	        	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2+3*h1/2+space+render.theFont.chdy, "PAGE "+page+" OF "+pages, 24);
        	}
        	
        	if (multi_localUserCoins > 1)
        		sz = "s";
        	else
        		sz = "";
        	
        	gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
        	render.theFont.Draw(gl, render, render.screenWidth/2+delta, render.screenHeight/2-3*h1/2-space - render.theFont.chdy+delta, "YOU HAVE "+multi_localUserCoins+" COIN"+sz, 24);
        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		    render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2-3*h1/2-space - render.theFont.chdy, "YOU HAVE "+multi_localUserCoins+" COIN"+sz, 24);
		    
		    /* blinking notice when the lobby is empty */
            if (multi_lobbyGamesNo == 0 && (gameTimer%500)>250)
            {
	        	render.theFont.chdx = h1/5f*1.2f;
	        	render.theFont.chdy = h1/5f*1.2f;
            	
	        	gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
        		render.theFont.Draw(gl, render, render.screenWidth/2+delta, render.screenHeight/2+delta, "NO OPENED GAMES", 24);

	        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        		render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2, "NO OPENED GAMES", 24);
            }
	    	
        	// This one restore also undoes the enlarged size set for the empty-lobby notice.
        	render.theFont.chdx = th;
        	render.theFont.chdy = th2;

	    	DrawMenuBubble(gl, theGUI.ctrls[37], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    	// The page arrow controls are drawn only when there is more than one page.
	    	if (pages > 1)
	    	{
		    	DrawMenuBubble(gl, theGUI.ctrls[38], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    	DrawMenuBubble(gl, theGUI.ctrls[39], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    	}
	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[37], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    if (pages > 1)
		    {
			    DrawMenuBubbleText(gl, theGUI.ctrls[38], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
			    DrawMenuBubbleText(gl, theGUI.ctrls[39], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    }
	    }
	    
	    if (menuState == MENUSTATE_SCORES)
	    {	    	    			
	    	float sW = 3 * (render.screenWidth)/4;
	    	float h = sW / atlasMenu.GetWidth(menuInfoPanelIdx);
	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2.0f, render.screenHeight/2.0f, 0);
	    	gl.glScalef(h, h, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);

	    	gl.glPopMatrix();
	    	
        	DrawMenuBubble(gl, theGUI.ctrls[28], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
			DrawMenuBubble(gl, theGUI.ctrls[27], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
			DrawMenuBubbleText(gl, theGUI.ctrls[28], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
			DrawMenuBubbleText(gl, theGUI.ctrls[27], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
	    	
	    	DrawScores(gl);
	    }
		
	}
}
