/*
 * Plain public fields. Being Serializable lets it travel in a Bundle or Intent extra. size()
 * returns the size field unchanged.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

/**
 * Attachment of a message. href carries "?access_token=" for the download.
 */
public class Attachment implements Serializable {

    public int id;
    public String name;
    public String mime;
    public long size;
    public String href;

    public long size() {
        return size;
    }
}
