/*
 * Holds one sending identity's settings as immutable strings and ints fixed by the constructor;
 * only the name, addresses, signature and signature id are exposed through getters. isSigFirst and
 * isEmpty derive booleans from these fields, and toString prints the signature, full name and
 * sig_first.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

public class Identity  implements Serializable {

    private final String id;
    private final String fullname;
    private final String fromemail;
    private final String replyto_addr;
    private final String signature;
    private final String sig_dashes;
	private final String sig_first;

    private final String from_addr;
    private final String save_sent_mail;
    private final String sent_mail_folder;
    private final String private_key;
    private final String private_key_type;
    private final int sig_on_reply;
    private final int signature_id;
    private final String scope;


    /**
     * Every string is null and both ints are zero, so isEmpty and isSigFirst both return true for
     * an instance built this way.
     */
    public Identity(){
        this(null,null,null,null,null,null,null,null,null,null,null,null,0,0,null);
    }

    public Identity(String id, String fullname, String fromemail, String replyto_addr, String signature, String sig_dashes, String sig_first, String from_addr, String save_sent_mail, String sent_mail_folder, String private_key, String private_key_type, int sig_on_reply, int signature_id, String scope) {
        this.id = id;
        this.fullname = fullname;
        this.fromemail = fromemail;
        this.replyto_addr = replyto_addr;
        this.signature = signature;
        this.sig_dashes = sig_dashes;
        this.sig_first = sig_first;
        this.from_addr = from_addr;
        this.save_sent_mail = save_sent_mail;
        this.sent_mail_folder = sent_mail_folder;
        this.private_key = private_key;
        this.private_key_type = private_key_type;
        this.sig_on_reply = sig_on_reply;
        this.signature_id = signature_id;
        this.scope = scope;
    }

    /**
     * Returns true when sig_first is null or exactly "0", and false for any other value such as
     * "1".
     */
    public boolean isSigFirst() {
        return sig_first == null || sig_first.equals("0");
    }

    public String getSignature() {
		return signature;
	}

    public String getFullname() {
        return fullname;
    }

    public int getSignature_id() {
        return signature_id;
    }

    public String getFrom_addr() {
        return from_addr;
    }

    public String getFromemail() {
        return fromemail;
    }

    /**
     * True only when both signature and fullname are null; an empty string in either one counts as
     * present.
     */
    public boolean isEmpty() {
		return getSignature() == null && getFullname() == null;
	}

	@Override
	public String toString() {
		return "sig=" + getSignature() + ", fullname="+getFullname()+", sig_first:"+ sig_first;
	}

}
