/*
 * Holds every menu button of the game in one array and groups the buttons into menu sets. Each set
 * is a contiguous index range, described by a start index and a count. InitGUI must run once after
 * the renderer knows its screen size, font, global scale and menu atlas; it fills the ranges and
 * builds each button's position, scale, touch area and label. After that the caller picks a set
 * through currentSet, and Process, Press, Drag and Release pass time and touch events only to the
 * controls of that set. Press and Release return the global control index that reacted, and
 * UpdateInGameGUI re-lays the pause buttons for portrait or landscape.
 */
package com.rennefen.joylandbounce;

class GBounceGUI
{
	// Controls:
	
	public final byte new_game		= 0;
 	public final byte continue_game	= 1;
 	public final byte multiplayer	= 2;
 	public final byte joyland_map	= 3;
 	public final byte best_times	= 4;
 	public final byte options		= 5;
 	public final byte how_to_play	= 6;
 	
 	/**
 	 * The new-game submenu follows the main menu directly, so its range 7 to 9 starts right after
 	 * how_to_play and the set length works out as newgame_back - newgame_play_arcade + 1, which is
 	 * 3.
 	 */
 	public final byte newgame_play_arcade = 7;
 	public final byte newgame_play_story  = 8;
 	public final byte newgame_back		  = 9;
 	
 	/**
 	 * Options controls occupy 10 to 13. InitGUI derives the set length as options_back -
 	 * options_sound + 1, which is 4, so the values inside one set must stay consecutive and in
 	 * display order.
 	 */
 	public final byte options_sound			= 10;
 	public final byte options_orientation   = 11;
 	public final byte options_control	    = 12;
 	public final byte options_back			= 13;
 	
 	/**
 	 * Values 14 to 19 are skipped. No control is created at those indices, so their ctrls slots
 	 * stay null; only ResetButtons walks the whole array, and it checks for null.
 	 */
 	public final byte ingame_resume_game	= 20;
 	public final byte ingame_restart_level  = 21;
 	public final byte ingame_sound			= 22;
 	public final byte ingame_main_menu		= 23;
 	
 	/**
 	 * The credits set is this single index, so its range is 24 to 24.
 	 */
 	public final byte menu_credits_back		= 24;
 	
 	public final byte map_play_level_arcade = 25;
 	public final byte map_play_level_story	= 26;
 	
 	public final byte scores_gamemode		= 27;
 	public final byte scores_back			= 28;
 	
 	/**
 	 * The three multiplayer sets span 29 to 32, 33 to 36 and 37 to 39, and each one starts with
 	 * its back button.
 	 */
 	public final byte multi_back			= 29;
 	public final byte multi_new_game		= 30;
 	public final byte multi_join_game		= 31;
 	public final byte multi_get_coins		= 32;
 	
 	public final byte multi_newgame_back	= 33;
 	public final byte multi_newgame_fee		= 34;
 	public final byte multi_newgame_level	= 35; 
 	public final byte multi_newgame_start	= 36;
 	
 	public final byte multi_joingame_back	= 37;
 	public final byte multi_joingame_prev	= 38;
 	public final byte multi_joingame_next	= 39;
 	 	
 	/**
 	 * Length of ctrls. It must stay greater than the highest control index, which is 39 here.
 	 */
 	public final byte CONTROLS_NO			= 40;
 	
 	// Menu Sets
 	
 	public final byte MAIN_MENU_SET			= 0;
	/**
	 * Set numbers index setStartIdx and setItemsNo, not ctrls. A control value and a set value may
	 * be equal without any relation between them.
	 */
	public final byte OPTIONS_SET			= 1;
	public final byte INGAME_PAUSE_SET		= 2;
	public final byte MENU_CREDITS_SET		= 3;
	public final byte MAP_SET				= 4;
	public final byte SCORES_SET			= 5;
	public final byte NEW_GAME_SET			= 6;
	
	public final byte MULTIPLAYER_SET		    = 7;
	public final byte MULTIPLAYER_NEWGAME_SET   = 8;
	public final byte MULTIPLAYER_JOINGAME_SET  = 9;
	
	/**
	 * Length of the two per-set tables. A currentSet at or above this value would index past their
	 * end.
	 */
	public final byte SETS_NO				= 10;
	
	/**
	 * Selects the one range that Process, Press, Drag and Release visit. InitGUI never changes it,
	 * so the caller switches it when the screen changes.
	 */
	public byte currentSet = MAIN_MENU_SET;
	
	/**
	 * First ctrls index of each set, filled by InitGUI. Until then every entry is 0.
	 */
	public byte [] setStartIdx;
	/**
	 * Number of controls in each set, zero until InitGUI runs. Before that, the per-set loops run
	 * zero times: Press and Release return -1 and Drag returns 1.
	 */
	public byte [] setItemsNo;
	
	/**
	 * One slot per control index. InitGUI creates an object for every index that belongs to a set.
	 */
	public GBounceCtrl [] ctrls;
	
	
	/**
	 * Layout defaults in screen units. The menu column starts at y 100 and each following button
	 * sits 30 lower. buttonsWidth also feeds the landscape pause grid in UpdateInGameGUI.
	 */
	float buttonsStartY;
	float buttonsStepY;
	float buttonsWidth;
	float buttonsHeight;
	
