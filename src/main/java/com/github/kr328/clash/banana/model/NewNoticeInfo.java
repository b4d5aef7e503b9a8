/*
 * Holds one notice payload as plain mutable data: announce and support strings, an email_verify
 * flag, a hide_shop list of integers, and three nested groups for check-in, payment switches and
 * the release. Nothing is computed or checked. Each setter stores its argument and each getter
 * returns it unchanged, so nested beans and lists come back as the same references that were set.
 * Fields never set keep Java defaults: null for objects and lists, false for booleans and 0 for
 * ints.
 */
package com.github.kr328.clash.banana.model;

import java.util.List;

public class NewNoticeInfo {
    private String announce;
    private CheckinBean checkin;
    private boolean email_verify;
    /**
     * Stored and returned by reference, so a caller that changes the list from getHide_shop
     * changes this object's contents too.
     */
    private List<Integer> hide_shop;
    private PaymentsBean payments;
    private ReleaseBean release;
    private String support;

    /**
     * Static nested, so it can be built without an enclosing NewNoticeInfo and then attached
     * through setCheckin. Its skip_versions list is likewise kept by reference.
     */
    public static class CheckinBean {
        private int duration;
        private String image;
        private List<Integer> skip_versions;
        private String url;

        public int getDuration() {
            return this.duration;
        }

        public String getImage() {
            return this.image;
        }

        public List<Integer> getSkip_versions() {
            return this.skip_versions;
        }

        public String getUrl() {
            return this.url;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setSkip_versions(List<Integer> skip_versions) {
            this.skip_versions = skip_versions;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Four independent switches, all false until set; nothing ties them together, so none, some or
     * all can be true at once.
     */
    public static class PaymentsBean {
        private boolean alipay;
        private boolean credit;
        private boolean crypto;
        private boolean wechat;

        public boolean isAlipay() {
            return this.alipay;
        }

        public boolean isCredit() {
            return this.credit;
        }

        public boolean isCrypto() {
            return this.crypto;
        }

        public boolean isWechat() {
            return this.wechat;
        }

        public void setAlipay(boolean alipay) {
            this.alipay = alipay;
        }

        public void setCredit(boolean credit) {
            this.credit = credit;
        }

        public void setCrypto(boolean crypto) {
            this.crypto = crypto;
        }

        public void setWechat(boolean wechat) {
            this.wechat = wechat;
        }
    }

    /**
     * version is an int, so releases compare numerically. For example, 12 > 9 holds, whereas as
     * strings "12" would sort before "9".
     */
    public static class ReleaseBean {
        private String changelog;
        private String download;
        private int version;

        public String getChangelog() {
            return this.changelog;
        }

        public String getDownload() {
            return this.download;
        }

        public int getVersion() {
            return this.version;
        }

        public void setChangelog(String changelog) {
            this.changelog = changelog;
        }

        public void setDownload(String download) {
            this.download = download;
        }

        public void setVersion(int version) {
            this.version = version;
        }
    }

    public String getAnnounce() {
        return this.announce;
    }

    public CheckinBean getCheckin() {
        return this.checkin;
    }

    public List<Integer> getHide_shop() {
        return this.hide_shop;
    }

    public PaymentsBean getPayments() {
        return this.payments;
    }

    public ReleaseBean getRelease() {
        return this.release;
    }

    public String getSupport() {
        return this.support;
    }

    public boolean isEmail_verify() {
        return this.email_verify;
    }

    public void setAnnounce(String announce) {
        this.announce = announce;
    }

    public void setCheckin(CheckinBean checkinBean) {
        this.checkin = checkinBean;
    }

    public void setEmail_verify(boolean email_verify) {
        this.email_verify = email_verify;
    }

    public void setHide_shop(List<Integer> hide_shop) {
        this.hide_shop = hide_shop;
    }

    public void setPayments(PaymentsBean paymentsBean) {
        this.payments = paymentsBean;
    }

    public void setRelease(ReleaseBean releaseBean) {
        this.release = releaseBean;
    }

    public void setSupport(String support) {
        this.support = support;
    }
}
