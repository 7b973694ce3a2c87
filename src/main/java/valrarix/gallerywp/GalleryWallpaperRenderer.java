/*
 * Runs a slideshow live wallpaper. It keeps a current image and an outgoing one, switches between
 * them on a timer, and draws each frame with the base renderer's shaders, meshes, textures and
 * cameras. onSharedPreferenceChanged runs once from the constructor and again on each settings
 * change. It rebuilds the image list, zoom/pan modes and transition set, and creates or shuts down
 * the shared image manager for non-device sources. drawFrame first reloads GL resources when
 * loadShaders has flagged them, then lets updateImageTimer alternate between holding one image and
 * a transition, which calls advanceImage, advanceZoomPan and advanceTransition. drawFrame and the
 * preference handler are synchronized on the instance, so a settings reload and a frame do not
 * interleave.
 */
package valrarix.gallerywp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import valrarix._engine30.BaseRenderer;
import valrarix._engine30.Camera;
import valrarix._engine30.FrameAnimation;
import valrarix._engine30.FrameTimer;
import valrarix._engine30.Mesh;
import valrarix._engine30.RandomUtil;
import valrarix._engine30.TextureInfo;
import valrarix._engine30.Vector3;
import valrarix._engine30.VertexAttribBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * The core of the pictures slideshow.
 */