	/**
	 * Allocates only the tables. The controls themselves are created in InitGUI, because their
	 * positions and labels need the renderer.
	 */
	public GBounceGUI()
	{
		ctrls = new GBounceCtrl[CONTROLS_NO];
		
		buttonsStartY = 100.0f;
		buttonsStepY  = 30.0f;
		buttonsWidth  = 190;
		buttonsHeight = 67;
		
		setStartIdx = new byte[SETS_NO];
		setItemsNo  = new byte[SETS_NO];
	}
	
	public void Process(double timer, int dt)
	{
		// Caps the step so that each control's Process receives at most 100. For example, a frame
		// gap of 350 is passed on as 100.
		if (dt>100) dt = 100;
		
		// Only the active set's range is advanced, so controls belonging to other screens do not
		// change until their set becomes current.
		for (int i=0; i<setItemsNo[currentSet]; i++)
		{
			ctrls[setStartIdx[currentSet]+i].Process(timer, dt);
		}
	}
	
	public int Press(GLPoint pt, long timer, GBounceGame game)
	{
		// Controls flagged as a button or a drag object are tested in index order. The first one
		// whose Press returns a positive value ends the loop, so where touch areas overlap the
		// lower index wins. The result is the ctrls index, not the position in the set: a hit on
		// the second options button returns 11, not 1.
		for(int i=0; i<setItemsNo[currentSet]; i++)
		{
			int idx = setStartIdx[currentSet]+i;
			
			if ((ctrls[idx].bButton || ctrls[idx].bDragObject) && ctrls[idx].Press(pt, timer) > 0)
			{
				// The tap sound starts once per accepted press, and only when sound is on and the
				// media player exists. Misses play nothing.
				if (game.soundOn > 0 && game.mediaMenuTapSound != null)
				{
					game.mediaMenuTapSound.start();
				}
				
				return setStartIdx[currentSet]+i;
			}
		}
		
		return -1;
	}
	
	public int Drag(GLPoint pt)
	{
		// res starts at 1 and is multiplied by each pressed button's Drag result. A single 0 from
		// any pressed button therefore yields 0, and with no button pressed the result stays 1.
		// Unlike Press, this only looks at controls carrying the button flag.
		int res = 1;
		
		for(int i=0; i<setItemsNo[currentSet]; i++)
		{
			int idx = setStartIdx[currentSet]+i;
			
			if (ctrls[idx].bButton && ctrls[idx].bPressed)
			{
				res *= ctrls[idx].Drag(pt);
			}
		}
		
		return res;
	}
	
	public int Release(GLPoint pt, long timer)
	{
		// Only controls with the button flag are released. As in Press, the first positive result
		// returns its ctrls index, and -1 means no control reported a release.
		for(int i=0; i<setItemsNo[currentSet]; i++)
		{
			int idx = setStartIdx[currentSet]+i;
			
			if (ctrls[idx].bButton && ctrls[idx].Release(pt, timer) > 0) return setStartIdx[currentSet]+i;
		}
		
		return -1;
	}	
	
	/**
	 * Clears dUser on every created control of every set, not just the current one. The null check
	 * covers the unassigned indices 14 to 19.
	 */
	public void ResetButtons()
	{
		for(int i=0; i<CONTROLS_NO; i++)
		{
			if (ctrls[i] != null)
			{				
				ctrls[i].dUser = 0.0f;
			}
		}
	}
	
