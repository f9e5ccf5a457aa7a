/*
 * Declares reads, creates and deletes of aggregates, outboxes and inboxes, each keyed by aggregate
 * id, ended by commit or rollback. Reads return an empty Optional when nothing is stored.
 * NotificationService commits after a successful drain and rolls back on any throwable.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.Optional;

public interface UnitOfWork {

    void commit();

    void rollback();

    void createAggregate(Aggregate<?> aggregate);

    <A extends Aggregate<A>> Optional<A> readAggregate(AggregateId<A> aggregateId);

    void deleteAggregate(AggregateId<?> aggregateId);

    void createOutbox(Outbox<?> outbox);

    <A extends Aggregate<A>> Optional<Outbox<A>> readOutbox(AggregateId<A> aggregateId);

    void deleteOutbox(AggregateId<?> aggregateId);

    void createInbox(Inbox<?> inbox);

    <A extends Aggregate<A>> Optional<Inbox<A>> readInbox(AggregateId<A> aggregateId);

    void deleteInbox(AggregateId<?> aggregateId);
}
