package model;

import java.util.ArrayList;
import java.util.List;

/**
 * An icon or interstitial ad: its type, the frame drawn around its icon and its items.
 */
public class AdModel {
    public String type;
    public String frameUrl;
    public List<AdItem> items = new ArrayList<>();
}
