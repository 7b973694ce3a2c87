/*
 * Robolectric tests for engine pieces: half-float rounding, frame animation timing, the camera's
 * field-of-view conversion, mesh loading with its cache and placeholders, and texture loading with
 * its aspect ratios and file checks. Each test builds its own objects from the application context
 * and the GraphicsContext held in a field.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GraphicsContext gl = new GraphicsContext();

    @Test
    public void toHalfFloatRoundsToBinary16() {
        assertEquals(0x3c00, Utility.toHalfFloat(1.0f) & 0xffff);
        assertEquals(0xc000, Utility.toHalfFloat(-2.0f) & 0xffff);
        // For 0.1f the biased exponent is 11 and the top ten mantissa bits are 0x266. The first
        // dropped bit is 0, so there is no rounding, and the result is 0x2c00 | 0x266.
        assertEquals(0x2e66, Utility.toHalfFloat(0.1f) & 0xffff);
        // 65504 is the largest finite half: exponent 30, mantissa 0x3ff.
        assertEquals(0x7bff, Utility.toHalfFloat(65504.0f) & 0xffff);
        // 1e6 has exponent 19 + 15 = 34, which is at least 0x1f, so it becomes infinity.
        assertEquals(0x7c00, Utility.toHalfFloat(1.0e6f) & 0xffff);
        // This is just under 2^-24, so the exponent is -10 and the shift is 24. The shifted value
        // is 0, but the bit below it is set, so it rounds up to the smallest subnormal.
        assertEquals(0x0001, Utility.toHalfFloat(5.96e-8f) & 0xffff);
        // The exponent is about -15, below -10, so only the sign survives.
        assertEquals(0x0000, Utility.toHalfFloat(1.0e-9f) & 0xffff);
        // NaN keeps the infinity exponent plus the 0x200 quiet bit.
        assertEquals(0x7e00, Utility.toHalfFloat(Float.NaN) & 0xffff);
    }

    @Test
    public void frameAnimationStepsThroughItsFramesOverItsDuration() {
        // The update before start is expected to leave the frame at 0. The later values fit 1.05
        // of 2.0 across 18 steps, which is 9.45: frame 9, next frame 10, blend 0.45. A long update
        // stops at frame 18 with blend 0.
        final FrameAnimation effect = new FrameAnimation(0, 19, 2.0f, false);
        effect.update(1.0f);
        assertEquals(0, effect.getFrame());
        effect.start();
        effect.update(1.05f);
        assertEquals(9, effect.getFrame());
        assertEquals(10, effect.getNextFrame());
        assertEquals(0.45f, effect.getBlend(), 0.001f);
        effect.update(5.0f);
        assertEquals(18, effect.getFrame());
        assertEquals(18, effect.getNextFrame());
        assertEquals(0.0f, effect.getBlend(), 0.0f);
        effect.reset();
        assertEquals(0, effect.getFrame());

        // The expected values fit 2.5 of 3.0 across four frames from 2, which is 3.33 steps: frame
        // 5, blend 1/3, and the next frame wraps to 2. A further 0.6 makes 3.1, which is 4.13
        // steps and wraps back to frame 2.
        final FrameAnimation loop = new FrameAnimation(2, 4, 3.0f, true);
        loop.start();
        loop.update(2.5f);
        assertEquals(5, loop.getFrame());
        assertEquals(2, loop.getNextFrame());
        assertEquals(1.0f / 3.0f, loop.getBlend(), 0.001f);
        loop.update(0.6f);
        assertEquals(2, loop.getFrame());
    }

    @Test
    public void cameraFovSpansTheShorterSide() {
        // When the side asked for is the shorter one, the angle comes back unchanged. The longer
        // side gets 2·atan(2·tan 22.5°), about 79.3 degrees, and a square aspect leaves both
        // angles at 45.
        assertEquals(45.0f, Camera.horizontalFov(45.0f, 0.5f), 0.0f);
        assertEquals(45.0f, Camera.verticalFov(45.0f, 2.0f), 0.0f);
        final double halfTan = Math.tan(Math.toRadians(22.5));
        assertEquals(Math.toDegrees(2 * Math.atan(halfTan * 2)), Camera.verticalFov(45.0f, 0.5f), 0.001);
        assertEquals(Math.toDegrees(2 * Math.atan(halfTan * 2)), Camera.horizontalFov(45.0f, 2.0f), 0.001);
        assertEquals(45.0f, Camera.verticalFov(45.0f, 1.0f), 0.0f);
        assertEquals(45.0f, Camera.horizontalFov(45.0f, 1.0f), 0.0f);
    }

    @Test
    public void meshManagerLoadsTheShippedQuadAndPlaceholders() {
        final MeshManager meshes = new MeshManager(context);
        // The shipped quad has four vertices at ±8 in x and z with y 0, a 16 by 16 square in the y
        // = 0 plane.
        final MeshData quad = meshes.readModelData("p_crossfade");
        assertEquals(4, quad.getVertexCount());
        assertEquals(1, quad.frameCount);
        for (int i = 0; i < 4; ++i) {
            assertEquals(8.0f, Math.abs(quad.positions[i * 3]), 0.0f);
            assertEquals(0.0f, quad.positions[i * 3 + 1], 0.0f);
            assertEquals(8.0f, Math.abs(quad.positions[i * 3 + 2]), 0.0f);
        }
        final Mesh crossfade = meshes.loadMesh(gl, "p_crossfade");
        assertTrue(crossfade instanceof InterleavedMesh);
        // Six indices draw the quad as two triangles.
        assertEquals(6, crossfade.indexCount);
        assertSame(crossfade, meshes.getMesh(gl, "p_crossfade"));

        final Mesh shrink = meshes.loadMesh(gl, "p_shrink");
        assertEquals(19, shrink.getFrameCount());
        assertEquals(4, shrink.vertexCount);

        // An unknown name yields a one-frame, three-vertex placeholder rather than null.
        final Mesh placeholder = meshes.getMesh(gl, "p_nosuchmodel");
        assertEquals(1, placeholder.getFrameCount());
        assertEquals(3, placeholder.vertexCount);

        meshes.unloadAll(gl);
        assertFalse(meshes.isLoaded("p_crossfade"));
        // After unloadAll, getMesh builds a fresh instance instead of returning the cached one.
        assertNotSame(crossfade, meshes.getMesh(gl, "p_crossfade"));
    }

    @Test
    public void texturesKnowTheirImageAspectAndWhetherTheFileStillExists() throws Exception {
        // The file sits in the private files directory, so the absolute path and the bare name
        // "photo.jpg" resolve to it through getFileStreamPath.
        final File file = new File(context.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final TextureManager textures = new TextureManager(context);
        assertTrue(textures.load(gl, file.getPath(), false, true));
        assertEquals(800 / 600f, textures.getTextureInfo(gl, file.getPath()).getImageAspectRatio(), 0.001f);
        assertTrue(textures.exists("photo.jpg"));
        // The name matches [a-z0-9_]+ and no such file exists, so it is read from a raw resource,
        // expected at 320 by 240.
        assertTrue(textures.load(gl, "images_unavailable", false, true));
        assertEquals(320 / 240f, textures.getTextureInfo(gl, "images_unavailable").getAspectRatio(), 0.001f);

        file.delete();
        // Once the file is deleted, exists is false for both spellings of its name.
        assertFalse(textures.exists(file.getPath()));
        assertFalse(textures.exists("photo.jpg"));
        // With no file and no raw id, decode returns null, so load logs the failure and returns
        // false.
        assertFalse(textures.load(gl, "no_such_image", false, true));
    }
}
