/*
 * Checks the unit-of-work aspect through the example Spring context plus a helper bean annotated
 * at class level. Events published inside a unit of work reach their aggregate's outbox on commit,
 * and events of another aggregate type are ignored. A failing call is rolled back with its
 * exception rethrown. A class-level annotation also covers a method that carries none.
 */
package info.sysavel.application.aspect;

import info.sysavel.application.Outbox;
import info.sysavel.application.StoredEvent;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;
import info.sysavel.domain.model.DomainEventPublisher;
import info.sysavel.example.Example;
import info.sysavel.example.InMemoryUnitOfWorkProvider;
import info.sysavel.example.ItemAdded;
import info.sysavel.example.Order;
import info.sysavel.example.OrderOutboxRepository;
import info.sysavel.example.OrderService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UnitOfWorkAspectTest {

    /**
     * Annotated only at class level, so any action passed to run() executes inside a unit of work
     * when it is called through the Spring proxy.
     */
    @UnitOfWork(outboxEnqueuers = Order.class)
    public static class InUnitOfWork {

        public void run(Runnable action) {
            action.run();
        }
    }

    interface Customer extends Aggregate<Customer> {
    }

    private final AnnotationConfigApplicationContext context =
            new AnnotationConfigApplicationContext(Example.class, InUnitOfWork.class);
    private final OrderService orderService = context.getBean(OrderService.class);
    private final InUnitOfWork inUnitOfWork = context.getBean(InUnitOfWork.class);
    private final InMemoryUnitOfWorkProvider unitOfWorkProvider = context.getBean(InMemoryUnitOfWorkProvider.class);
    private final AggregateId<Order> orderId = new AggregateId<>(Order.class, "order-1");

    @AfterEach
    void close() {
        context.close();
    }

    /**
     * Reads order-1's committed outbox through a new unit of work and rolls that unit back so none
     * stays open; get() requires that the outbox was committed.
     */
    private List<StoredEvent<Order>> storedEvents() {
        List<StoredEvent<Order>> storedEvents = unitOfWorkProvider.start().readOutbox(orderId).get()._eventQueue();
        unitOfWorkProvider.current().rollback();
        return storedEvents;
    }

    @Test
    void methodLevelUnitOfWorkCommitsTheEventsPublishedInItToTheirOutbox() {
        orderService.open("order-1");
        orderService.addItems("order-1", List.of("pen"));

        assertEquals(List.of(new StoredEvent<>(1, new ItemAdded(orderId, "pen"))), storedEvents());
    }

    @Test
    void eventOfAnotherAggregateTypeIsNotHandedToTheOutboxSubscriber() {
        orderService.open("order-1");
        // Uses the same id string as the order, so only the aggregate type tells this event apart
        // from an Order event.
        DomainEvent<Customer> customerEvent = () -> new AggregateId<>(Customer.class, "order-1");

        inUnitOfWork.run(() -> DomainEventPublisher.instance().publish(customerEvent));

        assertEquals(List.of(), storedEvents());
    }

    @Test
    void throwingCallIsRolledBackAndRethrown() {
        orderService.open("order-1");

        // The blank second item throws only after pen was published, so the pen event must
        // disappear with the rollback.
        assertThrows(IllegalArgumentException.class, () -> orderService.addItems("order-1", List.of("pen", " ")));
        assertFalse(unitOfWorkProvider.exists());
        assertEquals(List.of(), storedEvents());
    }

    @Test
    void classLevelUnitOfWorkRunsAnUnannotatedMethodInAUnitOfWork() {
        OrderOutboxRepository outboxRepository = context.getBean(OrderOutboxRepository.class);

        inUnitOfWork.run(() -> {
            // Creates the outbox inside the same unit of work, because no order was opened through
            // the service first.
            outboxRepository.add(new Outbox<>(orderId));
            new Order(orderId).addItem("pen");
        });

        assertEquals(List.of(new StoredEvent<>(1, new ItemAdded(orderId, "pen"))), storedEvents());
    }
}
