package com.rennefen.joylandbounce;

import android.util.Log;

import com.skiller.api.items.SKRTGame;
import com.skiller.api.items.SKUser;
import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.operations.SKApplication;
import com.skiller.api.operations.SKRealTimeTools;
import com.skiller.api.responses.SKRTPayloadResponse;
import com.skiller.api.responses.SKRTStartResponse;
import com.skiller.api.responses.SKStatusResponse;
import java.util.List;
import java.util.TreeMap;

public class GBounceGame {

    private SKRealTimeTools mRealTimeTools;
    public gbounce parentActivity = null;
    public byte tutorialState;
    public byte TUT_STATE_CONTROL_1;
    public byte TUT_STATE_CONTROL_2;
    public byte TUT_STATE_CONTROL_MODES;
    public byte TUT_STATE_STARS;
    public float tutScaleMsg;
    public byte currentLevel;
    boolean bLoadNextLevel;
    boolean bLoadCurrentLevel;
    int playerTime;
    public int fadeTimer;
    public int FADE_TIME;
    public short totalStarsNo;
    public short collectedStarsNo;
    boolean bSecretKeyFoundCurrLevel;
    boolean bSecretKeyInCurrlevel;
    public short nClosePortalDelayTimer;
    public short nPortalClosingTimer;
    public short absorbeStarTimer;
    public short newOrbitStarTimer;
    public short nJumpToNextLevelTimer;
    GBounceRenderer render;
    private SKListenerInterface<SKRTStartResponse> mStartGameListener;
    public SKListenerInterface<SKRTPayloadResponse> mOpponentMoveListener;
    public boolean multi_bMultiplay;
    public int multi_prize;
    public boolean multi_iAmTheOwner;
    public boolean multi_bShowJoinGamePanel;
    public int multi_sendUpdateTimer;
    public int multi_savePlayerPosTimer;
    public int multi_playerPosNo;
    public String multi_playerPosBuffer;
    public boolean multi_bClaimSent;
    public boolean multi_bClaimSentWin;
    public boolean multi_bWaitingResult;
    public short multi_exitToMenuTimer;
    public boolean multi_bGameWon;
    public boolean multi_haveOpponent;
    public Long multi_initialTimestamp;
    public int multi_lastOpponentMoveTimer;
    GBounceBall theBall;
    GBounceBall secondBall;
	
    ////////////////////////////////////////////////////////////////////////////////////////////
    // MULTIPLAYER FUNCTIONS
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    public boolean bQuickGame = false;
    
