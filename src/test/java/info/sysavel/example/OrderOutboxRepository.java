/*
 * Reads, adds and removes Order outboxes through the thread's current unit of work, so each of
 * those calls needs a unit already started. findByEventQueueNotEmpty reads committed outboxes
 * directly and works without one.
 */
package info.sysavel.example;

import info.sysavel.application.Outbox;
import info.sysavel.application.OutboxRepository;
import info.sysavel.domain.model.AggregateId;

import java.util.Collection;
import java.util.Optional;

/** The caller's outbox repository: reads and writes through the current unit of work. */
public class OrderOutboxRepository implements OutboxRepository<Order> {

    private final InMemoryUnitOfWorkProvider unitOfWorkProvider;

    public OrderOutboxRepository(InMemoryUnitOfWorkProvider unitOfWorkProvider) {
        this.unitOfWorkProvider = unitOfWorkProvider;
    }

    @Override
    public Class<Order> aggregateType() {
        return Order.class;
    }

    @Override
    public Optional<Outbox<Order>> findByAggregateId(AggregateId<Order> aggregateId) {
        return unitOfWorkProvider.current().readOutbox(aggregateId);
    }

    @Override
    public void add(Outbox<Order> outbox) {
        unitOfWorkProvider.current().createOutbox(outbox);
    }

    @Override
    public Collection<Outbox<Order>> findByEventQueueNotEmpty() {
        // Returns copies of committed outboxes, so changes an open unit has not yet committed are
        // not seen here.
        return unitOfWorkProvider.storedOutboxesWithEvents(Order.class);
    }

    @Override
    public void remove(Outbox<Order> outbox) {
        // Deletes by id only; the outbox passed in is used just for its aggregate id.
        unitOfWorkProvider.current().deleteOutbox(outbox.aggregateId());
    }
}
