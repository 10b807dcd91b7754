/*
 * Unit checks for helper classes the app uses. They cover a fixed-capacity object pool and its
 * synchronized variant with twelve slots, a Writer that sends lines to the FragmentManager log
 * tag, and the two-way mapping between transport Priority values and ints. They also cover
 * WebSyncClient's depth-first dependency ordering over mGraph.
 */
package jp.co.torvavel.hanshinvdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.collection.SimpleArrayMap;

import app.pool.LogWriter;
import app.pool.ObjectPool;
import app.pool.SynchronizedObjectPool;

import com.google.android.datatransport.Priority;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import priority.PriorityMapping;
import web.WebSyncClient;

/** The library pieces. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void objectPoolIsAFixedLifoStack() {
        // A capacity of 0 is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new ObjectPool<String>(0));
        ObjectPool<String> pool = new ObjectPool<>(2);
        assertNull(pool.acquire());
        // new String gives each value its own identity, so the assertSame checks below prove the
        // exact instances come back.
        String a = new String("a");
        String b = new String("b");
        assertTrue(pool.release(a));
        assertThrows(IllegalStateException.class, () -> pool.release(a));
        assertTrue(pool.release(b));
        // Once the capacity of 2 is reached, a third release returns false instead of throwing.
        assertFalse(pool.release(new String("c")));
        // Last in, first out: b comes back first, and its slot objects[1] is nulled so the pool no
        // longer holds it.
        assertSame(b, pool.acquire());
        assertNull(pool.objects[1]);
        assertSame(a, pool.acquire());
    }

    @Test
    public void synchronizedPoolHoldsTwelve() {
        SynchronizedObjectPool<Object> pool = new SynchronizedObjectPool<>();
        for (int i = 0; i < 12; i++) {
            assertTrue(pool.release(new Object()));
        }
        // The thirteenth release is refused because all twelve slots are full.
        assertFalse(pool.release(new Object()));
    }

    @Test
    public void logWriterLogsEachNonEmptyLine() throws IOException {
        ShadowLog.clear();
        LogWriter writer = new LogWriter();
        // The blank line is dropped. Only "first" is followed by a newline, so it alone is logged
        // before close, and close then flushes "second" as the second entry.
        writer.write("first\n\nsecond");
        assertEquals(1, ShadowLog.getLogsForTag("FragmentManager").size());
        writer.close();
        assertEquals("second", ShadowLog.getLogsForTag("FragmentManager").get(1).msg);
        assertEquals(2, ShadowLog.getLogsForTag("FragmentManager").size());
    }

    @Test
    public void priorityMappingGoesBothWays() {
        for (Priority level : Priority.values()) {
            // Round trip over every Priority value, so each level maps to a distinct int.
            assertEquals(level, PriorityMapping.fromValue(PriorityMapping.getValue(level)));
        }
        // HIGHEST maps to 2, and 3 corresponds to no level, so fromValue throws.
        assertEquals(2, PriorityMapping.getValue(Priority.HIGHEST));
        assertThrows(IllegalArgumentException.class, () -> PriorityMapping.fromValue(3));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dfsOrdersDependenciesAndRejectsCycles() {
        WebSyncClient client = new WebSyncClient();
        // The test reaches into mGraph directly, casting it to the node-to-dependencies map it
        // holds.
        SimpleArrayMap<String, ArrayList<String>> graph = (SimpleArrayMap<String, ArrayList<String>>) client.mGraph;
        graph.put("app", new ArrayList<>(Arrays.asList("web", "db")));
        graph.put("web", new ArrayList<>(Arrays.asList("db")));
        ArrayList<Object> order = new ArrayList<>();
        // Post-order: each node is added after its dependencies. For app → web → db, visiting web
        // adds db then web, db is already visited when reached from app, and app comes last,
        // giving db, web, app.
        client.dfs("app", order, new HashSet<>());
        assertEquals(Arrays.asList("db", "web", "app"), order);

        // Adding db → app closes a cycle, which dfs reports by throwing.
        graph.put("db", new ArrayList<>(Arrays.asList("app")));
        assertThrows(RuntimeException.class, () -> client.dfs("app", new ArrayList<>(), new HashSet<>()));
    }
}