	/**
	 * Every position and scale below is computed from the renderer's screen size, font and global
	 * scale and from the game's menu atlas, so these must be ready first. Calling it again
	 * replaces every control object and creates new text objects for all labels.
	 */
	public void InitGUI(GBounceRenderer render)
	{
		setStartIdx[MAIN_MENU_SET]     = new_game;
		// The main menu covers indices 0 to 6, that is 7 controls.
		setItemsNo[MAIN_MENU_SET]      = how_to_play - new_game + 1;
		
		// posx centres all buttons horizontally. butXscale makes 141 source units span a fifth of
		// the... no, screen width divided by 2.5: a 480-wide screen gives 192/141, about 1.36. The
		// same factor is applied to both axes and to the text, so proportions are kept.
		float posx   = render.screenWidth/2.0f;
		float butXscale = (render.screenWidth/2.5f)/141.0f;
		// The font's character size is saved, forced to 24 while the labels are created, and
		// restored at the end of the method.
		float fx = render.theFont.chdx;
		float fy = render.theFont.chdy;
		render.theFont.chdx = 24;
		render.theFont.chdy = 24;
		
		// main_menu 
		ctrls[new_game] = new GBounceCtrl();
		// Main menu buttons form a column at y = 100 + 30*k for k from 0 to 6, so how_to_play
		// lands at 280.
		ctrls[new_game].Set(posx, buttonsStartY, 1.0f);
		ctrls[new_game].bButton = true;
		ctrls[new_game].scaleX  = butXscale;
		ctrls[new_game].scaleY  = butXscale;
		ctrls[new_game].scaleTextX = butXscale;
		ctrls[new_game].scaleTextY = butXscale;
		// touchSize is a fixed 200 by 65 and is not multiplied by butXscale, unlike the drawn
		// scale.
		ctrls[new_game].touchSize  = new GLPoint(200,65);
		ctrls[new_game].text1   = render.theFont.CreateNewText(16);
		ctrls[new_game].text1.Update(0,0,"NEW GAME",24);
		
		ctrls[continue_game] = new GBounceCtrl();
		ctrls[continue_game].Set(posx, buttonsStartY+buttonsStepY, 1.0f);
		ctrls[continue_game].bButton = true;
		ctrls[continue_game].scaleX  = butXscale;
		ctrls[continue_game].scaleY  = butXscale;
		ctrls[continue_game].scaleTextX = butXscale;
		ctrls[continue_game].scaleTextY = butXscale;
		ctrls[continue_game].touchSize  = new GLPoint(200,65);
		ctrls[continue_game].text1   = render.theFont.CreateNewText(16);
		ctrls[continue_game].text1.Update(0,0,"CONTINUE",24);
		
		ctrls[multiplayer] = new GBounceCtrl();
		ctrls[multiplayer].Set(posx, buttonsStartY+buttonsStepY*2.0f, 1.0f);
		ctrls[multiplayer].bButton = true;
		ctrls[multiplayer].scaleX  = butXscale;
		ctrls[multiplayer].scaleY  = butXscale;
		ctrls[multiplayer].scaleTextX = butXscale;
		ctrls[multiplayer].scaleTextY = butXscale;
		ctrls[multiplayer].touchSize  = new GLPoint(200,65);
		ctrls[multiplayer].text1   = render.theFont.CreateNewText(16);
		ctrls[multiplayer].text1.Update(0,0,"MULTI",24);
		// Two-line labels fill text2 as well as text1; one-line buttons leave text2 unset.
		ctrls[multiplayer].text2   = render.theFont.CreateNewText(16);
		ctrls[multiplayer].text2.Update(0,0,"PLAYER",24);
		
		ctrls[joyland_map] = new GBounceCtrl();
		ctrls[joyland_map].Set(posx, buttonsStartY+buttonsStepY*3.0f, 1.0f);
		ctrls[joyland_map].bButton = true;
		ctrls[joyland_map].scaleX  = butXscale;
		ctrls[joyland_map].scaleY  = butXscale;
		ctrls[joyland_map].scaleTextX = butXscale;
		ctrls[joyland_map].scaleTextY = butXscale;
		ctrls[joyland_map].touchSize  = new GLPoint(200,65);
		ctrls[joyland_map].text1   = render.theFont.CreateNewText(16);
		ctrls[joyland_map].text1.Update(0,0,"JOYLAND",24);
		ctrls[joyland_map].text2   = render.theFont.CreateNewText(16);
		ctrls[joyland_map].text2.Update(0,0,"MAP",24);
		
		ctrls[best_times] = new GBounceCtrl();
		ctrls[best_times].Set(posx, buttonsStartY+buttonsStepY*4.0f, 1.0f);
		ctrls[best_times].bButton = true;
		ctrls[best_times].scaleX  = butXscale;
		ctrls[best_times].scaleY  = butXscale;
		ctrls[best_times].scaleTextX = butXscale;
		ctrls[best_times].scaleTextY = butXscale;
		ctrls[best_times].touchSize  = new GLPoint(200,65);
		ctrls[best_times].text1   = render.theFont.CreateNewText(16);
		ctrls[best_times].text1.Update(0,0,"BEST TIMES",24);
		
		ctrls[options] = new GBounceCtrl();
		ctrls[options].Set(posx, buttonsStartY+buttonsStepY*5.0f, 1.0f);
		ctrls[options].bButton = true;
		ctrls[options].scaleX  = butXscale;
		ctrls[options].scaleY  = butXscale;
		ctrls[options].scaleTextX = butXscale;
		ctrls[options].scaleTextY = butXscale;
		ctrls[options].touchSize  = new GLPoint(200,65);
		ctrls[options].text1   = render.theFont.CreateNewText(16);
		ctrls[options].text1.Update(0,0,"OPTIONS",24);
		
		ctrls[how_to_play] = new GBounceCtrl();
		ctrls[how_to_play].Set(posx, buttonsStartY+buttonsStepY*6.0f, 1.0f);
		ctrls[how_to_play].bButton = true;
		ctrls[how_to_play].scaleX  = butXscale;
		ctrls[how_to_play].scaleY  = butXscale;
		ctrls[how_to_play].scaleTextX = butXscale;
		ctrls[how_to_play].scaleTextY = butXscale;
		ctrls[how_to_play].touchSize  = new GLPoint(200,65);
		ctrls[how_to_play].text1   = render.theFont.CreateNewText(16);
		ctrls[how_to_play].text1.Update(0,0,"HOW",24);
		ctrls[how_to_play].text2   = render.theFont.CreateNewText(16);
		ctrls[how_to_play].text2.Update(0,0,"TO PLAY",24);
		
		// options panel
		
		setStartIdx[OPTIONS_SET]     = options_sound;
		// The options column starts one step lower than the main menu, at y 130, and ends with
		// BACK at 220.
		setItemsNo[OPTIONS_SET]      = options_back - options_sound + 1;
		
		ctrls[options_sound] = new GBounceCtrl();
		ctrls[options_sound].Set(posx, buttonsStartY+buttonsStepY*1.0f, 1.0f);
		ctrls[options_sound].bButton = true;
		ctrls[options_sound].scaleX  = butXscale;
		ctrls[options_sound].scaleY  = butXscale;
		ctrls[options_sound].scaleTextX = butXscale;
		ctrls[options_sound].scaleTextY = butXscale;
		ctrls[options_sound].touchSize  = new GLPoint(200,65);
		ctrls[options_sound].text1   = render.theFont.CreateNewText(16);
		ctrls[options_sound].text1.Update(0,0,"SOUND",24);
		
		ctrls[options_orientation] = new GBounceCtrl();
		ctrls[options_orientation].Set(posx, buttonsStartY+buttonsStepY*2.0f, 1.0f);
		ctrls[options_orientation].bButton = true;
		ctrls[options_orientation].scaleX  = butXscale;
		ctrls[options_orientation].scaleY  = butXscale;
		ctrls[options_orientation].scaleTextX = butXscale;
		ctrls[options_orientation].scaleTextY = butXscale;
		ctrls[options_orientation].touchSize  = new GLPoint(200,65);
		ctrls[options_orientation].text1   = render.theFont.CreateNewText(16);
		ctrls[options_orientation].text1.Update(0,0,"LAYOUT",24);
		
		ctrls[options_control] = new GBounceCtrl();
		ctrls[options_control].Set(posx, buttonsStartY+buttonsStepY*3.0f, 1.0f);
		ctrls[options_control].bButton = true;
		ctrls[options_control].scaleX  = butXscale;
		ctrls[options_control].scaleY  = butXscale;
		ctrls[options_control].scaleTextX = butXscale;
		ctrls[options_control].scaleTextY = butXscale;
		ctrls[options_control].touchSize  = new GLPoint(200,65);
		ctrls[options_control].text1   = render.theFont.CreateNewText(16);
		ctrls[options_control].text1.Update(0,0,"CONTROL",24);
		
		ctrls[options_back] = new GBounceCtrl();
		ctrls[options_back].Set(posx, buttonsStartY+buttonsStepY*4.0f, 1.0f);
		ctrls[options_back].bButton = true;
		ctrls[options_back].scaleX  = butXscale;
		ctrls[options_back].scaleY  = butXscale;
		ctrls[options_back].scaleTextX = butXscale;
		ctrls[options_back].scaleTextY = butXscale;
		ctrls[options_back].touchSize  = new GLPoint(200,65);
		ctrls[options_back].text1   = render.theFont.CreateNewText(16);
		ctrls[options_back].text1.Update(0,0,"BACK",24);
		
		// pause menu screen
		
		setStartIdx[INGAME_PAUSE_SET] = ingame_resume_game;
		// These are the portrait positions. UpdateInGameGUI either reapplies them or moves the
		// four buttons into a grid.
		setItemsNo[INGAME_PAUSE_SET]  = ingame_main_menu - ingame_resume_game + 1;
		
		ctrls[ingame_resume_game] = new GBounceCtrl();
		ctrls[ingame_resume_game].Set(posx, buttonsStartY+buttonsStepY*1.0f, 1.0f);
		ctrls[ingame_resume_game].bButton = true;
		ctrls[ingame_resume_game].scaleX  = butXscale;
		ctrls[ingame_resume_game].scaleY  = butXscale;
		ctrls[ingame_resume_game].scaleTextX = butXscale;
		ctrls[ingame_resume_game].scaleTextY = butXscale;
		ctrls[ingame_resume_game].touchSize  = new GLPoint(200,65);
		ctrls[ingame_resume_game].text1   = render.theFont.CreateNewText(16);
		ctrls[ingame_resume_game].text1.Update(0,0,"RESUME",24);
		
		ctrls[ingame_restart_level] = new GBounceCtrl();
		ctrls[ingame_restart_level].Set(posx, buttonsStartY+buttonsStepY*2.0f, 1.0f);
		ctrls[ingame_restart_level].bButton = true;
		ctrls[ingame_restart_level].scaleX  = butXscale;
		ctrls[ingame_restart_level].scaleY  = butXscale;
		ctrls[ingame_restart_level].scaleTextX = butXscale;
		ctrls[ingame_restart_level].scaleTextY = butXscale;
		ctrls[ingame_restart_level].touchSize  = new GLPoint(200,65);
		ctrls[ingame_restart_level].text1   = render.theFont.CreateNewText(16);
		ctrls[ingame_restart_level].text1.Update(0,0,"RESTART",24);
		ctrls[ingame_restart_level].text2   = render.theFont.CreateNewText(16);
		ctrls[ingame_restart_level].text2.Update(0,0,"LEVEL",24);
		
		ctrls[ingame_sound] = new GBounceCtrl();
		ctrls[ingame_sound].Set(posx, buttonsStartY+buttonsStepY*3.0f, 1.0f);
		ctrls[ingame_sound].bButton = true;
		ctrls[ingame_sound].scaleX  = butXscale;
		ctrls[ingame_sound].scaleY  = butXscale;
		ctrls[ingame_sound].scaleTextX = butXscale;
		ctrls[ingame_sound].scaleTextY = butXscale;
		ctrls[ingame_sound].touchSize  = new GLPoint(200,65);
		ctrls[ingame_sound].text1   = render.theFont.CreateNewText(16);
		ctrls[ingame_sound].text1.Update(0,0,"SOUND",24);
		
		ctrls[ingame_main_menu] = new GBounceCtrl();
		ctrls[ingame_main_menu].Set(posx, buttonsStartY+buttonsStepY*4.0f, 1.0f);
		ctrls[ingame_main_menu].bButton = true;
		ctrls[ingame_main_menu].scaleX  = butXscale;
		ctrls[ingame_main_menu].scaleY  = butXscale;
		ctrls[ingame_main_menu].scaleTextX = butXscale;
		ctrls[ingame_main_menu].scaleTextY = butXscale;
		ctrls[ingame_main_menu].touchSize  = new GLPoint(200,65);
		ctrls[ingame_main_menu].text1   = render.theFont.CreateNewText(16);
		ctrls[ingame_main_menu].text1.Update(0,0,"MAIN MENU",24);
		
		// credits screen
		
		setStartIdx[MENU_CREDITS_SET] = menu_credits_back;
		// Evaluates to 1, because the credits screen has only BACK, placed at y 250.
		setItemsNo[MENU_CREDITS_SET]  = menu_credits_back - menu_credits_back + 1;
		
		ctrls[menu_credits_back] = new GBounceCtrl();
		ctrls[menu_credits_back].Set(posx, buttonsStartY+buttonsStepY*5.0f, 1.0f);
		ctrls[menu_credits_back].bButton = true;
		ctrls[menu_credits_back].scaleX  = butXscale;
		ctrls[menu_credits_back].scaleY  = butXscale;
		ctrls[menu_credits_back].scaleTextX = butXscale;
		ctrls[menu_credits_back].scaleTextY = butXscale;
		ctrls[menu_credits_back].touchSize  = new GLPoint(200,65);
		ctrls[menu_credits_back].text1   = render.theFont.CreateNewText(16);
		ctrls[menu_credits_back].text1.Update(0,0,"BACK",24);
		
		// map buttons
		
		setStartIdx[MAP_SET] = map_play_level_arcade;
		setItemsNo[MAP_SET]  = map_play_level_story - map_play_level_arcade + 1;
		
		// Map buttons are stacked down from the top edge. With a height of 44*butXscale, centres
		// at one half and one and a half heights make the two buttons meet. For example, butXscale
		// 1.36 gives a height of 59.8 and centres at 29.9 and 89.8.
		float buttonHeight = 44*butXscale;
		
		ctrls[map_play_level_arcade] = new GBounceCtrl();
		ctrls[map_play_level_arcade].Set(posx, buttonHeight/2.0f, 1.0f);
		ctrls[map_play_level_arcade].bButton = true;
		ctrls[map_play_level_arcade].touchSize  = new GLPoint(200,65);
		// Drawn wider (1.3) and flatter (0.9) than a menu button, while the text keeps the normal
		// scale.
		ctrls[map_play_level_arcade].scaleX = butXscale*1.3f;
		ctrls[map_play_level_arcade].scaleY = butXscale*0.9f;
		ctrls[map_play_level_arcade].scaleTextX = butXscale;
		ctrls[map_play_level_arcade].scaleTextY = butXscale;
		ctrls[map_play_level_arcade].text1   = render.theFont.CreateNewText(16);
		ctrls[map_play_level_arcade].text1.Update(0,0,"PLAY ARCADE",24);		
		
		ctrls[map_play_level_story] = new GBounceCtrl();
		ctrls[map_play_level_story].Set(posx, buttonHeight*3.0f/2.0f, 1.0f);
		ctrls[map_play_level_story].bButton = true;
		ctrls[map_play_level_story].touchSize  = new GLPoint(200,65);
		ctrls[map_play_level_story].scaleX = butXscale*1.3f;
		ctrls[map_play_level_story].scaleY = butXscale*0.9f;
		ctrls[map_play_level_story].scaleTextX = butXscale;
		ctrls[map_play_level_story].scaleTextY = butXscale;
		ctrls[map_play_level_story].text1   = render.theFont.CreateNewText(16);
		ctrls[map_play_level_story].text1.Update(0,0,"PLAY STORY",24);
		
		// scores buttons
		
		setStartIdx[SCORES_SET]     = scores_gamemode;
		setItemsNo[SCORES_SET]      = scores_back - scores_gamemode + 1;
		
		ctrls[scores_gamemode] = new GBounceCtrl();
		// Placed at a fixed y of 40 near the top, while BACK uses the column position 250.
		ctrls[scores_gamemode].Set(posx,40, 1.0f);
		ctrls[scores_gamemode].bButton = true;
		ctrls[scores_gamemode].scaleX  = butXscale;
		ctrls[scores_gamemode].scaleY  = butXscale;
		ctrls[scores_gamemode].scaleTextX = butXscale;
		ctrls[scores_gamemode].scaleTextY = butXscale;
		ctrls[scores_gamemode].touchSize  = new GLPoint(200,65);
		ctrls[scores_gamemode].text1   = render.theFont.CreateNewText(16);
		ctrls[scores_gamemode].text1.Update(0,0,"ARCADE",24);
		
		ctrls[scores_back] = new GBounceCtrl();
		ctrls[scores_back].Set(posx,buttonsStartY+buttonsStepY*5.0f, 1.0f);
		ctrls[scores_back].bButton = true;
		ctrls[scores_back].scaleX  = butXscale;
		ctrls[scores_back].scaleY  = butXscale;
		ctrls[scores_back].scaleTextX = butXscale;
		ctrls[scores_back].scaleTextY = butXscale;
		ctrls[scores_back].touchSize  = new GLPoint(200,65);
		ctrls[scores_back].text1   = render.theFont.CreateNewText(16);
		ctrls[scores_back].text1.Update(0,0,"BACK",24);
		
		// new_game_set
		
		setStartIdx[NEW_GAME_SET]     = newgame_play_arcade;
		setItemsNo[NEW_GAME_SET]      = newgame_back - newgame_play_arcade + 1;
		
		ctrls[newgame_play_arcade] = new GBounceCtrl();
		// Arcade and story sit at column steps 2 and 3 (y 160 and 190). They have a larger 250 by
		// 70 touch area and a 1.3 by 1.1 scale; BACK sits at step 5, y 250.
		ctrls[newgame_play_arcade].Set(posx,buttonsStartY+buttonsStepY*2.0f, 1.0f);
		ctrls[newgame_play_arcade].bButton = true;
		ctrls[newgame_play_arcade].touchSize  = new GLPoint(250,70);
		ctrls[newgame_play_arcade].scaleX = butXscale*1.3f;
		ctrls[newgame_play_arcade].scaleY = butXscale*1.1f;
		ctrls[newgame_play_arcade].scaleTextX = butXscale;
		ctrls[newgame_play_arcade].scaleTextY = butXscale;
		ctrls[newgame_play_arcade].text1   = render.theFont.CreateNewText(16);
		ctrls[newgame_play_arcade].text1.Update(0,0,"PLAY ARCADE",24);		
		ctrls[newgame_play_arcade].text2   = render.theFont.CreateNewText(16);
		ctrls[newgame_play_arcade].text2.Update(0,0,"EASY",24);
		
		ctrls[newgame_play_story] = new GBounceCtrl();
		ctrls[newgame_play_story].Set(posx,buttonsStartY+buttonsStepY*3.0f, 1.0f);
		ctrls[newgame_play_story].bButton = true;
		ctrls[newgame_play_story].touchSize  = new GLPoint(250,70);
		ctrls[newgame_play_story].scaleX = butXscale*1.3f;
		ctrls[newgame_play_story].scaleY = butXscale*1.1f;
		ctrls[newgame_play_story].scaleTextX = butXscale;
		ctrls[newgame_play_story].scaleTextY = butXscale;
		ctrls[newgame_play_story].text1   = render.theFont.CreateNewText(16);
		ctrls[newgame_play_story].text1.Update(0,0,"PLAY STORY",24);
		ctrls[newgame_play_story].text2   = render.theFont.CreateNewText(16);
		ctrls[newgame_play_story].text2.Update(0,0,"ADVANCED",24);
		
		ctrls[newgame_back] = new GBounceCtrl();
		ctrls[newgame_back].Set(posx, buttonsStartY+buttonsStepY*5.0f, 1.0f);
		ctrls[newgame_back].bButton = true;
		ctrls[newgame_back].scaleX  = butXscale;
		ctrls[newgame_back].scaleY  = butXscale;
		ctrls[newgame_back].scaleTextX = butXscale;
		ctrls[newgame_back].scaleTextY = butXscale;
		ctrls[newgame_back].touchSize  = new GLPoint(200,65);
		ctrls[newgame_back].text1   = render.theFont.CreateNewText(16);
		ctrls[newgame_back].text1.Update(0,0,"BACK",24);
		
		// multiplayer
		
		setStartIdx[MULTIPLAYER_SET] = multi_back;
		setItemsNo[MULTIPLAYER_SET]  = multi_get_coins - multi_back + 1;
		
		ctrls[multi_back] = new GBounceCtrl();
		// BACK sits 30 scaled units below the top, and GET COINS sits 30 scaled units above the
		// bottom. Both follow globalScale and the screen height rather than the fixed column.
		ctrls[multi_back].Set(posx,30*render.globalScale, 1.0f);
		ctrls[multi_back].bButton = true;
		ctrls[multi_back].scaleX  = butXscale;
		ctrls[multi_back].scaleY  = butXscale;
		ctrls[multi_back].scaleTextX = butXscale;
		ctrls[multi_back].scaleTextY = butXscale;
		ctrls[multi_back].touchSize  = new GLPoint(200,65);
		ctrls[multi_back].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_back].text1.Update(0,0,"BACK",24);
		
