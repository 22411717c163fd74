package com.rennefen.joylandbounce;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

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
