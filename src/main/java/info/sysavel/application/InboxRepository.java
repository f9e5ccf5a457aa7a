/*
 * Declares storage for inboxes keyed by aggregate id: a lookup that returns an empty Optional when
 * none is stored, plus add and remove.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.Optional;

public interface InboxRepository<A extends Aggregate<A>> {

    Optional<Inbox<A>> findByAggregateId(AggregateId<A> aggregateId);

    void add(Inbox<A> inbox);

    void remove(Inbox<A> inbox);
}
