package model;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad of an ad model: the icon that stands for it and the apps it shows.
 */
public class AdItem {
    public String iconUrl;
    public List<MoreGameApp> apps = new ArrayList<>();
}
