package com.rennefen.joylandbounce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import com.skiller.api.items.SKRTGame;
import com.skiller.api.operations.SKApplication;

// SKELETON: to be written
public class gbounce extends Activity {
	public BounceGLSurfaceView mGLSurfaceView;
	public View mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new BounceGLSurfaceView(this);
		mGLSurfaceView.mRenderer.theGame.parentActivity = this;
		setContentView(mGLSurfaceView);
	}
	public void ShowToast(String sz) {}
	public void ShowAd(boolean b) {}
	public void SaveGameSession() {}
	public void LoadGameSession() {}

	// Skiller: the user name this device signs in with; the fees a game may ask, in coins
	static final String szSkillerUser = "Player";
	static final int multiFees[] = { 0, 1, 2, 5, 10, 20, 50, 100 };

	public void LoginToSkiller() {
		SKApplication.getInstance().getUserManager().login(szSkillerUser);
		mGLSurfaceView.queueEvent(new Runnable() {
			public void run() {
				mGLSurfaceView.mRenderer.theGame.EnterToSkillerMenu();
			}
		});
	}

	public void GetUserCoins() {
		mGLSurfaceView.mRenderer.theGame.multi_localUserCoins = SKApplication.getInstance().getUserManager().getCoins();
	}

	public void GetLobbyGames() {
		GBounceGame game = mGLSurfaceView.mRenderer.theGame;
		List<SKRTGame> games = SKApplication.getInstance().getGameManager().getRealTimeTools().getLobbyGames();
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
		while (nFees < multiFees.length && multiFees[nFees] <= game.multi_localUserCoins)
			nFees++;
		String items[] = new String[nFees];
		for (int i = 0; i < nFees; i++)
			items[i] = multiFees[i] + (multiFees[i] == 1 ? " COIN" : " COINS");
		ShowList("FEE", items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				mGLSurfaceView.queueEvent(new Runnable() {
					public void run() {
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
						game.multi_currLevel = which + 1;
					}
				});
			}
		});
	}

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
