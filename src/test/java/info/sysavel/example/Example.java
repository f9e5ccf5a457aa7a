/*
 * Spring configuration that wires the library's parts around the in-memory store. The single
 * in-memory provider bean serves both as the UnitOfWorkProvider that the aspect, service and
 * notification service ask for and as the concrete type the repository needs. The aspect receives
 * every OutboxRepository bean as a list. Proxying is enabled so that calls to the annotated
 * service methods run inside units of work.
 */
package info.sysavel.example;

import info.sysavel.application.NotificationService;
import info.sysavel.application.OutboxRepository;
import info.sysavel.application.StoredEventPublisher;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.application.aspect.UnitOfWorkAspect;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import java.util.List;

/** The calling back end, wired as a Spring back end wires this library; main() runs its flow and prints it. */
@Configuration
@EnableAspectJAutoProxy
public class Example {

    @Bean
    public InMemoryUnitOfWorkProvider unitOfWorkProvider() {
        return new InMemoryUnitOfWorkProvider();
    }

    /**
     * Takes the concrete provider type because the repository calls storedOutboxesWithEvents on
     * it.
     */
    @Bean
    public OrderOutboxRepository orderOutboxRepository(InMemoryUnitOfWorkProvider unitOfWorkProvider) {
        return new OrderOutboxRepository(unitOfWorkProvider);
    }

    /**
     * Spring injects every OutboxRepository bean into the list; in this configuration that is only
     * the order repository.
     */
    @Bean
    public UnitOfWorkAspect unitOfWorkAspect(
            UnitOfWorkProvider unitOfWorkProvider, List<OutboxRepository<?>> outboxRepositories) {
        return new UnitOfWorkAspect(unitOfWorkProvider, outboxRepositories);
    }

    @Bean
    public OrderService orderService(UnitOfWorkProvider unitOfWorkProvider, OrderOutboxRepository orderOutboxRepository) {
        return new OrderService(unitOfWorkProvider, orderOutboxRepository);
    }

    @Bean
    public StoredEventPublisher<Order> storedEventPublisher() {
        // Prints each sent event. The cast assumes every Order event is an ItemAdded, which holds
        // because Order publishes only that event.
        return storedEvent -> {
            ItemAdded itemAdded = (ItemAdded) storedEvent.domainEvent();
            System.out.println("  sent " + itemAdded.aggregateId().id() + " event " + storedEvent.id() + ": " + itemAdded.item());
        };
    }

    @Bean
    public NotificationService<Order> notificationService(
            OrderOutboxRepository orderOutboxRepository,
            UnitOfWorkProvider unitOfWorkProvider,
            StoredEventPublisher<Order> storedEventPublisher) {
        return new NotificationService<>(orderOutboxRepository, unitOfWorkProvider, storedEventPublisher);
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class)) {
            OrderService orderService = context.getBean(OrderService.class);
            OrderOutboxRepository outboxRepository = context.getBean(OrderOutboxRepository.class);

            orderService.open("order-1");
            orderService.open("order-2");
            System.out.println("opened order-1 and order-2, each with its outbox");
            orderService.addItems("order-1", List.of("pen", "book"));
            orderService.addItems("order-2", List.of("lamp"));
            System.out.println("added pen and book to order-1, lamp to order-2");
            try {
                // The blank second item makes addItem throw after cup was published, so the whole
                // call, cup included, is rolled back.
                orderService.addItems("order-2", List.of("cup", " "));
            } catch (IllegalArgumentException e) {
                System.out.println("adding cup and a blank item to order-2 was rolled back (" + e.getMessage() + ")");
            }
            // Prints 2: order-1 holds pen and book, order-2 holds lamp, and nothing remains from
            // the rolled-back call.
            System.out.println("outboxes with events: " + outboxRepository.findByEventQueueNotEmpty().size());

            NotificationService<Order> notificationService = context.getBean(NotificationService.class);
            System.out.println("publishNotifications(), first run:");
            // Sends order-1's events 1 and 2, then order-2's event 1, following first-commit
            // order.
            notificationService.publishNotifications();
            // Prints 0 once every outbox has been drained.
            System.out.println("outboxes with events: " + outboxRepository.findByEventQueueNotEmpty().size());
            System.out.println("publishNotifications(), second run:");
            // Sends nothing, because the drained events are not queued any more.
            notificationService.publishNotifications();
            System.out.println("done");
        }
    }
}
