/*
 * Tests harvesting events through a subscription. Event queues hand out events one at a time, as
 * reference groups, or up to a count. Checkpoint and except move a fence kept for each actor.
 * Settings such as cacheSize, lossPct and groupByReferenceId are changed in props before each
 * queue is made. Exception queues hand each excepted event out once per pass until it is
 * checkpointed. The inherited post helper takes topic and reference-id pairs.
 */
package edu.stanford.netevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SubscriptionTest extends DatastoreTestSupport {

    private Subscription subscription() {
        return EventServiceFactory.getService(props).getSubscription();
    }

    /** The loop a subscriber runs, bounded: the topics harvested, excepting those named and checkpointing the rest. */
    private String harvestAll(SubscriptionQueue aQueue, String... someExceptedTopics) {
        List<String> topics = new ArrayList<String>();
        try {
            while (topics.size() < 20) {
                Event anEvent = aQueue.harvestNext();
                topics.add(anEvent.getTopic());
                if (Arrays.asList(someExceptedTopics).contains(anEvent.getTopic()))
                    aQueue.except("Failed", 500, "cannot process " + anEvent.getTopic());
                else
                    aQueue.checkpoint();
            }
        } catch (EndOfQueueException end) {
        }
        return topics.toString();
    }

    private static String topics(Event[] someEvents) {
        List<String> topics = new ArrayList<String>();
        for (Event anEvent : someEvents)
            topics.add(anEvent.getTopic());
        return topics.toString();
    }

    @Test
    public void subscriberHarvestsEveryEventOnceAcrossBatches() throws Exception {
        post("e1", "R1", "e2", "R2", "e3", "R3", "e4", "R4", "e5", "R5");
        // cacheSize is set after posting but before the queue is made, so the five events are read
        // in more than one batch.
        props.setProperty("cacheSize", "2");

        SubscriptionQueue queue = subscription().getEvents();
        // Each event is handed out once, in posting order, whether it was excepted or
        // checkpointed.
        assertEquals("[e1, e2, e3, e4, e5]", harvestAll(queue, "e2", "e5"));
        assertFalse(queue.isProcessingBatch());
        // Each exception row carries the reference id, the harvesting actor, the domain, and the
        // status, number and message given to except. The message is compared trimmed.
        assertEquals(Arrays.asList("R2|circulation|library|Failed|500|cannot process e2",
                "R5|circulation|library|Failed|500|cannot process e5"),
                select("select reference_id, harvester, event_domain, status, error_number, trim(error_message) "
                        + "from exception order by event_id"));
    }

    @Test
    public void subQueuesHandOutEachReferenceGroupOnceAcrossBatches() throws Exception {
        post("e1", "cow-1", "e2", "cow-1", "e3", "sheep-1", "e4", "cow-2", "e5", "cow-2");
        props.setProperty("cacheSize", "2");
        SubscriptionQueue queue = subscription().getEvents();
        List<String> groups = new ArrayList<String>();
        try {
            while (groups.size() < 10) {
                SubscriptionQueue subQueue = queue.getNextSubQueue();
                // Each entry is the sub-queue's size followed by its topics. With batches of two
                // (e1 e2, e3 e4, e5), cow-1's events stay together, but cow-2's e4 and e5 fall in
                // different batches and come out as two groups.
                groups.add(((SubscriptionQueueImpl) subQueue).getQueueSize() + topics(subQueue.harvest()));
                subQueue.checkpoint();
            }
        } catch (EndOfQueueException end) {
        }
        assertEquals("[2[e1, e2], 1[e3], 1[e4], 1[e5]]", groups.toString());
        assertFalse(queue.isProcessingBatch());
        // After every group is checkpointed, the stored checkpoint is the highest event id.
        assertEquals(select("select max(id) from event"), select("select event_id from harvest_checkpoint"));
    }

    @Test
    public void fencePostMovesPastCheckpointedAndExceptedEventsForItsActorOnly() throws Exception {
        post("e1", "R1", "e2", "R2");
        SubscriptionQueue queue = subscription().getEvents();
        assertEquals("e1", queue.harvestNext().getTopic());
        // Without a checkpoint, harvestNext hands out the same event again.
        assertEquals("e1", queue.harvestNext().getTopic());
        queue.checkpoint();
        assertEquals("e2", queue.harvestNext().getTopic());
        queue.except("Failed", 500, "cannot process e2");
        try {
            queue.harvestNext();
            fail("end of queue");
        } catch (EndOfQueueException expected) {
        }

        // A fresh queue for the same actor starts past both events, while a different actorId
        // still sees them.
        assertEquals("[]", harvestAll(subscription().getEvents()));
        props.setProperty("actorId", "acquisitions");
        assertEquals("[e1, e2]", harvestAll(subscription().getEvents()));
    }

    @Test
    public void harvestReturnsTheNextEventsOfOneReferenceOrUpToACount() throws Exception {
        post("a1", "A", "a2", "A", "b1", "B", "c1", "C", "c2", "C");
        SubscriptionQueue queue = subscription().getEvents();
        assertFalse(queue.isProcessingBatch());
        // With no count, harvest returns every next event of one reference. harvest(2) takes up to
        // two events across references: b1 and c1 here, then only c2 is left.
        assertEquals("[a1, a2]", topics(queue.harvest()));
        assertTrue(queue.isProcessingBatch());
        queue.checkpoint();
        assertEquals("[b1, c1]", topics(queue.harvest(2)));
        queue.checkpoint();
        assertEquals("[c2]", topics(queue.harvest(2)));
        queue.checkpoint();
        assertFalse(queue.isProcessingBatch());
        assertEquals("[]", harvestAll(subscription().getEvents()));
    }

    @Test
    public void batchLeftBehindWithinLossPctIsExceptedAndPassedByTheFence() throws Exception {
        post("a1", "A", "b1", "B", "c1", "C");
        // Two of the three events, about 67%, are harvested but never checkpointed. That is within
        // the 70 allowed, so they are excepted as BatchException 101 and the fence passes them.
        props.setProperty("lossPct", "70");
        SubscriptionQueue queue = subscription().getEvents();
        queue.harvest();
        queue.harvest();
        assertEquals("[c1]", topics(queue.harvest()));
        queue.checkpoint();

        assertEquals(Arrays.asList("A|BatchException|101", "B|BatchException|101"),
                select("select reference_id, status, error_number from exception order by event_id"));
        assertEquals("[]", harvestAll(subscription().getEvents()));
    }

    @Test
    public void checkpointBeforeTheBatchIsFlushedMovesTheFenceWhenItIs() throws Exception {
        post("a1", "A", "b1", "B", "c1", "C");
        SubscriptionQueue queue = subscription().getEvents();
        assertEquals("[a1]", topics(queue.harvest(1)));
        queue.checkpoint();
        // Neither sub-queue taken here is checkpointed, yet the next one starts at b1. So the
        // fence moved past the checkpointed a1 and no further.
        queue.getNextSubQueue();
        queue.getNextSubQueue();
        assertEquals("[b1]", topics(queue.getNextSubQueue().harvest()));
    }

    @Test
    public void groupByReferenceIdHandsOutTheEventsOfOneReferenceTogether() throws Exception {
        post("a1", "A", "b1", "B", "a2", "A");
        props.setProperty("groupByReferenceId", "true");
        SubscriptionQueue queue = subscription().getEvents();
        List<String> groups = new ArrayList<String>();
        groups.add(topics(queue.harvest()));
        queue.checkpoint();
        groups.add(topics(queue.harvest()));
        queue.checkpoint();
        // The groups are sorted because only their contents are asserted, not their order. a1 and
        // a2 come out together even though b1 was posted between them.
        Collections.sort(groups);
        assertEquals("[[a1, a2], [b1]]", groups.toString());
    }

    /** A pass ends at an exception harvested after its queue was made: let the clock move past that. */
    private SubscriptionQueue exceptions() throws InterruptedException {
        SubscriptionQueue queue = subscription().getExceptions();
        Thread.sleep(5);
        return queue;
    }

    @Test
    public void exceptionIsHarvestedOncePerPassUntilItIsCheckpointed() throws Exception {
        SubscriptionQueue queue = exceptions();
        try {
            queue.harvestNext();
            fail("no exceptions");
        } catch (EndOfQueueException expected) {
        }
        post("e1", "R1", "e2", "R2");
        harvestAll(subscription().getEvents(), "e1", "e2");

        queue = exceptions();
        assertEquals("e1", queue.harvestNext().getTopic());
        // e1 is excepted again with a new status, while e2 is checkpointed. Both leave this pass.
        queue.except("Retry", 400, "still failing");
        assertEquals("e2", queue.harvestNext().getTopic());
        queue.checkpoint();
        try {
            queue.harvestNext();
            fail("end of pass");
        } catch (EndOfQueueException expected) {
        }

        queue = exceptions();
        // The next pass returns only e1, carrying the status, number and message of its latest
        // except. The checkpointed e2 is gone.
        ExceptedEvent kept = (ExceptedEvent) queue.harvestNext();
        assertEquals("e1|Retry|400|still failing",
                kept.getTopic() + "|" + kept.getStatus() + "|" + kept.getErrorNumber() + "|" + kept.getErrorMessage().trim());
        try {
            queue.harvestNext();
            fail("end of pass");
        } catch (EndOfQueueException expected) {
        }
    }
}
