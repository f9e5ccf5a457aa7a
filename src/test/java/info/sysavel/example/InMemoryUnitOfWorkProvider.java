/*
 * Keeps aggregates, outboxes and inboxes in insertion-ordered maps and lets each thread hold one
 * open unit of work at a time. A unit copies a stored entry into its own map the first time that
 * entry is read, so its changes stay private. On commit it writes every touched entry back and
 * removes those marked deleted. Commit and rollback both detach the unit from the thread. The
 * notification path bypasses units altogether and reads copies of committed non-empty outboxes
 * straight from the store.
 */
package info.sysavel.example;

import info.sysavel.application.Inbox;
import info.sysavel.application.Outbox;
import info.sysavel.application.PartnerInbox;
import info.sysavel.application.UnitOfWork;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.PartnerAggregateId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * The caller's in-memory store. A unit of work reads working copies rebuilt from the stored state;
 * commit stores them and rollback drops them.
 */
public class InMemoryUnitOfWorkProvider implements UnitOfWorkProvider {

    // the stored state, kept in the order it was first committed
    private final Map<AggregateId<?>, Aggregate<?>> aggregates = new LinkedHashMap<>();
    private final Map<AggregateId<?>, Outbox<?>> outboxes = new LinkedHashMap<>();
    private final Map<AggregateId<?>, Inbox<?>> inboxes = new LinkedHashMap<>();
    /**
     * Per-thread slot for the open unit; start() replaces any unit already there without
     * committing it.
     */
    private final ThreadLocal<UnitOfWork> current = new ThreadLocal<>();

    @Override
    public UnitOfWork start() {
        current.set(new InMemoryUnitOfWork());
        return current.get();
    }

    @Override
    public UnitOfWork current() {
        return current.get();
    }

    @Override
    public boolean exists() {
        // False after commit or rollback, since both remove the thread's unit.
        return current.get() != null;
    }

    /**
     * Reads committed state only and returns fresh copies rather than the stored outboxes; order
     * follows first commit, because re-putting an existing key keeps its place in the map.
     */
    @SuppressWarnings("unchecked")
    public <A extends Aggregate<A>> List<Outbox<A>> storedOutboxesWithEvents(Class<A> aggregateType) {
        return outboxes.values().stream()
                .filter(outbox -> outbox.aggregateId().aggregateType().equals(aggregateType) && !outbox.empty())
                .map(outbox -> copy((Outbox<A>) outbox))
                .toList();
    }

    private static <A extends Aggregate<A>> Outbox<A> copy(Outbox<A> outbox) {
        // A new queue list, so dequeuing from the copy leaves the stored queue as it was; the
        // stored events themselves are shared.
        return Outbox._load(outbox.aggregateId(), outbox._nextEventId(), new ArrayList<>(outbox._eventQueue()));
    }

    private static <A extends Aggregate<A>> Inbox<A> copy(Inbox<A> inbox) {
        // Builds new partner inboxes from each last processed id, so marking events processed on
        // the copy leaves the stored inbox unchanged.
        Map<PartnerAggregateId, PartnerInbox> partnerInboxes = new HashMap<>();
        inbox._partnerInboxes().forEach((partnerId, partnerInbox) ->
                partnerInboxes.put(partnerId, PartnerInbox._load(partnerId, partnerInbox._lastProcessedEventId())));
        return Inbox._load(inbox.aggregateId(), partnerInboxes);
    }

    @SuppressWarnings("unchecked")
    private class InMemoryUnitOfWork implements UnitOfWork {

        // working copies; a null value stands for a deletion
        private final Map<AggregateId<?>, Aggregate<?>> aggregateCopies = new HashMap<>();
        private final Map<AggregateId<?>, Outbox<?>> outboxCopies = new HashMap<>();
        private final Map<AggregateId<?>, Inbox<?>> inboxCopies = new HashMap<>();

        @Override
        public void commit() {
            // Writes every touched entry, including ones that were only read; a unit that touched
            // nothing changes no stored state but still ends.
            store(aggregateCopies, aggregates);
            store(outboxCopies, outboxes);
            store(inboxCopies, inboxes);
            // Later current() calls on this thread return null until start() is called again.
            current.remove();
        }

        @Override
        public void rollback() {
            // Dropping the unit discards its working copies; the stored maps were never written.
            current.remove();
        }

        private <T> void store(Map<AggregateId<?>, T> copies, Map<AggregateId<?>, T> stored) {
            copies.forEach((aggregateId, copy) -> {
                // Removing an id that was never stored is a no-op.
                if (copy == null) {
                    stored.remove(aggregateId);
                } else {
                    stored.put(aggregateId, copy);
                }
            });
        }

        private <T> Optional<T> read(
                Map<AggregateId<?>, T> copies, Map<AggregateId<?>, T> stored,
                AggregateId<?> aggregateId, UnaryOperator<T> copy) {

            // Copies from the store only on the first read in this unit, and later reads return
            // the same working copy. A deleted entry keeps its key with a null value, so reading
            // it gives empty instead of reloading the stored one.
            if (!copies.containsKey(aggregateId) && stored.containsKey(aggregateId)) {
                copies.put(aggregateId, copy.apply(stored.get(aggregateId)));
            }
            return Optional.ofNullable(copies.get(aggregateId));
        }

        @Override
        public void createAggregate(Aggregate<?> aggregate) {
            // Replaces any working copy with the same id, including one marked deleted.
            aggregateCopies.put(aggregate.aggregateId(), aggregate);
        }

        @Override
        public <A extends Aggregate<A>> Optional<A> readAggregate(AggregateId<A> aggregateId) {
            // an Order holds no state that a call changes, so the stored one serves as its working copy
            return read(aggregateCopies, aggregates, aggregateId, UnaryOperator.identity()).map(aggregate -> (A) aggregate);
        }

        @Override
        public void deleteAggregate(AggregateId<?> aggregateId) {
            aggregateCopies.put(aggregateId, null);
        }

        @Override
        public void createOutbox(Outbox<?> outbox) {
            // On commit this replaces any stored outbox with the same id.
            outboxCopies.put(outbox.aggregateId(), outbox);
        }

        @Override
        public <A extends Aggregate<A>> Optional<Outbox<A>> readOutbox(AggregateId<A> aggregateId) {
            // Returns the working copy itself, so changes made to it are kept and written back at
            // commit.
            return read(outboxCopies, outboxes, aggregateId, InMemoryUnitOfWorkProvider::copy).map(outbox -> (Outbox<A>) outbox);
        }

        @Override
        public void deleteOutbox(AggregateId<?> aggregateId) {
            outboxCopies.put(aggregateId, null);
        }

        @Override
        public void createInbox(Inbox<?> inbox) {
            inboxCopies.put(inbox.aggregateId(), inbox);
        }

        @Override
        public <A extends Aggregate<A>> Optional<Inbox<A>> readInbox(AggregateId<A> aggregateId) {
            return read(inboxCopies, inboxes, aggregateId, InMemoryUnitOfWorkProvider::copy).map(inbox -> (Inbox<A>) inbox);
        }

        @Override
        public void deleteInbox(AggregateId<?> aggregateId) {
            inboxCopies.put(aggregateId, null);
        }
    }
}
