/*
 * Maps each ad URL to a fixed file under the app's cache directory and fetches only the files that
 * are not there yet. getCacheFile is the one place that decides a name, so the downloader and the
 * screens that show the files reach the same path. A download writes to a .part file and renames
 * it only after the whole body has arrived, so an existing file counts as complete and is skipped.
 */
package util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import model.AdItem;
import model.AdModel;
import model.MoreGameApp;

/**
 * Downloads an ad's files into the app's cache: cache/ggsdk/type[/cacheKey]/one file per URL.
 */
public final class AdDownloader {
    private AdDownloader() {
    }

    public static File getCacheFile(Context context, String type, String cacheKey, String url) {
        File dir = new File(new File(context.getCacheDir(), "ggsdk"), type);
        if (!TextUtils.isEmpty(cacheKey)) dir = new File(dir, cacheKey);
        String name = Integer.toHexString(String.valueOf(url).hashCode());
        int dot = url == null ? -1 : url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/')) name += url.substring(dot);
        return new File(dir, name);
    }

    /** Downloads the frame, the items' icons and their apps' icons of model. */
    public static boolean downloadAd(Context context, String type, AdModel model) {
        // A LinkedHashSet drops duplicate URLs and keeps download order; null, from a missing
        // frame or icon, is removed after collecting.
        Set<String> urls = new LinkedHashSet<>();
        urls.add(model.frameUrl);
        for (AdItem item : model.items) {
            urls.add(item.iconUrl);
            for (MoreGameApp app : item.apps) urls.add(app.iconUrl);
        }
        urls.remove(null);
        return downloadAd(context, type, null, urls);
    }

    /** Downloads urls not yet cached; false when one fails. */
    public static boolean downloadAd(Context context, String type, String cacheKey, Set<String> urls) {
        for (String url : urls) {
            File file = getCacheFile(context, type, cacheKey, url);
            if (file.exists()) continue;
            // The first failure stops the loop and leaves the files fetched before it in the cache
            // for the next try.
            if (!download(url, file)) return false;
        }
        return true;
    }

    private static boolean download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn("ggsdk-downloader", "download " + url + ": HTTP " + connection.getResponseCode());
                return false;
            }
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            // The result of the rename is the result of the download.
            return part.renameTo(file);
        } catch (Exception e) {
            Logger.info("ggsdk-downloader", "download " + url + " failed", e);
            // Removes the partial file so the next attempt starts over.
            part.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
