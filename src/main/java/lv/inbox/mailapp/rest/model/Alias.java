/*
 * Nothing in this class sets the fields, and default_identity is not checked against the length of
 * identities.
 */
package lv.inbox.mailapp.rest.model;

/**
 * The sender identities of the account and the index of the default one.
 */
public class Alias {

    private Identity[] identities;
    private int default_identity;

    public Identity[] getIdentities() {
        return identities;
    }

    public int getDefault_identity() {
        return default_identity;
    }
}
