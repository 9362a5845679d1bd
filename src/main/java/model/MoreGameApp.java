package model;

/**
 * One advertised app: its package, title, icon, promo image and the link it opens.
 */
public class MoreGameApp {
    public String packageName;
    public String title;
    public String iconUrl;
    public String imageUrl;
    public String url;
}
