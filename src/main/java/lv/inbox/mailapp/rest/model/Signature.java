/*
 * Answer of IdentityApiService.signatureById: one signature text.
 */
package lv.inbox.mailapp.rest.model;

public class Signature {

    private String signature;

    public String getSignature() {
        return signature;
    }
}
