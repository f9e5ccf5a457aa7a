/*
 * Immutable pair of an outbox-assigned id and a non-null domain event.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.DomainEvent;
import lombok.Value;
import lombok.experimental.Accessors;

import java.util.Objects;

@Value
@Accessors(fluent = true)
public class StoredEvent<A extends Aggregate<A>> {

    int id;
    DomainEvent<A> domainEvent;

    public StoredEvent(int id, DomainEvent<A> domainEvent) {
        Objects.requireNonNull(domainEvent, getClass().getSimpleName() + " : domain event cannot be null");
        this.id = id;
        this.domainEvent = domainEvent;
    }
}
