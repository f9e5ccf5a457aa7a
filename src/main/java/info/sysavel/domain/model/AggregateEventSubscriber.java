/*
 * Receives domain events for the one aggregate class it names as its subscription.
 */
package info.sysavel.domain.model;

public interface AggregateEventSubscriber<A extends Aggregate<A>> {

    void handleEvent(DomainEvent<A> aDomainEvent);

    Class<A> subscribedToAggregateEvents();
}
