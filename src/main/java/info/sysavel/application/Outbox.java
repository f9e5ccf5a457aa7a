/*
 * Holds, for one aggregate, a first-in first-out queue of domain events waiting to be published,
 * each wrapped in a StoredEvent with an id from a per-outbox counter. enqueue assigns the next id
 * and appends, dequeue takes from the front, and empty tells callers when to stop. _load and the
 * underscore accessors let storage code restore and read the counter and the queue.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Outbox<A extends Aggregate<A>> {

    private final AggregateId<A> aggregateId;
    private final static int INITIAL_EVENT_ID = 1;
    /**
     * Id for the next enqueued event; it only increases, so ids are not reused after dequeue. A
     * new outbox starts it at INITIAL_EVENT_ID.
     */
    private int nextEventId;
    private final List<StoredEvent<A>> eventQueue;

    public Outbox(AggregateId<A> aggregateId) {
        Objects.requireNonNull(aggregateId, getClass().getSimpleName() + " : aggregate id cannot be null");
        this.aggregateId = aggregateId;
        this.eventQueue = new ArrayList<>();
        this.nextEventId = INITIAL_EVENT_ID;
    }

    public AggregateId<A> aggregateId() {
        return aggregateId;
    }

    public void enqueue(DomainEvent<A> aDomainEvent) {
        Objects.requireNonNull(aDomainEvent, getClass().getSimpleName() + " : domain event cannot be null");
        // Two enqueues on a new outbox give ids 1 and 2 and leave the counter at 3.
        eventQueue.add(new StoredEvent<A>(nextEventId(), aDomainEvent));
    }

    public StoredEvent<A> dequeue() {
        // Removes from the front, so the oldest event comes out first; on an empty queue ArrayList
        // throws IndexOutOfBoundsException, so check empty() first.
        return eventQueue.remove(0);
    }

    public boolean empty() {
        return eventQueue.isEmpty();
    }

    private int nextEventId() {
        // Post-increment returns the current value, then advances it.
        return nextEventId++;
    }

    /* database-related code */

    private Outbox(
            AggregateId<A> aggregateId,
            int nextEventId,
            List<StoredEvent<A>> eventQueue) {

        this.aggregateId = aggregateId;
        this.nextEventId = nextEventId;
        this.eventQueue = eventQueue;
    }

    public static <A extends Aggregate<A>> Outbox<A> _load(
            AggregateId<A> aggregateId,
            int nextEventId,
            List<StoredEvent<A>> eventQueue) {

        return new Outbox<A>(aggregateId, nextEventId, eventQueue);
    }

    public int _nextEventId() {
        return nextEventId;
    }

    public List<StoredEvent<A>> _eventQueue() {
        return eventQueue;
    }

    /* end of database-related code */

    /* lombok-generated code */

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Outbox)) return false;
        final Outbox<?> other = (Outbox<?>) o;
        if (!other.canEqual(this)) return false;
        if (this.aggregateId == null ? other.aggregateId != null : !this.aggregateId.equals(other.aggregateId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Outbox;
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
