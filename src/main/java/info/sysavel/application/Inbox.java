/*
 * Records, for one aggregate, the last event id handled from each partner aggregate, so that
 * redelivered events can be spotted. Each partner gets its own PartnerInbox in a map, which the
 * first eventProcessed call creates and duplicateEvent consults; _load and _partnerInboxes let
 * storage code rebuild and read that map.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.PartnerAggregateId;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Inbox<A extends Aggregate<A>> {

    private final AggregateId<A> aggregateId;
    private final Map<PartnerAggregateId, PartnerInbox> partnerInboxes;

    public AggregateId<A> aggregateId() {
        return aggregateId;
    }

    public Inbox(AggregateId<A> aggregateId) {
        Objects.requireNonNull(aggregateId, getClass().getSimpleName() + " : aggregate id cannot be null");
        this.aggregateId = aggregateId;
        this.partnerInboxes = new HashMap<>();
    }

    /**
     * Creates the partner's entry on first use, then stores eventId as its last processed id;
     * after eventProcessed(p, 5), duplicateEvent(p, 5) and duplicateEvent(p, 3) are true and
     * duplicateEvent(p, 6) is false.
     */
    public void eventProcessed(PartnerAggregateId partnerId, int eventId) {
        if (!partnerInboxes.containsKey(partnerId)) {
            partnerInboxes.put(partnerId, new PartnerInbox(partnerId));
        }
        partnerInboxes.get(partnerId).eventProcessed(eventId);
    }

    public boolean duplicateEvent(PartnerAggregateId partnerId, int eventId) {
        // A partner never seen yields false; the containsKey check keeps get from returning null.
        return partnerInboxes.containsKey(partnerId) && partnerInboxes.get(partnerId).duplicateEvent(eventId);
    }

    /* database-related code */

    private Inbox(
            AggregateId<A> aggregateId,
            Map<PartnerAggregateId, PartnerInbox> partnerInboxes) {

        this.aggregateId = aggregateId;
        this.partnerInboxes = partnerInboxes;
    }

    public static <A extends Aggregate<A>> Inbox<A> _load(
            AggregateId<A> aggregateId,
            Map<PartnerAggregateId, PartnerInbox> partnerInboxes) {

        return new Inbox<A>(aggregateId, partnerInboxes);
    }

    /**
     * Returns the live map, so changes made through it alter this inbox.
     */
    public Map<PartnerAggregateId, PartnerInbox> _partnerInboxes() {
        return partnerInboxes;
    }

    /* end of database-related code */

    /* lombok-generated code */

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Inbox)) return false;
        final Inbox<?> other = (Inbox<?>) o;
        if (!other.canEqual(this)) return false;
        // Partner entries are ignored, so two inboxes for the same aggregate are equal.
        if (this.aggregateId == null ? other.aggregateId != null : !this.aggregateId.equals(other.aggregateId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Inbox;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.aggregateId == null ? 43 : this.aggregateId.hashCode());
        return result;
    }

    /* end of lombok-generated code */
}
