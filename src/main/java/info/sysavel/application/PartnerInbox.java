/*
 * Remembers the last processed event id from one partner aggregate and treats any id at or below
 * it as already handled. Inbox creates these and drives them through the package-private
 * eventProcessed and duplicateEvent; _load and _lastProcessedEventId serve storage code.
 */
package info.sysavel.application;

import info.sysavel.domain.model.PartnerAggregateId;

public class PartnerInbox {

    private final PartnerAggregateId partnerId;
    private int lastProcessedEventId;

    public PartnerInbox(PartnerAggregateId partnerId) {
        this.partnerId = partnerId;
        // Starting at -1 means no id of 0 or above counts as a duplicate, so a partner's first
        // outbox event, id 1, is processed.
        this.lastProcessedEventId = -1;
    }

    public PartnerAggregateId partnerId() {
        return partnerId;
    }

    void eventProcessed(int eventId) {
        // Overwrites the stored id with whatever is passed, without comparing it to the current
        // value.
        lastProcessedEventId = eventId;
    }

    boolean duplicateEvent(int eventId) {
        // With lastProcessedEventId 4, ids 1 to 4 are duplicates and 5 is not.
        return eventId <= lastProcessedEventId;
    }

    /* database-related code */

    private PartnerInbox(
            PartnerAggregateId partnerId,
            int lastProcessedEventId) {

        this.partnerId = partnerId;
        this.lastProcessedEventId = lastProcessedEventId;
    }

    public static PartnerInbox _load(
            PartnerAggregateId partnerId,
            int lastProcessedEventId) {

        return new PartnerInbox(partnerId, lastProcessedEventId);
    }

    public int _lastProcessedEventId() {
        return lastProcessedEventId;
    }

    /* end of database-related code */

    /* lombok-generated code */

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PartnerInbox)) return false;
        final PartnerInbox other = (PartnerInbox) o;
        if (!other.canEqual(this)) return false;
        if (this.partnerId == null ? other.partnerId != null : !this.partnerId.equals(other.partnerId)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PartnerInbox;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.partnerId == null ? 43 : this.partnerId.hashCode());
        return result;
    }

    /* end of lombok-generated code */
}