    public void InitMultiplayer()
    {
        ///////////////////////////////////////////////////
    	// Listener for the start of a multiplayer game
    	if (mStartGameListener == null)
    	{
    	mStartGameListener = new SKListenerInterface<SKRTStartResponse>() {

			@Override
			public void onResponse(SKRTStartResponse response) {
				SKRTGame game = response.getGame();
				
				game.getGameId();
                multi_prize = game.getPot();

				SKUser gameOwner = game.getOwner();
				String sGameSet = game.getSettings();
				String myName = SKApplication.getInstance().getUserManager().getCurrentUsername();
				
				// Ownership is decided by a case-insensitive username match.
				if (gameOwner.getUserName().toLowerCase().equals(myName.toLowerCase()))
				{
					multi_iAmTheOwner = true;
				}
				else
				{
					multi_iAmTheOwner = false;
				}
				
				game.getFee();
				
				int nLevIdx = 0;
				if (sGameSet == null)
				{
					parentActivity.ShowToast("ERROR: no game settings");
				}
				else
				{
					// settings hold the level index between ':' and ';'
					int nPos1 = sGameSet.indexOf(':');
					int nPos2 = sGameSet.indexOf(';');
					// The level index is the text between the first ':' and the first ';'. For
					// example, "L:12;" gives 12.
					nLevIdx = Integer.parseInt( sGameSet.substring(nPos1+1,nPos2));
				
					mRealTimeTools = SKApplication.getInstance().getGameManager().getRealTimeTools();
					multi_initialTimestamp = mRealTimeTools.getTimeStampFromGameStart();
					secondBall.Multiplay_Reset();
					
					// Only the joining player starts the level here. The owner's ball is reset
					// later, when the first opponent move arrives in handleOpponentMove.
					if (!multi_iAmTheOwner) {
						multi_bMultiplay = true;
						currentLevel = (byte)nLevIdx;
                        bQuickGame = true;
						bLoadCurrentLevel = true;
						multi_sendUpdateTimer = 0;
						// The joiner starts with multi_bClaimSent set. An opponent's win claim
						// then gets a reply only if multi_bClaimSentWin is also set.
						multi_bClaimSent = true;
						multi_bWaitingResult = false;
						// With this already set, the joiner's first opponent move adds a point but
						// does not reset its ball again.
						multi_haveOpponent = true;
					}

					// This is assigned after Multiplay_Reset, so the opponent cursor starts at the
					// game-start timestamp.
					secondBall.multi_tstampCursorPos = multi_initialTimestamp;
					
					multi_bShowJoinGamePanel = false;
				}
			}

			@Override
			public void onError(SKStatusResponse response) {
				multi_bShowJoinGamePanel = false;
			}
    	};
    	}

    	
    	///////////////////////////////////////////////////
    	// Setup the opponent listener
        if (mOpponentMoveListener == null )
        {
        mOpponentMoveListener = new SKListenerInterface<SKRTPayloadResponse>() {

            @Override
            public void onResponse(SKRTPayloadResponse response) {
            	
            	// Every payload, including claims and results, counts as opponent activity and
            	// restarts this timer.
            	multi_lastOpponentMoveTimer = 0;
            	
            	switch (response.getPlayerState()) {
        		case OPPONENT_CLAIMED_WIN:
                    // A claim is answered only if none has been sent yet. multi_bClaimSent is set
                    // below, so a repeated claim gets no second reply.
                    if (!multi_bClaimSent) {
                    	parentActivity.SendMultiplayerClaim(0);
                    }
                    else if (multi_bClaimSentWin)
                    {
                    	if (multi_iAmTheOwner)
                    	{
                    		parentActivity.SendMultiplayerClaim(2);
                    		parentActivity.SendMultiplayerClaim(1);
                    	}
                    	else
                    	{
                    		parentActivity.SendMultiplayerClaim(0);
                    	}
                    }
                    multi_bClaimSent = true;
                    finishMultiplayerGame();
        			break;
        		case OPPONENT_CLAIMED_TIE:
        			parentActivity.ShowToast("Opponent claimed TIE");
                    finishMultiplayerGame();
        			break;
        		case OPPONENT_CLAIMED_LOSE:
                    if (!multi_bClaimSent)
                    {
                    	parentActivity.SendMultiplayerClaim(1);
                    }
                    multi_bClaimSent = true;
                    finishMultiplayerGame();
        			break;
        			
        		// Game Server Result (single multiplayer game result)---------
        		case GAME_WON:
                    multi_sendUpdateTimer = 0;
        			// An exit countdown that is already running is kept. A win waits 4000 and a
        			// loss 2000, while a tie always restarts at 2000.
        			if (multi_exitToMenuTimer <= 0)
        				multi_exitToMenuTimer = 4000;
        			multi_bGameWon = true;
        			multi_bClaimSent = true;
        			break;
        		case GAME_TIED:
        			parentActivity.ShowToast("TIE");
                    multi_sendUpdateTimer = 0;
        			multi_exitToMenuTimer = 2000;
        			break;
        		case GAME_LOST:
                    multi_sendUpdateTimer = 0;
        			if (multi_exitToMenuTimer <= 0)
        				multi_exitToMenuTimer = 2000;
        			multi_bGameWon = false;
        			multi_bClaimSent = true;
        			break;
        		case GAME_ERROR:
        			parentActivity.ShowToast("GAME ERROR");
                    finishMultiplayerGame();
        			break;
        			
        		default:
                	handleOpponentMove(response);
        			break;
        		}
            }

            @Override
            public void onError(SKStatusResponse error) {
                Log.i("gbounce", "ERROR RESPONSE: " + error.toString());
            }
        	};
        }
        
    }

   
        
