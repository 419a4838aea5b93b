package com.welvavex.unity.settings;

/**
 * Event carrying a URL to open in a browser
 */
public class OpenBrowserEvent {

    /**
     * The URL is kept as given; no parsing or checks are done here.
     */
    private String url;

    public OpenBrowserEvent(String url){
        this.url = url;
    }

    public String getUrl(){
        return url;
    }
}
