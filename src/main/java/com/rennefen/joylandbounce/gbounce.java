package com.rennefen.joylandbounce;

import android.app.Activity;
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
		float density = getResources().getDisplayMetrics().density;
		layout.addView(mAdView, new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
		mGLSurfaceView.requestFocus();

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLSurfaceView.mRenderer.theGame.bResumeGame = true;
		mGLSurfaceView.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		final GBounceRenderer render = mGLSurfaceView.mRenderer;
		// Runs on the GL thread before it pauses: what the renderer reads to reopen the level
		mGLSurfaceView.queueEvent(new Runnable() {
			public void run() {
				GBounceGame game = render.theGame;
				game.prevGameState = game.gameState;
				game.prevLevel = game.currentLevel;
				game.PauseGame();
				if (game.gameState == game.STATE_GAME) {
					// the ball keeps its place across the level reload
					game.theBall.bRestorePrevPos = true;
					game.theBall.prevPosX = (int) game.theBall.posX;
					game.theBall.prevPosY = (int) game.theBall.posY;
				}
				if (render.bGameInitialised) SaveGameSession();
				render.FreeResourcesOnPause();
			}
		});
		mGLSurfaceView.onPause();
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1];
		// device axes to screen axes when the screen is turned
		int rot = getWindowManager().getDefaultDisplay().getRotation();
		if (rot == Surface.ROTATION_90) { x = -event.values[1]; y = event.values[0]; }
		else if (rot == Surface.ROTATION_270) { x = event.values[1]; y = -event.values[0]; }
		mGLSurfaceView.UpdateSensor(x, y, event.values[2]);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void ShowToast(final String sz) {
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
		SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
		ed.putInt("highestLevel", game.highestLevel);
		for (int i = 0; i < game.levelsCount; i++) {
			ed.putInt("levelBestTimes" + i, game.levelBestTimes[i]);
			ed.putInt("levelBestTimes_Quick" + i, game.levelBestTimes_Quick[i]);
		}
		ed.putInt("soundOn", game.soundOn);
		ed.putInt("currLayout", game.currLayout);
		ed.putInt("currControlMode", game.currControlMode);
		for (int i = 0; i < game.MAX_WORLDS_NO; i++) ed.putBoolean("secretKey" + i, game.secretKeyWorldsState[i]);
		ed.putBoolean("bMoonSaved", game.bMoonSaved);
		ed.putInt("lastGameArcade", game.lastGameArcade);
		ed.commit();
	}

	/** Nothing saved yet: the game's own defaults, and the best times from levelDefaultBestTimes. */
	public void LoadGameSession() {
		GBounceGame game = mGLSurfaceView.mRenderer.theGame;
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		game.highestLevel = (byte) sp.getInt("highestLevel", game.highestLevel);
		for (int i = 0; i < game.levelsCount; i++) {
			game.levelBestTimes[i] = sp.getInt("levelBestTimes" + i, game.levelDefaultBestTimes[i]);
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

	public void LoginToSkiller() {}
	public void GetUserCoins() {}
	public void GetLobbyGames() {}
	public void GetFeeOptions() {}
	public void OpenSelectLevelSpinner() {}
	public void OpenSkillerPage() {}
	public void SendMultiplayerMoveToServer(String sz) {}
	public void SendMultiplayerClaim(int n) {}
	public void QuitMultiplayerGame() {}
}
