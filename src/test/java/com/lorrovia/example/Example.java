/*
 * Wires the router by hand: ExampleRegist, registered by class name, declares three Greeter
 * implementations at versions 1 to 3 and hands LoudGreeter to LoudProvider. main then lists them,
 * picks by exact and newest version, reuses a shared instance, builds fresh ones through the
 * provider and disables one name.
 */
package com.lorrovia.example;

import com.lorrovia.annotation.api.ApiImplContext;
import com.lorrovia.annotation.api.ApiImplProvider;
import com.lorrovia.annotation.bean.ApiImplWrapper;
import com.lorrovia.annotation.bean.ApiImpls;
import com.lorrovia.core.ApiImplRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * A caller of the library: one API, three implementations, a hand-written registration class.
 * Run with {@code mvn -B -q test-compile exec:java}.
 */
public class Example {

    public interface Greeter {
        String greet(String who);
    }

    public static class PlainGreeter implements Greeter {
        public String greet(String who) {
            return "Hello, " + who;
        }
    }

    public static class PoliteGreeter implements Greeter {
        public String greet(String who) {
            return "Good day, " + who;
        }
    }

    public static class LoudGreeter implements Greeter {
        private final String prefix;

        /**
         * Gives an empty prefix; LoudProvider uses the package-private constructor instead.
         */
        public LoudGreeter() {
            this("");
        }

        LoudGreeter(String prefix) {
            this.prefix = prefix;
        }

        public String greet(String who) {
            // With prefix "[provider] " and "Ada" this gives "[provider] HELLO, ADA!"; a null who
            // throws NullPointerException.
            return prefix + "HELLO, " + who.toUpperCase() + "!";
        }
    }

    /** Builds LoudGreeter with a prefix instead of its no-argument constructor. */
    public static class LoudProvider extends ApiImplProvider {
        @Override
        public Object create(ApiImplContext context, Class<?> clazz) {
            // Any other class gets null, though getProvider hands this provider only LoudGreeter.
            return clazz == LoudGreeter.class ? new LoudGreeter("[provider] ") : null;
        }
    }

    /** The registration class, in the form the ApiImplRouter Javadoc shows. */
    public static class ExampleRegist implements ApiImpls {
        public Map getApiImpls(Class aClass) {
            // A new map per call; any API other than Greeter gets it empty.
            Map map = new HashMap();
            if (aClass == Greeter.class) {
                map.put(PlainGreeter.class, new ApiImplWrapper("plain", 1L));
                map.put(PoliteGreeter.class, new ApiImplWrapper("polite", 2L));
                map.put(LoudGreeter.class, new ApiImplWrapper("loud", 3L));
            }
            return map;
        }

        public Class getProvider(Class aClass) {
            return aClass == LoudGreeter.class ? LoudProvider.class : null;
        }
    }

    public static void main(String[] args) {
        // Has to come before getInstance() on the next line.
        ApiImplRouter.registerClass(ExampleRegist.class.getName());
        ApiImplRouter router = ApiImplRouter.getInstance();

        System.out.println("getApis(Greeter):        " + names(router.getApis(Greeter.class)));
        System.out.println("getApi(Greeter, 2):      " + router.getApi(Greeter.class, 2).getSimpleName());
        // -1 picks the highest version, 3, so LoudGreeter; version 2 above gives PoliteGreeter.
        System.out.println("getApi(Greeter, -1):     " + router.getApi(Greeter.class, -1).getSimpleName());

        // Version 1 is PlainGreeter, printing "Hello, Ada"; both calls are expected to return one
        // instance.
        Greeter first = router.getImpl(Greeter.class, 1);
        Greeter second = router.getImpl(Greeter.class, 1);
        System.out.println("getImpl(Greeter, 1):     " + first.greet("Ada") + " (same instance twice: " + (first == second) + ")");

        // Built by LoudProvider, so the greeting is "[provider] HELLO, ADA!".
        Greeter fresh = router.newApi(Greeter.class, "loud", 3);
        System.out.println("newApi(Greeter, loud, 3): " + fresh.greet("Ada")
                + " (new instance each call: " + (fresh != router.newApi(Greeter.class, "loud", 3)) + ")");

        // Afterwards PlainGreeter and LoudGreeter remain, in the order getApis returns them.
        router.setImplEnabled("polite", false);
        System.out.println("after setImplEnabled(polite, false), getApis(Greeter): " + names(router.getApis(Greeter.class)));
    }

    /**
     * Joins simple names with ", " in brackets, e.g. "[PlainGreeter, LoudGreeter]"; no separator
     * precedes the first, and empty input gives "[]".
     */
    private static String names(Iterable<? extends Class<?>> classes) {
        StringBuilder builder = new StringBuilder();
        for (Class<?> clazz : classes) {
            builder.append(builder.length() == 0 ? "" : ", ").append(clazz.getSimpleName());
        }
        return "[" + builder + "]";
    }
}
