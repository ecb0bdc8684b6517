/*
 * Runs an HTTP service on the loopback address that accepts PDF render jobs, queues them and runs
 * them one at a time. Posted jobs go into ServerData. The main thread runs jobHandlerLoop, which
 * takes the next new job, finds or starts a FopCmdLoop for the job's fopBase and hands the job
 * over. While fopInProgress is set, the handler dispatches nothing. The FopCmdLoop's callback
 * clears the flag and wakes the handler when a render finishes. Clients poll jobstatus and collect
 * the result with removejob.
 */
package com.jalnolix.stylevision.fopserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

class FopServer extends WebServer<FopServer, Route>
{
    private final static double version = 0.1; // FopServer version

    private final ServerData jobs;
    private final ServerLoop jobHandlerLoop;
    /**
     * The handler sets this before handing a job to a FopCmdLoop, and that loop's callback clears
     * it. It is atomic because both threads touch it.
     */
    private final AtomicBoolean fopInProgress = new AtomicBoolean(false);
    /**
     * One FopCmdLoop per fopBase value, with null as the key for jobs that give none. All access
     * goes through the synchronized helpers below.
     */
    private Map<String, FopCmdLoop> fopCmdLoops = new HashMap<>();
    private CliOptions options = new CliOptions();
    private int acceptedPort = -1;
    private final long procId;

    FopServer()
    {
        procId = Utils.getPid();

        jobs = new ServerData();

        jobHandlerLoop = new ServerLoop() {

            protected final boolean wouldWait()
            {
                return jobs.isQueueEmpty() || fopInProgress.get();
            }

            protected final void loopDo()
            {
                // Returns without polling, so the queued id waits until the flag clears.
                if (fopInProgress.get()) return;

                Integer jobId = jobs.poll();
                // An empty queue gives a null id, and an id removed before dispatch is no longer
                // in the map. In both cases getJob returns null and nothing runs.
                ServerJob job = jobs.getJob(jobId);
                if (job != null && job.getStatus() == ServerJob.Status.New) {
                    job.setStatus(ServerJob.Status.Executing);
                    String fopBase = job.getFo().get(FoJobParam.fopBase);

                    FopCmdLoop fopCmdLoop = null;
                    try {
                        fopCmdLoop = getOrCreateFopCmdLoop(fopBase);
                        // The flag is set only after the loop exists, so a failure while creating
                        // it leaves the flag clear and the next job can still run.
                        fopInProgress.set(true);
                        fopCmdLoop.setJob(job);
                        fopCmdLoop.notifyLoop();

                    } catch (Throwable t) {
                        job.setRes(Utils.buildStackTrace(t));
                        job.setStatus(ServerJob.Status.Error);
                    }
                }
            }

            protected final void onExit() { cleanupFopCmdLoops(); }
        };
    }

    /**
     * Writes the bound port and process id as JSON, for example {"port": 9091, "pid": 4242}, to
     * the pid file. The file is deleted when the JVM exits.
     */
    protected final void onPortAccepted(int port) {
        acceptedPort = port;
        if (options.getVerbose() > 0)
            System.out.format("Server started on port: %d\n", port);

        final String pidLocation = options.getPidLocation();
        if (pidLocation != null)
        {
            // write the server port and process id to the pid file
            Path pidPath = Paths.get(pidLocation);
            pidPath.toFile().deleteOnExit();
            try {
                Files.write(pidPath,
                    String.format("{\"port\": %d, \"pid\": %d}", port, procId).getBytes(StandardCharsets.UTF_8)
                );

            } catch (IOException ioex) {
                System.err.println("Couldn't write to pid file");
            }
        }
    }
    
    protected final FopServer getSrv() { return this; }
    protected final Route fromUri(URI uri) throws IllegalArgumentException {
        // "/jobstatus" gives Route.jobstatus. An unknown path makes valueOf throw
        // IllegalArgumentException.
        return Route.valueOf(uri.getPath().substring(1));
    }

    /**
     * GET serves status and information, POST changes state, and stop is reachable through both.
     */
    protected final RouteMap onInitRoutes(ReqType reqType)
    {
        final RouteMap rm = new RouteMap(Route.class);

        switch (reqType)
        {
            case GET:
                rm.put(Route.stop, FopServer::onHttpStop);
                rm.put(Route.jobstatus, FopServer::onHttpJobStatus);
                rm.put(Route.fopserverinfo, FopServer::onHttpFopServerInfo);
                rm.put(Route.test, FopServer::onHttpTest);
                rm.put(Route.pidfile, (me, exch)-> me.sendResponse(exch, me.options.getPidLocation(), 200));
                rm.put(Route.pid, (me, exch)-> me.sendResponse(exch, String.format("%d", me.procId), 200));
                break;

            case POST:
                rm.put(Route.stop, FopServer::onHttpStop);
                rm.put(Route.addjob, FopServer::onHttpAddJob);
                rm.put(Route.removejob, FopServer::onHttpRemoveJob);
                break;

            default: break;
        }
        return rm;
    }

    /************************************************
     ************ SERVER ENDPOINTS ******************
     ************************************************/

    private final void onHttpStop(HttpExchange exchange) throws IOException
    {
        // The reply goes out before the handler loop stops, because stopping it lets cli stop the
        // HTTP server and exit.
        sendResponse(exchange, null,200);
        jobHandlerLoop.stop();
    }

