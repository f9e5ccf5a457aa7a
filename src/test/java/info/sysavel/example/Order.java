package info.sysavel.example;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEventPublisher;

/** The caller's aggregate: an order that publishes an ItemAdded event for each item added to it. */
public class Order implements Aggregate<Order> {

    private final AggregateId<Order> aggregateId;

    public Order(AggregateId<Order> aggregateId) {
        this.aggregateId = aggregateId;
    }

    @Override
    public AggregateId<Order> aggregateId() {
        return aggregateId;
    }

    /**
     * A blank item throws before publishing, so it adds no event; items added earlier in the same
     * call have already published theirs.
     */
    public void addItem(String item) {
        if (item.isBlank()) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " : item cannot be blank");
        }
        // Delivered only to the subscribers registered on the current thread.
        DomainEventPublisher.instance().publish(new ItemAdded(aggregateId, item));
    }
}