		// actY is half the info panel's atlas height times globalScale, truncated to int. The
		// panel is centred on one third of the screen height, and its button sits 4/5 of actY
		// below the panel top; all of this is integer arithmetic. For height 800 and actY 200, py
		// is 266 - 100 = 166 and the button lands at 326. The second panel uses 533 - 100 = 433,
		// giving 593.
		int actY = (int) (render.theGame.atlasMenu.GetHeight(render.theGame.menuInfoPanelIdx)*0.5f*render.globalScale);
		int py   = render.screenHeight/3 - actY/2;
		
		ctrls[multi_new_game] = new GBounceCtrl();
		ctrls[multi_new_game].Set(posx,py+4*actY/5, 1.0f);
		ctrls[multi_new_game].bButton = true;
		ctrls[multi_new_game].touchSize  = new GLPoint(250,70);
		ctrls[multi_new_game].scaleX = butXscale*1.1f;
		ctrls[multi_new_game].scaleY = butXscale*1.0f;
		ctrls[multi_new_game].scaleTextX = butXscale;
		ctrls[multi_new_game].scaleTextY = butXscale;
		ctrls[multi_new_game].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_new_game].text1.Update(0,0,"CREATE GAME",24);
		
		py   = render.screenHeight*2/3 - actY/2;
		ctrls[multi_join_game] = new GBounceCtrl();
		ctrls[multi_join_game].Set(posx,py+4*actY/5, 1.0f);
		ctrls[multi_join_game].bButton = true;
		ctrls[multi_join_game].touchSize  = new GLPoint(250,70);
		ctrls[multi_join_game].scaleX = butXscale*1.1f;
		ctrls[multi_join_game].scaleY = butXscale*1.0f;
		ctrls[multi_join_game].scaleTextX = butXscale;
		ctrls[multi_join_game].scaleTextY = butXscale;
		ctrls[multi_join_game].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_join_game].text1.Update(0,0,"JOIN GAME",24);
		
		ctrls[multi_get_coins] = new GBounceCtrl();
		ctrls[multi_get_coins].Set(posx,render.screenHeight-30*render.globalScale, 1.0f);
		ctrls[multi_get_coins].bButton = true;
		ctrls[multi_get_coins].scaleX  = butXscale;
		ctrls[multi_get_coins].scaleY  = butXscale;
		ctrls[multi_get_coins].scaleTextX = butXscale;
		ctrls[multi_get_coins].scaleTextY = butXscale;
		ctrls[multi_get_coins].touchSize  = new GLPoint(200,65);
		ctrls[multi_get_coins].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_get_coins].text1.Update(0,0,"GET COINS",24);
		
		// multiplayer new game
		
		setStartIdx[MULTIPLAYER_NEWGAME_SET] = multi_newgame_back;
		setItemsNo[MULTIPLAYER_NEWGAME_SET]  = multi_newgame_start - multi_newgame_back + 1;
		
		ctrls[multi_newgame_back] = new GBounceCtrl();
		ctrls[multi_newgame_back].Set(posx,30*render.globalScale, 1.0f);
		ctrls[multi_newgame_back].bButton = true;
		ctrls[multi_newgame_back].touchSize  = new GLPoint(250,70);
		ctrls[multi_newgame_back].scaleX = butXscale*1.1f;
		ctrls[multi_newgame_back].scaleY = butXscale*1.0f;
		ctrls[multi_newgame_back].scaleTextX = butXscale;
		ctrls[multi_newgame_back].scaleTextY = butXscale;
		ctrls[multi_newgame_back].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_newgame_back].text1.Update(0,0,"BACK",24);
		
		// Recomputed with the same formula, so FEE and LEVEL land exactly where CREATE GAME and
		// JOIN GAME sit on the previous screen.
		actY = (int) (render.theGame.atlasMenu.GetHeight(render.theGame.menuInfoPanelIdx)*0.5f*render.globalScale);
		py   = render.screenHeight/3 - actY/2;
		
		ctrls[multi_newgame_fee] = new GBounceCtrl();
		ctrls[multi_newgame_fee].Set(posx,py+4*actY/5, 1.0f);
		ctrls[multi_newgame_fee].bButton = true;
		ctrls[multi_newgame_fee].touchSize  = new GLPoint(250,70);
		ctrls[multi_newgame_fee].scaleX = butXscale*1.1f;
		ctrls[multi_newgame_fee].scaleY = butXscale*1.0f;
		ctrls[multi_newgame_fee].scaleTextX = butXscale;
		ctrls[multi_newgame_fee].scaleTextY = butXscale;
		ctrls[multi_newgame_fee].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_newgame_fee].text1.Update(0,0,"CHANGE",24);
		
		py   = render.screenHeight*2/3 - actY/2;
		ctrls[multi_newgame_level] = new GBounceCtrl();
		ctrls[multi_newgame_level].Set(posx,py+4*actY/5, 1.0f);
		ctrls[multi_newgame_level].bButton = true;
		ctrls[multi_newgame_level].touchSize  = new GLPoint(250,70);
		ctrls[multi_newgame_level].scaleX = butXscale*1.1f;
		ctrls[multi_newgame_level].scaleY = butXscale*1.0f;
		ctrls[multi_newgame_level].scaleTextX = butXscale;
		ctrls[multi_newgame_level].scaleTextY = butXscale;
		ctrls[multi_newgame_level].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_newgame_level].text1.Update(0,0,"CHANGE",24);
		
		ctrls[multi_newgame_start] = new GBounceCtrl();
		// START takes the bottom slot that GET COINS uses on the multiplayer screen.
		ctrls[multi_newgame_start].Set(posx,render.screenHeight-30*render.globalScale, 1.0f);
		ctrls[multi_newgame_start].bButton = true;
		ctrls[multi_newgame_start].scaleX  = butXscale;
		ctrls[multi_newgame_start].scaleY  = butXscale;
		ctrls[multi_newgame_start].scaleTextX = butXscale;
		ctrls[multi_newgame_start].scaleTextY = butXscale;
		ctrls[multi_newgame_start].touchSize  = new GLPoint(200,65);
		ctrls[multi_newgame_start].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_newgame_start].text1.Update(0,0,"START",24);
		
		// multiplayer join game
		
		setStartIdx[MULTIPLAYER_JOINGAME_SET]  = multi_joingame_back;
		setItemsNo[MULTIPLAYER_JOINGAME_SET]   = multi_joingame_next - multi_joingame_back + 1;
		
		ctrls[multi_joingame_back] = new GBounceCtrl();
		// Same top position as the other two multiplayer back buttons.
		ctrls[multi_joingame_back].Set(posx,30*render.globalScale, 1.0f);
		ctrls[multi_joingame_back].bButton = true;
		ctrls[multi_joingame_back].touchSize  = new GLPoint(250,70);
		ctrls[multi_joingame_back].scaleX = butXscale*1.1f;
		ctrls[multi_joingame_back].scaleY = butXscale*1.0f;
		ctrls[multi_joingame_back].scaleTextX = butXscale;
		ctrls[multi_joingame_back].scaleTextY = butXscale;
		ctrls[multi_joingame_back].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_joingame_back].text1.Update(0,0,"BACK",24);
		
		ctrls[multi_joingame_prev] = new GBounceCtrl();
		// posx/2 and 3*posx/2 put PREV and NEXT at one quarter and three quarters of the width,
		// for example 120 and 360 on a 480-wide screen. Their drawn width is reduced to 0.8 of a
		// normal button.
		ctrls[multi_joingame_prev].Set(posx/2,render.screenHeight-30*render.globalScale, 1.0f);
		ctrls[multi_joingame_prev].bButton = true;
		ctrls[multi_joingame_prev].scaleX  = butXscale*0.8f;
		ctrls[multi_joingame_prev].scaleY  = butXscale;
		ctrls[multi_joingame_prev].scaleTextX = butXscale;
		ctrls[multi_joingame_prev].scaleTextY = butXscale;
		ctrls[multi_joingame_prev].touchSize  = new GLPoint(200,65);
		ctrls[multi_joingame_prev].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_joingame_prev].text1.Update(0,0,"PREV",24);
		
		ctrls[multi_joingame_next] = new GBounceCtrl();
		ctrls[multi_joingame_next].Set(3*posx/2,render.screenHeight-30*render.globalScale, 1.0f);
		ctrls[multi_joingame_next].bButton = true;
		ctrls[multi_joingame_next].scaleX  = butXscale*0.8f;
		ctrls[multi_joingame_next].scaleY  = butXscale;
		ctrls[multi_joingame_next].scaleTextX = butXscale;
		ctrls[multi_joingame_next].scaleTextY = butXscale;
		ctrls[multi_joingame_next].touchSize  = new GLPoint(200,65);
		ctrls[multi_joingame_next].text1   = render.theFont.CreateNewText(16);
		ctrls[multi_joingame_next].text1.Update(0,0,"NEXT",24);
		
		// Restores the character size saved at the start, so text created afterwards uses the
		// font's previous setting.
		render.theFont.chdx = fx;
		render.theFont.chdy = fy;
	}
	
	/**
	 * Moves only the four pause buttons and does not rebuild them, so InitGUI must have run first.
	 * It needs calling again whenever the screen dimensions change.
	 */
	public void UpdateInGameGUI(GBounceRenderer render)
	{
		if (render.screenWidth < render.screenHeight)
		{
			// Portrait, where width is less than height, reuses InitGUI's single column at y 130
			// to 220, centred on the current width.
			ctrls[ingame_resume_game].Set(render.screenWidth / 2.0f, buttonsStartY+buttonsStepY*1.0f, 1.0f);
			ctrls[ingame_restart_level].Set(render.screenWidth / 2.0f, buttonsStartY+buttonsStepY*2.0f, 1.0f);
			ctrls[ingame_sound].Set(render.screenWidth / 2.0f, buttonsStartY+buttonsStepY*3.0f, 1.0f);
			ctrls[ingame_main_menu].Set(render.screenWidth / 2.0f, buttonsStartY+buttonsStepY*4.0f, 1.0f);
		}
		else
		{
			// Landscape uses a 2 by 2 grid. The width left after two 190-wide buttons is split
			// into three equal gaps, so left centres lie at gap + 95 and right centres at width -
			// gap - 95. With width 800 the gap is 140, giving x 235 and 565. Rows sit at one half
			// and three quarters of the height, using integer division, for example 240 and 360
			// for height 480.
			float stepY = render.screenHeight / 4;
			
			ctrls[ingame_resume_game].Set((render.screenWidth-buttonsWidth*2.0f)/3.0f + buttonsWidth / 2, stepY*2.0f, 1.0f);
			ctrls[ingame_restart_level].Set(render.screenWidth-(render.screenWidth-buttonsWidth*2.0f)/3.0f - buttonsWidth / 2, stepY*2.0f, 1.0f);
			ctrls[ingame_sound].Set((render.screenWidth-buttonsWidth*2.0f)/3.0f + buttonsWidth / 2, stepY*3.0f, 1.0f);
			ctrls[ingame_main_menu].Set(render.screenWidth-(render.screenWidth-buttonsWidth*2.0f)/3.0f - buttonsWidth / 2, stepY*3.0f, 1.0f);
		}
	}	
}
