package com.rennefen.joylandbounce;

import android.app.Activity;

// SKELETON: to be written
public class gbounce extends Activity {
	public BounceGLSurfaceView mGLSurfaceView;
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
