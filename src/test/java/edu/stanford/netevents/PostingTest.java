/*
 * Tests each way of posting. The plain queue posts straight to the datastore. The cached queue
 * writes a batch file that the background poster posts. The transactional queue goes through
 * prepare, commit and rollback. The factory is also tested on package-prefixed settings. Rows are
 * read back through the inherited select helper, one string per row.
 */
package edu.stanford.netevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class PostingTest extends DatastoreTestSupport {

    /**
     * Each row comes back as its columns joined by "|", with SQL nulls shown as null, in posting
     * order.
     */
    private static final String EVENT_ROWS = "select posted_by, event_domain, event_name, event_reference_id, "
            + "event_value_1, event_value_2, event_value_3 from event order by id";

    @Test
    public void queuePostsStraightToTheDatastore() throws Exception {
        // The three values fill event_value_1 to 3. The null stays null, and "7" is stored as
        // text.
        EventServiceFactory.getService(props).getQueue().post("checkout", "book-1", new String[] {"alice", null, "7"});
        assertEquals(Collections.singletonList("circulation|library|checkout|book-1|alice|null|7"), select(EVENT_ROWS));
    }

    @Test
    public void defaultFactoryServiceTakesPackagePrefixedSettings() throws Exception {
        Properties prefixed = new Properties();
        for (String name : props.stringPropertyNames())
            prefixed.setProperty("edu.stanford.netevents." + name, props.getProperty(name));
        // The unprefixed domain is not read: the row below still shows library.
        prefixed.setProperty("domain", "ignored");
        // A factory that always throws is installed and then reset. The successful post shows
        // resetFactory puts back a working default.
        EventServiceFactory.setFactory(new EventServiceFactory() {
            public EventService createEventService(Properties someProps) {
                throw new IllegalStateException();
            }
        });
        EventServiceFactory.resetFactory();

        EventServiceFactory.getFactory().createEventService(prefixed).getQueue().post("return", "book-2", null);
        assertEquals(Collections.singletonList("circulation|library|return|book-2|null|null|null"), select(EVENT_ROWS));
    }

    @Test
    public void cachedQueuePostsItsBatchFileThroughTheBackgroundPoster() throws Exception {
        CachedQueue queue = EventServiceFactory.getService(props).getCachedQueue();
        // The tab and line break survive the batch file unchanged, while the empty third value
        // comes back as null.
        queue.post("renew", "book-3", new String[] {"tab\there", "line\nbreak", ""});
        queue.post("hold", "book 3%", null);
        // "RENEW" matches the posted "renew", so isPosted ignores case here.
        assertTrue(queue.isPosted(new String[] {"RENEW", "hold"}));
        assertFalse(queue.isPosted("lost"));

        // Flush leaves one batch file in the cache but posts nothing yet.
        queue.flush();
        assertEquals(1, cacheFolder.list().length);
        assertTrue(select(EVENT_ROWS).isEmpty());

        // After close(true), the batch file is gone and both events are in the table.
        queue.close(true);
        assertEquals(0, cacheFolder.list().length);
        assertEquals(Arrays.asList("circulation|library|renew|book-3|tab\there|line\nbreak|null",
                "circulation|library|hold|book 3%|null|null|null"), select(EVENT_ROWS));
    }

    @Test
    public void cachedQueueWritesNoBatchThePosterTakesUntilItIsWhole() throws Exception {
        final List<String> seen = new ArrayList<String>();
        CachedQueue queue = EventServiceFactory.getService(props).getCachedQueue();
        // The anonymous event's toString records which cache files the poster's filter can see
        // while the queue handles the event. The empty result, followed by one visible file after
        // flush, shows the batch appears to the poster only once it is whole.
        queue.post(new EventImpl(null, "circulation", null, "library", "renew", "book-5", null) {
            public String toString() {
                seen.addAll(Arrays.asList(cacheFolder.list(new EventPoster.ExcludeJournaledFilter())));
                return super.toString();
            }
        });
        queue.flush();
        assertEquals("[]", seen.toString());
        assertEquals(1, cacheFolder.list(new EventPoster.ExcludeJournaledFilter()).length);
    }

    @Test
    public void transactionalQueuePostsWhatIsCommittedAndNotWhatIsRolledBack() throws Exception {
        EventService service = EventServiceFactory.getService(props);
        TransactionalQueue rolledBack = service.getTransactionalQueue();
        rolledBack.post("fine", "book-4", null);
        rolledBack.prepare();
        // Prepare leaves the batch under a name ending in ".j".
        assertTrue(cacheFolder.list()[0].endsWith(".j"));
        rolledBack.rollback();
        assertEquals(0, cacheFolder.list().length);

        TransactionalQueue committed = service.getTransactionalQueue();
        committed.post("waive", "book-4", null);
        // Commit before prepare, and a second prepare, must each throw.
        try {
            committed.commit();
            fail("commit before prepare");
        } catch (RuntimeException expected) {
        }
        committed.prepare();
        try {
            committed.prepare();
            fail("second prepare");
        } catch (RuntimeException expected) {
        }
        committed.commit();
        committed.close(true);
        assertEquals(0, cacheFolder.list().length);
        assertEquals(Collections.singletonList("circulation|library|waive|book-4|null|null|null"), select(EVENT_ROWS));
    }

    @Test
    public void commitThatCannotRenameItsBatchFailsAndKeepsItPrepared() throws Exception {
        TransactionalQueueImpl queue = (TransactionalQueueImpl) EventServiceFactory.getService(props).getTransactionalQueue();
        queue.post("waive", "book-6", null);
        queue.prepare();
        File journal = queue.getFile();
        // A directory with the journal's name minus ".j" blocks the rename. Commit therefore
        // throws, the journal stays in place, and rollback can still delete it.
        new File(cacheFolder, journal.getName().replace(".j", "")).mkdir();
        try {
            queue.commit();
            fail("rename refused");
        } catch (EventServiceException expected) {
        }
        assertTrue(journal.exists());
        queue.rollback();
        assertFalse(journal.exists());
    }
}