public final class GalleryWallpaperRenderer extends BaseRenderer implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set only through setInstance; getInstance throws while it is still null.
	 */
	protected static GalleryWallpaperRenderer instance = null;
	protected final FrameTimer timer = new FrameTimer();	
	
	/**
	 * Static, so it is shared by every renderer. onSharedPreferenceChanged creates it when the
	 * source moves away from device and shuts it down when the source returns to device; release
	 * also shuts it down.
	 */
	public static GalleryImageManager imageManager;	
	
	/**
	 * currentCamera views currentImage and nextCamera views nextImage; updateCameras rebuilds both
	 * every frame from their own aspect.
	 */
	protected Camera currentCamera = new Camera(1);
	protected Camera nextCamera = new Camera(1);
	
	/**
	 * touchX is the latest raw value from onTouch; smoothedTouchX eases toward it, and the cameras
	 * follow the smoothed value.
	 */
	protected float touchX = 0.0f;
	protected float smoothedTouchX = 0.0f;
	protected float fieldOfView = 45.0f;
	/**
	 * Keys are indices into transitionNames, and so into transitionEffects, for the enabled
	 * transitions only; built by loadTransitions.
	 */
	protected HashMap<Integer, String> transitionMap = null;
	/**
	 * Parallel to transitionNames. The p_crossfade slot stays null, and every use checks for null
	 * so that slot fades with no frame animation.
	 */
	protected FrameAnimation[] transitionEffects = null;
	
	/**
	 * An empty string means nothing is drawn and no timer runs. The value can also be one of the
	 * placeholder texture names set by loadImageSources or advanceImage.
	 */
	protected String currentImage = "";	
	/**
	 * After advanceImage this holds the image shown before the switch, and drawCrossfade draws it
	 * on top of currentImage while it fades.
	 */
	protected String nextImage = "";
	protected boolean imageChanged = false;
	
	/**
	 * setupCamera and setCameraZoom take these as the image aspect.
	 */
	protected float currentAspect = 1.0f;
	protected float nextAspect = 1.0f;
	
	/**
	 * Aspects of the four placeholder textures; they stay 1 until loadImageSettings reads the
	 * loaded textures.
	 */
	protected float missingImageAspect = 1.0f;
	protected float unavailableImageAspect = 1.0f;
	protected float notSelectedAspect = 1.0f;
	protected float downloadingAspect = 1.0f;
	
	/**
	 * Mesh drawn by drawSingleImage and for nextImage in drawCrossfade; advanceTransition changes
	 * it.
	 */
	protected String transitionName = "p_crossfade";
	/**
	 * lastChangeTime marks the end of the last transition, and transitionStartTime marks the last
	 * switch; both are in timer.time units.
	 */
	protected float lastChangeTime = 0.0f;
	protected float fadeDuration = 1.0f;
	protected float transitionStartTime = 0.0f;
	protected int phase = 0;	// 0 for regular, 1 for transition
	
	/**
	 * Filled from pref_imagetime: the time phase 0 must last before the next switch.
	 */
	protected float displayTime = 4.0f;
	protected boolean fillScreen = true;
	
	protected String activeSource = "device";
	protected boolean imageOptionsEnabled = false;
	
	protected ArrayList<String> imageList = new ArrayList<>(); // List of names of valid images to be used in shuffle mode.
	protected String[] recentImages = new String[10]; // Temporary list for handling duplicate checking in shuffle mode.
	protected int[] recentIndices = new int[10]; // Temporary list for handling duplicate checking in shuffle mode.
	/**
	 * Working copy of recentIndices that advanceImage clears entry by entry while it maps a random
	 * draw to an image index.
	 */
	protected int[] scratchIndices = new int[10];
	/**
	 * Next ring slot to write, so (recentHead + 9) % 10 is the most recent pick.
	 */
	protected int recentHead = 0;
	protected int imageIndex = 0;
	/**
	 * Index into transitionNames and transitionEffects; defaultTransitionIndex is the p_crossfade
	 * position, or 0 when that name is absent.
	 */
	protected int transitionIndex = 0;
	protected int defaultTransitionIndex = 0;
	/**
	 * Reread on every preference change and decides which list key advanceImage writes back to;
	 * activeSource changes only on the source key or the empty key.
	 */
	protected String sourcePref = "device";
	
	/**
	 * Mode codes 0 to 4, as read by setupTransition; advanceZoomPan picks among them.
	 */
	protected ArrayList<Integer> zoomPanModes = new ArrayList<>();
	protected int zoomPanIndex = 0;
	protected int transitionType = 0;
	protected final String[] transitionNames;
	/**
	 * updateTransition moves currentScale and currentOffset; setupTransition copies them into
	 * nextScale and nextOffset at a switch, so the outgoing image keeps its last framing.
	 */
	protected Vector3 currentScale = new Vector3(1.0f, 1.0f, 1.0f);
	protected Vector3 nextScale = new Vector3(1.0f, 1.0f, 1.0f);
	protected Vector3 currentOffset = new Vector3(0.0f, 0.0f, 0.0f);
	protected Vector3 nextOffset = new Vector3(0.0f, 0.0f, 0.0f);
	/**
	 * Timing of the zoom/pan motion. It is separate from the effect and fade, which use
	 * transitionStartTime.
	 */
	protected float transitionDuration = 0.0f;
	protected float transitionStart = 0.0f;
	protected float startScale = 1.0f;
	protected float endScale = 1.0f;
	/**
	 * scaleStep and offsetStep are changes per unit of deltaTime, and updateTransition multiplies
	 * them by each frame's delta.
	 */
	protected float scaleStep = 0.0f;
	protected Vector3 startOffset = new Vector3(0.0f, 0.0f, 0.0f);
	protected Vector3 endOffset = new Vector3(0.0f, 0.0f, 0.0f);
	protected Vector3 offsetStep = new Vector3(0.0f, 0.0f, 0.0f);
	
	/**
	 * Set by loadShaders and cleared by loadPendingResources on the next drawFrame.
	 */
	private boolean resourcesPending = false;
	
	public GalleryWallpaperRenderer(Context context) {
		super(context);
		
		// The transition list comes from resources; the loop records where p_crossfade sits so
		// fallbacks can return to it.
		transitionNames = context.getResources().getStringArray(R.array.array_transitionsvalues);
		for (int i = 0; i < transitionNames.length; ++i) {
			if (transitionNames[i].contentEquals("p_crossfade")) {
				this.defaultTransitionIndex = i;
				this.transitionIndex = i;
				break;
			}
		}
		
		// Empty names and -1 mark unused recent slots, which advanceImage skips when it matches
		// names to list indices.
		for (int i = 0; i < 10; ++i) {
			this.recentImages[i] = "";
			this.recentIndices[i] = -1;
		}
		
		// The listener is registered before the first manual call, so later edits, including those
		// advanceImage commits, also reach onSharedPreferenceChanged.
		final SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// The empty key makes onSharedPreferenceChanged load every setting and also run its
		// image-source branch.
		this.onSharedPreferenceChanged(prefs, "");
	}
	
	/**
	 * Use this method to set up a renderer instance to be accessed statically.
	 * @param renderer The renderer instance to save statically.
	 */
	public static void setInstance(GalleryWallpaperRenderer renderer) {
		instance = renderer;
	}
	
	/**
	 * Retrieves the static renderer instance.
	 * @return The saved renderer instance.
	 */
	public static GalleryWallpaperRenderer getInstance() {
		if (instance == null) {
			throw new RuntimeException("Accessing GalleryWallpaperRenderer instance before it's created!");
		}
		
		return instance;
	}
	
	/**
	 * Runs at the top of drawFrame, so textures and meshes are rebuilt with renderer.gl before
	 * anything is drawn. Resetting first drops everything loaded earlier, and loadImageSettings
	 * then loads only the placeholders, the two shown images and the transition meshes.
	 */
	private void loadPendingResources() {
		if (this.resourcesPending) {
			renderer.textures.reset(renderer.gl);
			renderer.meshes.unloadAll(renderer.gl);
			
			this.loadImageSettings();
			
			this.resourcesPending = false;
		}
	}
	
	/**
	 * Loads the placeholder textures, then the current and next images. The *Aspect fields hold
	 * aspect ratios read from the texture info, and fall back to 1 when the info is absent or the
	 * ratio is not positive. A current or next image with no texture is replaced by image_missing.
	 */
	private void loadImageSettings() {
		final String MISSING_IMAGE = "image_missing";
		renderer.textures.load(renderer.gl, MISSING_IMAGE, false, true);
		final TextureInfo missingDescriptor = renderer.textures.getTextureInfo(renderer.gl, MISSING_IMAGE);
		if (missingDescriptor != null) {
			this.missingImageAspect = missingDescriptor.getAspectRatio();
			if (this.missingImageAspect <= 0.0f) {
				this.missingImageAspect = 1.0f;
			}
		} else {
			this.missingImageAspect = 1.0f;
		}
		
		final String UNAVAIL_IMAGE = "images_unavailable";
		renderer.textures.load(renderer.gl, UNAVAIL_IMAGE, false, true);
		final TextureInfo unavailableDescriptor = renderer.textures.getTextureInfo(renderer.gl, UNAVAIL_IMAGE);
		if (unavailableDescriptor != null) {
			this.unavailableImageAspect = unavailableDescriptor.getAspectRatio();
			if (this.unavailableImageAspect <= 0.0f) {
				this.unavailableImageAspect = 1.0f;
			}
		} else {
			this.unavailableImageAspect = 1.0f;
		}
		
		final String NOTSEL_IMAGE = "images_not_selected";
		renderer.textures.load(renderer.gl, NOTSEL_IMAGE, false, true);
		final TextureInfo notSelectedDescriptor = renderer.textures.getTextureInfo(renderer.gl, NOTSEL_IMAGE);
		if (notSelectedDescriptor != null) {
			this.notSelectedAspect = notSelectedDescriptor.getAspectRatio();
			if (this.notSelectedAspect <= 0.0f) {
				this.notSelectedAspect = 1.0f;
			}
		} else {
			this.notSelectedAspect = 1.0f;
		}
		
		final String DOWNLOADING_IMAGE = "images_downloading";
		renderer.textures.load(renderer.gl, DOWNLOADING_IMAGE, false, true);
		final TextureInfo downloadingDescriptor = renderer.textures.getTextureInfo(renderer.gl, DOWNLOADING_IMAGE);
		if (downloadingDescriptor != null) {
			this.downloadingAspect = downloadingDescriptor.getAspectRatio();
			if (this.downloadingAspect <= 0.0f) {
				this.downloadingAspect = 1.0f;
			}
		} else {
			this.downloadingAspect = 1.0f;
		}
		
		// An empty or placeholder current name loads no texture of its own. The empty name leaves
		// currentAspect as it was, and each placeholder takes the aspect just read above.
		if (this.currentImage.equals("") ||
			this.currentImage.equals(MISSING_IMAGE) ||
			this.currentImage.equals(UNAVAIL_IMAGE) ||
			this.currentImage.equals(NOTSEL_IMAGE) ||
			this.currentImage.equals(DOWNLOADING_IMAGE)) {
			if (this.currentImage.equals(MISSING_IMAGE)) {
				this.currentAspect = this.missingImageAspect;
			} else if (this.currentImage.equals(UNAVAIL_IMAGE)) {
				this.currentAspect = this.unavailableImageAspect;
			} else if (this.currentImage.equals(NOTSEL_IMAGE)) {
				this.currentAspect = this.notSelectedAspect;
			} else if (this.currentImage.equals(DOWNLOADING_IMAGE)) {
				this.currentAspect = this.downloadingAspect;
			}
		} else {
			// A real name whose texture cannot be found is swapped for image_missing, so the draw
			// calls still bind something.
			if (renderer.textures.exists(this.currentImage)) {
				renderer.textures.load(renderer.gl, this.currentImage, false, true);
				final TextureInfo descriptor = renderer.textures.getTextureInfo(renderer.gl, this.currentImage);
				if (descriptor != null) {
					this.currentAspect = descriptor.getImageAspectRatio();
					if (this.currentAspect <= 0.0f) {
						this.currentAspect = 1.0f;
					}
				} else {
					this.currentAspect = 1.0f;
				}
			} else {
				this.currentImage = MISSING_IMAGE;
				this.currentAspect = this.missingImageAspect;
			}
		}
		
		// When nextImage equals currentImage, it reuses currentAspect instead of loading the
		// texture twice.
		if (this.nextImage.equals("") ||
			this.nextImage.equals(this.currentImage) ||
			this.nextImage.equals(MISSING_IMAGE) ||
			this.nextImage.equals(UNAVAIL_IMAGE) ||
			this.nextImage.equals(NOTSEL_IMAGE) ||
			this.nextImage.equals(DOWNLOADING_IMAGE)) {
			if (this.nextImage.equals(MISSING_IMAGE)) {
				this.nextAspect = this.missingImageAspect;
			} else if (this.nextImage.equals(UNAVAIL_IMAGE)) {
				this.nextAspect = this.unavailableImageAspect;
			} else if (this.nextImage.equals(NOTSEL_IMAGE)) {
				this.nextAspect = this.notSelectedAspect;
			} else if (this.nextImage.equals(DOWNLOADING_IMAGE)) {
				this.nextAspect = this.downloadingAspect;
			} else {
				this.nextAspect = this.currentAspect;
			}
		} else {
			if (renderer.textures.exists(this.nextImage)) {
				renderer.textures.load(renderer.gl, this.nextImage, false, true);
				final TextureInfo descriptor = renderer.textures.getTextureInfo(renderer.gl, this.nextImage);
				if (descriptor != null) {
					this.nextAspect = descriptor.getImageAspectRatio();
					if (this.nextAspect <= 0.0f) {
						this.nextAspect = 1.0f;
					}
				} else {
					this.nextAspect = 1.0f;
				}
			} else {
				this.nextImage = MISSING_IMAGE;
				this.nextAspect = this.missingImageAspect;
			}
		}
		
		// Each transition name gets its mesh loaded; for every name except p_crossfade a
		// FrameAnimation is also built over the mesh's frames.
		if (this.transitionNames.length > 0) {
			this.transitionEffects = new FrameAnimation[this.transitionNames.length];
			for (int i = 0; i < this.transitionNames.length; ++i) {
				final Mesh newMesh = renderer.meshes.loadMesh(renderer.gl, this.transitionNames[i]);
				
				if (this.transitionNames[i].equals("p_crossfade")) {
					this.transitionEffects[i] = null;
				} else {
					// For a mesh of 19 frames the third argument is (19 + 1) / 10 = 2.0. reset and
					// stop leave the animation idle until updateImageTimer starts it at a switch.
					this.transitionEffects[i] = new FrameAnimation(0, newMesh.getFrameCount(), (newMesh.getFrameCount() + 1) / 10.0f, false);
					this.transitionEffects[i].reset();
					this.transitionEffects[i].stop();
				}
			}
		} else {
			// With no transitions configured, only the p_crossfade mesh is loaded, and all effect
			// lookups see a null array.
			this.transitionEffects = null;
			renderer.meshes.loadMesh(renderer.gl, "p_crossfade");
		}
	}
	
	@Override
	public void release() {
		// Unregisters the listener and shuts down the shared manager before the base class
		// releases its own resources.
		this.context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		if (GalleryWallpaperRenderer.imageManager != null) {
			GalleryWallpaperRenderer.imageManager.shutdown();
			GalleryWallpaperRenderer.imageManager = null;
		}
		
	    super.release();
	}
	
	@Override
	public void onTouch(float x, float y) {		
		super.onTouch(x, y);
		
		// Only x is kept; updateCameras eases smoothedTouchX toward it for the horizontal camera
		// shift.
		this.touchX = x;
	}
	
	@Override
	public void onTouchEvent(float x, float y, int action) {}
	
	/**
	 * Starts one zoom/pan motion for the image just made current. Before currentScale and
	 * currentOffset are reset, they are copied to the next* vectors so the outgoing image keeps
	 * its framing during the crossfade.
	 */
	protected void setupTransition(int type) {
		this.nextScale.set(this.currentScale);
		this.nextOffset.set(this.currentOffset);
		this.transitionType = type;
		this.transitionStart = this.timer.time;
		switch (this.transitionType) {
			case 1: // Zoom from full size.
				// Example: a duration of 10 and an endScale of 0.8 give scaleStep = (0.8 - 1) / 10
				// = -0.02 per unit. The end offset then lies within ±0.5 × (1 - 0.8) = ±0.1 on
				// each axis.
				this.transitionDuration = RandomUtil.randomFloat(4.0f, 14.0f);
				this.startScale = 1.0f;
				this.endScale = RandomUtil.randomFloat(0.5f, 0.95f);
				this.scaleStep = (this.endScale - this.startScale) / this.transitionDuration;
				this.startOffset.set(0.0f, 0.0f, 0.0f);
				this.endOffset.set(RandomUtil.randomFloat(-0.5f * (1.0f - this.endScale), 0.5f * (1.0f - this.endScale)),
								 RandomUtil.randomFloat(-0.5f * (1.0f - this.endScale), 0.5f * (1.0f - this.endScale)), 0.0f);
				this.offsetStep.set((this.endOffset.x - this.startOffset.x) / this.transitionDuration,
								  (this.endOffset.y - this.startOffset.y) / this.transitionDuration,
								   0.0f);
				this.currentScale.set(this.startScale, this.startScale, 1.0f);
				this.currentOffset.set(this.startOffset);
				break;
			case 2: // Zoom to full size.
				this.transitionDuration = RandomUtil.randomFloat(4.0f, 14.0f);
				this.startScale = RandomUtil.randomFloat(0.5f, 0.95f);
				this.endScale = 1.0f;
				this.scaleStep = (this.endScale - this.startScale) / this.transitionDuration;
				// The mirror of case 1: the random offset belongs to the reduced start scale and
				// moves back to centre as the scale grows to 1.
				this.startOffset.set(RandomUtil.randomFloat(-0.5f * (1.0f - this.startScale), 0.5f * (1.0f - this.startScale)),
								 RandomUtil.randomFloat(-0.5f * (1.0f - this.startScale), 0.5f * (1.0f - this.startScale)), 0.0f);
				this.endOffset.set(0.0f, 0.0f, 0.0f);
				this.offsetStep.set((this.endOffset.x - this.startOffset.x) / this.transitionDuration,
								  (this.endOffset.y - this.startOffset.y) / this.transitionDuration,
								   0.0f);
				this.currentScale.set(this.startScale, this.startScale, 1.0f);
				this.currentOffset.set(this.startOffset);
				break;
			case 3: // Pan.
				{
					this.transitionDuration = RandomUtil.randomFloat(4.0f, 14.0f);
					// randStart is the total distance to travel, split between x and y by
					// cornerLerpValue. The scale is capped at 1 - randStart so the pan has room.
					final float randStart = RandomUtil.randomFloat(0.05f, 0.5f);
					final float randEnd = 1.0f - randStart;
					this.startScale = this.endScale = RandomUtil.randomFloat(0.5f, randEnd);
					this.scaleStep = 0.0f;
					
					final float cornerLerpValue = RandomUtil.randomFloat(0.0f, 1.0f);
					// Example: randStart = 0.2, scale = 0.6 and cornerLerpValue = 0.5 give a start
					// x drawn from [0.1, 0.2] × 0.5, so a value such as 0.08.
					this.startOffset.set(RandomUtil.randomFloat(randStart * 0.5f, (1.0f - this.startScale) * 0.5f) * cornerLerpValue,
							RandomUtil.randomFloat(randStart * 0.5f, (1.0f - this.startScale) * 0.5f) * (1.0f - cornerLerpValue),
							0.0f);
					if (RandomUtil.randomBoolean()) {
						this.startOffset.x = this.startOffset.x * -1.0f;
					}
					if (RandomUtil.randomBoolean()) {
						this.startOffset.y = this.startOffset.y * -1.0f;
					}
					// Each axis moves its share of randStart toward the other side of zero. From x
					// = 0.08 with a share of 0.2 × 0.5 = 0.1, the end x is -0.02.
					this.endOffset.set(this.startOffset.x >= 0.0f ? this.startOffset.x - (randStart * cornerLerpValue) : this.startOffset.x + (randStart * cornerLerpValue),
							this.startOffset.y >= 0.0f ? this.startOffset.y - (randStart * (1.0f - cornerLerpValue)) : this.startOffset.y + (randStart * (1.0f - cornerLerpValue)),
							0.0f);
					
					this.offsetStep.set((this.endOffset.x - this.startOffset.x) / this.transitionDuration,
									  (this.endOffset.y - this.startOffset.y) / this.transitionDuration,
									   0.0f);
					this.currentScale.set(this.startScale, this.startScale, 1.0f);
					this.currentOffset.set(this.startOffset);
				}
				break;
			case 4: // Zoom and pan.
				{
					this.transitionDuration = RandomUtil.randomFloat(4.0f, 14.0f);
					
					final float randStart = RandomUtil.randomFloat(0.05f, 0.5f);
					final float randEnd = 1.0f - randStart;
					final float cornerLerpValue = RandomUtil.randomFloat(0.0f, 1.0f);
					// In the first branch the zoom grows (startScale ≤ endScale), and in the other
					// it shrinks. In both, the start offset range is set by the smaller of the two
					// scales.
					if (RandomUtil.randomBoolean()) {
						this.startScale = RandomUtil.randomFloat(0.5f, randEnd);
						this.endScale = this.startScale + RandomUtil.randomFloat(0.0f, randEnd - this.startScale);
						this.startOffset.set(RandomUtil.randomFloat(randStart * 0.5f, (1.0f - this.startScale) * 0.5f) * cornerLerpValue,
										 RandomUtil.randomFloat(randStart * 0.5f, (1.0f - this.startScale) * 0.5f) * (1.0f - cornerLerpValue),
										 0.0f);
					} else {
						this.endScale = RandomUtil.randomFloat(0.5f, randEnd);
						this.startScale = this.endScale + RandomUtil.randomFloat(0.0f, randEnd - this.endScale);
						this.startOffset.set(RandomUtil.randomFloat(randStart * 0.5f, (1.0f - this.endScale) * 0.5f) * cornerLerpValue,
										 RandomUtil.randomFloat(randStart * 0.5f, (1.0f - this.endScale) * 0.5f) * (1.0f - cornerLerpValue),
										 0.0f);
					}
					this.scaleStep = (this.endScale - this.startScale) / this.transitionDuration;
					if (RandomUtil.randomBoolean()) {
						this.startOffset.x = this.startOffset.x * -1.0f;
					}
					if (RandomUtil.randomBoolean()) {
						this.startOffset.y = this.startOffset.y * -1.0f;
					}
					this.endOffset.set(this.startOffset.x >= 0.0f ? this.startOffset.x - (randStart * cornerLerpValue) : this.startOffset.x + (randStart * cornerLerpValue),
							this.startOffset.y >= 0.0f ? this.startOffset.y - (randStart * (1.0f - cornerLerpValue)) : this.startOffset.y + (randStart * (1.0f - cornerLerpValue)),
							0.0f);
					
					this.offsetStep.set((this.endOffset.x - this.startOffset.x) / this.transitionDuration,
									  (this.endOffset.y - this.startOffset.y) / this.transitionDuration,
									   0.0f);
					this.currentScale.set(this.startScale, this.startScale, 1.0f);
					this.currentOffset.set(this.startOffset);
				}
				break;
			// Mode 0, or any code not handled above, shows the image unscaled and centred;
			// updateTransition ignores such a type.
			default:
				this.transitionDuration = 0;
				this.currentScale.set(1.0f, 1.0f, 1.0f);
				this.currentOffset.set(0.0f, 0.0f, 0.0f);
				break;
		}
	}
	
	/**
	 * Rebuilds imageList from the comma list kept for the chosen source. New picks are made only
	 * when no image has been chosen yet, and the rest of the method substitutes a placeholder when
	 * there is nothing to show.
	 */
	protected void loadImageSources(SharedPreferences prefs) {
		String imagesListSetting = "";
		this.sourcePref = prefs.getString("pref_imagesource", "device");
		if (this.sourcePref.contentEquals("device")) {
			imagesListSetting = prefs.getString("pref_images", "");
		} else {
			imagesListSetting = prefs.getString("pref_dynamicimages", "");
		}
		
		this.imageList.clear();
		if (!imagesListSetting.equals("")) {
			// The setting is stored as a comma-delimited list.
			final String[] results = imagesListSetting.split(",");
			for (int i = 0; i < results.length; ++i) {
				// Entries are trimmed and blank entries dropped, so "a, ,b" gives two images.
				final String imageName = results[i].trim();
				if (!imageName.equals("")) {
					this.imageList.add(imageName);
				}
			}
			
			// If we haven't loaded any images already get going on a new selection...
			if (this.currentImage.equals("")) {
				final int size = this.imageList.size();
				if (size > 1) {
					// A second draw at or above the first index is moved up by one, so next and
					// current are always different images. Only currentImage enters the recent
					// ring.
					this.imageIndex = RandomUtil.randomInt(0, size);
					int newImageIndex = RandomUtil.randomInt(0, size - 1);
					if (newImageIndex >= this.imageIndex) {
						newImageIndex++;
					}
					this.nextImage = this.imageList.get(this.imageIndex);
					this.imageIndex = newImageIndex;
							
					this.currentImage = this.imageList.get(this.imageIndex);
					this.recentImages[this.recentHead] = this.currentImage;
					this.recentHead = (this.recentHead + 1) % 10;
				} else if (size == 1) {
					this.nextImage = this.imageList.get(0);
					this.currentImage = this.nextImage;
				} else {
					this.nextImage = "";
					this.currentImage = "";
				}
			}
		} else {
			this.nextImage = "";
			this.currentImage = "";
		}
		
		// This also runs when a placeholder is already current and the list has become empty, so
		// the placeholder is refreshed.
		if (this.currentImage.equals("") || this.imageList.size() == 0) {			
			if (this.sourcePref.contentEquals("device")) {
				// The query only counts device images. A non-zero count means images exist but
				// none were chosen, which selects images_not_selected over images_unavailable.
				final String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
				final Cursor cursor = this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
																	    MediaStore.Images.Media._ID);
				boolean hasImages = false;
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						hasImages = true;
					}
					cursor.close();
				}
				
				// Resets the image timer so the placeholder is held for a full display time before
				// any switch.
				this.phase = 0;
				this.lastChangeTime = this.timer.time;
				
				if (hasImages) {
					this.currentImage = "images_not_selected";
					this.currentAspect = this.notSelectedAspect;
					this.nextImage = this.currentImage;
					this.nextAspect = this.currentAspect;
				} else {
					this.currentImage = "images_unavailable";
					this.currentAspect = this.unavailableImageAspect;
					this.nextImage = this.currentImage;
					this.nextAspect = this.currentAspect;
				}
			} else {
				// For non-device sources an empty list shows the downloading placeholder instead.
				this.currentImage = "images_downloading";
				this.currentAspect = this.downloadingAspect;
				this.nextImage = this.currentImage;
				this.nextAspect = this.currentAspect;
			}
		}
	}
	
	@Override
	public void pauseUpdates() {
		if (GalleryWallpaperRenderer.imageManager != null) {
			// Pauses the shared manager, when present, before the base class pauses.
			GalleryWallpaperRenderer.imageManager.pauseUpdates();
		}
		
		super.pauseUpdates();
	}
	
	/**
	 * Places a camera at the origin looking along +y with z up, shifted sideways or vertically by
	 * touch. The shift covers however much of the image overflows the screen. It stays at zero
	 * unless fillScreen is on and isPreview() is false.
	 */
	protected void setupCamera(Camera camera, float aspect, float touch) {
		float targetCamXBoundary = 0.0f, targetCamYBoundary = 0.0f;
		
		if (this.fillScreen && !isPreview()) {
			if (aspect > getAspectRatio()) {
				// An image wider than the screen overflows horizontally, and the boundary becomes
				// the extra width. Example: a view term W = 6, screen aspect 0.5 and image aspect
				// 1 give 6 / 0.5 × 1 - 6 = 6.
				targetCamXBoundary = (float)Math.tan(Camera.horizontalFov(this.fieldOfView, getAspectRatio()) * 0.5 / 57.2957763671875f) * 200.0f;
				targetCamXBoundary = (targetCamXBoundary / getAspectRatio()) * aspect - targetCamXBoundary;
			} else {
				// Otherwise the image overflows vertically, and the extra height is V × screen
				// aspect / image aspect - V.
				targetCamYBoundary = (float)Math.tan(Camera.verticalFov(this.fieldOfView, getAspectRatio()) * 0.5 / 57.2957763671875f) * 200.0f;
				targetCamYBoundary = (targetCamYBoundary * getAspectRatio()) / aspect - targetCamYBoundary;
			}
		}
		
		final float boundX = -0.5f * targetCamXBoundary;
		final float boundY = 0.5f * targetCamYBoundary;
		// Centres the shift range on zero. With an extra width of 6, touch 0 gives -3, touch 0.5
		// gives 0 and touch 1 gives 3. The vertical value moves the other way as touch grows.
		targetCamXBoundary = (targetCamXBoundary * touch) + boundX;
		targetCamYBoundary = boundY - (targetCamYBoundary * touch);
		
		camera.setAspectRatio(getAspectRatio());
		camera.setPerspective(Camera.verticalFov(this.fieldOfView, getAspectRatio()), 2.0f, 500.0f);
		// Both eye and target get the same shift, so the camera translates without turning.
		camera.lookAt(targetCamXBoundary, 0.0f, targetCamYBoundary, targetCamXBoundary, 100.0f, targetCamYBoundary,
				  0.0f, 0.0f, 1.0f);
	}
	
	protected void updateCameras(float deltaTime) {
		// Moves 1.75 × deltaTime of the remaining gap each frame. With a gap of 1 and a delta of
		// 1/30 the step is about 0.058, so the value approaches touchX without overshooting for
		// small deltas.
		final float touchDelta = (this.touchX - this.smoothedTouchX);
		this.smoothedTouchX += 1.75f * deltaTime * touchDelta;
		
		if (isLandscape()) {
			this.fieldOfView = 45.0f;
		} else {
			this.fieldOfView = 45.0f;
		}
		
		this.setupCamera(this.currentCamera, this.currentAspect, this.smoothedTouchX);
		this.setupCamera(this.nextCamera, this.nextAspect, this.smoothedTouchX);
	}
	
	/**
	 * Turns the enabled names in pref_zoompan into mode codes. Names missing from the resource
	 * array are ignored, and a name listed twice adds its codes twice.
	 */
	protected void loadZoomPans(SharedPreferences prefs) {
		final Resources resources = this.context.getResources();
		final String[] activePans = prefs.getString("pref_zoompan",
													resources.getString(R.string.pref_zoompan_default)).split(",");
		final String[] zoomPanNames = resources.getStringArray(R.array.array_zoompansvalues);
		this.zoomPanModes.clear();
		for (int i = 0; i < activePans.length; ++i) {
			for (int j = 0; j < zoomPanNames.length; ++j) {
				if (zoomPanNames[j].equals(activePans[i])) {
					if (zoomPanNames[j].equals("none")) {
						this.zoomPanModes.add(0);
					} else if (zoomPanNames[j].equals("zooms")) {
						this.zoomPanModes.add(1);
						this.zoomPanModes.add(2);
					} else if (zoomPanNames[j].equals("pans")) {
						this.zoomPanModes.add(3);
					} else if (zoomPanNames[j].equals("zoomspans")) {
						this.zoomPanModes.add(4);
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (GalleryWallpaperRenderer.imageManager != null) {
			// Asks the shared manager, when present, to refresh its images after the base resume.
			GalleryWallpaperRenderer.imageManager.refreshImages();
		}
	}
	
	/**
	 * Moves currentScale and currentOffset one frame along the motion set by setupTransition.
	 * Types 1 to 4 are animated; any other type leaves both untouched.
	 */
	protected void updateTransition(float deltaTime) {
		switch (this.transitionType) {
			case 1: // Zoom from full size.
			case 2: // Zoom to full size.
			case 3: // Pan.
			case 4: // Zoom and pan.
				// In the last 10% of the duration, each step becomes the remaining distance per
				// unit, so a frame covers deltaTime of what is left. With 0.01 left and a delta of
				// 1/30, it moves about 0.0003 and eases into the end value.
				if ((this.timer.time - this.transitionStart) > this.transitionDuration * 0.9f) {
					this.scaleStep = this.endScale - this.currentScale.x;
					this.offsetStep.x = this.endOffset.x - this.currentOffset.x;
					this.offsetStep.y = this.endOffset.y - this.currentOffset.y;
					this.offsetStep.z = this.endOffset.z - this.currentOffset.z;
				}
				
				this.currentScale.add(this.scaleStep * deltaTime, this.scaleStep * deltaTime, 0.0f);
				// The direction from start to end decides which side counts as overshoot. A value
				// that passes endScale is pinned to it, and the offsets below are pinned the same
				// way.
				if (((this.startScale >= this.endScale) && (this.currentScale.x < this.endScale)) ||
					((this.startScale < this.endScale) && (this.currentScale.x > this.endScale))) {
					this.currentScale.x = this.endScale;
				}
				if (((this.startScale >= this.endScale) && (this.currentScale.y < this.endScale)) ||
					((this.startScale < this.endScale) && (this.currentScale.y > this.endScale))) {
					this.currentScale.y = this.endScale;
				}
				
				this.currentOffset.add(this.offsetStep.x * deltaTime, this.offsetStep.y * deltaTime, 0.0f);
				if (((this.startOffset.x >= this.endOffset.x) && (this.currentOffset.x < this.endOffset.x)) ||
					((this.startOffset.x < this.endOffset.x) && (this.currentOffset.x > this.endOffset.x))) {
					this.currentOffset.x = this.endOffset.x;
				}
				if (((this.startOffset.y >= this.endOffset.y) && (this.currentOffset.y < this.endOffset.y)) ||
					((this.startOffset.y < this.endOffset.y) && (this.currentOffset.y > this.endOffset.y))) {
					this.currentOffset.y = this.endOffset.y;
				}
				break;
		}
	}
	
	/**
	 * Builds transitionMap from the comma list in pref_transitions. Unknown names are skipped, and
	 * a repeated name collapses to one map key. With no transition resources it falls back to
	 * p_crossfade.
	 */
	@SuppressLint("UseSparseArrays")
	protected void loadTransitions(SharedPreferences prefs) {
		if (this.transitionNames.length > 0) {
			final String[] activeTransitions = prefs.getString("pref_transitions",
					this.context.getResources().getString(R.string.pref_transitions_default)).split(",");
			
			this.transitionMap = new HashMap<>();
			for (int i = 0; i < activeTransitions.length; ++i) {
				for (int j = 0; j < this.transitionNames.length; ++j) {
					if (this.transitionNames[j].equals(activeTransitions[i])) {
						this.transitionMap.put(j, this.transitionNames[j]);
					}
				}
			}
		} else {
			this.transitionIndex = this.defaultTransitionIndex;
			this.transitionName = "p_crossfade";
		}
	}
	
	@Override
	public void loadShaders() {
		super.loadShaders();

		renderer.gl.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
		renderer.shaders.load(renderer.gl, "simple", "simple_vs", "simple_ps");
		renderer.shaders.load(renderer.gl, "animblendedtint", "slideshow_vs", "tint_ps");
		
		// Shaders load here, but textures and meshes wait for the next drawFrame, which resets and
		// reloads them through loadPendingResources.
		this.resourcesPending = true;
	}
	
	@Override
	public float getTargetFps() { return 30.0f; }
	
	/**
	 * Builds the model matrix that places the image quad 100 units along +y, in front of the
	 * cameras, and sizes it from the field of view. The result either fills the screen or fits
	 * inside it, depending on fillScreen.
	 */
	protected void setCameraZoom(float aspect) {
		renderer.loadIdentity();
		renderer.translate(0.0f, 100.0f, 0.0f);
		
		float targetHalfWidth = 0.0f;
		// The landscape and portrait tests match, so orientation does not change the result. The
		// horizontal term is used when a filled image is no wider than the screen or a fitted
		// image is at least as wide; otherwise the vertical term is used.
		if ((isLandscape() && this.fillScreen && (aspect <= getAspectRatio())) ||
			(isLandscape() && !this.fillScreen && (aspect >= getAspectRatio())) ||
			(!isLandscape() && this.fillScreen && (aspect <= getAspectRatio())) ||
			(!isLandscape() && !this.fillScreen && (aspect >= getAspectRatio()))) {
			targetHalfWidth = ((float)Math.tan(Camera.horizontalFov(this.fieldOfView, getAspectRatio()) * 0.5 / 57.2957763671875f) * 100.0f) / 8.0f;
		} else {
			targetHalfWidth = ((float)Math.tan(Camera.verticalFov(this.fieldOfView, getAspectRatio()) * 0.5 / 57.2957763671875f) * 100.0f) / 8.0f;
		}
		
		// Example with fillScreen: aspect 0.5 against screen 0.6 uses horizontal term H, divides
		// it to 2H, and scales x by H and y by 2H. Aspect 2.0 uses vertical term V, giving x = 2V
		// and y = V.
		if (this.fillScreen) {
			if (aspect <= getAspectRatio()) {
				targetHalfWidth = targetHalfWidth / aspect;
			}
		} else {
			if (aspect >= getAspectRatio()) {
				targetHalfWidth = targetHalfWidth / aspect;
			}
		}
		renderer.scale(targetHalfWidth * aspect, targetHalfWidth, targetHalfWidth);
	}
	
	@Override
	public synchronized void drawFrame() {
		this.timer.update();
		final float deltaTime = this.timer.deltaTime;

		// Must come before any drawing, since loadShaders may have flagged textures and meshes for
		// a rebuild.
		this.loadPendingResources();
		
		// The timer runs before the motion updates, so a switch made this frame already has its
		// new zoom/pan and cameras when the frame is drawn.
		this.updateImageTimer();		
		this.updateCameras(deltaTime);
		if ((this.transitionEffects != null) && (this.transitionEffects[this.transitionIndex] != null)) {
			this.transitionEffects[this.transitionIndex].update(deltaTime);
		}
		this.updateTransition(deltaTime);
		
		// Depth writes are off and only the colour buffer is cleared; drawCrossfade relies on draw
		// order and blending rather than depth.
		renderer.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	    renderer.gl.glDepthMask(false);
	    renderer.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	        	
		this.drawImage();
	}
	
	@Override
	public synchronized void onSharedPreferenceChanged(
			SharedPreferences prefs, String key) {
		// Every call rereads all settings, whatever key changed; only the source switch below
		// depends on the key.
		this.loadImageSources(prefs);
				
		// pref_imagetime is stored as a string; a value Float.parseFloat cannot read throws here.
		this.displayTime = Float.parseFloat(prefs.getString("pref_imagetime", String.valueOf(4)));
		this.fillScreen = prefs.getBoolean("pref_fillscreen", true);
		this.imageOptionsEnabled = prefs.getBoolean("pref_enableimageoptions", false);
		this.loadZoomPans(prefs);
		this.loadTransitions(prefs);
		
		// The empty key from the constructor also runs this branch, so the manager matches the
		// saved source from the start.
		if (key.contentEquals("") || key.contentEquals("pref_imagesource")) {
			final String newImageSource = prefs.getString("pref_imagesource", "device");
			// activeSource starts as device, so a saved device source creates no manager.
			if (!newImageSource.contentEquals(this.activeSource)) {
				if (newImageSource.contentEquals("device")) {
					if (GalleryWallpaperRenderer.imageManager != null) {
						GalleryWallpaperRenderer.imageManager.shutdown();
						GalleryWallpaperRenderer.imageManager = null;
					}
				} else {
					if (GalleryWallpaperRenderer.imageManager == null) {
						GalleryWallpaperRenderer.imageManager = new GalleryImageManager(this.context);
					}
				}
				
				this.activeSource = newImageSource;
			}
		}
	}
	
	/**
	 * Opens the details popup only when image options are enabled, the source is reddit or flickr,
	 * and the manager knows the current file. The downloading placeholder is excluded.
	 */
	public void openImageDetails() {
		if (this.imageOptionsEnabled) {
			if ((this.activeSource.contentEquals("reddit") ||
				 this.activeSource.contentEquals("flickr"))) {
				if (!this.currentImage.contentEquals("images_downloading") &&
					GalleryWallpaperRenderer.imageManager.containsImage(this.currentImage)) {
					final Intent imageDialogIntent = new Intent(this.context, PopupDialogActivity.class);
					// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
					// Activity; CLEAR_TASK replaces any earlier popup task.
					imageDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					imageDialogIntent.putExtra("imageFilename", this.currentImage);
					imageDialogIntent.putExtra("imageSource", this.activeSource);
					this.context.startActivity(imageDialogIntent);
				}
			}
		}
	}
	
	/**
	 * Two-phase state machine. Phase 0 holds one image for displayTime and then switches. Phase 1
	 * lasts for the effect's duration plus fadeDuration and then picks the effect for the next
	 * switch.
	 */
	protected void updateImageTimer() {
		if (!this.currentImage.equals("")) {
			if (this.phase == 0) {
				// A switch also waits until smoothedTouchX has caught up with touchX, so images do
				// not change while the view is still sliding.
				if ((this.timer.time - this.lastChangeTime) > this.displayTime &&
					Math.abs(this.touchX - this.smoothedTouchX) < 0.00001f) {					
					if ((this.transitionEffects != null) && (this.transitionEffects[this.transitionIndex] != null)) {
						this.transitionEffects[this.transitionIndex].start();
					}
					
					this.advanceImage();
					this.advanceZoomPan();
					
					this.transitionStartTime = this.timer.time;
					this.phase = 1;
				}
			} else {
				float transitionDuration = 0.0f;
				if ((this.transitionEffects != null) && (this.transitionEffects[this.transitionIndex] != null)) {
					transitionDuration = this.transitionEffects[this.transitionIndex].getDuration();
				}
				// Example: a display time of 4, an effect lasting 2 and a fade of 1 give one
				// switch every 4 + 3 = 7 units. With p_crossfade only the fade counts, so the
				// cycle is 5.
				if ((this.timer.time - this.transitionStartTime) > (transitionDuration + this.fadeDuration)) {
					this.advanceTransition();
					
					this.phase = 0;
					this.lastChangeTime = this.timer.time;
				}
			}
		}
	}
	
	/**
	 * Draws nothing while currentImage is empty.
	 */
	protected synchronized void drawImage() {
	    if (!this.currentImage.equals("")) {
			if (this.phase == 0) {
				this.drawSingleImage();
			} else {
				this.drawCrossfade();
			}
	    }
	}
	
	/**
	 * Draws only currentImage, opaque with blending off, using frame 0 of the current transition
	 * mesh and its current scale, offset and camera.
	 */
	protected void drawSingleImage() {
		final VertexAttribBinder binder = renderer.shaders.get("animblendedtint");
    	renderer.useShader(binder);
    	binder.setUniform(renderer.gl, 38, 1.0f, 1.0f, 1.0f, 1.0f);
		binder.setUniform(renderer.gl, 30, this.currentScale);
		binder.setUniform(renderer.gl, 29, this.currentOffset);
		renderer.gl.glDisable(GL10.GL_BLEND);
		final Mesh mesh = renderer.meshes.getMesh(renderer.gl, this.transitionName);
		
	    renderer.setCamera(this.currentCamera);
        this.setCameraZoom(this.currentAspect);
        
        renderer.updateMatrices();
        renderer.textures.bind(renderer.gl, this.currentImage);
        
        mesh.render(renderer.gl, binder, 0, 1, 0.0f);
	}
	
	/**
	 * Draws currentImage opaque with the p_crossfade mesh, then blends nextImage over it with its
	 * own scale, offset, camera and aspect through the chosen transition mesh.
	 */
	protected void drawCrossfade() {
		final VertexAttribBinder binder = renderer.shaders.get("animblendedtint");
		renderer.useShader(binder);
		binder.setUniform(renderer.gl, 38, 1.0f, 1.0f, 1.0f, 1.0f);
		binder.setUniform(renderer.gl, 30, this.currentScale);
		binder.setUniform(renderer.gl, 29, this.currentOffset);
		renderer.gl.glDisable(GL10.GL_BLEND);
		
		float transitionDuration = 0.0f;
		if ((this.transitionEffects != null) && (this.transitionEffects[this.transitionIndex] != null)) {
			transitionDuration = this.transitionEffects[this.transitionIndex].getDuration();
		}
		final Mesh crossfadeMesh = renderer.meshes.getMesh(renderer.gl, "p_crossfade");
		renderer.setCamera(this.currentCamera);
		this.setCameraZoom(this.currentAspect);
		renderer.updateMatrices();
		renderer.textures.bind(renderer.gl, this.currentImage);
		crossfadeMesh.render(renderer.gl, binder, 0, 1, 0.0f);

		// Standard alpha blending applies only to the second draw, so the fourth component of
		// uniform 38 controls how much of the outgoing image covers the new one.
		renderer.gl.glEnable(GL10.GL_BLEND);
		renderer.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		binder.setUniform(renderer.gl, 30, this.nextScale);
		binder.setUniform(renderer.gl, 29, this.nextOffset);
		final Mesh mesh = renderer.meshes.getMesh(renderer.gl, this.transitionName);		
		renderer.setCamera(this.nextCamera);
		this.setCameraZoom(this.nextAspect);
		renderer.updateMatrices();
		renderer.textures.bind(renderer.gl, this.nextImage);
		
		if ((this.transitionEffects != null) && (this.transitionEffects[this.transitionIndex] != null)) {
			if ((this.timer.time - this.transitionStartTime) > transitionDuration) {
				// The fourth component stays 1 while the effect plays, then falls over
				// fadeDuration. Example: an effect lasting 2, a fade of 1 and 2.5 units since the
				// switch give 1 - 0.5 = 0.5.
				final float crossfadeAlpha = ((this.timer.time - transitionDuration) - this.transitionStartTime) / this.fadeDuration;
				binder.setUniform(renderer.gl, 38, 1.0f, 1.0f, 1.0f, 1.0f - crossfadeAlpha);
			} else {
				binder.setUniform(renderer.gl, 38, 1.0f, 1.0f, 1.0f, 1.0f);
			}
			
			final FrameAnimation effect = this.transitionEffects[this.transitionIndex];
			mesh.render(renderer.gl, binder, effect.getFrame(), effect.getNextFrame(), effect.getBlend());
		} else {
			// With no effect the fade starts at the switch. For example, 0.25 units in with a fade
			// of 1 gives 0.75.
			final float crossfadeAlpha = (this.timer.time - this.transitionStartTime) / this.fadeDuration;
			binder.setUniform(renderer.gl, 38, 1.0f, 1.0f, 1.0f, 1.0f - crossfadeAlpha);
			mesh.render(renderer.gl, binder, 0, 1, 0.0f);
		}
	}
	
	/**
	 * Picks a new currentImage, avoiding recent picks where it can. It drops images whose texture
	 * is gone while external storage is mounted, moves the old current into nextImage, and writes
	 * a shrunken list back to preferences.
	 */
	protected void advanceImage() {
		final int size = this.imageList.size();
		if (size > 1) {
			boolean imageListChange = false;
			boolean imageFound = false;
			int newImage = 0;
			// Repeats until a pick has an existing texture. Each failed pick on mounted storage
			// removes that name and starts the scan again on the smaller list.
			while (!imageFound) {
				final int numUniqueImages = this.imageList.size();
				if (numUniqueImages < 2) {
					// Can't do much, don't even bother trying.
					this.imageIndex = 0;
					break;
				}
				
				// Check for images that have been removed. We determine removal if any images have been
				// selected in the past 10 selections and can't be found in the actual image list.
				int numEntries = 0;				
				// Matches each recent name to its present list index. numEntries counts the recent
				// slots that still match, and slots whose name was removed become -1.
				for (int i = 0; i < 10; ++i) {
					boolean found = false;
					if (this.recentImages[i] != null && !this.recentImages[i].equals("")) {
						for (int j = 0; j < this.imageList.size(); ++j) {
							if (this.recentImages[i].equals(this.imageList.get(j))) {
								this.recentIndices[i] = j;
								++numEntries;
								found = true;
								break;
							}
						}
					}
					
					if (!found) {
						this.recentIndices[i] = -1;
					}
				}
				
				newImage = 0;
				int currentRemoved = 0;
				boolean pickAgain;
				// The draw is over the images outside the excluded recent window. Each retry
				// shrinks that window by one (currentRemoved), letting older picks back in.
				do {
					pickAgain = false;
					if (numEntries - currentRemoved >= numUniqueImages) {
						// Quick safety measure for termination.
						newImage = 0;
					} else {
						// Example: list A to E, with C then A as the most recent picks (indices 2
						// and 0), give numEntries = 2. The draw is then mapped over B, D and E, as
						// the loop below shows.
						newImage = RandomUtil.randomInt(0, numUniqueImages - (numEntries - currentRemoved));
					}
					
					// And now we compensate for removed indices.
					// Step 1: copy array.
					for (int i = 0; i < 10; ++i) {
						this.scratchIndices[i] = this.recentIndices[i];
					}
					// Step 2: The idea here is to visit removed images and see if we should shift newImage.
					// Crucial part = iterate from most-recent to least-recent. If we select an index that is
					// higher than a removed image index, we step up by 1 and remove that image from the list of
					// removed images. else we don't.
					boolean stillAdjusting;
					// Each excluded index at or below the draw raises it by one and is cleared,
					// and the scan restarts. In the example, a draw of 1 passes A to give 2, then
					// passes C to give 3 (D); a draw of 0 gives 1 (B); a draw of 2 gives 4 (E).
					do {
						// After each shift the scan starts again from the most-recent entry.
						stillAdjusting = false;
						int index = ((this.recentHead + 10 - 1) % 10);
						do {
							// If we have an unmatched image index and it's less than or equal to our
							// random index then we adjust our random index and remove the image from consideration.
							if (this.scratchIndices[index] > -1 && newImage >= this.scratchIndices[index]) {
								++newImage;
								this.scratchIndices[index] = -1;
								stillAdjusting = true;
								break;
							}
							
							// Each pass we go back another index. We're iterating backwards from the most-recent.
							index = (index + 10 - 1) % 10;
						} while (index != ((this.recentHead + currentRemoved + 10 + 10 - 1 - numEntries) % 10)); // We have to make sure not to include removed
																												 // entries below the ones still left in recent images.
					} while (stillAdjusting);
					
					// Shifted past the end: try again with a smaller random range.
					if (newImage >= numUniqueImages) {
						++currentRemoved;
						if (currentRemoved < numEntries) {
							pickAgain = true;
						}
					}
				} while (pickAgain);
				
				// Clamps a draw that ended past the list after the window could not shrink
				// further.
				if (newImage >= numUniqueImages) {
					newImage = numUniqueImages - 1;
				}
				final String proposedImage = this.imageList.get(newImage);
				
				if (renderer.textures.exists(proposedImage)) {
					this.imageIndex = newImage;
					imageFound = true;
				} else {
					// A missing texture counts as a removed image only while external storage is
					// mounted. Otherwise the name stays in the list and the loop draws again.
					final String storageState = Environment.getExternalStorageState();					
			        if (Environment.MEDIA_MOUNTED.equals(storageState) ||
			        	Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			        	this.imageList.remove(proposedImage);
			        	// Keeps imageIndex on the same name after an earlier entry is removed.
			        	if (newImage < this.imageIndex) {
			        		--this.imageIndex;
			        	}
			        	imageListChange = true;
			        }
				}
			}
			
			// The outgoing nextImage texture is unloaded unless it is the current image or a
			// placeholder, since those textures are still needed.
			if (!this.nextImage.equals(this.currentImage) &&
				!this.nextImage.equals("image_missing") &&
				!this.nextImage.equals("images_unavailable") &&
				!this.nextImage.equals("images_not_selected") &&
				!this.nextImage.equals("images_downloading")) {
				renderer.textures.unload(renderer.gl, this.nextImage);
			}
			// The old current image becomes the one faded out by drawCrossfade.
			this.nextImage = this.currentImage;
			this.nextAspect = this.currentAspect;
			
			if (imageFound) {
				this.currentImage = this.imageList.get(this.imageIndex);
				this.imageChanged = false;
				
				this.recentImages[this.recentHead] = this.currentImage;
				this.recentHead = (this.recentHead + 1) % 10;
				
				// When the pick equals the image just moved into nextImage, its texture and aspect
				// are reused instead of loading again.
				if (!this.currentImage.equals(this.nextImage)) {
					renderer.textures.load(renderer.gl, this.currentImage, false, true);
					final TextureInfo descriptor = renderer.textures.getTextureInfo(renderer.gl, this.currentImage);
					if (descriptor != null) {
						this.currentAspect = descriptor.getImageAspectRatio();
						if (this.currentAspect <= 0.0f) {
							this.currentAspect = 1.0f;
						}
					} else {
						this.currentAspect = 1.0f;
					}
				}
			}
			
			// The list without the removed names is saved back as a comma list under the key for
			// the active source. The commit also reaches the registered listener, which rereads
			// the settings.
			if (imageListChange) {
				String delimitedSource = "";
				final Iterator<String> i = this.imageList.iterator();
				while (i.hasNext()) {
					delimitedSource += i.next() + ",";
				}

				if (!delimitedSource.equals("")) {
					delimitedSource = delimitedSource.substring(0, delimitedSource.length() - 1);
				}

				final SharedPreferences.Editor editor = this.context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).edit();
				if (this.sourcePref.contentEquals("device")) {
					editor.putString("pref_images", delimitedSource);
				} else {
					editor.putString("pref_dynamicimages", delimitedSource);
				}
				editor.commit();
			}
		} else if (size == 1) {
			final String proposedImage = this.imageList.get(0);
			if (renderer.textures.exists(proposedImage)) {
				if (!proposedImage.equals(this.nextImage) &&
					!this.nextImage.equals(this.currentImage) &&
					!this.nextImage.equals("image_missing") &&
					!this.nextImage.equals("images_unavailable") && 
					!this.nextImage.equals("images_not_selected") &&
					!this.nextImage.equals("images_downloading")) {
					renderer.textures.unload(renderer.gl, this.nextImage);
				}
				this.nextImage = this.currentImage;
				this.nextAspect = this.currentAspect;
				
				if (!proposedImage.equals(this.currentImage)) {
					this.currentImage = proposedImage;
					
					renderer.textures.load(renderer.gl, this.currentImage, false, true);
					final TextureInfo descriptor = renderer.textures.getTextureInfo(renderer.gl, this.currentImage);
					if (descriptor != null) {
						this.currentAspect = descriptor.getImageAspectRatio();
						if (this.currentAspect <= 0.0f) {
							this.currentAspect = 1.0f;
						}
					} else {
						this.currentAspect = 1.0f;
					}
				}
			} else {
				this.nextImage = "image_missing";
				this.currentImage = "image_missing";
				this.currentAspect = this.nextAspect = this.missingImageAspect;
			}
		}
	}
	
	/**
	 * Picks the zoom/pan mode for the new image and starts it with setupTransition. With an empty
	 * list nothing is called, so the last motion stays as it is.
	 */
	protected void advanceZoomPan() {
		final int size = this.zoomPanModes.size();
		if (size > 1) {
			// A draw at or above the current index is moved up by one, so with more than one mode
			// the same list position never repeats twice in a row.
			final int randomPan = RandomUtil.randomInt(0, size - 1);
			this.zoomPanIndex = (randomPan >= this.zoomPanIndex) ? randomPan + 1 : randomPan;
			this.setupTransition(this.zoomPanModes.get(this.zoomPanIndex));
		} else if (size == 1) {
			this.zoomPanIndex = 0;
			this.setupTransition(this.zoomPanModes.get(this.zoomPanIndex));
		}
	}

	/**
	 * Chooses the transition for the next switch from transitionMap, avoiding the one just used
	 * when it can. The chosen effect is reset and stopped until updateImageTimer starts it.
	 */
	protected void advanceTransition() {
		if (this.transitionNames.length > 0) {
			final int size = this.transitionMap.size();
			if (size > 1) {
				// The draw is a position in the map's iteration order. Example: keys iterating as
				// 0, 2, 5 with old = 2 and a draw of 1 land on key 2, which moves the draw to
				// position 2 and picks key 5. If the old key is the last one visited, the default
				// index set below remains.
				int newTrans = RandomUtil.randomInt(0, size - 1);
				final int oldTrans = this.transitionIndex;
				this.transitionIndex = this.defaultTransitionIndex;
				this.transitionName = this.transitionNames[this.defaultTransitionIndex];
				int counter = 0;
				for (Map.Entry<Integer, String> entry : this.transitionMap.entrySet()) {
					if (counter == newTrans) {
						if (entry.getKey() != oldTrans) {
							this.transitionIndex = entry.getKey();
							this.transitionName = entry.getValue();
							break;
						}
						
						newTrans += 1;
					}
					
					counter += 1;
				}
				
				if ((this.transitionEffects != null) && (this.transitionEffects[this.transitionIndex] != null)) {
					this.transitionEffects[this.transitionIndex].reset();
					this.transitionEffects[this.transitionIndex].stop();
				}
			} else if (size == 1) {
				this.transitionIndex = this.defaultTransitionIndex;
				this.transitionName = this.transitionNames[this.defaultTransitionIndex];
				final Iterator<Map.Entry<Integer, String>> entries = this.transitionMap.entrySet().iterator();
				if (entries.hasNext()) {
					final Map.Entry<Integer, String> entry = entries.next();
					this.transitionIndex = entry.getKey();
					this.transitionName = entry.getValue();
				}
				
				if ((this.transitionEffects != null) && (this.transitionEffects[this.transitionIndex] != null)) {
					this.transitionEffects[this.transitionIndex].reset();
					this.transitionEffects[this.transitionIndex].stop();
				}
			}
		}
	}
}
