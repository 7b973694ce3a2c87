/*
 * Supplies Reddit listings as a list source for the inherited retrieval cycle. buildRequestUrl
 * turns the search tags into a subreddit path that asks for up to 50 posts, and parseResults keeps
 * only link posts whose URL is a direct JPEG or an imgur page that is not an album or PNG. The
 * constructor sets a fixed user agent, which ListDownloadTask applies to its HTTP request.
 */
package valrarix.gallerywp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An implementation of ImageRetriever that retrieves images from Reddit.com
 */
public class RedditImageRetriever extends ImageRetriever {

	public RedditImageRetriever(GalleryImageManager manager) {
		super(manager);
		
		this.userAgent = "Image Scraper by /u/SampleUser";
	}

	/*
	 * Retrieves a String from the given JSONObject with given key, returning the given
	 * default value if the key is missing or invalid.
	 */
	private String getStringOrDefault(JSONObject json, String key, String defVal) {
		// Any exception, such as a missing key, is swallowed, so the default is returned.
		String ret = defVal;
		
		try {
			ret = json.getString(key);
		} catch (Exception e) {
		}
		
		return(ret);
	}
	
	@Override
	protected String buildRequestUrl() throws UnsupportedEncodingException {
		String url = "http://www.reddit.com/r/%s.json?limit=50";
		
		// Commas and spaces become '+' before encoding, so "pics,wallpapers" becomes
		// "pics+wallpapers", which is then sent as pics%2Bwallpapers.
		url = url.replace("%s", URLEncoder
				.encode(this.searchTags.replace(",", "+").replace(" ", "+"), "UTF-8"));
		
		return(url);
	}
	
	@Override
	protected GalleryImage[] parseResults(String queryResult) {
		final ArrayList<GalleryImage> ret = new ArrayList<GalleryImage>();
		try {
			final JSONObject response = new JSONObject(queryResult);
			// A reply whose kind is not "Listing" yields an empty array.
			if(this.getStringOrDefault(response, "kind", "").contentEquals("Listing")) {
				final JSONArray posts = response.getJSONObject("data").getJSONArray("children");
				for(int i=0; i<posts.length(); i++) {
					final JSONObject post = posts.getJSONObject(i);
					final GalleryImage newImage = new GalleryImage();
					boolean isGood = false;
					
					// Only children of kind t3 are examined; any other kind is dropped because
					// isGood stays false.
					if(this.getStringOrDefault(post, "kind", "").contentEquals("t3")) {
						final JSONObject data = post.getJSONObject("data");
						final String url = this.getStringOrDefault(data, "url", "");
						String permalink = this.getStringOrDefault(data, "permalink", null);
						if(permalink != null) {
							newImage.extraUrl = "http://www.reddit.com" + permalink;
						}
						newImage.sourceUser = this.getStringOrDefault(data, "author", "");
						if(url.endsWith(".jpg")) {
							// Direct JPEG link:
							isGood = true;
							newImage.sourceUrl = url;
						} else if(url.contains("imgur")) {
							// Skip imgur albums and PNGs
							if(url.matches(".*imgur\\.com.*") && !url.matches(".*imgur\\.com/a/.*") && !url.matches(".*\\.png.*")) {
								// Imgur image:
								isGood = true;
								String imgurUrl = url.replace("imgur.com", "i.imgur.com");
								newImage.sourceUrl = imgurUrl + ".jpg";
							}
						} else if(url.contains("flickr")) {
							// Flickr links are not supported
						}
					}
					if(isGood) {
						ret.add(newImage);
					}
				}
			}
		} catch (Exception e) {
			// A parse failure keeps the images gathered before it.
			e.printStackTrace();
		}
		
		return(ret.toArray(new GalleryImage[ret.size()]));
	}

}
