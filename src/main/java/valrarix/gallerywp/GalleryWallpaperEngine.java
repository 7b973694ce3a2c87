package valrarix.gallerywp;

import android.app.WallpaperManager;
import android.os.Bundle;

import valrarix._engine30.BaseWallpaperService;

/**
 * The gallery's wallpaper engine. A tap on the home screen opens the shown image's details.
 */
public class GalleryWallpaperEngine extends BaseWallpaperService.GLEngine
{

	GalleryWallpaperEngine(WallpaperService service)
	{
		service.super();
	}

	@Override
	public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested)
	{
		if (WallpaperManager.COMMAND_TAP.equals(action))
		{
			((GalleryWallpaperRenderer)renderer).openImageDetails();
		}
		return super.onCommand(action, x, y, z, extras, resultRequested);
	}

}
