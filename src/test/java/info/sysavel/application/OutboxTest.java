/*
 * Checks the outbox's queue contract. Events come out first in, first out, wrapped with ids
 * counting from 1. A null event is refused with a fixed message. An outbox restored with a
 * next-event id continues numbering from that value.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class OutboxTest {

    interface Account extends Aggregate<Account> {
    }

    private final AggregateId<Account> accountId = new AggregateId<>(Account.class, "account-1");

    @Test
    void eventsComeOutInOrderNumberedFromOne() {
        Outbox<Account> outbox = new Outbox<>(accountId);
        // These lambdas do not override equals, so each stored event matches only if it wraps the
        // very object that was enqueued.
        DomainEvent<Account> first = () -> accountId;
        DomainEvent<Account> second = () -> accountId;
        DomainEvent<Account> third = () -> accountId;
        outbox.enqueue(first);
        outbox.enqueue(second);
        outbox.enqueue(third);

        assertEquals(new StoredEvent<>(1, first), outbox.dequeue());
        assertEquals(new StoredEvent<>(2, second), outbox.dequeue());
        assertFalse(outbox.empty());
        assertEquals(new StoredEvent<>(3, third), outbox.dequeue());
        assertTrue(outbox.empty());
    }

    @Test
    void nullEventIsRefused() {
        Exception refused = assertThrows(NullPointerException.class, () -> new Outbox<>(accountId).enqueue(null));
        assertEquals("Outbox : domain event cannot be null", refused.getMessage());
    }

    @Test
    void restoredOutboxNumbersFromItsNextEventId() {
        // Restored with next id 7 and an empty queue, the next enqueued event gets 7 and the
        // counter moves on to 8.
        Outbox<Account> outbox = Outbox._load(accountId, 7, new ArrayList<>());
        outbox.enqueue(() -> accountId);

        assertEquals(7, outbox.dequeue().id());
        assertEquals(8, outbox._nextEventId());
    }
}
