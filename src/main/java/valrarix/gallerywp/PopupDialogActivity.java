/*
 * Shows a menu dialog for one wallpaper image, named by the imageSource and imageFilename intent
 * extras, with the image as a small icon. onOptionSelected handles the chosen row: row 0 opens the
 * image's page, row 1 marks it removed, and the activity then finishes. Both actions go through
 * the static GalleryWallpaperRenderer.imageManager and do nothing when it is null.
 */
package valrarix.gallerywp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

public class PopupDialogActivity extends Activity
	{
		
		/**
		 * Row order must stay view, delete, cancel, because onOptionSelected acts on indexes 0 and
		 * 1.
		 */
		protected final int[] redditItems = { R.string.popup_dialog_view_reddit, R.string.popup_dialog_delete, R.string.popup_dialog_cancel };
		protected final int[] flickrItems = { R.string.popup_dialog_view_flickr, R.string.popup_dialog_delete, R.string.popup_dialog_cancel };
		private String imageFilename;
		private String imageSource;
		
		private void deleteImage()
		{
			GalleryImageManager imageManager = GalleryWallpaperRenderer.imageManager;
			if (imageManager != null)
			{
				imageManager.markRemoved(imageFilename);
			}
		}

		private void viewSourcePage()
		{
			GalleryImageManager imageManager = GalleryWallpaperRenderer.imageManager;
			if (imageManager != null)
			{
				String url = imageManager.getExtraUrl(imageFilename);
				if ((url != null) && (url.contentEquals("") == false))
				{
					if ((url.startsWith("http://") == false) && (url.startsWith("https://") == false))
					{
						url = "http://" + url;
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		}

		protected void onOptionSelected(int which)
		{
			if (imageSource.contentEquals("reddit"))
			{
				switch(which)
				{
					case 0:
						viewSourcePage();
						break;
						
					case 1:
						deleteImage();
						break;
				}
			}
			else if (imageSource.contentEquals("flickr"))
			{
				switch(which)
				{
					case 0:
						viewSourcePage();
						break;
						
					case 1:
						deleteImage();
						break;
				}
			}
			
			// Runs for every index, so the cancel row (2) just closes the activity.
			finish();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			imageSource = getIntent().getStringExtra("imageSource");
			imageFilename = getIntent().getStringExtra("imageFilename");
			// Missing extras or an unknown source close the activity before any layout or dialog
			// is created.
			if ((imageSource == null) || (imageFilename == null))
			{
				finish();
				return;
			}
			
			setContentView(R.layout.popup_dialog_activity_layout);

			int[] items;

			if (imageSource.contentEquals("reddit"))
			{
				items = redditItems;
			}
			else if (imageSource.contentEquals("flickr"))
			{
				items = flickrItems;
			}
			else
			{
				finish();
				return;
			}
			
			CharSequence[] prettyItems = new CharSequence[items.length];
			for (int i = 0; i < items.length; i++)
			{
				prettyItems[i] = getString(items[i]);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.popup_dialog_title);
			builder.setItems(prettyItems, new PopupClickListener(this));
			builder.setOnCancelListener(new PopupCancelListener(this));
			
			// Scale the image down to an icon, keeping its aspect ratio.
			Drawable originalIcon = Drawable.createFromPath(getFilesDir() + "/" + imageFilename);
			// The longer side becomes 50 px: an 800 by 600 image gives 50 by 37, because 600/800
			// times 50 is 37.5 and the int cast truncates.
			Bitmap originalBitmap = ((BitmapDrawable)originalIcon).getBitmap();
			Drawable iconDrawable;
			int width = originalIcon.getIntrinsicWidth();
			int height = originalIcon.getIntrinsicHeight();
			final int iconSize = 50;
			if (width > height)
			{
				iconDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(originalBitmap, iconSize, (int)((float)height / width * iconSize), true));
			}
			else
			{
				iconDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(originalBitmap, (int)((float)width / height * iconSize), iconSize, true));
			}

			builder.setIcon(iconDrawable);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	
	}
