/*
 * Drives the real gbounce activity under Robolectric and calls the renderer itself, so every frame
 * is exactly 16 ms of game time. Script lines become touch, key and sensor events sent to the view
 * or activity, each followed by at least one frame, and State turns the game's fields into one
 * printed line. Drain has to run before frames so that events the view queued are handled first.
 * Turn swaps the surface size whenever the requested orientation no longer matches it. Opponent
 * drives the other side of a Skiller match through its own client.
 */
package com.rennefen.joylandbounce;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import com.skiller.api.items.SKRTGame;
import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.operations.SKApplication;
import com.skiller.api.operations.SKRealTimeTools;
import com.skiller.api.responses.SKRTPayloadResponse;
import com.skiller.api.responses.SKRTPayloadResponse.PlayerState;
import com.skiller.api.responses.SKRTStartResponse;
import com.skiller.api.responses.SKStatusResponse;

/**
 * Starts gbounce as a player does and plays a script of input lines:
 * frames N | tap X Y | swipe X1 Y1 X2 Y2 | hold X Y MS | key back | tilt X Y Z |
 * pause | resume | restart | dialog N | opponent create FEE LEVEL | opponent join |
 * opponent move X Y | opponent claim N | opponent quit. It prints one line of the game's state after each.
 * GL stand-in: nothing is drawn; the runner calls the renderer as the GL thread would,
 * 480x800 (800x480 while the game asks for landscape), the game clock advancing 16 ms a frame.
 * The opponent lines play another user's device through the Skiller stand-in.
 * Run: mvn -B test -Dtest=GBounceRunner -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class GBounceRunner {

	public ActivityController<gbounce> controller;
	public gbounce activity;
	public GBounceRenderer render;
	public GBounceGame game;
	/**
	 * Replaced by NewSurface on each resume and restart, since a new surface brings a new context.
	 */
	GL10 gl;
	/**
	 * Kept across contexts, so ids handed out never repeat during a run.
	 */
	int nextGLId = 1;
	/**
	 * Swapped by Turn and passed to onSurfaceChanged.
	 */
	int nSurfaceW = 480, nSurfaceH = 800;
	/**
	 * Created on the first opponent line and kept for the rest of the script.
	 */
	Opponent opponent;

	/** The other user's device: its own client of the Skiller stand-in, signed in under another name. */
	static class Opponent implements SKListenerInterface<SKRTPayloadResponse> {
		SKApplication app = new SKApplication();
		SKRealTimeTools tools = app.getGameManager().getRealTimeTools();
		/**
		 * Reset by NewMatch at each create or join, and printed by State.
		 */
		int nStarts, nMoves;
		String szClaims, szResult;
		/**
		 * Counts starts that succeed; an error replaces szResult.
		 */
		SKListenerInterface<SKRTStartResponse> start = new SKListenerInterface<SKRTStartResponse>() {
			public void onResponse(SKRTStartResponse response) { nStarts++; }
			public void onError(SKStatusResponse error) { szResult = error.toString(); }
		};

		Opponent() {
			// Signs in as a different user from the game's own player.
			app.getUserManager().login("Rival");
			NewMatch();
		}

		void NewMatch() {
			nStarts = nMoves = 0;
			szClaims = "";
			szResult = "-";
		}

		public void onResponse(SKRTPayloadResponse response) {
			// MOVE payloads are counted, and states named OPPONENT_ are appended to szClaims with
			// commas between them; any other state replaces szResult.
			PlayerState s = response.getPlayerState();
			if (s == PlayerState.MOVE) nMoves++;
			else if (s.name().startsWith("OPPONENT_")) szClaims += (szClaims.length() > 0 ? "," : "") + s;
			else szResult = s.toString();
		}

		public void onError(SKStatusResponse error) { szResult = error.toString(); }

		void Do(String[] a) {
			// a[0] is always opponent here, and a[1] picks the action.
			switch (a[1]) {
			case "create":
				NewMatch();
				// The level a[3] goes into both the title and the level:N; description.
				tools.createGame(Integer.parseInt(a[2]), "Level: " + a[3], "level:" + a[3] + ";", start, this);
				break;
			case "join": {
				NewMatch();
				// Finds the lobby game owned by the user SKApplication.getInstance reports; if
				// there is none, szId stays empty and joinGame receives it.
				String szMe = SKApplication.getInstance().getUserManager().getCurrentUsername(), szId = "";
				for (SKRTGame g : tools.getLobbyGames())
					if (g.getOwner().getUserName().equals(szMe)) szId = g.getGameId();
				tools.joinGame(szId, start, this);
				break;
			}
			// Sends 1, x, y and the stamp since the match started, each followed by a comma; with
			// a stamp of 2500, opponent move 120 300 sends 1,120,300,2500,.
			case "move": tools.sendMove("1," + a[2] + "," + a[3] + "," + tools.getTimeStampFromGameStart() + ","); break;
			case "claim": tools.sendClaim(Integer.parseInt(a[2])); break;
			case "quit": tools.quitGame(); break;
			default: throw new IllegalArgumentException("unknown opponent line: " + a[1]);
			}
		}
	}

	@Test
	public void run() throws Exception {
		String szScript = System.getProperty("script");
		// Without -Dscript the test returns at once, so an ordinary test run passes over it.
		if (szScript == null) return;
		Start();
		// Turn runs after Start and after each line so that any orientation the game requested
		// takes effect before State is printed.
		Turn();
		System.out.println("start: " + State());
		for (String szLine : Files.readAllLines(Paths.get(szScript))) {
			szLine = szLine.trim();
			if (szLine.length() == 0 || szLine.startsWith("#")) continue;
			Do(szLine);
			Turn();
			System.out.println(szLine + ": " + State());
		}
	}

	/** The host's part: media info, an accelerometer, then the Activity and the GL surface. */
	public void Start() {
		// Every media source reports a duration of 200 and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// Adds an accelerometer only if the sensor manager has none, so the activity finds one to
		// register with.
		if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(gbounce.class).setup();
		Attach();
		// 120 frames give the game about 1.9 s of clock to reach its menus.
		Frames(120);
	}

	void Attach() {
		activity = controller.get();
		// The renderer and game are read from the live view, so they change after a restart.
		render = activity.mGLSurfaceView.mRenderer;
		game = render.theGame;
		NewSurface();
	}

	/** A new GL context, as the view makes one at the start and after each resume. */
	void NewSurface() {
		gl = NewGL();
		// Created and then changed, in the order the GL thread would call them.
		render.onSurfaceCreated(gl, null);
		render.onSurfaceChanged(gl, nSurfaceW, nSurfaceH);
	}

	/** The host's part: the surface turns when the game asks for landscape or portrait; AUTO (the user's choice) stays. */
	void Turn() {
		int o = activity.getRequestedOrientation();
		// Only landscape on a tall surface or portrait on a wide one turns it; for example,
		// 480x800 under landscape becomes 800x480.
		boolean bTurn = (o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && nSurfaceW < nSurfaceH)
				|| (o == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && nSurfaceW > nSurfaceH);
		if (!bTurn) return;
		int w = nSurfaceH;
		nSurfaceH = nSurfaceW;
		nSurfaceW = w;
		// Queued GL events run against the old size before the renderer sees the new one.
		Drain();
		render.onSurfaceChanged(gl, nSurfaceW, nSurfaceH);
	}

	GL10 NewGL() {
		// Implements GL11 so checks for GL11 succeed; the renderer gets names from nextGLId and
		// neutral values from every other call.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL11.class},
				(proxy, method, args) -> {
					String szName = method.getName();
					if ((szName.equals("glGenTextures") || szName.equals("glGenBuffers")) && args != null) {
						int n = (Integer) args[0];
						if (args[1] instanceof int[]) {
							// Array form: the arguments are count, array and offset, so n 2,
							// offset 0 and nextGLId 5 write 5 and 6.
							for (int i = 0; i < n; i++) ((int[]) args[1])[(Integer) args[2] + i] = nextGLId++;
						} else {
							for (int i = 0; i < n; i++) ((IntBuffer) args[1]).put(nextGLId++);
						}
						return null;
					}
					Class<?> t = method.getReturnType();
					// Every other call does nothing and returns an empty string, false, 0, 0f or
					// null, depending on its return type.
					if (t == String.class) return "";
					if (t == boolean.class) return false;
					if (t == int.class) return 0;
					if (t == float.class) return 0f;
					return null;
				});
	}

	/** Runs the GL events the view has queued so far, then returns. */
	public void Drain() {
		CountDownLatch latch = new CountDownLatch(1);
		// The marker is queued behind the events already waiting, so once it runs they have all
		// run; after 10 s without it the runner throws.
		activity.mGLSurfaceView.queueEvent(latch::countDown);
		try {
			if (!latch.await(10, TimeUnit.SECONDS)) throw new RuntimeException("GL thread stalled");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Runs any work the GL events posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void Frames(int n) {
		Drain();
		for (int i = 0; i < n; i++) {
			// starts on a fresh millisecond, so the frame's own time stays out of its 16 ms
			long t = System.currentTimeMillis();
			while (System.currentTimeMillis() == t);
			// t + 1 is the first new millisecond, so a draw made within it sees exactly 16 ms
			// since the last update; with t 1000 this is set to 985.
			game.timePreviousUpdate = t + 1 - 16;
			render.onDrawFrame(gl);
		}
		// Lets main-thread work posted during the frames run before the next line.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void Touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now; the event goes straight to the view, and one
		// frame follows so the game handles it.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		activity.mGLSurfaceView.onTouchEvent(e);
		e.recycle();
		Frames(1);
	}

	void Key(int keyCode) {
		// Down and then up, the pair a key press sends, followed by one frame.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Frames(1);
	}

	public void Do(String szLine) {
		// Numeric tokens after the first are parsed into v at the same index and others leave 0;
		// key back gives a[1] back and v[1] 0.
		String[] a = szLine.trim().split("\\s+");
		float[] v = new float[a.length];
		for (int i = 1; i < a.length; i++)
			if (a[i].matches("-?[0-9.]+")) v[i] = Float.parseFloat(a[i]);
		switch (a[0]) {
		case "frames": Frames((int) v[1]); break;
		case "tap":
			// A tap runs 6 frames: one for the down event, 4 between, and one for the up event.
			Touch(MotionEvent.ACTION_DOWN, v[1], v[2]);
			Frames(4);
			Touch(MotionEvent.ACTION_UP, v[1], v[2]);
			break;
		case "hold":
			Touch(MotionEvent.ACTION_DOWN, v[1], v[2]);
			// The cast comes before the division, so this is integer division: 800 ms gives 50
			// frames.
			Frames((int) v[3] / 16);
			Touch(MotionEvent.ACTION_UP, v[1], v[2]);
			break;
		case "swipe":
			Touch(MotionEvent.ACTION_DOWN, v[1], v[2]);
			// Five evenly spaced moves, so 100 to 300 gives x 140, 180, 220, 260 and 300, then the
			// up event at the end point: 7 frames in all.
			for (int i = 1; i <= 5; i++)
				Touch(MotionEvent.ACTION_MOVE, v[1] + (v[3] - v[1]) * i / 5, v[2] + (v[4] - v[2]) * i / 5);
			Touch(MotionEvent.ACTION_UP, v[3], v[4]);
			break;
		case "key":
			// Apart from back, the name is turned into KEYCODE_ plus its upper-case form.
			Key(a[1].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.keyCodeFromString("KEYCODE_" + a[1].toUpperCase()));
			break;
		case "tilt": {
			SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			// X, Y and Z go to every registered accelerometer listener, stamped with the current
			// uptime.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] {v[1], v[2], v[3]}).setTimestamp(SystemClock.uptimeNanos()).build());
			Frames(1);
			break;
		}
		case "pause": controller.pause(); Drain(); break;
		// After a resume the view makes a new context, so NewSurface follows, then 120 frames to
		// settle.
		case "resume": controller.resume(); Drain(); NewSurface(); Frames(120); break;
		case "restart":
			// A full teardown, then a new activity whose renderer and game replace the old ones
			// through Attach.
			controller.pause().stop().destroy();
			controller = Robolectric.buildActivity(gbounce.class).setup();
			Attach();
			Frames(120);
			break;
		case "dialog": {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Clicks item N of the most recent alert dialog, then runs the main and GL queues so
			// the choice takes effect.
			shadowOf(d).clickOnItem((int) v[1]);
			shadowOf(Looper.getMainLooper()).idle();
			Drain();
			break;
		}
		case "opponent":
			if (opponent == null) opponent = new Opponent();
			opponent.Do(a);
			Frames(1);
			break;
		default: throw new IllegalArgumentException("unknown line: " + szLine);
		}
	}

	public String State() {
		View ad = activity.mAdView;
		// Fields are read directly from the game; the multiplayer part appears only while
		// multi_bMultiplay is set, with won or lost while the exit timer runs, and otherwise
		// waiting or -.
		return "gameState=" + game.gameState + " menuState=" + game.menuState + " set=" + game.theGUI.currentSet
				+ " level=" + game.currentLevel + " highest=" + game.highestLevel
				+ " stars=" + game.collectedStarsNo + "/" + game.totalStarsNo
				+ " ball=" + (int) game.theBall.posX + "," + (int) game.theBall.posY
				+ " paused=" + game.bPaused + " sound=" + game.soundOn + " layout=" + game.currLayout
				+ " control=" + game.currControlMode + " orientation=" + activity.getRequestedOrientation()
				+ " surface=" + render.screenWidth + "x" + render.screenHeight
				+ " toast=" + ShadowToast.getTextOfLatestToast()
				+ " ad=" + (ad != null && ad.getVisibility() == View.VISIBLE)
				+ (game.multi_bMultiplay ? " opponent=" + game.multi_haveOpponent
						+ " second=" + (int) game.secondBall.posX + "," + (int) game.secondBall.posY
						+ " claimSent=" + game.multi_bClaimSent + " result="
						+ (game.multi_exitToMenuTimer > 0 ? (game.multi_bGameWon ? "won" : "lost") : game.multi_bWaitingResult ? "waiting" : "-") : "")
				+ (opponent == null ? "" : " rival got: start=" + opponent.nStarts + " moves=" + opponent.nMoves
						+ " claims=" + opponent.szClaims + " result=" + opponent.szResult);
	}
}
