/*
 * Checks that an inbox tracks, separately for each partner aggregate, the last processed event
 * number, and treats that number and any lower one as a duplicate. The same checks run on a
 * freshly built inbox and on one restored from stored partner inboxes.
 */
package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.PartnerAggregateId;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class InboxTest {

    interface Shipment extends Aggregate<Shipment> {
    }

    private final AggregateId<Shipment> shipmentId = new AggregateId<>(Shipment.class, "shipment-1");
    private final PartnerAggregateId order = new PartnerAggregateId("Order", "order-1");
    private final PartnerAggregateId otherOrder = new PartnerAggregateId("Order", "order-2");

    @Test
    void processedEventsAndEarlierOnesAreDuplicatesPerPartner() {
        Inbox<Shipment> inbox = new Inbox<>(shipmentId);
        inbox.eventProcessed(order, 5);

        assertDuplicatesUpToFive(inbox);
    }

    @Test
    void restoredInboxKnowsWhatWasProcessed() {
        Map<PartnerAggregateId, PartnerInbox> partnerInboxes = new HashMap<>();
        // Restores the same state the first test reaches by processing event 5 from order.
        partnerInboxes.put(order, PartnerInbox._load(order, 5));

        assertDuplicatesUpToFive(Inbox._load(shipmentId, partnerInboxes));
    }

    private void assertDuplicatesUpToFive(Inbox<Shipment> inbox) {
        assertTrue(inbox.duplicateEvent(order, 5));
        assertTrue(inbox.duplicateEvent(order, 4));
        // 6 is past the last processed 5, so it counts as new.
        assertFalse(inbox.duplicateEvent(order, 6));
        // Event 3 is below 5, yet from order-2 it is new, because each partner is tracked
        // separately.
        assertFalse(inbox.duplicateEvent(otherOrder, 3));
    }
}
