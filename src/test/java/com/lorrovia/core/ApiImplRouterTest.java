/*
 * Exercises ApiImplRouter against two hand-written ApiImpls registration classes that answer from
 * static tables, plus a provider map, all filled once during class initialisation. Each test owns
 * its API interface and implementation classes, so switches, stored instances and cache entries
 * one test creates concern types no other test looks up. The tests cover lookup by version, exact
 * name, whole-match regex and filter, callbacks, shared versus fresh instances, providers, enable
 * switches, the key cache and debug logging.
 */
package com.lorrovia.core;

import com.lorrovia.annotation.api.ApiImplContext;
import com.lorrovia.annotation.api.ApiImplProvider;
import com.lorrovia.annotation.bean.ApiImplWrapper;
import com.lorrovia.annotation.bean.ApiImpls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.PatternSyntaxException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Robolectric runner is what lets ShadowLog capture the android.util.Log output that
 * debugWritesThroughAndroidLog reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiImplRouterTest {

    // Each test has its own API types; both registration classes serve them from these tables.
    private static final Map<Class<?>, Map<Class<?>, ApiImplWrapper<?>>> FIRST = new HashMap<>();
    private static final Map<Class<?>, Map<Class<?>, ApiImplWrapper<?>>> SECOND = new HashMap<>();
    /**
     * Provider class per implementation class, read by both registration classes; only
     * ProvidedProxied, ProvidedPlain and RacedImpl have one, so every other lookup gets null.
     */
    private static final Map<Class<?>, Class<? extends ApiImplProvider>> PROVIDERS = new HashMap<>();

    // The shared fixture: the router reads its registrations once, at the first getInstance().
    static {
        // Registered gets one implementation in each table, so getApis(Registered) can list both
        // only if both registration classes were loaded.
        add(FIRST, Registered.class, RegisteredFirst.class, "first", 1);
        add(SECOND, Registered.class, RegisteredSecond.class, "second", 1);
        add(FIRST, Listed.class, ListedAlpha.class, "alpha", 1);
        add(FIRST, Listed.class, ListedBeta.class, "beta", 2);
        // Three versions let the tests tell apart an exact match (2 gives two), the newest (-1
        // gives three) and a reach past the count (-10 gives one).
        add(FIRST, Picked.class, PickedOne.class, "one", 1);
        add(FIRST, Picked.class, PickedTwo.class, "two", 2);
        add(FIRST, Picked.class, PickedThree.class, "three", 3);
        add(FIRST, Wide.class, WideOld.class, "old", 1);
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647); narrowed to int it would be
        // -1294967296, below old's 1, so versionRules gets new as newest only if versions stay
        // long.
        add(FIRST, Wide.class, WideNew.class, "new", 3000000000L);
        add(FIRST, Shared.class, SharedImpl.class, "shared", 1);
        add(FIRST, Fresh.class, FreshImpl.class, "fresh", 0);
        // proxied (version 1) is built by ProxyProvider, plain (version 2) by NullProvider, so one
        // API shows both a provider-made object and a constructor fallback.
        add(FIRST, Provided.class, ProvidedProxied.class, "proxied", 1);
        add(FIRST, Provided.class, ProvidedPlain.class, "plain", 2);
        PROVIDERS.put(ProvidedProxied.class, ProxyProvider.class);
        PROVIDERS.put(ProvidedPlain.class, NullProvider.class);
        // switchedOff has the higher version, so once it is disabled the newest (-1) has to fall
        // back to switchedOn.
        add(FIRST, Switched.class, SwitchedOn.class, "switchedOn", 1);
        add(FIRST, Switched.class, SwitchedOff.class, "switchedOff", 2);
        add(FIRST, Logged.class, LoggedImpl.class, "logged", 1);
        add(FIRST, Raced.class, RacedImpl.class, "raced", 1);
        PROVIDERS.put(RacedImpl.class, SlowProvider.class);

        // Runs during class initialisation, before any test instance's router field calls
        // getInstance(). The unknown name, a class that is no ApiImpls and an abstract one come
        // first, so the later lookups also show a failing name does not stop the names after it.
        ApiImplRouter.registerClass("com.lorrovia.core.NoSuchRegist");
        ApiImplRouter.registerClass(Object.class.getName());
        ApiImplRouter.registerClass(BrokenRegist.class.getName());
        ApiImplRouter.registerClass(FirstRegist.class.getName());
        ApiImplRouter.registerClass(SecondRegist.class.getName());
    }

    /**
     * Creates the inner map for an API on first use; a second add for the same api and impl
     * replaces the wrapper, as HashMap.put does. Example: the two Listed adds leave
     * FIRST.get(Listed) with ListedAlpha to alpha/1 and ListedBeta to beta/2.
     */
    private static void add(Map<Class<?>, Map<Class<?>, ApiImplWrapper<?>>> table, Class<?> api, Class<?> impl,
                            String name, long version) {
        if (!table.containsKey(api)) table.put(api, new HashMap<Class<?>, ApiImplWrapper<?>>());
        table.get(api).put(impl, new ApiImplWrapper<>(name, version));
    }

    /**
     * The public no-argument constructor serves FIRST; the package-private one lets SecondRegist
     * reuse the same lookups on SECOND.
     */
    public static class FirstRegist implements ApiImpls {
        private final Map<Class<?>, Map<Class<?>, ApiImplWrapper<?>>> table;

        public FirstRegist() {
            this(FIRST);
        }

        FirstRegist(Map<Class<?>, Map<Class<?>, ApiImplWrapper<?>>> table) {
            this.table = table;
        }

        /**
         * Raw Map and Class override the generic method by erasure, so the wildcard table needs no
         * cast; an API absent from the table yields null.
         */
        public Map getApiImpls(Class aClass) {
            return table.get(aClass);
        }

        /**
         * Both registration classes read the shared PROVIDERS map, so they report the same
         * provider, or null when none is listed.
         */
        public Class getProvider(Class aClass) {
            return PROVIDERS.get(aClass);
        }
    }

    public static class SecondRegist extends FirstRegist {
        public SecondRegist() {
            super(SECOND);
        }
    }

    /**
     * Abstract, so registerClass gets a name that is an ApiImpls type yet cannot be instantiated.
     */
    public abstract static class BrokenRegist implements ApiImpls {
    }

    /**
     * Tests compare this field with the context passed to filters and providers, expecting the
     * router to hand itself over as ApiImplContext.
     */
    private final ApiImplRouter router = ApiImplRouter.getInstance();

    /**
     * A HashSet makes comparisons ignore order; getApis results are wrapped the same way.
     */
    private static Collection<Class<?>> set(Class<?>... classes) {
        return new HashSet<Class<?>>(Arrays.asList(classes));
    }

    public interface Registered {
    }

    public static class RegisteredFirst implements Registered {
    }

    public static class RegisteredSecond implements Registered {
    }

    @Test
    public void registerClassLoadsEveryRegistrationClassAndLeavesOutTheRest() {
        // An unknown name, a class that is no ApiImpls and one that can't be instantiated were
        // registered too: both real registration classes still answer.
        assertEquals(set(RegisteredFirst.class, RegisteredSecond.class), new HashSet<>(router.getApis(Registered.class)));
    }

    public interface Listed {
    }

    public static class ListedAlpha implements Listed {
    }

    public static class ListedBeta implements Listed {
    }

    @Test
    public void getApisListsByNameRegexAndFilter() {
        assertEquals(set(ListedAlpha.class, ListedBeta.class), new HashSet<>(router.getApis(Listed.class)));
        // With false the name is compared exactly, so only alpha matches.
        assertEquals(set(ListedAlpha.class), new HashSet<>(router.getApis(Listed.class, "alpha", false)));
        // With true "b.*" is a regex; it matches "beta" and not "alpha".
        assertEquals(set(ListedBeta.class), new HashSet<>(router.getApis(Listed.class, "b.*", true)));
        // The filter sees each candidate with its wrapper: alpha (version 1) is rejected, beta
        // (version 2) kept, and only while the context is the router.
        assertEquals(set(ListedBeta.class), new HashSet<>(router.getApis(Listed.class,
                (context, clazz, wrapper) -> context == router && wrapper.version == 2)));
    }

    @Test
    public void getApisCallbacksRunOnlyForANonEmptyResult() {
        // Four calls: all (2 results), "nobody" (none), a filter rejecting everything (none) and
        // "alpha" (1), so only the first and last may reach the callback. The list is read right
        // afterwards, so callbacks are expected to have run before getApis returns.
        final List<Collection<Class<? extends Listed>>> calls = new ArrayList<>();
        router.getApis(Listed.class, (context, result) -> calls.add(result));
        router.getApis(Listed.class, "nobody", false, (context, result) -> calls.add(result));
        router.getApis(Listed.class, (context, clazz, wrapper) -> false, (context, result) -> calls.add(result));
        router.getApis(Listed.class, "alpha", false, (context, result) -> calls.add(result));
        assertEquals(2, calls.size());
        assertEquals(2, calls.get(0).size());
        assertEquals(set(ListedAlpha.class), new HashSet<>(calls.get(1)));
    }

    public interface Picked {
    }

    public static class PickedOne implements Picked {
    }

    public static class PickedTwo implements Picked {
    }

    public static class PickedThree implements Picked {
    }

    @Test
    public void getApiPicksByVersionAndName() {
        // Version 2 is matched exactly, giving PickedTwo; -1 on the next line picks the highest
        // version, 3.
        assertSame(PickedTwo.class, router.getApi(Picked.class, 2));
        assertSame(PickedThree.class, router.getApi(Picked.class, -1));
        assertSame(PickedOne.class, router.getApi(Picked.class, "one", 1, false));
        final List<Class<? extends Picked>> calls = new ArrayList<>();
        // "t.*o" must match a whole name: "two" fits, "three" ends in e and "one" starts with o,
        // so -1 picks PickedTwo as the newest of one candidate.
        router.getApi(Picked.class, "t.*o", -1, true, (context, result) -> calls.add(result));
        // No implementation has version 7, so this callback never runs and calls holds only
        // PickedTwo.
        router.getApi(Picked.class, 7, (context, result) -> calls.add(result));
        assertEquals(Arrays.asList(PickedTwo.class), calls);
    }

    public interface Wide {
    }

    public static class WideOld implements Wide {
    }

    public static class WideNew implements Wide {
    }

    @Test
    public void versionRules() {
        assertNull("a version >= 0 must match exactly", router.getApi(Picked.class, 4));
        // Picked has three implementations; -10 reaches past them, and the test expects the
        // oldest, version 1.
        assertSame("beyond the count gives the oldest", PickedOne.class, router.getApi(Picked.class, -10));
        assertSame("versions past the int range", WideNew.class, router.getApi(Wide.class, -1));
    }

    @Test
    public void nameRules() {
        assertNull("a name matches whole", router.getApi(Picked.class, "thre", 3, false));
        assertNull("an exact name is no regex", router.getApi(Picked.class, "th.*", 3, false));
        assertSame(PickedThree.class, router.getApi(Picked.class, "th.*", -1, true));
        try {
            // "(" opens a group it never closes, so java.util.regex rejects it; the test expects
            // that PatternSyntaxException to propagate out of getApi.
            router.getApi(Picked.class, "(", -1, true);
            fail("an invalid regex reaches the caller");
        } catch (PatternSyntaxException expected) {
        }
    }

    public interface Shared {
    }

    public static class SharedImpl implements Shared {
    }

    /**
     * Concrete, with the implicit no-argument constructor, and in no table, so getImpl has to
     * build it without a registration.
     */
    public static class Unregistered {
    }

    public static class Twin {
        public static class Box {
        }
    }

    public static class OtherTwin {
        public static class Box {
        }
    }

    @Test
    public void getImplSharesOneInstance() {
        // Shared has one implementation, SharedImpl at version 1, so every lookup below should
        // yield this object.
        Shared shared = router.getImpl(Shared.class, 1);
        assertTrue(shared instanceof SharedImpl);
        assertSame(shared, router.getImpl(Shared.class, 1));
        // A null name with version 1 still finds the instance getImpl stored.
        assertSame(shared, router.hasApi(Shared.class, null, 1));
        final List<Shared> calls = new ArrayList<>();
        router.getImpl(Shared.class, 1, (context, result) -> calls.add(result));
        assertEquals(Arrays.asList(shared), calls);

        Unregistered built = router.getImpl(Unregistered.class);
        assertNotNull("a concrete class that nothing registers is built", built);
        assertSame(built, router.getImpl(Unregistered.class));

        assertNotNull(router.getImpl(Twin.Box.class));
        // Twin.Box and OtherTwin.Box share the simple name Box; if Twin.Box's instance came back
        // here, the cast the assignment needs would throw ClassCastException.
        OtherTwin.Box other = router.getImpl(OtherTwin.Box.class);
        assertNotNull("the same simple name in another class gets its own slot", other);
    }

    public interface Raced {
    }

    public static class RacedImpl implements Raced {
    }

    public static class SlowProvider extends ApiImplProvider {
        /**
         * Counts provider constructions over the whole run; only the thread test asks for Raced,
         * so 1 means a single build.
         */
        static final AtomicInteger BUILT = new AtomicInteger();
        /**
         * The 500 ms pause keeps a lone build open so a second thread can overlap it. A timeout
         * breaks the barrier, so any later await throws BrokenBarrierException at once, which the
         * same catch swallows.
         */
        static final CyclicBarrier BOTH = new CyclicBarrier(2);

        public SlowProvider() {
            BUILT.incrementAndGet();
            try {
                // Two constructors running at once meet here; one alone waits a little and goes on.
                BOTH.await(500, TimeUnit.MILLISECONDS);
            } catch (Exception alone) {
            }
        }

        @Override
        public Object create(ApiImplContext context, Class<?> clazz) {
            // A new RacedImpl on every call; any sharing must come from the router.
            return new RacedImpl();
        }
    }

    @Test
    public void getImplSharesOneInstanceAcrossThreads() throws InterruptedException {
        final Raced[] results = new Raced[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            final int index = i;
            threads[i] = new Thread(() -> results[index] = router.getImpl(Raced.class, 1));
            threads[i].start();
        }
        // join makes each thread's write to results visible here before the asserts.
        for (Thread thread : threads) thread.join();
        assertNotNull(results[0]);
        assertSame(results[0], results[1]);
        // BUILT is 2 if both threads constructed a provider, even when they ended with the same
        // instance.
        assertEquals("one provider instance", 1, SlowProvider.BUILT.get());
    }

    public static class Stored {
    }

    public static class StoredChild extends Stored {
    }

    @Test
    public void setImplKeepsTheFirstInstanceAndHasApiFindsSubtypes() {
        StoredChild first = new StoredChild();
        // Same class, name and version again; the test expects the first instance to remain.
        router.setImpl(StoredChild.class, "kept", 1, first);
        router.setImpl(StoredChild.class, "kept", 1, new StoredChild());
        assertSame(first, router.hasApi(StoredChild.class, "kept", 1));
        assertSame(first, router.getImpl(StoredChild.class, "kept", 1, false));
        assertNull(router.hasApi(StoredChild.class, "other", 1));
        // Asked by the supertype Stored, hasApi still returns the stored StoredChild.
        assertSame(first, router.hasApi(Stored.class));
    }

    public interface Fresh {
    }

    public static class FreshImpl implements Fresh {
    }

    @Test
    public void newApiBuildsAFreshInstanceEachCall() {
        Fresh fresh = router.newApi(Fresh.class);
        assertTrue(fresh instanceof FreshImpl);
        assertNotSame(fresh, router.newApi(Fresh.class));
    }

    public interface Provided {
        String call();
    }

    public static class ProvidedProxied implements Provided {
        public String call() {
            return "constructor";
        }
    }

    /**
     * Inherits call(), so a "constructor" answer shows the object came from its constructor, not a
     * proxy.
     */
    public static class ProvidedPlain extends ProvidedProxied {
    }

    public static class ProxyProvider extends ApiImplProvider {
        @Override
        public Object create(ApiImplContext context, Class<?> clazz) {
            // Computed once per create; given any other context every call answers "wrong context"
            // and the "proxy" assertions fail.
            final String answer = context == ApiImplRouter.getInstance() ? "proxy" : "wrong context";
            // The proxy implements only Provided and returns answer for every method, call()
            // included.
            return Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{Provided.class},
                    (proxy, method, args) -> answer);
        }
    }

    public static class NullProvider extends ApiImplProvider {
        @Override
        public Object create(ApiImplContext context, Class<?> clazz) {
            return null;
        }
    }

    @Test
    public void providersBuildImplementationsAndNullFallsBackToTheConstructor() {
        assertEquals("proxy", router.getImpl(Provided.class, 1).call());
        assertEquals("proxy", router.newApi(Provided.class, "proxied", 1).call());
        // plain at version 2 comes from its constructor because NullProvider returned null.
        Provided plain = router.newApi(Provided.class, "plain", 2);
        assertTrue(plain instanceof ProvidedPlain);
        assertEquals("constructor", plain.call());
    }

    public interface Switched {
    }

    public static class SwitchedOn implements Switched {
    }

    public static class SwitchedOff implements Switched {
    }

    @Test
    public void setImplEnabledLeavesADisabledNameOut() {
        // Before any setImplEnabled call the name has no recorded value: null, not TRUE.
        assertNull(router.getImplEnabled("switchedOff"));
        router.setImplEnabled("switchedOff", false);
        // The padded name still finds the switch, so names are expected to be trimmed.
        assertEquals(Boolean.FALSE, router.getImplEnabled(" switchedOff "));
        assertEquals(set(SwitchedOn.class), new HashSet<>(router.getApis(Switched.class)));
        // switchedOff has the higher version 2, yet -1 yields switchedOn, the newest still
        // enabled; version 2 then finds nothing.
        assertSame(SwitchedOn.class, router.getApi(Switched.class, -1));
        assertNull(router.getApi(Switched.class, 2));
        assertNull(router.newApi(Switched.class, "switchedOff", 2));
    }

    @Test
    public void weakCacheGivesBackAndRemovesObjects() {
        // A fresh String rather than the interned literal, held in a local through the last
        // assertion so the cached object stays strongly reachable.
        String value = new String("cached");
        String key = router.cachePut(value);
        assertNotEquals(key, router.cachePut(new Object()));
        assertSame(value, router.cacheGet(key));
        // Removing returns the object; a second remove of the same key returns null.
        assertSame(value, router.cacheRemove(key));
        assertNull(router.cacheGet(key));
        assertNull(router.cacheRemove(key));
    }

    public interface Logged {
    }

    public static class LoggedImpl implements Logged {
    }

    @Test
    public void debugWritesThroughAndroidLog() {
        // Cleared so index 0 below is this test's first message under the tag.
        ShadowLog.clear();
        ApiImplRouter.setDebug(true);
        try {
            router.getApis(Logged.class);
        } finally {
            // Reset in finally so a failing lookup does not leave debug on for other tests.
            ApiImplRouter.setDebug(false);
        }
        // Here the expected message is "func:getApis:com.lorrovia.core.ApiImplRouterTest.Logged",
        // using the canonical name.
        assertEquals("func:getApis:" + Logged.class.getCanonicalName(),
                ShadowLog.getLogsForTag("ApiImplRouter").get(0).msg);
        router.getApis(Logged.class);
        // With debug off the second lookup logs nothing, so the count stays at the one message
        // written while it was on.
        assertEquals(1, ShadowLog.getLogsForTag("ApiImplRouter").size());
    }
}
