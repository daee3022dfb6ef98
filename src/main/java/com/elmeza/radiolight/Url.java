/*
 * Pairs an address with the type read from its element, and with an id that lets a later ref
 * element reuse this Url.
 */
package com.elmeza.radiolight;

/**
 * One address from the station settings, with its id and its type.
 */
public class Url {

    /**
     * The values of a url element's type attribute.
     */
    public enum UrlType {
        STREAM, SCHEDULE, PODCAST, PANEL
    }

    // Read by RSSXmlParser.readUrlRef to resolve a ref.
    int id;
    private UrlType type;
    private String url;

    public Url(UrlType type, String url, int id) {
        this.type = type;
        this.url = url;
        this.id = id;
    }

    public UrlType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
