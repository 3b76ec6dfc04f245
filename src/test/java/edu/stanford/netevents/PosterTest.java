/*
 * Tests the standalone poster program. The first test has a cached queue write one batch file into
 * an actor folder under the cache. It then adds an unreadable file that lists ahead of that batch
 * and runs Poster.main with a written settings file. It checks that the good batch's events reach
 * the event table and that only the unreadable file is left. The second test checks that settings
 * without srvtab are refused.
 */
package edu.stanford.netevents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;

public class PosterTest extends DatastoreTestSupport {

    /**
     * Stores the settings Poster.main reads in a fresh temporary file and returns its path. They
     * point at the shared cache folder and datastore URL, set the five secure-broker names to
     * empty strings, and include an empty srvtab only when asked.
     */
    private String writeSettings(boolean withSrvtab) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("cachePath", cacheFolder.getPath());
        settings.setProperty("datastoreURL", props.getProperty("datastoreURL"));
        for (String name : new String[] {"useSecureBroker", "caCertDirectory", "clientCertificate",
                "privateKeyPassword", "clientCertificateForm"})
            settings.setProperty(name, "");
        if (withSrvtab)
            settings.setProperty("srvtab", "");
        settings.setProperty("runTTL", "1");
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        return file.getPath();
    }

    @Test
    public void posterPostsAndDeletesTheBatchFilesThatClientsCache() throws Exception {
        File actorFolder = new File(cacheFolder, "circulation");
        actorFolder.mkdir();
        // With the background poster off, the batch stays in the actor folder after close, as the
        // next assertion checks.
        props.setProperty("runBackgroundPoster", "false");
        CachedQueue queue = EventServiceFactory.getService(props).getCachedQueue();
        queue.post("checkout", "book-1", null);
        queue.post("renew", "book-1", null);
        queue.post("return", "book-1", null);
        queue.close();
        // The three posts go into a single batch file.
        assertEquals(1, actorFolder.list().length);
        // a batch the poster cannot post, named so that it lists it first
        File bad;
        int i = 0;
        // File.list gives no fixed order, so bad0, bad1, and so on are written until one lists
        // first. Each miss is deleted before the next try, and the loop also stops if a delete
        // fails.
        do {
            bad = new File(actorFolder, "bad" + i++);
            try (FileOutputStream out = new FileOutputStream(bad)) {
                out.write("not a batch\n".getBytes());
            }
        } while (!actorFolder.list()[0].equals(bad.getName()) && bad.delete());

        Poster.main(new String[] {writeSettings(true)});

        // The poster got past the file it could not post, and it deleted the batch it did post.
        assertArrayEquals(new String[] {bad.getName()}, actorFolder.list());
        assertEquals("[circulation|checkout, circulation|renew, circulation|return]",
                select("select posted_by, event_name from event order by id").toString());
    }

    @Test
    public void posterRefusesSettingsWithoutSrvtab() throws Exception {
        try {
            Poster.main(new String[] {writeSettings(false)});
            fail("no srvtab");
        } catch (IllegalArgumentException e) {
            assertEquals("Missing required property -- srvtab", e.getMessage());
        }
    }
}
