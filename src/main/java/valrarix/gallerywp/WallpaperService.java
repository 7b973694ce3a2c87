/*
 * Wires the gallery renderer and engine into the base wallpaper service.
 */
package valrarix.gallerywp;

import valrarix._engine30.BaseRenderer;
import valrarix._engine30.BaseWallpaperService;

public final class WallpaperService extends BaseWallpaperService
{

	@Override
	protected BaseRenderer createRenderer()
	{
		return createWallpaperModel();
	}
	
	protected GalleryWallpaperRenderer createWallpaperModel()
	{
		// The renderer is stored as the shared instance first, so getInstance returns this same
		// new object.
		GalleryWallpaperRenderer.setInstance(new GalleryWallpaperRenderer(this));
		return GalleryWallpaperRenderer.getInstance();
	}

	@Override
	public android.service.wallpaper.WallpaperService.Engine onCreateEngine()
	{
		return new GalleryWallpaperEngine(this);
	}
	
}
