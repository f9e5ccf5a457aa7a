/*
 * Dispatches domain events synchronously to the subscribers registered on the calling thread. Each
 * thread gets its own publisher and subscriber list, and subscriptions stay in place until reset()
 * clears them.
 */
package info.sysavel.domain.model;

import java.util.ArrayList;
import java.util.List;

public class DomainEventPublisher {

    /**
     * One publisher per thread, so subscribers registered on one thread never receive events
     * published on another.
     */
    private static final ThreadLocal<DomainEventPublisher> instance = ThreadLocal.withInitial(DomainEventPublisher::new);

    private final List<AggregateEventSubscriber<?>> subscribers = new ArrayList<>();

    private DomainEventPublisher() {
    }

    public static DomainEventPublisher instance() {
        return instance.get();
    }

    public void reset() {
        subscribers.clear();
    }

    public void subscribe(AggregateEventSubscriber<?> subscriber) {
        // Subscribers are called in the order they were added, and one added twice is called twice
        // for each matching event.
        subscribers.add(subscriber);
    }

    @SuppressWarnings("unchecked")
    public <A extends Aggregate<A>> void publish(DomainEvent<A> aDomainEvent) {
        for (AggregateEventSubscriber<?> subscriber : subscribers) {
            // Matching is exact class equality, which is what lets the cast below name the event's
            // aggregate type; a subscriber for a supertype receives nothing.
            if (subscriber.subscribedToAggregateEvents().equals(aDomainEvent.aggregateId().aggregateType())) {
                ((AggregateEventSubscriber<A>) subscriber).handleEvent(aDomainEvent);
            }
        }
    }
}
