/*
 * Subclass of Semaphore whose overridden methods each look up a function by the method's own name
 * in the persistent map held in fnMap. When a function is found it is invoked with this instance
 * first, then the Java arguments, and its result is cast back to the Java return type; otherwise
 * the Semaphore implementation runs. With no map set, RT.get on a null map yields null, so every
 * overridden method falls back to the superclass. Java serialization is refused in both
 * directions.
 */
package metabase.async.semaphore_channel.proxy$java.util.concurrent;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

// Each method calls the Clojure fn mapped to its name, or falls back to Semaphore's own.
public class Semaphore$ff19274a extends Semaphore implements IProxy {
    /**
     * Volatile so that a map installed by one thread is seen by the next call on any other thread;
     * each method reads it once per lookup.
     */
    private volatile IPersistentMap fnMap;

    public Semaphore$ff19274a(int permits) {
        super(permits);
    }

    public Semaphore$ff19274a(int permits, boolean fair) {
        super(permits, fair);
    }

    private void writeObject(ObjectOutputStream stream) {
        try {
            // Java serialization invokes this private hook, so writing an instance always fails
            // here.
            throw new NotSerializableException("metabase.async.semaphore_channel.proxy$java.util.concurrent.Semaphore$ff19274a");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void readObject(ObjectInputStream stream) {
        try {
            // Likewise, deserializing an instance always fails here.
            throw new NotSerializableException("metabase.async.semaphore_channel.proxy$java.util.concurrent.Semaphore$ff19274a");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void __initClojureFnMappings(IPersistentMap mappings) {
        // Replaces every mapping at once, unlike the update method below.
        this.fnMap = mappings;
    }

    public void __updateClojureFnMappings(IPersistentMap mappings) {
        // cons on a map adds the entries of mappings, and a new entry replaces one with the same
        // name; fnMap must already be set, or cons on null throws NullPointerException.
        this.fnMap = (IPersistentMap)this.fnMap.cons(mappings);
    }

    public IPersistentMap __getClojureFnMappings() {
        return this.fnMap;
    }

    public int hashCode() {
        Object fn = RT.get(this.fnMap, "hashCode");
        // The function must return a Number; intValue narrows it, so a returned long of 4294967297
        // yields 1.
        return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.hashCode();
    }

    public int drainPermits() {
        Object fn = RT.get(this.fnMap, "drainPermits");
        return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.drainPermits();
    }

    public void release(int permits) {
        // Both release overloads share the "release" key, so one function must accept the (this)
        // and (this, permits) arities; its return value is ignored.
        Object fn = RT.get(this.fnMap, "release");
        if (fn != null) {
            ((IFn)fn).invoke(this, permits);
        } else {
            super.release(permits);
        }
    }

    public void acquireUninterruptibly(int permits) {
        Object fn = RT.get(this.fnMap, "acquireUninterruptibly");
        if (fn != null) {
            ((IFn)fn).invoke(this, permits);
        } else {
            super.acquireUninterruptibly(permits);
        }
    }

    public boolean tryAcquire(int permits) {
        Object fn = RT.get(this.fnMap, "tryAcquire");
        // The result is cast to Boolean and unboxed: a non-Boolean return throws
        // ClassCastException and a nil return throws NullPointerException.
        return fn != null ? (Boolean)((IFn)fn).invoke(this, permits) : super.tryAcquire(permits);
    }

    public void reducePermits(int reduction) {
        Object fn = RT.get(this.fnMap, "reducePermits");
        if (fn != null) {
            ((IFn)fn).invoke(this, reduction);
        } else {
            super.reducePermits(reduction);
        }
    }

    public void release() {
        Object fn = RT.get(this.fnMap, "release");
        if (fn != null) {
            ((IFn)fn).invoke(this);
        } else {
            super.release();
        }
    }

    public int availablePermits() {
        Object fn = RT.get(this.fnMap, "availablePermits");
        return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.availablePermits();
    }

    public boolean tryAcquire(int permits, long timeout, TimeUnit unit) {
        // Semaphore declares InterruptedException here; catching and passing it to rethrow lets it
        // propagate unchanged without a throws clause.
        try {
            Object fn = RT.get(this.fnMap, "tryAcquire");
            // All tryAcquire overloads share one key, told apart by arity: (this), (this,
            // permits), (this, timeout, unit) and (this, permits, timeout, unit); Numbers.num
            // boxes the long timeout.
            return fn != null ? (Boolean)((IFn)fn).invoke(this, permits, Numbers.num(timeout), unit) : super.tryAcquire(permits, timeout, unit);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isFair() {
        Object fn = RT.get(this.fnMap, "isFair");
        return fn != null ? (Boolean)((IFn)fn).invoke(this) : super.isFair();
    }

    public void acquireUninterruptibly() {
        // Shares the "acquireUninterruptibly" key with the int overload, which passes permits as a
        // second argument.
        Object fn = RT.get(this.fnMap, "acquireUninterruptibly");
        if (fn != null) {
            ((IFn)fn).invoke(this);
        } else {
            super.acquireUninterruptibly();
        }
    }

    public boolean tryAcquire() {
        Object fn = RT.get(this.fnMap, "tryAcquire");
        return fn != null ? (Boolean)((IFn)fn).invoke(this) : super.tryAcquire();
    }

    public Collection getQueuedThreads() {
        Object fn = RT.get(this.fnMap, "getQueuedThreads");
        // Whatever the function returns must be a Collection or the cast throws.
        return fn != null ? (Collection)((IFn)fn).invoke(this) : super.getQueuedThreads();
    }

    public void acquire() {
        try {
            Object fn = RT.get(this.fnMap, "acquire");
            if (fn != null) {
                ((IFn)fn).invoke(this);
            } else {
                super.acquire();
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String toString() {
        Object fn = RT.get(this.fnMap, "toString");
        return fn != null ? (String)((IFn)fn).invoke(this) : super.toString();
    }

    public void acquire(int permits) {
        try {
            // Shares the "acquire" key with the no-argument overload, so the function needs both
            // arities.
            Object fn = RT.get(this.fnMap, "acquire");
            if (fn != null) {
                ((IFn)fn).invoke(this, permits);
            } else {
                super.acquire(permits);
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public Object clone() {
        try {
            Object fn = RT.get(this.fnMap, "clone");
            // Semaphore does not implement Cloneable, so without a mapped function super.clone
            // throws CloneNotSupportedException, which is rethrown as is.
            return fn != null ? ((IFn)fn).invoke(this) : super.clone();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean tryAcquire(long timeout, TimeUnit unit) {
        try {
            Object fn = RT.get(this.fnMap, "tryAcquire");
            return fn != null ? (Boolean)((IFn)fn).invoke(this, Numbers.num(timeout), unit) : super.tryAcquire(timeout, unit);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean equals(Object obj) {
        Object fn = RT.get(this.fnMap, "equals");
        // A nil result from the function throws NullPointerException when unboxed.
        return fn != null ? (Boolean)((IFn)fn).invoke(this, obj) : super.equals(obj);
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T  {
        // T is erased, so this cast does no check at run time; the method never returns, and its
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
