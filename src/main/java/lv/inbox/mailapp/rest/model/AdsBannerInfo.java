/*
 * Carries a banner's url, width, height, impression strings and ttl as public serializable fields.
 * The url and impression getters turn null into an empty string, so callers can use them without
 * null checks, while getSubImpression returns its field as stored.
 */
package lv.inbox.mailapp.rest.model;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.Serializable;

public class AdsBannerInfo implements Serializable {

    public String url;
    public long width;
    public long height;
    public String impression;
    public String subImpression;
    public long ttl;

    public AdsBannerInfo() {
        // The defaults leave every string null and every number zero.
        this(null, 0, 0, null,null, 0);
    }

    public AdsBannerInfo(String url, long width, long height, String impression, String subImpression, long ttl) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.impression = impression;
        this.subImpression = subImpression;
        this.ttl = ttl;
    }

    public String getUrl() {
        return Optional.ofNullable(url).orElse("");
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public String getImpression() {
        return Optional.ofNullable(impression).orElse("");
    }

    public String getSubImpression() {
        return subImpression;
    }

    public long getTtl() {
        return ttl;
    }
}
