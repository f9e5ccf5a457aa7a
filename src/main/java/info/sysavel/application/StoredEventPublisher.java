/*
 * Sends one stored event; NotificationService calls it for each dequeued outbox event.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;

public interface StoredEventPublisher<A extends Aggregate<A>> {

    void send(StoredEvent<A> storedEvent);
}
