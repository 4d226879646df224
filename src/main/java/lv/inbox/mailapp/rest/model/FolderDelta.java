/*
 * Carries a quick-sync answer from MailApiService.qsync. It holds the folder's new FolderState to
 * store and the per-message flag changes to apply.
 */
package lv.inbox.mailapp.rest.model;

/**
 * Answer of the quick sync: the flag changes since the state the client sent, and the new state.
 */
public class FolderDelta {

    public FolderState state;
    public Delta delta;

    public FolderDelta() {
    }

    public FolderDelta(FolderState state, Delta delta) {
        this.state = state;
        this.delta = delta;
    }

    public FolderState getState() {
        return state;
    }

    /**
     * Never null: a delta without changes gives an empty array.
     */
    public Delta.FlagChange[] getFlagChanges() {
        // This covers both a missing delta and a delta without a list, and it builds a fresh empty
        // array on each such call.
        return delta == null || delta.flagChanges == null ? new Delta.FlagChange[0] : delta.flagChanges;
    }

    public static class Delta {
        public FlagChange[] flagChanges;

        /**
         * One message, by uid, with the flags the server reports for it.
         */
        public static class FlagChange {
            public String[] flags;
            public long msguid;
        }
    }
}
