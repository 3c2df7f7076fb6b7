/*
 * Builds the singleton container once, with the context class loader pointed at the compiled
 * sample beans. The tests then check lookup by name and by class, injection through fields and
 * setters, controller URL mapping, late registration, customize factories and logged errors. All
 * tests share one instance, so beans registered in one test stay visible to the rest.
 */
package indi.luzhao.summer.factory;

import indi.luzhao.summer.annotate.markclass.Controller;
import indi.luzhao.summer.annotate.markclass.Resource;
import indi.luzhao.summer.annotate.markclass.Service;
import indi.luzhao.summer.annotate.markmethod.Assemble;
import indi.luzhao.summer.controller.Control;
import indi.luzhao.summer.test.Test01;
import indi.luzhao.summer.test.Test02;
import indi.luzhao.summer.test.Test03;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The container is built once per JVM, so every job of it is tested here.
 */
class ExampleFactoryTest
{
    /**
     * Assigned once in build(); every test reads this same container.
     */
    private static ExampleFactory factory;

    @Resource
    public static class Holder
    {
        @Assemble
        private Test01 test01;
        @Assemble(value = "late")
        private Object late;
    }

    /**
     * Ping and Pong reference each other, so registering the second one must also fill the first
     * one that is already registered.
     */
    @Resource
    public static class Ping
    {
        @Assemble
        private Pong pong;
    }

    @Resource
    public static class Pong
    {
        @Assemble
        private Ping ping;
    }

    @BeforeAll
    static void build() throws Exception
    {
        // Under Surefire the context class loader's "." is target/test-classes: point it at
        // target/classes, the class-path root that holds the sample beans.
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The null parent restricts the loader to target/classes plus the bootstrap classes, so
        // this test's own classes are not scanned.
        thread.setContextClassLoader(new URLClassLoader(new URL[]{Path.of("target/classes").toUri().toURL()}, null));
        try
        {
            factory = ExampleFactory.getInstance();
        } finally
        {
            // The loader is restored in finally, so a failed build does not leave the custom
            // loader on the thread.
            thread.setContextClassLoader(old);
        }
    }

    /**
     * Swaps System.err for an auto-flushing buffer while run executes, always restores it, and
     * returns what was written.
     */
    private static String stderrOf(Runnable run)
    {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try
        {
            run.run();
        } finally
        {
            System.setErr(old);
        }
        return out.toString();
    }

    @Test
    void scansAndRegistersByAnnotationValueOrClassName()
    {
        // A later call with a different root returns the same instance, because the root only
        // matters on the first build.
        assertSame(factory, ExampleFactory.getInstance("/elsewhere/"));
        assertTrue(factory.getExample("test01") instanceof Test01);
        assertTrue(factory.getExample("test02") instanceof Test02);
        assertTrue(factory.getExample(Test03.class) instanceof Test03);
        // Lookup by class finds only beans stored under their class name, as Test03 is; Test02 is
        // stored under "test02", so this gives null.
        assertNull(factory.<Object>getExample(Test02.class));
        assertNull(factory.<Object>getExample("indi.luzhao.summer.test.Test"));
    }

    @Test
    void injectsThroughFieldOrSetter()
    {
        Test02 test02 = factory.getExample("test02");
        Test03 test03 = factory.getExample(Test03.class);
        assertSame(factory.getExample("test01"), test02.getTest01());
        assertSame(test02, test03.getTest02());

        // Resources that inject each other.
        Ping ping = new Ping();
        Pong pong = new Pong();
        // setExample returns true for a new name and assembles the bean at once.
        assertTrue(factory.setExample("ping", ping));
        assertTrue(factory.setExample("pong", pong));
        assertSame(pong, ping.pong);
        assertSame(ping, pong.ping);
    }

    @Test
    void mapsControllerUrlsWithParameterDescriptors()
    {
        Map<String, Object> urls = factory.getAnnMap(Controller.class);
        // Exactly one URL is mapped, "/", bound to method xxx on the test02 bean.
        assertEquals(1, urls.size());
        Control control = (Control)urls.get("/");
        assertEquals("/", control.getUrl());
        assertSame(factory.getExample("test02"), control.getObject());
        assertEquals("xxx", control.getMethod().getName());
        assertEquals(List.of("01:A1", "02:java.lang.String", "03:a3:java.lang.Integer"), control.getParms());
        // An annotation with no map, or a class that is not an annotation, gives null rather than
        // an empty map.
        assertNull(factory.getAnnMap(Service.class));
        assertNull(factory.getAnnMap(String.class));
    }

    @Test
    void setExampleRegistersAndAssemblesAgain()
    {
        Holder holder = new Holder();
        assertTrue(factory.setExample("holder", holder));
        assertSame(factory.getExample("test01"), holder.test01);
        assertNull(holder.late);

        Object late = new Object();
        // Registering "late" assembles the existing beans again, which fills holder.late.
        assertTrue(factory.setExample("late", late));
        assertSame(late, holder.late);

        // A duplicate name, a null name and a null bean are each refused with false, and the
        // registry is left unchanged.
        assertFalse(factory.setExample("late", new Object()));
        assertFalse(factory.setExample(null, new Object()));
        assertFalse(factory.setExample("other", null));
        assertSame(late, factory.getExample("late"));
        assertNull(factory.<Object>getExample("other"));
    }

    @Test
    void customizeFactoryIsCalledOnEveryLookup()
    {
        AtomicInteger calls = new AtomicInteger();
        // Each lookup runs the supplier again rather than caching its value, so the count climbs
        // from 1 to 2.
        factory.setCustomizeFactory("counter", calls::incrementAndGet);
        assertEquals(1, (Integer)factory.getCustomizeExample("counter"));
        assertEquals(2, (Integer)factory.getCustomizeExample("counter"));
    }

    @Test
    void emptyIdAndUnreadableRootAreLogged() throws Exception
    {
        // An empty id logs a fixed message to System.err and returns null.
        assertTrue(stderrOf(() -> assertNull(factory.<Object>getExample(""))).contains("类不存在"));

        // The private String constructor is called reflectively to build a second container apart
        // from the singleton; the array lets the lambda hand the result back.
        Constructor<ExampleFactory> constructor = ExampleFactory.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        ExampleFactory[] empty = new ExampleFactory[1];
        String err = stderrOf(() ->
        {
            try
            {
                empty[0] = constructor.newInstance("/no/such/root/");
            } catch(Exception e)
            {
                // Checked reflective exceptions are wrapped because Runnable cannot throw them.
                throw new RuntimeException(e);
            }
        });
        assertTrue(err.contains("文件或目录无法操作"));
        // An unreadable root is logged, not thrown, and leaves an empty container that still
        // answers lookups.
        assertNull(empty[0].<Object>getExample("test01"));
        assertTrue(empty[0].getAnnMap(Controller.class).isEmpty());
    }
}
