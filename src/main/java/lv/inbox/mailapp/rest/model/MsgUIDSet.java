/*
 * A queue of message UIDs paired with a folder state. pop hands out UIDs from the front in batches
 * and shrinks the stored array.
 */
package lv.inbox.mailapp.rest.model;

public class MsgUIDSet {

    private long[] msguids = new long[0];
    private final boolean fetch = true;
    private final FolderState state;
    public MsgUIDSet() { this.state = null;}

    public MsgUIDSet(long[] uids, FolderState state) {
        this.msguids = uids;
        this.state = state;
    }

    public long[] getMsguids() {
        return msguids;
    }

    /**
     * Returns up to count UIDs from the front and removes them. E.g. [5,6,7] with pop(2) returns
     * [5,6] and leaves [7]. An empty set returns an empty array.
     */
    public long[] pop(int count) {
        if(msguids.length == 0) {
            return new long[0];
        }
        long[] result;
        if(msguids.length < count) {
            // When fewer than count remain, the current array itself is returned, not a copy, and
            // the set becomes empty. E.g. [7] with pop(5) returns [7].
            result = msguids;
            msguids = new long[0];
        } else {
            result = new long[count];
            for(int i = 0; i < count; i++) {
                result[i] = msguids[i];
            }
            long[] updated = new long[msguids.length - count];
            for(int i = count; i < msguids.length; i++) {
                updated[i - count] = msguids[i];
            }
            msguids = updated;
        }
        return result;
    }

    public FolderState getState() {
        return state;
    }
}
