/*
 * Finds an Apache FOP runtime and runs conversions through it while capturing what FOP writes to
 * standard error. If commons-io's IOUtils loads from the current class path, the local wrapper
 * class is used directly. Otherwise the jars under the given base path go into a separate class
 * loader, and the wrapper class is loaded again through that loader. In both cases the wrapper
 * object and its startFOP method are paired and called by reflection, so this class never links to
 * FOP types. render swaps System.err for the length of one call.
 */
package com.jalnolix.stylevision.fopserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Duration;
import java.time.Instant;
import java.util.logging.LogManager;

public final class DynamicFopCmdInvoker {
    /**
     * Keeps a wrapper instance together with its startFOP method, whose class may come from a
     * different class loader.
     */
    private static final class ObjectAndMethod extends Pair<Object, Method> {
        ObjectAndMethod(Object objApacheFopCmdWrapperImpl, Class<?> clsApacheFopCmdWrapper) {
            super(objApacheFopCmdWrapperImpl, getMethodFromClass(clsApacheFopCmdWrapper));
        }

        void invoke(String[] args) throws IllegalAccessException, InvocationTargetException {
            // The cast to Object makes reflection pass the array as the single String[] parameter
            // instead of spreading it as varargs.
            v2.invoke(v1, (Object)args);
        }

        private static Method getMethodFromClass(Class<?> cls) {
            Method method = null;
            try {
                method = cls.getMethod("startFOP", String[].class);
            } catch (NoSuchMethodException ex) {
                System.err.println(ex.toString());
                System.err.println("Fatal error initializing ApacheFopCmdWrapper");
            }

            return method;
        }
    }

    private final ObjectAndMethod impl;

    private DynamicFopCmdInvoker(ObjectAndMethod impl) {
        this.impl = impl;
    }

    public static DynamicFopCmdInvoker newInstance(Path fopBase)
            throws NoClassDefFoundError, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        ObjectAndMethod objApacheFopCmdWrapperImpl = DynamicFopCmdInvoker.newWrapperImplInstance(fopBase);
        return new DynamicFopCmdInvoker(objApacheFopCmdWrapperImpl);
    }

    /**
     * fopArgs needs at least four entries, since index 1 is printed as the input and index 3 as
     * the output. FoJob.getApacheFopArgs puts the fo path and the pdf path there. On success the
     * result is all text written to System.err during the call, including the timing line.
     */
    public String render(String[] fopArgs, int verbose) throws IllegalAccessException, InvocationTargetException {

        // redirect standard err stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        PrintStream fopOut = new PrintStream(baos);
        System.err.flush();
        System.setErr(fopOut);
        try { LogManager.getLogManager().readConfiguration(); } catch (IOException ex) { } // log handlers to the new err stream

        final Instant start = Instant.now();

        try {
            if(verbose > 0) {
                System.out.println(
                    String.format("Starting '%s' to '%s'", fopArgs[1], fopArgs[3])
                );
            }

            // call FOP cmd
            this.impl.invoke(fopArgs);

        } catch (Throwable ex) {
            String stackTrace = Utils.buildStackTrace(ex);
            if(verbose > 0) {
                System.out.println(stackTrace);
            }
            System.err.println(stackTrace);
            throw ex; // the caller marks the job as failed

        } finally {
            // This runs on success and on failure, so the original System.err is always restored
            // and later output of the process is not captured.
            final Instant end = Instant.now();
            final long elapsedMillis = Duration.between(start, end).toMillis();
            final String fopTimedMsg = String.format("Finished '%s' in: %d ms", fopArgs[1], elapsedMillis);

            if(verbose > 0) {
                System.out.println(fopTimedMsg);
            }
            System.err.println(fopTimedMsg);

            // restore standard err stream
            System.err.flush();
            System.setErr(oldErr);
        }

        return baos.toString();
    }

    /**
     * The class path is treated as holding FOP when IOUtils loads. Any throwable, linkage errors
     * included, gives false.
     */
    private static boolean checkFopDependencies() {
        try {
            Class<?> clsIoUtils = Class.forName("org.apache.commons.io.IOUtils");
            return clsIoUtils != null;
        } catch (Throwable e) {
            return false;
        }
    }

    private static ObjectAndMethod newWrapperImplInstance(Path fopBase)
            throws NoClassDefFoundError, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        if (checkFopDependencies()) {
            // use the FOP libraries already on the class path
            return new ObjectAndMethod(ApacheFopCmdWrapper.newInstance(), ApacheFopCmdWrapper.class);
        }

        // otherwise load FOP from the given path
        return newInstanceWithDynamicFopPath(fopBase);
    }

    private static ObjectAndMethod newInstanceWithDynamicFopPath(Path fopBase)
            throws NoClassDefFoundError, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        // load the FOP jars found under fopBase in a separate class loader
        URL[] urls = Utils.getFopJarUrls(fopBase).toArray(new URL[0]);

        // With a null parent, only the bootstrap loader is asked before these URLs, so both FOP
        // and the wrapper class itself must be reachable through them.
        final ClassLoader clsLoader = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
            public ClassLoader run() {
                return new URLClassLoader(urls, null);
            }
        });
        // Libraries that resolve classes through the thread context loader then see the same jars.
        // The setting stays on the calling thread afterwards.
        Thread.currentThread().setContextClassLoader(clsLoader);

        final String impl = ApacheFopCmdWrapper.class.getName();
        // Loaded this way, the wrapper is a different class from the local ApacheFopCmdWrapper, so
        // it can only be reached through reflection.
        Class<?> cls = Class.forName(impl, true, clsLoader);
        Method fnNewInstance = cls.getMethod("newInstance", (Class<?>[]) null);
        Object objApacheFopCmdWrapperImpl = fnNewInstance.invoke(null, new Object[0]);

        return new ObjectAndMethod(objApacheFopCmdWrapperImpl, cls);
    }

}
