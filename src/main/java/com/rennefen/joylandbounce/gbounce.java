/*
 * The game's Activity puts the GL view and a hidden banner strip in one frame layout and forwards
 * accelerometer readings to the view, turned to screen axes. Listening starts in onResume and
 * stops in onPause. On pause, a task queued on the GL thread records the state and level, saves
 * progress and frees the renderer's resources; only then does the view itself pause. Progress
 * lives in the Activity's private SharedPreferences, and SaveGameSession and LoadGameSession must
 * use the same keys. The multiplayer helpers call the Skiller SDK and show choice dialogs on the
 * UI thread, then queue each choice back to the GL thread.
 */
package com.rennefen.joylandbounce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import com.skiller.api.items.SKRTGame;
import com.skiller.api.operations.SKApplication;

/**
 * The game's Activity: holds the GL view, feeds it the accelerometer, keeps the player's progress
 * in SharedPreferences and reopens a level in progress after a pause.
 */
public class gbounce extends Activity implements SensorEventListener {
	public BounceGLSurfaceView mGLSurfaceView;
	public View mAdView;

	SensorManager mSensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new BounceGLSurfaceView(this);
		// Gives the game a reference to this Activity.
		mGLSurfaceView.mRenderer.theGame.parentActivity = this;
		// BACK goes to the view (pause menu, menu back), not to the Activity
		mGLSurfaceView.setFocusable(true);
		mGLSurfaceView.setFocusableInTouchMode(true);

		// Stands in for an ad banner: a plain strip at the bottom, over the GL view
		TextView ad = new TextView(this);
		ad.setText("AD");
		ad.setGravity(Gravity.CENTER);
		ad.setBackgroundColor(Color.rgb(255, 200, 0));
		ad.setVisibility(View.GONE);
		mAdView = ad;

