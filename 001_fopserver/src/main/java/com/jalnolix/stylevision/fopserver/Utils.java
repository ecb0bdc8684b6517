/*
 * Gathers independent helper routines: building a class-loader URL list from the running jar plus
 * the jar files under a folder, flattening an exception's cause chain into one text, and reading
 * the process id from the runtime management bean. Failures are printed to standard error rather
 * than thrown, so callers get a partial list or a zero.
 */
package com.jalnolix.stylevision.fopserver;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Set of functions checking files, URLs and/or path elements. */
final class Utils
{
    /** Find the URL of this jar-file plus the URLs of all JAR files in the "build" and "lib" sub-folders of the given folder. */
    static List<URL> getFopJarUrls(Path fopBase)
    {
        List<URL> urls = new ArrayList<>();

        try
        {
            // get the URL of this jar-file
            String classPath = DynamicFopCmdInvoker.class.getResource(DynamicFopCmdInvoker.class.getSimpleName() + ".class").toString();
            // Cuts the class's resource URL just before its package path, so for a resource at
            // jar:file:/d/app.jar!/p/C.class the kept prefix is jar:file:/d/app.jar!/, the root of
            // the jar holding the class.
            String jarUri = classPath.substring(0, classPath.indexOf(DynamicFopCmdInvoker.class.getName().replace('.', '/')));
            urls.add(new URL(jarUri));
        }
        catch (MalformedURLException ex)
        {
            System.err.println(ex.toString());
        }

        // When the path is not a folder, only the jar's own URL is returned. A missing build or
        // lib folder is reported, and the other folder is still scanned.
        if (Files.isDirectory(fopBase))
        {
            // get URLs of FOP jar and of the libraries
            Arrays.asList("build", "lib").forEach(f -> {
                try (DirectoryStream<Path> jars = Files.newDirectoryStream(fopBase.resolve(f), "*.jar"))
                {
                    jars.forEach(path -> {
                                 if (Files.isRegularFile(path))
                                 {
                                     try
                                     {
                                         // Each jar is added as a jar: URL ending in !/, the same
                                         // root form as the first entry.
                                         urls.add(new URL("jar:" + path.toUri() + "!/"));
                                     }
                                     catch (MalformedURLException ex)
                                     {
                                         System.err.println(ex.toString());
                                     }
                                 }});
                }
                catch (IOException ex)
                {
                    System.err.println(ex.toString());
                }
            });
        }

        return urls;
    }

    /** Build a stack trace using stacked exceptions and tracebacks. */
    static String buildStackTrace(Throwable ex)
    {
        Throwable t = ex;
        StringBuilder sb = new StringBuilder();
        // Walks the causes from outermost to innermost, writing one message line each and skipping
        // InvocationTargetException wrappers. For a RuntimeException with message a, caused by an
        // IOException with no message, the text is java.lang.RuntimeException: a, then
        // java.io.IOException, then the innermost frames, each prefixed by a tab.
        while(t != null)
        {
            Throwable crt = t; // copy of current throwable for when getting the reverse exception
            t = t.getCause();
            if (!(crt instanceof InvocationTargetException))
            {
                String msg = crt.getMessage();
                if (msg == null)
                {
                    sb.append(crt.toString());
                }
                else
                {
                    sb.append(crt.getClass().getName());
                    sb.append(": ");
                    sb.append(msg);
                }
                sb.append("\n");
            }
            // the stack trace is only appended for the innermost cause
            if (t == null)
            {
                StackTraceElement[] traces = crt.getStackTrace();
                if (traces != null)
                {
                    for (StackTraceElement trace : traces)
                    {
                        sb.append("\t");
                        sb.append(trace.toString());
                        sb.append("\n");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the process ID if it can be retrieved, or 0 otherwise.
     *
     * @return the process ID.
     */
    static final long getPid()
    {
        String runtimeMxBeanName = ManagementFactory.getRuntimeMXBean().getName();
        if (runtimeMxBeanName != null && runtimeMxBeanName.length() > 0)
        {
            try
            {
                // The runtime name commonly has the form pid@host, so 1234@host yields 1234. A
                // non-numeric prefix throws, is reported, and falls through to return 0.
                return Long.parseLong(runtimeMxBeanName.split("@")[0]);
            }
            catch (Exception e)
            {
                System.err.println("Error retrieving the process id.");
                System.err.println(e.toString());
            }
        }
        // if that somehow didn't work, return a zero:
        return 0;
    }

    /** Functional interface for a BiConsumer throwing an exception. */
    @FunctionalInterface
    public interface BiConsumerWithExceptions<T, U, E extends Exception>
    {
        void accept(T t, U u) throws E;
    }
}