    public void finishMultiplayerGame()
    {
    	// This clears pending level loads and transition timers, so no level change runs while
    	// waiting for the server result.
    	bLoadNextLevel = false;
    	bLoadCurrentLevel = false;
    	   	
    	nPortalClosingTimer = 0;
    	absorbeStarTimer = 0;
    	nClosePortalDelayTimer = 0;
    	theBall.absorbeScaleBallTimer = 0;
    	newOrbitStarTimer = 0;
    	theBall.orbitBallTimer = 0;
    	nJumpToNextLevelTimer = 0;

    	multi_bWaitingResult = true;
    	multi_sendUpdateTimer = 0;
    	multi_savePlayerPosTimer = 0;
    	multi_playerPosBuffer = "";
    	multi_playerPosNo = 0;
    	
    	// The buffered opponent points are dropped, so a later game cannot replay them.
    	secondBall.multi_buffSize = 0;
    }
        
    
    public void handleOpponentMove(SKRTPayloadResponse response) {
    	
    	response.getPlayerState();
    	// The TreeMap copy iterates timestamps in ascending order, so points reach secondBall in
    	// time order.
    	TreeMap<Long, List<String>> dataList = new TreeMap<Long, List<String>>(response.getOpponentMoves());
    	
        for (Long tstamp : dataList.keySet()) {
            List<String> entryList = dataList.get(tstamp);

            for (String sdata : entryList) {
                // parse the data; format is: movesNumber,Xpos,Ypos,timeStamp,Xpos,Ypos,timeStamp,......
                int nPos1 = 0;
                int nPos2 = sdata.indexOf(',');
                
                if (nPos2<0)
                	continue;
                // The first field is the count of (x, y, timestamp) triples that follow.
                int movesNo = Integer.parseInt(sdata.substring( nPos1, nPos2));
               
                for (int i=0; i<movesNo; i++)
                {
                	nPos1 = nPos2 + 1;
                    nPos2 = sdata.indexOf(',',nPos1);
                    if (nPos2<0)
                    	continue;
                    float xx = Float.parseFloat(sdata.substring( nPos1, nPos2));
                    
                	nPos1 = nPos2 + 1;
                    nPos2 = sdata.indexOf(',',nPos1);
                    if (nPos2<0)
                    	continue;
                    float yy = Float.parseFloat(sdata.substring( nPos1, nPos2));
                    
                	nPos1 = nPos2 + 1;
                    nPos2 = sdata.indexOf(',',nPos1);
                    if (nPos2<0)
                    	continue;
                    Long timest = Long.parseLong(sdata.substring( nPos1, nPos2));

                    secondBall.Multiplay_AddNewPoint(xx, yy, timest);
                    
                    // first time - start the game for the other player
                    if (!multi_haveOpponent)
                    {
                    	theBall.Reset(this, render.theLevel);
                    	theBall.bHasReachedTarget = false;
                    	fadeTimer = FADE_TIME;
                    	multi_haveOpponent = true;
                    }
                }
                    

            }

            
        }
    }
        
	    ////////////////////////////////////////////////////////////////////////////////////////////
	    ////////////////////////////////////////////////////////////////////////////////////////////
	    
       
        
    public void ClearLevelStates()
    {
    	// clear level data
    	totalStarsNo = 0;
    	collectedStarsNo = 0;
    	playerTime = 0;
    	bSecretKeyFoundCurrLevel = false;
    	bSecretKeyInCurrlevel = false;
    }
    
    /**
     * Tutorial steps advance on playerTime thresholds of 1000, 9000, 17000, 24000 and 30000. The
     * first check relies on the TUT_STATE constants rising in order. The last two checks are
     * separate ifs, so one call can move from CONTROL_2 through MODES and STARS if playerTime is
     * already past 30000.
     */
    public void UpdateTutorialStates()
    {
        if (playerTime>1000 && tutorialState<TUT_STATE_CONTROL_1)
        {
        	// tutScaleMsg restarts at 0 for each new tutorial message.
        	tutScaleMsg=0f;
        	tutorialState = TUT_STATE_CONTROL_1;
        }
        else if (tutorialState==TUT_STATE_CONTROL_1)
        {
        	if (playerTime>9000)
        	{
        		tutScaleMsg=0f;
        		tutorialState = TUT_STATE_CONTROL_2;
        	}
        }
        else if (tutorialState==TUT_STATE_CONTROL_2)
        {
        	if (playerTime>17000)
        	{
        		tutScaleMsg=0f;
            	tutorialState = TUT_STATE_CONTROL_MODES;
            }
        }
        
        if (tutorialState==TUT_STATE_CONTROL_MODES)
        {
        	if (playerTime>24000)
        	{
        		tutScaleMsg=0f;
            	tutorialState = TUT_STATE_STARS;
        	}
        }
        
        if (tutorialState==TUT_STATE_STARS)
        {
        	if (playerTime>30000)
        	{
            	// This moves past STARS, where no branch matches, so later calls change nothing.
            	tutorialState++;
        	}
        }
        
    }
    
}
