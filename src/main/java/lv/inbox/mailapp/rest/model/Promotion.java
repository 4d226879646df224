/*
 * Holds the promotion id of an envelope and the config key that picks its styling. It is
 * Serializable so it can be kept with the envelope's other serializable parts.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

/**
 * Promotion marker of an envelope: its id and the key of its styling in the promotion list.
 */
public class Promotion implements Serializable {

    private String id;
    private String config;

    public Promotion() {
    }

    public Promotion(String id, String config) {
        this.id = id;
        this.config = config;
    }

    public String getId() {
        return id;
    }

    public String getConfig() {
        return config;
    }
}
