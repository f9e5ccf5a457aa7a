/*
 * Declares storage for outboxes of one aggregate type; findByEventQueueNotEmpty is the query
 * NotificationService uses to pick outboxes to drain.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.Collection;
import java.util.Optional;

public interface OutboxRepository<A extends Aggregate<A>> {

    Class<A> aggregateType();

    Optional<Outbox<A>> findByAggregateId(AggregateId<A> aggregateId);

    void add(Outbox<A> outbox);

    Collection<Outbox<A>> findByEventQueueNotEmpty();

    void remove(Outbox<A> outbox);
}
