/*
 * Holds at most one banner description, stored under the field app_top, plus two string constants;
 * the no-argument constructor leaves that field null.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

public class AdsBanner  implements Serializable {

    public static final String ID = "app_top";
    public static final String PROMOTION_IDENTIFIER = "app_promotion";

    public AdsBannerInfo app_top;

    public AdsBanner() {
        this(null);
    }

    public AdsBanner(AdsBannerInfo app_top) {
        this.app_top = app_top;
    }

    public AdsBannerInfo getAdsBannerInfo() {
        return app_top;
    }

}
