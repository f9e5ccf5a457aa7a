/*
 * Drives the notification service against the example Spring setup, with two orders that have
 * queued item events. One test checks that publishing drains each outbox in order exactly once.
 * The other checks that a failing sender leaves no unit of work open and every event still queued.
 * JUnit builds a new test instance per test, so each test gets a fresh context and an empty
 * in-memory store.
 */
package info.sysavel.application;

import info.sysavel.example.Example;
import info.sysavel.example.InMemoryUnitOfWorkProvider;
import info.sysavel.example.ItemAdded;
import info.sysavel.example.Order;
import info.sysavel.example.OrderOutboxRepository;
import info.sysavel.example.OrderService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NotificationServiceTest {

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class);
    private final InMemoryUnitOfWorkProvider unitOfWorkProvider = context.getBean(InMemoryUnitOfWorkProvider.class);
    private final OrderOutboxRepository outboxRepository = context.getBean(OrderOutboxRepository.class);
    private final List<String> sent = new ArrayList<>();

    @BeforeEach
    void ordersWithEvents() {
        OrderService orderService = context.getBean(OrderService.class);
        orderService.open("order-1");
        orderService.open("order-2");
        // Order-1 gets two events numbered 1 and 2 and order-2 gets one numbered 1, because
        // numbering restarts in each outbox.
        orderService.addItems("order-1", List.of("pen", "book"));
        orderService.addItems("order-2", List.of("lamp"));
    }

    @AfterEach
    void close() {
        context.close();
    }

    @Test
    void everyOutboxIsDrainedInOrderAndOnlyOnce() {
        // Records each sent event as order id, event number and item, so one assertion checks
        // sending order, numbering and content together.
        NotificationService<Order> notificationService = new NotificationService<>(outboxRepository, unitOfWorkProvider,
                storedEvent -> sent.add(storedEvent.domainEvent().aggregateId().id() + " " + storedEvent.id() + " "
                        + ((ItemAdded) storedEvent.domainEvent()).item()));

        notificationService.publishNotifications();
        assertEquals(List.of("order-1 1 pen", "order-1 2 book", "order-2 1 lamp"), sent);
        // After a successful run, no committed Order outbox still holds events.
        assertEquals(List.of(), outboxRepository.findByEventQueueNotEmpty());

        sent.clear();
        // A second run must send nothing, because drained events are not resent.
        notificationService.publishNotifications();
        assertEquals(List.of(), sent);
    }

    @Test
    void failedSendIsRolledBackAndRethrownAndTheEventsStayQueued() {
        NotificationService<Order> notificationService = new NotificationService<>(outboxRepository, unitOfWorkProvider,
                storedEvent -> {
                    throw new IllegalStateException("broker down");
                });

        assertThrows(IllegalStateException.class, notificationService::publishNotifications);
        // The failure leaves no unit of work attached to this thread.
        assertFalse(unitOfWorkProvider.exists());
        // Queue sizes of the non-empty outboxes in first-commit order: order-1 still holds its 2
        // events and order-2 its 1.
        assertEquals(List.of(2, 1), outboxRepository.findByEventQueueNotEmpty().stream()
                .map(outbox -> outbox._eventQueue().size()).toList());
    }
}
