/*
 * Supplies the Flickr public photo feed as a list source for the inherited retrieval cycle.
 * buildRequestUrl turns the search tags into a tag query, and parseResults turns the JSONP reply
 * into images.
 */
package valrarix.gallerywp;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrImageRetriever extends ImageRetriever {

	public FlickrImageRetriever(GalleryImageManager manager) {
		super(manager);
	}
	
	@Override
	protected String buildRequestUrl() throws UnsupportedEncodingException {
		String url = "http://api.flickr.com/services/feeds/photos_public.gne?tags=%s&format=json&tagmode=any";
		
		// Pluses and spaces both become commas before encoding, so "cats dogs" yields
		// tags=cats%2Cdogs; with tagmode=any, a photo matching either tag is returned.
		url = url.replace("%s", URLEncoder.encode(this.searchTags.replace("+", ",").replace(" ", ","), "UTF-8"));
		
		return(url);
	}
	
	@Override
	protected GalleryImage[] parseResults(String queryResult) {
		final ArrayList<GalleryImage> ret = new ArrayList<GalleryImage>();
		try {
			// The feed is wrapped in a JSONP callback; strip it off
			queryResult = queryResult.substring(queryResult.indexOf('(')+1, queryResult.length()-1);
			JSONObject jsonResult = new JSONObject(queryResult);
			JSONArray images = jsonResult.getJSONArray("items");
			
			for(int i=0, end=images.length(); i<end; i++) {
				JSONObject image = images.getJSONObject(i);
				String url = image.getJSONObject("media").getString("m");
				if(!url.endsWith(".jpg")) {
					continue;
				}
				GalleryImage imageEntry = new GalleryImage();
				// Swaps the "_m" size suffix in the feed's small image URL for "_b" to ask for a
				// larger rendition; only URLs ending in .jpg reach this line.
				imageEntry.sourceUrl = url.replace("_m.jpg", "_b.jpg");
				imageEntry.sourceUser = image.getString("author");
				imageEntry.extraUrl = image.getString("link");
				ret.add(imageEntry);
			}
		} catch (Exception e) {
			// A failure while parsing ends the loop, but the images collected before it are still
			// returned.
			Log.v("Gallery", "List parsing failure");
			e.printStackTrace();
		}
		
		return(ret.toArray(new GalleryImage[ret.size()]));
	}

}
