/*
 * Its only field is a public long, which stays 0 until set.
 */
package lv.inbox.mailapp.sync.contacts.entity;

/**
 * The {"seq":N} line of a contact sync stream: the server's sequence id after the stream.
 */
public class Seq {
    public long seq;
}
