/*
 * Checks looking up Events and exceptions by reference id, given as a string or a Referenceable,
 * with and without archived Events, and the list of every harvester and domain that has a fence
 * post. Ids in the expected text rely on each test's fresh database numbering posted Events from
 * 1.
 */
package edu.stanford.netevents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LookupTest extends DatastoreTestSupport {

    /**
     * The apostrophe checks that a reference id with a quote is matched exactly whether passed as
     * a string or through a Referenceable.
     */
    private static final Referenceable O_BRIEN = new Referenceable() {
        public String getReferenceId() {
            return "O'Brien";
        }
    };

    /**
     * Renders each Event as id, poster, domain, name, reference id and its first and seventh
     * values, so one string compares a whole result.
     */
    private static String describe(Event[] someEvents) {
        List<String> descriptions = new ArrayList<String>();
        for (Event anEvent : someEvents)
            descriptions.add(((PostedEvent) anEvent).getId() + "|" + ((PostedEvent) anEvent).getPostedBy() + "|"
                    + anEvent.getDomain() + "|" + anEvent.getName() + "|" + anEvent.getReferenceId() + "|"
                    + anEvent.getParm(0) + "|" + anEvent.getParm(6));
        return descriptions.toString();
    }

    @Test
    public void eventsAndExceptionsAreLookedUpByReference() throws Exception {
        EventService service = EventServiceFactory.getService(props);
        Queue queue = service.getQueue();
        // Only the first and seventh values are set, the two that describe prints.
        queue.post("checkout", "O'Brien", new String[] {"alice", null, null, null, null, null, "7"});
        queue.post("renew", "book-2", null);
        queue.post("return", "O'Brien", null);
        // Puts an archived Event with id 0 straight into event_archive, so only a lookup that
        // includes the archive should return it.
        try (Connection connection = DriverManager.getConnection(props.getProperty("datastoreURL"))) {
            connection.createStatement().execute("insert into event_archive (id, posted_by, event_domain, "
                    + "event_name, event_reference_id) values (0, 'circulation', 'library', 'order', 'O''Brien')");
        }

        // Event 2 is for book-2, so only ids 1 and 3 match the reference.
        String posted = "[1|circulation|library|checkout|O'Brien|alice|7, 3|circulation|library|return|O'Brien|null|null]";
        assertEquals(posted, describe(service.getEvents("O'Brien", false)));
        assertEquals(posted, describe(service.getEvents(O_BRIEN, false)));
        // substring(1) drops the opening bracket so the archived Event is spliced in ahead of the
        // posted ones.
        assertEquals("[0|circulation|library|order|O'Brien|null|null, " + posted.substring(1),
                describe(service.getEvents("O'Brien", true)));
        assertFalse(service.hasExceptions("O'Brien"));

        SubscriptionQueue events = service.getSubscription().getEvents();
        // Harvests the first Event, the checkout, and excepts it, giving O'Brien one exception.
        events.harvestNext();
        events.except("Failed", 500, "no card");
        assertTrue(service.hasExceptions("O'Brien"));
        assertTrue(service.hasExceptions(O_BRIEN));
        assertFalse(service.hasExceptions("book-2"));
        ExceptedEvent[] exceptions = service.getExceptions("O'Brien");
        assertEquals(describe(exceptions), describe(service.getExceptions(O_BRIEN)));
        assertEquals("[1|circulation|library|checkout|O'Brien|alice|7]", describe(exceptions));
        // The error message is compared after trimming.
        assertEquals("Failed|500|no card", exceptions[0].getStatus() + "|" + exceptions[0].getErrorNumber() + "|"
                + exceptions[0].getErrorMessage().trim());

        // Harvesting the exception and checkpointing it resolves it, so both lookups then find
        // nothing, and getExceptions gives an empty array rather than null.
        SubscriptionQueue exceptionQueue = service.getSubscription().getExceptions();
        exceptionQueue.harvestNext();
        exceptionQueue.checkpoint();
        assertFalse(service.hasExceptions(O_BRIEN));
        assertArrayEquals(new ExceptedEvent[0], service.getExceptions("O'Brien"));
    }

    @Test
    public void allSubscriptionsListEachHarvesterAndDomainThatCheckpointed() throws Exception {
        post("checkout", "book-1");
        EventService service = EventServiceFactory.getService(props);
        // Posting alone creates no fence post, so no subscription is listed yet.
        assertEquals(0, ((EventServiceImpl) service).getAllSubscriptions().length);
        // Each actor harvests and checkpoints, which writes a fence post row for it in library.
        for (String actorId : new String[] {"circulation", "acquisitions"}) {
            props.setProperty("actorId", actorId);
            SubscriptionQueue queue = EventServiceFactory.getService(props).getSubscription().getEvents();
            queue.harvestNext();
            queue.checkpoint();
        }

        List<String> ids = new ArrayList<String>();
        for (Subscription aSubscription : ((EventServiceImpl) service).getAllSubscriptions())
            ids.add(aSubscription.getId());
        // Ids take the form actor/domain, and acquisitions comes first.
        assertEquals("[acquisitions/library, circulation/library]", ids.toString());
        post("return", "book-1");
        // After the fence post, the first listed subscription's next Event is the newly posted
        // return.
        assertEquals("return", ((EventServiceImpl) service).getAllSubscriptions()[0].getEvents().harvestNext().getTopic());
    }
}
