/*
 * result.contact carries the contact as the server returns it. The request field is an untyped
 * Object, so reading it needs a cast. toString prints only seqId.
 */
package lv.inbox.mailapp.sync.contacts.response.entity;

import lv.inbox.mailapp.sync.contacts.entity.Contact;

/**
 * The server's answer to a contact add or update.
 */
public class ContactUpdateResponse {

    public static class Result {
        public Contact contact;
    }

    public Result result;
    public long seqId;
    public Object request;

    @Override
    public String toString() {
        return "ContactUpdateResponse{seqId=" + seqId + "}";
    }
}
