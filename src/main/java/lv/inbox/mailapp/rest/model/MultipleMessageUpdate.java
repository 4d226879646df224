/*
 * Request body for setting or clearing one flag on several messages at once. Builder.create nests
 * the flag name and the set/clear choice in a FlagUpdate, wraps that in a MessageUpdate and pairs
 * it with the message IDs. All fields are private and have no getters.
 */
package lv.inbox.mailapp.rest.model;

public class MultipleMessageUpdate {

    public static class Builder {
        public static MultipleMessageUpdate create(Long[] msgids, String flag, boolean set) {
            // set true asks for the flag to be added and false for it to be removed. The same
            // single update applies to every ID in msgids.
            FlagUpdate flag_upd = new FlagUpdate( flag, set );
            MessageUpdate mu = new MessageUpdate( flag_upd );
            return new MultipleMessageUpdate( mu, msgids );
        }
    }

    public static class MessageUpdate {
        private final FlagUpdate flag;
        public MessageUpdate(FlagUpdate flag) {
            this.flag = flag;
        }
    }

    public static class FlagUpdate {
        private String flag;
        private boolean set;
        public FlagUpdate(String flag, boolean set) {
            this.flag = flag;
            this.set = set;
        }
    }

    private MessageUpdate update;
    private Long[] msguids;

    public MultipleMessageUpdate(MessageUpdate msgupdate, Long[] idset) {
        this.update = msgupdate;
        this.msguids = idset;
    }
}
