/*
 * Serves reddit-style listings, flickr-style feeds and image files over HTTP from a local folder
 * tree: the constructor starts the server at once, handle routes each request by path to the
 * listing, feed or file builder, and an unmatched path, missing file or JSON failure gets a bare
 * 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the reddit and flickr servers, which can't be had here. From a folder with a
 * subfolder for each subreddit or tag it serves the reddit listing GET /r/NAME.json, the flickr
 * public feed GET /services/feeds/photos_public.gne?tags=A,B&format=json, and the image files
 * themselves under /files/FOLDER/NAME. Image links name the host that the request named.
 */
public class ImageServerStandIn {
    private final File root;
    private final HttpServer server;

    public ImageServerStandIn(File root, InetSocketAddress address) throws IOException {
        this.root = root;
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private File[] files(String folder) {
        final File[] files = new File(root, folder).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private String redditListing(String host, String subreddit) throws JSONException {
        final JSONArray children = new JSONArray();
        for (File file : files(subreddit)) {
            final String name = file.getName();
            children.put(new JSONObject().put("kind", "t3").put("data", new JSONObject()
                    .put("url", "http://" + host + "/files/" + subreddit + "/" + name)
                    .put("permalink", "/r/" + subreddit + "/comments/" + name.replaceAll("\\W", "_") + "/")
                    .put("author", "standin")));
        }
        return new JSONObject().put("kind", "Listing").put("data", new JSONObject().put("children", children)).toString();
    }

    private String flickrFeed(String host, String tags) throws JSONException {
        final JSONArray items = new JSONArray();
        for (String tag : tags.split(",")) {
            for (File file : files(tag)) {
                final String base = file.getName().replaceFirst("\\.[^.]*$", "");
                final String extension = file.getName().substring(base.length());
                items.put(new JSONObject()
                        .put("media", new JSONObject().put("m", "http://" + host + "/files/" + tag + "/" + base + "_m" + extension))
                        .put("link", "http://" + host + "/photos/" + tag + "/" + base + "/")
                        .put("author", "nobody@flickr.com (standin)"));
            }
        }
        return "jsonFlickrFeed(" + new JSONObject().put("title", "Recent Uploads tagged " + tags).put("items", items) + ")";
    }

    /** A flickr size suffix (_m, _b) names the same file. */
    private File imageFile(String path) {
        final File exact = new File(root, path);
        // Any one-letter size suffix falls back to the unscaled file, unlike flickr, whose size
        // suffixes give different dimensions.
        return exact.isFile() ? exact : new File(root, path.replaceFirst("_[a-z](\\.[^.]*)$", "$1"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        final String query = exchange.getRequestURI().getRawQuery();
        final String host = exchange.getRequestHeaders().getFirst("Host");
        byte[] body = null;
        String type = "application/json";
        try {
            if (path.matches("/r/[^/]+\\.json")) {
                body = redditListing(host, path.substring(3, path.length() - 5)).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/services/feeds/photos_public.gne") && query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("tags=")) {
                        body = flickrFeed(host, URLDecoder.decode(pair.substring(5), "UTF-8")).getBytes(StandardCharsets.UTF_8);
                    }
                }
            } else if (path.startsWith("/files/") && !path.contains("..")) {
                final File image = imageFile(path.substring(7));
                body = image.isFile() ? Files.readAllBytes(image.toPath()) : null;
                // Always labelled image/jpeg, PNG files too.
                type = "image/jpeg";
            }
        } catch (JSONException e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
