/*
 * Event raised for an aggregate, carrying the typed identity of that aggregate.
 */
package info.sysavel.domain.model;

public interface DomainEvent<A extends Aggregate<A>> {

    AggregateId<A> aggregateId();
}
