/*
 * An immutable About section whose title, text and link are fixed at construction. AboutFragment
 * shows the title above the text and link.
 */
package com.quatalor.infopages;

/**
 * One section of the About screen.
 */
public class AboutSectionModel {

    private final String title;
    private final String content;
    private final String url;

    public AboutSectionModel(String title, String content, String url) {
        this.title = title;
        this.content = content;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
