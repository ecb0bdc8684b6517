/*
 * Starts the server as a separate JVM on the test class path and waits for it to write its port
 * into a pid file. It then drives the server over HTTP, reading each reply as the status code
 * followed by the body. One server, started once for the class, serves most tests. A port held
 * open by the test forces that server to skip the first port in its range. The FOP-loading and
 * stop tests start extra servers, and short-lived processes check help, version and option errors.
 */
package com.jalnolix.stylevision.fopserver;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the server as its users do, in its own process, and talks to it over HTTP. */
public class FopServerTest
{
    /**
     * Prefers the class path Surefire reports and falls back to java.class.path, so the child JVM
     * sees the same classes as the tests.
     */
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    /**
     * The second block has a page break before it, so a good run renders two pages and its log
     * mentions page #2.
     */
    static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
        + "<fo:simple-page-master master-name=\"A4\" page-height=\"29.7cm\" page-width=\"21cm\"><fo:region-body/>"
        + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"A4\">"
        + "<fo:flow flow-name=\"xsl-region-body\"><fo:block>One</fo:block><fo:block break-before=\"page\">Two</fo:block>"
        + "</fo:flow></fo:page-sequence></fo:root>";

    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept bound on a loopback port for the whole class, so the shared server finds the first port
     * of its range taken.
     */
    static ServerSocket busy;
    static Server srv;

    static final class Server
    {
        final Process proc;
        final File pid;
        int port;

        Server(String cp, String... args) throws Exception
        {
            // A fresh name for each server, so servers started in one run do not share a pid file.
            pid = new File(tmp.getRoot(), "srv" + System.nanoTime() + ".pid");
            proc = start(cp, concat(args, "--pid", pid.getPath()));
            // Polls every 100 ms for up to 30 s. A missing or half-written file just fails the
            // regex and costs another wait.
            for (int i = 0; i < 300 && port == 0; i++) {
                Matcher m = Pattern.compile("\"port\": (\\d+)").matcher(pid.exists() ? read(pid.toPath()) : "");
                if (m.find()) port = Integer.parseInt(m.group(1)); else Thread.sleep(100);
            }
            assertTrue("server wrote no pid file", port > 0);
        }

        String call(String method, String route, String body) throws IOException
        {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + route).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The error stream serves codes of 400 and up and may be null, hence the empty-body
            // fallback. The result looks like "200 Ok".
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        /** Adds the job, waits for its end and returns status and log. */
        String runJob(String json) throws Exception
        {
            // addjob answers "200 <id>", so dropping the first four characters leaves the job id.
            String id = call("POST", "addjob", json).substring(4);
            String status = "";
            // Polls for up to 600 × 100 ms = 60 s until the job reads Ok or Error. The removejob
            // reply, which carries the job's log, then follows on a second line.
            for (int i = 0; i < 600 && !status.matches("200 (Ok|Error)"); i++) {
                Thread.sleep(100);
                status = call("GET", "jobstatus?" + id, null);
            }
            return status + "\n" + call("POST", "removejob?" + id, null);
        }
    }

    static String[] concat(String[] a, String... b)
    {
        List<String> l = new ArrayList<>(Arrays.asList(a));
        l.addAll(Arrays.asList(b));
        return l.toArray(new String[0]);
    }

    static Process start(String cp, String... args) throws IOException
    {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Uses the java binary of the running JVM, and merges stderr into stdout so that one
        // stream carries all output.
        return new ProcessBuilder(concat(new String[] { java, "-cp", cp, Main.class.getName() }, args))
            .redirectErrorStream(true).start();
    }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    static String job(File fo, File pdf, String fopBase)
    {
        // Builds the JSON by plain concatenation and adds fopBase only when it is non-null.
        return "{\"pathFo\":\"" + fo + "\",\"pathPdf\":\"" + pdf + "\"" + (fopBase != null ? ",\"fopBase\":\"" + fopBase + "\"" : "") + "}";
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        Files.write(tmp.getRoot().toPath().resolve("doc.fo"), FO.getBytes(StandardCharsets.UTF_8));
        busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The range covers the held port and the 30 ports after it; for example, a held port of
        // 40000 gives 40000-40030.
        srv = new Server(CP, "--port", busy.getLocalPort() + "-" + (busy.getLocalPort() + 30));
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        srv.proc.destroy();
        busy.close();
    }

    @Test
    public void takesTheNextFreePortAndAnswersInfoRoutes() throws Exception
    {
        // The server must have skipped the held port and bound a later one in its range.
        assertNotEquals(busy.getLocalPort(), srv.port);
        String pid = srv.call("GET", "pid", null);
        assertEquals("200 " + srv.proc.pid(), pid);
        assertEquals("200 " + srv.pid.getPath(), srv.call("GET", "pidfile", null));
        String info = srv.call("GET", "fopserverinfo", null);
        assertTrue(info, info.contains("\"accepted-port\":" + srv.port) && info.contains("\"version\":0.1")
            && info.contains("\"port\":\"" + busy.getLocalPort() + "-"));
        assertTrue(srv.call("GET", "test", null).startsWith("200 <b>Http thread id"));
    }

