/*
 * Order use cases whose bodies need a unit of work to be open already; the annotation-driven
 * aspect opens one when a call goes through the Spring proxy.
 */
package info.sysavel.example;

import info.sysavel.application.Outbox;
import info.sysavel.application.OutboxRepository;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.application.aspect.UnitOfWork;
import info.sysavel.domain.model.AggregateId;

import java.util.List;

/** The caller's service: each call runs in a unit of work, and the events of its orders go to their outboxes. */
public class OrderService {

    private final UnitOfWorkProvider unitOfWorkProvider;
    private final OutboxRepository<Order> outboxRepository;

    public OrderService(UnitOfWorkProvider unitOfWorkProvider, OutboxRepository<Order> outboxRepository) {
        this.unitOfWorkProvider = unitOfWorkProvider;
        this.outboxRepository = outboxRepository;
    }

    @UnitOfWork
    public void open(String orderId) {
        Order order = new Order(new AggregateId<>(Order.class, orderId));
        // The order and its empty outbox are created in one unit, so a commit stores both and a
        // rollback stores neither.
        unitOfWorkProvider.current().createAggregate(order);
        outboxRepository.add(new Outbox<>(order.aggregateId()));
    }

    @UnitOfWork(outboxEnqueuers = Order.class)
    public void addItems(String orderId, List<String> items) {
        // get() throws if the order was never committed. Items are published in list order, and a
        // blank item throws partway, after the earlier items were already published.
        Order order = unitOfWorkProvider.current().readAggregate(new AggregateId<>(Order.class, orderId)).get();
        items.forEach(order::addItem);
    }
}