		FrameLayout layout = new FrameLayout(this);
		layout.addView(mGLSurfaceView);
		// Converts the 320 by 50 dp strip to pixels; at density 2 it is 640 by 100 pixels.
		float density = getResources().getDisplayMetrics().density;
		layout.addView(mAdView, new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
		mGLSurfaceView.requestFocus();

		// Only fetched here; onResume registers the listener and onPause removes it, so readings
		// arrive only while the Activity is in front.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the view resumes its GL thread.
		mGLSurfaceView.mRenderer.theGame.bResumeGame = true;
		mGLSurfaceView.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		// A final local, so the queued Runnable can reach the renderer.
		final GBounceRenderer render = mGLSurfaceView.mRenderer;
		// Runs on the GL thread before it pauses: what the renderer reads to reopen the level
		mGLSurfaceView.queueEvent(new Runnable() {
			public void run() {
				GBounceGame game = render.theGame;
				// Recorded before PauseGame runs, so these keep the values from before the pause;
				// the check below reads gameState after PauseGame.
				game.prevGameState = game.gameState;
				game.prevLevel = game.currentLevel;
				game.PauseGame();
				if (game.gameState == game.STATE_GAME) {
					// the ball keeps its place across the level reload
					game.theBall.bRestorePrevPos = true;
					game.theBall.prevPosX = (int) game.theBall.posX;
					game.theBall.prevPosY = (int) game.theBall.posY;
				}
				// Saves only once the renderer reports it is initialised.
				if (render.bGameInitialised) SaveGameSession();
				render.FreeResourcesOnPause();
			}
		});
		// Called after queueEvent, so the snapshot task is already queued when the view pauses.
		mGLSurfaceView.onPause();
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1];
		// device axes to screen axes when the screen is turned
		int rot = getWindowManager().getDefaultDisplay().getRotation();
		// With the screen at ROTATION_90, a reading of (a, b) becomes x = -b, y = a; at
		// ROTATION_270 it becomes x = b, y = -a.
		if (rot == Surface.ROTATION_90) { x = -event.values[1]; y = event.values[0]; }
		else if (rot == Surface.ROTATION_270) { x = event.values[1]; y = -event.values[0]; }
		// The z value passes through unchanged.
		mGLSurfaceView.UpdateSensor(x, y, event.values[2]);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void ShowToast(final String sz) {
		// Toasts and view changes must run on the UI thread, and callers may be on the GL thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(gbounce.this, sz, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void ShowAd(final boolean b) {
		runOnUiThread(new Runnable() {
			public void run() {
				mAdView.setVisibility(b ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void SaveGameSession() {
		GBounceGame game = mGLSurfaceView.mRenderer.theGame;
		// Keys written here must match those read in LoadGameSession.
		SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
		ed.putInt("highestLevel", game.highestLevel);
		for (int i = 0; i < game.levelsCount; i++) {
			// One key per level, with the level index appended: levelBestTimes0, levelBestTimes1
			// and so on, up to levelsCount - 1.
			ed.putInt("levelBestTimes" + i, game.levelBestTimes[i]);
			ed.putInt("levelBestTimes_Quick" + i, game.levelBestTimes_Quick[i]);
		}
		ed.putInt("soundOn", game.soundOn);
		ed.putInt("currLayout", game.currLayout);
		ed.putInt("currControlMode", game.currControlMode);
		for (int i = 0; i < game.MAX_WORLDS_NO; i++) ed.putBoolean("secretKey" + i, game.secretKeyWorldsState[i]);
		ed.putBoolean("bMoonSaved", game.bMoonSaved);
		ed.putInt("lastGameArcade", game.lastGameArcade);
		// commit writes the preferences before it returns.
		ed.commit();
	}

	/** Nothing saved yet: the game's own defaults, and the best times from levelDefaultBestTimes. */
	public void LoadGameSession() {
		GBounceGame game = mGLSurfaceView.mRenderer.theGame;
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		// Each read falls back to the field's current value, so a missing key leaves the game's
		// default in place.
		game.highestLevel = (byte) sp.getInt("highestLevel", game.highestLevel);
		for (int i = 0; i < game.levelsCount; i++) {
			game.levelBestTimes[i] = sp.getInt("levelBestTimes" + i, game.levelDefaultBestTimes[i]);
			// Quick times also default to levelDefaultBestTimes; there is no separate default
			// table.
			game.levelBestTimes_Quick[i] = sp.getInt("levelBestTimes_Quick" + i, game.levelDefaultBestTimes[i]);
		}
		game.soundOn = (byte) sp.getInt("soundOn", game.soundOn);
		game.currLayout = (byte) sp.getInt("currLayout", game.currLayout);
		game.currControlMode = (byte) sp.getInt("currControlMode", game.currControlMode);
		// the options' layout cycle reads the control mode through the ball
		game.theBall.bUseSensor = game.currControlMode > 0;
		for (int i = 0; i < game.MAX_WORLDS_NO; i++)
			game.secretKeyWorldsState[i] = sp.getBoolean("secretKey" + i, game.secretKeyWorldsState[i]);
		game.bMoonSaved = sp.getBoolean("bMoonSaved", game.bMoonSaved);
		game.lastGameArcade = sp.getInt("lastGameArcade", game.lastGameArcade);
	}

	// Skiller: the user name this device signs in with; the fees a game may ask, in coins
	static final String szSkillerUser = "Player";
	/**
	 * Kept in ascending order, because GetFeeOptions stops at the first fee the user cannot pay.
	 */
	static final int multiFees[] = { 0, 1, 2, 5, 10, 20, 50, 100 };

	public void LoginToSkiller() {
		// Logs in first, then asks the GL thread to enter the Skiller menu.
		SKApplication.getInstance().getUserManager().login(szSkillerUser);
		mGLSurfaceView.queueEvent(new Runnable() {
			public void run() {
				mGLSurfaceView.mRenderer.theGame.EnterToSkillerMenu();
			}
		});
	}

	public void GetUserCoins() {
		// Writes the coin count directly from the calling thread.
		mGLSurfaceView.mRenderer.theGame.multi_localUserCoins = SKApplication.getInstance().getUserManager().getCoins();
	}

	public void GetLobbyGames() {
		GBounceGame game = mGLSurfaceView.mRenderer.theGame;
		List<SKRTGame> games = SKApplication.getInstance().getGameManager().getRealTimeTools().getLobbyGames();
		// Clears and refills the list under the multi_updateLobby lock, so other code holding that
		// lock never sees a partly filled list.
		synchronized (game.multi_updateLobby) {
			game.SetLobbyGamesNo(games.size());
			for (SKRTGame g : games)
				game.AddNewLobbyGame(g);
		}
		// asks again in 5 s while the join screen is shown
		game.multi_refreshLobbyTimer = 5000;
	}

	public void GetFeeOptions() {
		final GBounceGame game = mGLSurfaceView.mRenderer.theGame;
		int nFees = 0;
		// With 7 coins, fees 0, 1, 2 and 5 pass and 10 stops the loop, so nFees is 4.
		while (nFees < multiFees.length && multiFees[nFees] <= game.multi_localUserCoins)
			nFees++;
		String items[] = new String[nFees];
		for (int i = 0; i < nFees; i++)
			items[i] = multiFees[i] + (multiFees[i] == 1 ? " COIN" : " COINS");
		ShowList("FEE", items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				mGLSurfaceView.queueEvent(new Runnable() {
					public void run() {
						// Items are a prefix of multiFees, so which indexes both; a fee of 5 sets
						// a prize of 10.
						game.multi_fee = multiFees[which];
						game.multi_prize = 2 * multiFees[which];
					}
				});
			}
		});
	}

	public void OpenSelectLevelSpinner() {
		final GBounceGame game = mGLSurfaceView.mRenderer.theGame;
		// the map's levels, 1 up to the moon level
		String items[] = new String[game.RESCUE_MOON_LEVEL_ID - 1];
		for (int i = 0; i < items.length; i++)
			items[i] = game.levelName[i + 1];
		ShowList("LEVEL", items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				mGLSurfaceView.queueEvent(new Runnable() {
					public void run() {
						// Maps the list position back to the level number.
						game.multi_currLevel = which + 1;
					}
				});
			}
		});
	}

	/**
	 * The dialog is built on the UI thread, and its listener runs there too, which is why callers
	 * re-queue the choice onto the GL thread.
	 */
	void ShowList(final String szTitle, final String items[], final DialogInterface.OnClickListener listener) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(gbounce.this).setTitle(szTitle).setItems(items, listener).show();
			}
		});
	}

	public void OpenSkillerPage() {
		runOnUiThread(new Runnable() {
			public void run() {
				SKApplication.getInstance().openServicePage();
			}
		});
	}

	/**
	 * Sends the move string through the Skiller real-time tools from the calling thread.
	 */
	public void SendMultiplayerMoveToServer(String sz) {
		SKApplication.getInstance().getGameManager().getRealTimeTools().sendMove(sz);
	}

	public void SendMultiplayerClaim(int n) {
		SKApplication.getInstance().getGameManager().getRealTimeTools().sendClaim(n);
	}

	public void QuitMultiplayerGame() {
		SKApplication.getInstance().getGameManager().getRealTimeTools().quitGame();
	}
}
