/*
 * Holds one panel read by PanelDownloadService: item is the image address and link is the target a
 * tap opens, each null when its attribute was absent.
 */
package com.elmeza.radiolight;

/**
 * One panel ad: the address of its image and where a tap on it goes.
 */
public class PanelBean {

    private String item;
    private String link;

    public PanelBean(String item, String link) {
        this.item = item;
        this.link = link;
    }

    public String getItem() {
        return item;
    }

    public String getLink() {
        return link;
    }
}
