/*
 * Holds one feed item as RSSXmlParser builds it. getDescription1 and getRssHtmlDetail return the
 * same description string, and nestedRss marks an item whose kept link is a page rather than an
 * mp3, as ScheduleTest checks.
 */
package com.elmeza.radiolight;

/**
 * One item of a schedule or podcast feed.
 */
public class ScheduleEntryBean {

    private String description;
    private String title;
    private String link;
    private String pubDate;
    private boolean nestedRss;

    /**
     * Keeps every argument as given, nulls included.
     */
    public ScheduleEntryBean(String description, String title, String link, String pubDate, boolean nestedRss) {
        this.description = description;
        this.title = title;
        this.link = link;
        this.pubDate = pubDate;
        this.nestedRss = nestedRss;
    }

    public String getTitle() {
        return title;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getLink() {
        return link;
    }

    public String getDescription1() {
        return description;
    }

    // The description is the item's HTML detail.
    public String getRssHtmlDetail() {
        return description;
    }

    // True when the link kept for the item is no mp3.
    public boolean isNestedRss() {
        return nestedRss;
    }
}
