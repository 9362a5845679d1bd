package model;

/**
 * A splash ad: the file shown (type 1 video, 2 image) for duration seconds, the key its files
 * are cached under and the link a tap opens.
 */
public class SplashAdMaterial {
    public String id;
    public String url;
    public int type;
    public int duration;
    public String cacheKey;
    public String jumpUrl;
}
