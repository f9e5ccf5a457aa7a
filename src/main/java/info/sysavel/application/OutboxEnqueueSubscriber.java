/*
 * Subscribes to domain events of one aggregate type and appends each event to that aggregate's
 * outbox.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateEventSubscriber;
import info.sysavel.domain.model.DomainEvent;

public class OutboxEnqueueSubscriber<A extends Aggregate<A>> implements AggregateEventSubscriber<A> {

    private final Class<A> aggregateType;
    private final OutboxRepository<A> outboxRepository;

    @Override
    public void handleEvent(DomainEvent<A> aDomainEvent) {
        // Optional.get throws NoSuchElementException when the repository holds no outbox for the
        // aggregate, so an outbox must be added before its events arrive.
        Outbox<A> outbox = outboxRepository.findByAggregateId(aDomainEvent.aggregateId()).get();
        outbox.enqueue(aDomainEvent);
    }

    @Override
    public Class<A> subscribedToAggregateEvents() {
        return aggregateType;
    }

    public OutboxEnqueueSubscriber(
            Class<A> aggregateType,
            OutboxRepository<A> outboxRepository) {
        this.aggregateType = aggregateType;
        this.outboxRepository = outboxRepository;
    }
}
