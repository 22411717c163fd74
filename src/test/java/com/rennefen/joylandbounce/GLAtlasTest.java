/*
 * Tests atlas loading and drawing against a GL proxy that records what the code does. The proxy
 * hands out texture ids, giving deleted ones back lowest first, and tracks which texture is bound.
 * On each glDrawArrays it copies the vertex and texture coordinates drawn, and TexAt then finds
 * the texture coordinate at a given vertex of the last draw, so each test checks where quad
 * corners land in the atlas. Quad sizes and positions given in the comments are those of the atlas
 * files each test loads.
 */
package com.rennefen.joylandbounce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLAtlasTest {

	Context ctx;
	GBounceRenderer render;
	GL10 gl;
	/**
	 * The last buffers given to the pointer calls; glDrawArrays reads from them.
	 */
	FloatBuffer vertexPtr, texCoordPtr;
	// texture ids deleted and free again, as GL hands them out anew; the texture bound now
	TreeSet<Integer> freeIds = new TreeSet<>();
	int bound;
	// per glDrawArrays: the vertices and texture coordinates drawn
	List<float[][]> drawn = new ArrayList<>();

	@Before
	public void SetUp() {
		ctx = RuntimeEnvironment.getApplication();
		render = new GBounceRenderer(ctx);
		// A one-element array so the lambda can advance the counter.
		int[] nextId = {1};
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL11.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					// A freed id is handed out again before any new one, which the cleared-atlas
					// test depends on.
					case "glGenTextures": ((int[]) args[1])[(Integer) args[2]] = freeIds.isEmpty() ? nextId[0]++ : freeIds.pollFirst(); break;
					case "glDeleteTextures":
						int id = ((int[]) args[1])[(Integer) args[2]];
						freeIds.add(id);
						// Deleting the bound texture unbinds it, so bound shows whether a later
						// load binds again.
						if (bound == id) bound = 0;
						break;
					case "glBindTexture": bound = (Integer) args[1]; break;
					case "glVertexPointer": vertexPtr = (FloatBuffer) args[3]; break;
					case "glTexCoordPointer": texCoordPtr = (FloatBuffer) args[3]; break;
					case "glDrawArrays":
						// args[2] is the vertex count, two floats each; duplicate copies from the
						// buffer's current position without moving it, so 6 vertices copy 12
						// floats.
						int n = (Integer) args[2] * 2;
						float[] v = new float[n], t = new float[n];
						vertexPtr.duplicate().get(v);
						texCoordPtr.duplicate().get(t);
						drawn.add(new float[][] {v, t});
						break;
					}
					// Calls returning int get 0, and all others get null.
					return method.getReturnType() == int.class ? 0 : null;
				});
	}

	GLAtlas Load(String szFile) {
		GLAtlas a = new GLAtlas();
		a.SetFileName(szFile);
		a.Load(ctx, gl, render);
		return a;
	}

	/** Texture coordinate pair drawn at vertex (x, y) of the last draw. */
	float[] TexAt(float x, float y) {
		float[][] d = drawn.get(drawn.size() - 1);
		// Walks the vertex pairs and returns the first one within 1e-3 of the point, or throws if
		// none matches.
		for (int i = 0; i < d[0].length; i += 2)
			if (Math.abs(d[0][i] - x) < 1e-3 && Math.abs(d[0][i + 1] - y) < 1e-3) return new float[] {d[1][i], d[1][i + 1]};
		throw new AssertionError("no vertex at " + x + "," + y);
	}

	void AssertTex(float u, float v, float[] t) {
		assertEquals(u, t[0], 1e-5);
		assertEquals(v, t[1], 1e-5);
	}

	@Test
	public void StripFramePicksItsOwnPart() {
		GLAtlas a = Load("extra.gla");
		int idx = a.GetQuadIndex("ball_mouth");	// 9 frames, 252x28 at u 0.0625, width 0.4921875
		assertEquals(252f, a.GetWidth(idx), 0);
		a.DrawQuad(gl, idx, true, (byte) 9, (byte) 2, (byte) 0, false);
		// One frame is 0.4921875 / 9 of u and 252 / 9 = 28 pixels wide, so the animated quad is
		// 28x28 around the origin with corners at ±14, showing only frame 2.
		float fw = 0.4921875f / 9;
		AssertTex(0.0625f + 2 * fw, 0, TexAt(-14, -14));
		AssertTex(0.0625f + 3 * fw, 0.109375f, TexAt(14, 14));
		// not animated: the whole quad at full width
		a.DrawQuad(gl, idx, false, (byte) 9, (byte) 2, (byte) 0, false);
		// Without animation the whole 252-pixel strip is drawn, with corners at ±126.
		AssertTex(0.0625f, 0, TexAt(-126, -14));
		AssertTex(0.0625f + 0.4921875f, 0.109375f, TexAt(126, 14));
	}

	@Test
	public void RotationAndMirrorMoveTheCorners() {
		GLAtlas a = Load("extra.gla");
		int idx = a.GetQuadIndex("extra_13");	// arrow strip, 2 frames of 32x32 at u 0.671875 v 0.28125
		float u0 = 0.671875f, u1 = u0 + 0.0625f, v0 = 0.28125f, v1 = v0 + 0.125f;
		// With no turn and no mirror, the top-left corner at (-16, -16) shows u0, v0.
		a.DrawQuad(gl, idx, true, (byte) 2, (byte) 0, (byte) 0, false);
		AssertTex(u0, v0, TexAt(-16, -16));
		// a quarter turn clockwise: the picture's top-left goes to the top-right
		a.DrawQuad(gl, idx, true, (byte) 2, (byte) 0, (byte) 1, false);
		AssertTex(u0, v0, TexAt(16, -16));
		AssertTex(u0, v1, TexAt(-16, -16));
		// mirrored: the picture's top-right is at the top-left
		a.DrawQuad(gl, idx, true, (byte) 2, (byte) 0, (byte) 0, true);
		AssertTex(u1, v0, TexAt(-16, -16));
		// mirror, then the turn (DrawArrow: frame 1, rot 1, mirrored points up-left)
		a.DrawQuad(gl, idx, true, (byte) 2, (byte) 0, (byte) 1, true);
		AssertTex(u0, v0, TexAt(16, 16));
		// half a turn on a non-square quad keeps its size
		GLAtlas b = Load("extra_2.gla");
		// A half turn puts the picture's origin at (140, 100), the bottom-right corner, so the
		// 280x200 quad is not drawn as 200x280.
		b.DrawQuad(gl, b.GetQuadIndex("extra_box"), false, (byte) 1, (byte) 0, (byte) 2, false);
		AssertTex(0, 0, TexAt(140, 100));
	}

	@Test
	public void ClearedAtlasFreesItsTextureAndALoadBindsTheNewOne() {
		GBounceAtlas at = new GBounceAtlas();
		at.szFilename = "extra.gla";
		at.Load(ctx, gl, render);
		// The id is recorded before Clear, which must return it to freeIds.
		int id = at.pAtlas.gltexture;
		at.Clear(gl);
		assertTrue(freeIds.contains(id));
		// the freed id comes back for the next texture, which must be bound to be filled
		at.Load(ctx, gl, render);
		// The reload must get the same id back and leave it bound.
		assertEquals(id, at.pAtlas.gltexture);
		assertEquals(id, bound);
	}

	@Test
	public void MissingQuadMarksTheItem() {
		GBounceItemLib lib = new GBounceItemLib();
		lib.render = render;
		lib.mContext = ctx;
		// A library is built by hand with one atlas and two items, the second naming a picture the
		// atlas lacks.
		lib.atlasCount = 1;
		lib.atlasses = new GBounceAtlas[] {new GBounceAtlas()};
		lib.atlasses[0].szPrefix = "extra";
		lib.atlasses[0].szFilename = "extra.gla";
		lib.itemsLibNo = 2;
		lib.itemsLib = new GItem[] {new GItem(), new GItem()};
		lib.itemsLib[0].id = 256;
		lib.AssignItem(0, "extra_star.png");
		lib.itemsLib[1].id = 300;
		lib.AssignItem(1, "extra_nothing.png");

		GItem star = lib.GetItem((short) 256, gl);
		// GetQuadIndex gives -1 for an unknown name, while the item left without a quad is marked
		// with quadIdx -2.
		assertEquals(12f, star.size, 0);
		assertEquals(-1, star.pAtlas.GetQuadIndex("extra_nothing"));
		assertEquals(-2, lib.GetItem((short) 300, gl).quadIdx);
	}

	@Test
	public void EachLayerHoldsItsOwnItems() {
		GLAtlas a = Load("hell.gla");
		GItem flame = new GItem();
		flame.pAtlas = a;
		flame.quadIdx = (short) a.GetQuadIndex("hell_flame");	// 4 frames of 32x48
		flame.type = 1;
		flame.animFrames = 4;
		flame.nCurrFrame = 2;
		GItem spark = new GItem();
		spark.pAtlas = a;
		spark.quadIdx = (short) a.GetQuadIndex("hell_spark");	// 12x12
		// lost has quadIdx -2, the mark MissingQuadMarksTheItem checks for; AddItemInst leaves it
		// out, so each layer counts one instance.
		GItemInst under = new GItemInst(), over = new GItemInst(), lost = new GItemInst();
		under.pItem = flame;
		under.posX = 100;
		under.posY = 200;
		over.pItem = spark;
		over.posX = 300;
		over.posY = 40;
		lost.pItem = new GItem();
		lost.pItem.quadIdx = -2;

		// Room for up to three instances; the counts are reset before adding.
		a.InitGLESArrays(3);
		a.ResetItemInstArrays();
		// The second argument picks the layer: false adds to itemInstCount1 and true to
		// itemInstCount2.
		a.AddItemInst(under, false);
		a.AddItemInst(over, true);
		a.AddItemInst(lost, false);
		assertEquals(1, a.itemInstCount1);
		assertEquals(1, a.itemInstCount2);

		a.BindGLObjects(gl, false, render);
		a.DrawArrays(gl, false);
		// One quad is two triangles of 3 vertices, so 12 floats; frame 2 of 4 starts at u 0.25,
		// and its 32x48 corners lie at 100±16 and 200±24.
		assertEquals(12, drawn.get(0)[0].length);
		AssertTex(0.25f, 0, TexAt(84, 176));	// frame 2 of the flame strip, 32x48 around (100, 200)
		AssertTex(0.375f, 0.1875f, TexAt(116, 224));
		a.BindGLObjects(gl, true, render);
		a.DrawArrays(gl, true);
		// The 12x12 spark has corners at 294..306 and 34..46, and TexAt throws if either corner
		// was not drawn.
		TexAt(294, 34);
		TexAt(306, 46);
	}
}