    @Test
    public void addJobRendersThePdfAndRemoveJobGivesItsLog() throws Exception
    {
        File pdf = new File(tmp.getRoot(), "out.pdf");
        String res = srv.runJob(job(new File(tmp.getRoot(), "doc.fo"), pdf, null));
        // The first line is the job's final status, and the second is the removejob reply holding
        // the FOP log.
        assertTrue(res, res.startsWith("200 Ok\n200 ") && res.contains("Rendered page #2") && res.contains("Finished"));
        assertTrue(read(pdf.toPath()).startsWith("%PDF"));
        // a second job still hands back its own log
        assertTrue(srv.runJob(job(new File(tmp.getRoot(), "doc.fo"), pdf, null)).contains("Rendered page #2"));
    }

    @Test
    public void failedFopRunEndsWithTheErrorInItsLog() throws Exception
    {
        String res = srv.runJob(job(new File(tmp.getRoot(), "missing.fo"), new File(tmp.getRoot(), "m.pdf"), null));
        // A missing input file must end as Error, with both the exception and the file name in the
        // log.
        assertTrue(res, res.startsWith("200 Error\n") && res.contains("FileNotFoundException") && res.contains("missing.fo"));
    }

    @Test
    public void badRequestsAreRefused() throws Exception
    {
        assertTrue(srv.call("GET", "nosuchroute", null).startsWith("400 "));
        assertTrue(srv.call("GET", "jobstatus?abc", null).startsWith("400 "));
        // GET on removejob is expected to give 404, while unknown routes, non-numeric ids and PUT
        // give 400.
        assertTrue(srv.call("GET", "removejob?1", null).startsWith("404 "));
        assertTrue(srv.call("PUT", "test", null).startsWith("400 "));
        // An unknown numeric id reads as Removed, and removing it returns an empty body.
        assertEquals("200 Removed", srv.call("GET", "jobstatus?9999", null));
        assertEquals("200 ", srv.call("POST", "removejob?9999", null));
    }

    @Test
    public void fopIsLoadedFromTheJobsFopBaseFolder() throws Exception
    {
        // FOP jars into <fopBase>/lib; the server itself runs with its classes and Gson only
        Path base = tmp.newFolder("fopbase").toPath(), lib = Files.createDirectories(base.resolve("lib"));
        // Each jar other than Gson and the test tooling goes into lib. The server's own class path
        // keeps only the Gson jar and the folders ending in classes.
        StringBuilder own = new StringBuilder();
        for (String e : CP.split(File.pathSeparator)) {
            if (e.endsWith(".jar") && !e.matches(".*(gson|junit|hamcrest|surefire).*"))
                Files.copy(Paths.get(e), lib.resolve(Paths.get(e).getFileName()));
            else if (e.matches(".*(gson.*\\.jar|classes)"))
                own.append(e).append(File.pathSeparator);
        }
        // Any free port will do here. This server has no FOP on its class path and must load it
        // from the job's fopBase.
        Server dyn = new Server(own.toString(), "--port", "9500-9600");
        File pdf = new File(tmp.getRoot(), "dyn.pdf");
        // fopBase is given as the file URI of the folder that holds lib.
        assertTrue(dyn.runJob(job(new File(tmp.getRoot(), "doc.fo"), pdf, base.toUri().toString())).startsWith("200 Ok"));
        assertTrue(read(pdf.toPath()).startsWith("%PDF"));
        // without fopBase this server has no FOP at all
        assertTrue(dyn.runJob(job(new File(tmp.getRoot(), "doc.fo"), pdf, null)).startsWith("200 Error\n200 java.lang.Exception: Unable to start FOP"));
        dyn.proc.destroy();
    }

    @Test
    public void stopAnswersAndEndsTheServer() throws Exception
    {
        Server idle = new Server(CP, "--port", "9500-9600");
        // stop answers with an empty 200; the process is then expected to exit with code 0 and
        // delete its pid file.
        assertEquals("200 ", idle.call("POST", "stop", null));
        assertTrue(idle.proc.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, idle.proc.exitValue());
        assertFalse(idle.pid.exists());
    }

    static String run(String... args) throws Exception
    {
        Process p = start(CP, args);
        // Reads the output to end of stream before waiting, so a full pipe cannot stall the child.
        // The result is the exit code, a space and the output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        return p.exitValue() + " " + out;
    }

    @Test
    public void helpAndVersionPrintAndExit() throws Exception
    {
        String help = run("--help");
        assertTrue(help, help.startsWith("0 Usage:") && help.contains("--port") && help.contains("--pid"));
        assertEquals("0 JalnolixFOPServer version 0.1", run("--version").trim());
    }

    @Test
    public void badOptionsAndBusyPortsEndWithAnError() throws Exception
    {
        // An unknown dashed option is expected to surface the standard Enum.valueOf error, while a
        // word without dashes is rejected as an invalid option.
        assertTrue(run("--nosuchoption").contains("No enum constant"));
        assertTrue(run("version").contains("Invalid option: version"));
        // With only the held port in its range, the server cannot bind and is expected to exit
        // with code 1 and name that port.
        String r = run("--port", Integer.toString(busy.getLocalPort()));
        assertTrue(r, r.startsWith("1 Could not start server on port(s): " + busy.getLocalPort()));
    }
}
