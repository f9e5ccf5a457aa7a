/*
 * Publishes queued outbox events for each outbox whose queue is not empty. For each one it starts
 * a unit of work, reloads the outbox, sends events oldest first until the queue is empty, then
 * commits.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

public class NotificationService<A extends Aggregate<A>> {

    private final OutboxRepository<A> outboxRepository;
    private final UnitOfWorkProvider unitOfWorkProvider;
    private final StoredEventPublisher<A> storedEventPublisher;

    public void publishNotifications() {
        // each candidate outbox is drained in its own unit of work
        outboxRepository.findByEventQueueNotEmpty()
                .forEach(candidateOutbox -> publishNotifications(candidateOutbox.aggregateId()));
    }

    /**
     * Rereads the outbox inside the new unit of work; if it is absent, nothing is sent and commit
     * still runs.
     */
    private void publishNotifications(AggregateId<A> aggregateId) {
        UnitOfWork unitOfWork = unitOfWorkProvider.start();
        try {
            outboxRepository.findByAggregateId(aggregateId).ifPresent(outbox -> {
                while (!outbox.empty()) {
                    storedEventPublisher.send(outbox.dequeue());
                }
            });
            unitOfWork.commit();
        } catch (Throwable t) {
            unitOfWork.rollback();
            throw t;
        }
    }

    public NotificationService(
            OutboxRepository<A> outboxRepository,
            UnitOfWorkProvider unitOfWorkProvider,
            StoredEventPublisher<A> storedEventPublisher) {
        this.outboxRepository = outboxRepository;
        this.unitOfWorkProvider = unitOfWorkProvider;
        this.storedEventPublisher = storedEventPublisher;
    }
}
