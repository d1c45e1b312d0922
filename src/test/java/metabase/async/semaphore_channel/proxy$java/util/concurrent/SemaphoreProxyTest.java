/*
 * Tests a Semaphore subclass whose methods can be replaced by Clojure fns, held in a map keyed by
 * method name. The tests cover several cases: with no map the real semaphore logic runs, each fn
 * gets the instance plus the call's arguments, and an update merges into the existing map. A nil
 * entry restores the real method, serialization is refused, and exceptions reach the caller as
 * their own types.
 */
package metabase.async.semaphore_channel.proxy$java.util.concurrent;

import static org.junit.Assert.*;

import clojure.java.api.Clojure;
import clojure.lang.IPersistentMap;
import clojure.lang.RT;

import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class SemaphoreProxyTest {
    // Reads and evaluates Clojure code, so the maps hold real Clojure fns.
    private static IPersistentMap fns(String code) {
        return (IPersistentMap) Clojure.var("clojure.core", "eval").invoke(Clojure.read(code));
    }

    @Test
    public void plainSemaphoreRunsItsOwnMethods() {
        Semaphore$ff19274a s = new Semaphore$ff19274a(2, true);
        assertTrue(s.isFair());
        assertTrue(s.tryAcquire(2));
        // Both permits are already held by the previous call, so one more cannot be taken.
        assertFalse(s.tryAcquire());
        s.release(2);
        assertEquals(2, s.availablePermits());
    }

    @Test
    public void mappedFnsGetTheSemaphoreAndArguments() {
        Semaphore$ff19274a s = new Semaphore$ff19274a(0);
        // The toString fn calls availablePermits through the proxy, so it sees the mapped 7 rather
        // than the real count of 0.
        s.__initClojureFnMappings(fns("{\"availablePermits\" (fn [this] 7)"
                + " \"toString\" (fn [this] (str \"permits \" (.availablePermits this)))"
                + " \"tryAcquire\" (fn [this n t u] (= [n t u] [3 5 java.util.concurrent.TimeUnit/SECONDS]))}"));
        assertEquals(7, s.availablePermits());
        assertEquals("permits 7", s.toString());
        // The fn returns true only if the arguments arrive as 3, 5 and SECONDS, in that order.
        assertTrue(s.tryAcquire(3, 5, TimeUnit.SECONDS));
    }

    @Test
    public void updateMergesAndNilFallsBack() {
        Semaphore$ff19274a s = new Semaphore$ff19274a(5);
        s.__initClojureFnMappings(fns("{\"availablePermits\" (fn [_] 1) \"isFair\" (fn [_] true)}"));
        // Merging replaces availablePermits (1 becomes 2), keeps isFair and adds toString, which
        // gives the three keys checked below.
        s.__updateClojureFnMappings(fns("{\"availablePermits\" (fn [_] 2) \"toString\" (fn [_] \"x\")}"));
        assertEquals(2, s.availablePermits());
        assertTrue(s.isFair());
        assertEquals("x", s.toString());
        assertEquals(RT.set("availablePermits", "isFair", "toString"),
                RT.set(RT.seqToArray(RT.keys(s.__getClojureFnMappings()))));
        // A nil value makes availablePermits fall back to the real count of 5 given to the
        // constructor.
        s.__updateClojureFnMappings(fns("{\"availablePermits\" nil}"));
        assertEquals(5, s.availablePermits());
    }

    @Test
    public void serializationIsRefused() {
        Semaphore$ff19274a s = new Semaphore$ff19274a(1);
        NotSerializableException e = assertThrows(NotSerializableException.class,
                () -> new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(s));
        // The exception message is the proxy's class name.
        assertEquals(Semaphore$ff19274a.class.getName(), e.getMessage());
    }

    @Test
    public void errorsEscapeUnwrapped() {
        Semaphore$ff19274a s = new Semaphore$ff19274a(0);
        assertThrows(NullPointerException.class, () -> s.__updateClojureFnMappings(fns("{}")));
        assertThrows(CloneNotSupportedException.class, s::clone);
        // Interrupted only once Clojure is loaded: loading its classes would clear the flag.
        Thread.currentThread().interrupt();
        // With zero permits, acquire sees the pending interrupt and throws instead of blocking.
        assertThrows(InterruptedException.class, s::acquire);
        s.__initClojureFnMappings(fns("{\"tryAcquire\" (fn [_] nil)}"));
        // A fn returning nil for the boolean tryAcquire ends in a NullPointerException.
        assertThrows(NullPointerException.class, s::tryAcquire);
    }
}