    /**
     * Expects a JSON object keyed by FoJobParam names, e.g. {"pathFo": "a.fo", "pathPdf":
     * "a.pdf"}. Replies with the new job id as text.
     */
    private final void onHttpAddJob(HttpExchange exchange) throws IOException
    {
        InputStream reqIS = exchange.getRequestBody();
        final Gson gson = new Gson();
        FoJob foJob = gson.fromJson(new InputStreamReader(reqIS, StandardCharsets.UTF_8), FoJob.class);
        Integer jobId = jobs.addJob(foJob);

        String res = String.format("%d", jobId);
        jobHandlerLoop.notifyLoop();
        sendResponse(exchange, res, 200);
    }

    private final void onHttpRemoveJob(HttpExchange exchange) throws IOException
    {
        // The query is the bare job id, as in "removejob?7". The reply is the job's stored output
        // or stack trace, or null for an unknown id.
        String qry = exchange.getRequestURI().getQuery();
        Integer jobId = Integer.parseInt(qry);
        ServerJob serverJob = jobs.removeJob(jobId);

        String res = null;

        if (serverJob != null) {
            res = serverJob.getRes();
            serverJob.setStatus(ServerJob.Status.Removed);
            serverJob.setRes(null);
        }

        sendResponse(exchange, res,200);
    }

    private final void onHttpJobStatus(HttpExchange exchange) throws IOException
    {
        String qry = exchange.getRequestURI().getQuery();
        Integer jobId = Integer.parseInt(qry);
        ServerJob serverJob = jobs.getJob(jobId);
        // Unknown ids report Removed as well.
        ServerJob.Status status = serverJob != null ? serverJob.getStatus() : ServerJob.Status.Removed;
        sendResponse(exchange, status.toString(),200);
    }

    private final void onHttpFopServerInfo(HttpExchange exchange) throws IOException
    {
        exchange.getResponseHeaders().add("Content-type", "application/json");

        // Starts from the parsed options, so option names appear next to version, procid and
        // accepted-port.
        Map<Object, Object> config = new HashMap<>(options);
        config.put("version", version);
        config.put("procid", procId);
        config.put("accepted-port", acceptedPort);

        sendResponse(exchange, new Gson().toJson(config), 200);
    }

    private final void onHttpTest(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        System.out.println(uri.toString() + "\n" + uri.getPath());
        System.out.println(exchange.getRequestMethod());

        String res = String.format("<b>Http thread id: %d</b><br />", Thread.currentThread().getId());
        res += UUID.randomUUID().toString();

        jobHandlerLoop.notifyLoop();
        sendResponse(exchange, res, 200);
    }



    /************************************************
     ********** INSTANCES OF FOPCMD LOOPS ***********
     ************************************************/

    synchronized void cleanupFopCmdLoops()
    {
        fopCmdLoops.forEach((key, loop) -> { loop.stop(); });
        fopCmdLoops.clear();
    }

    synchronized String getFopCmdLoopKeys()
    {
        final StringBuilder sb = new StringBuilder();
        Set<String> keys = fopCmdLoops.keySet();
        keys.forEach(e -> sb.append(e + ";"));
        return sb.toString();
    }

    synchronized FopCmdLoop getFopCmdLoop(String key)
    {
        return fopCmdLoops.get(key);
    }

    synchronized void putFopCmdLoop(String key, FopCmdLoop fopCmdLoop)
    {
        fopCmdLoops.put(key, fopCmdLoop);
    }

    /**
     * Lookup and insert are not atomic together. This method is called only from the handler loop.
     */
    private final FopCmdLoop getOrCreateFopCmdLoop(String key) {

        FopCmdLoop fopCmdLoop = getFopCmdLoop(key);
        if (fopCmdLoop == null) {
            // The FOP loop's thread runs this callback after each job and when that loop exits.
            fopCmdLoop = new FopCmdLoop(key, ()-> { fopInProgress.set(false); jobHandlerLoop.notifyLoop(); }, options);
            fopCmdLoop.loopInThread();
            putFopCmdLoop(key, fopCmdLoop);
        }

        return fopCmdLoop;
    }

    /**
     * Parses options, and for --help or --version prints and exits with status 0. Otherwise it
     * binds the first usable preferred port and runs the handler loop on this thread.
     */
    void cli(String[] cliArgs)
    {
        options.init(cliArgs);

        if (options.containsKey(CliOption.help))
        {
            System.out.println("Usage: JalnolixFOPServer [--help] [--version] [--verbose [level]] [--pid [file]] [--port <ranges, e.g. 9090-9099,9200>]");
            System.exit(0);
        }

        if (options.containsKey(CliOption.version))
        {
            System.out.println(String.format("JalnolixFOPServer version %01.1f", version));
            System.exit(0);
        }

        //  start server
        final String regPorts = options.getPortRanges().replaceAll("\\s+", " ").trim().replaceAll("\\s", ",");
        final IntRanges preferredPorts = new IntRanges(regPorts);
        HttpServer server = this.start(Inet4Address.getLoopbackAddress(), preferredPorts);

        // Exit status is 0 after a normal stop, 2 when the loop throws, and 1 when no port could
        // be bound.
        int exitCode = 1;
        if (server != null)
        {
            try {
                jobHandlerLoop.loop(); // blocks here
                exitCode = 0;

            } catch (Throwable t) {
                System.err.println("Internal server error:\n" + t.toString());
                t.printStackTrace();
                exitCode = 2;

            } finally {
                server.stop(0);
            }

        } else {
            System.err.println("Could not start server on port(s): " + options.getPortRanges());
        }

        System.exit(exitCode);
    }
}
