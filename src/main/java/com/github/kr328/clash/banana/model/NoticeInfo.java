/*
 * Stores another notice payload as eleven flat fields, nine strings and two ints, each with a
 * plain getter and setter and no checks or conversions. Unset strings read back as null and unset
 * ints as 0, so a value of 0 can't be told apart from one never set.
 */
package com.github.kr328.clash.banana.model;

public class NoticeInfo {
    /**
     * bootstrap_img, bootstrap_url and broad_url are held exactly as given; no URL or path parsing
     * happens here, so a malformed value only shows up where it is used.
     */
    private String bootstrap_img;
    /**
     * Held as a String rather than a boolean, so callers read it as text; the same holds for
     * broad_show.
     */
    private String bootstrap_show;
    private String bootstrap_url;
    private String broad_show;
    private String broad_url;
    private String content;
    private int default_rule;
    private String description;
    private String download;
    private String title;
    /**
     * As an int, version_code orders numerically, so 10 ranks above 9.
     */
    private int version_code;

    public String getBootstrap_img() {
        return this.bootstrap_img;
    }

    public String getBootstrap_show() {
        return this.bootstrap_show;
    }

    public String getBootstrap_url() {
        return this.bootstrap_url;
    }

    public String getBroad_show() {
        return this.broad_show;
    }

    public String getBroad_url() {
        return this.broad_url;
    }

    public String getContent() {
        return this.content;
    }

    public int getDefault_rule() {
        return this.default_rule;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDownload() {
        return this.download;
    }

    public String getTitle() {
        return this.title;
    }

    public int getVersion_code() {
        return this.version_code;
    }

    public void setBootstrap_img(String bootstrap_img) {
        this.bootstrap_img = bootstrap_img;
    }

    public void setBootstrap_show(String bootstrap_show) {
        this.bootstrap_show = bootstrap_show;
    }

    public void setBootstrap_url(String bootstrap_url) {
        this.bootstrap_url = bootstrap_url;
    }

    public void setBroad_show(String broad_show) {
        this.broad_show = broad_show;
    }

    public void setBroad_url(String broad_url) {
        this.broad_url = broad_url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDefault_rule(int default_rule) {
        this.default_rule = default_rule;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }
}
