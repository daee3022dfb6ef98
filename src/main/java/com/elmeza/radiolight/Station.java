/*
 * Holds one station as StationManager builds it. The name, code and theme come in through the
 * constructor, while the address, interval and image lists start empty and are filled by adding to
 * the lists the getters return.
 */
package com.elmeza.radiolight;

import java.util.ArrayList;
import java.util.List;

/**
 * One station from the settings: its names, theme, addresses, intervals and image assets.
 */
public class Station {

    /**
     * interval is public and is set once, from the trimmed text of an interval element.
     */
    public static class Interval {
        public int interval;

        Interval(int interval) {
            this.interval = interval;
        }
    }

    public static class Image {
        private String image;

        Image(String image) {
            this.image = image;
        }

        // The name of an asset.
        public String getImage() {
            return image;
        }
    }

    private String name;
    private String code;
    private String theme;
    private List<Url> urls = new ArrayList<Url>();
    private List<Interval> intervals = new ArrayList<Interval>();
    private List<Image> images = new ArrayList<Image>();

    public Station(String name, String code, String theme) {
        this.name = name;
        this.code = code;
        this.theme = theme;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getTheme() {
        return theme;
    }

    public List<Url> getUrls() {
        return urls;
    }

    /**
     * The address of the given type, or null if the station has none.
     */
    public String getUrl(Url.UrlType type) {
        // Returns the first address of the type in settings order, so a second address of the same
        // type is never reached.
        for (Url url : urls) {
            if (url.getType() == type) {
                return url.getUrl();
            }
        }
        return null;
    }

    public List<Interval> getIntervals() {
        return intervals;
    }

    public List<Image> getImages() {
        return images;
    }
}
