package info.sysavel.example;

import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;
import lombok.Value;
import lombok.experimental.Accessors;

/** The caller's domain event: an item was added to an order. */
@Value
@Accessors(fluent = true)
public class ItemAdded implements DomainEvent<Order> {

    /**
     * Lombok value equality lets tests compare stored events with a newly built ItemAdded.
     */
    AggregateId<Order> aggregateId;
    String item;
}
