/*
 * Runs jobs for one FOP location on its own loop. The server hands over a job with setJob, and
 * loopDo renders it. loopDo stores the captured output or a stack trace and a status on the job.
 * It then clears the job and calls the callback so the server can dispatch the next one.
 */
package com.jalnolix.stylevision.fopserver;

import java.net.URL;
import java.nio.file.Paths;

class FopCmdLoop extends ServerLoop
{
    private DynamicFopCmdInvoker dynamicFopInvoker = null;
    private String fopBase = null;
    private ServerJob currJob = null;

    private final FnAfterFopRender fnAfterFopRender;
    private final CliOptions cliOptions;

    FopCmdLoop(String fopBase, FnAfterFopRender fnAfterFopRender, CliOptions cliOptions)
    {
        this.fopBase = fopBase;
        this.fnAfterFopRender = fnAfterFopRender;
        this.cliOptions = cliOptions;
    }

    final synchronized ServerJob getJob() { return currJob; }
    final synchronized void setJob(ServerJob currJob)
    {
        this.currJob = currJob;
    }

    /**
     * True while no job is assigned.
     */
    protected final boolean wouldWait() { return getJob() == null; }
    protected final void onExit() { fnAfterFopRender.invoke(); }

    protected final void loopDo()
    {
        final ServerJob j = getJob();
        try {
            if (dynamicFopInvoker == null) {
                try {
                    // The invoker is built once and reused. If building fails it stays null, so
                    // the next job tries again. fopBase must be a URL string, such as a file: URL,
                    // which is turned into an absolute path. A null fopBase passes null on, which
                    // works only when FOP is already on the class path.
                    dynamicFopInvoker = DynamicFopCmdInvoker.newInstance(fopBase != null ? Paths.get(new URL(fopBase).toURI()).toAbsolutePath() : null);

                } catch (Throwable t) {
                    throw new Exception(String.format("Unable to start FOP using location '%s'", fopBase), t);
                }
            }

            //  ****** Start FOP here using dynamicFopInvoker ****** //
            j.setRes(dynamicFopInvoker.render(j.getFo().getApacheFopArgs(), cliOptions.getVerbose()));

            j.setStatus(ServerJob.Status.Ok);

        } catch (Throwable ex) {
            final String msg = Utils.buildStackTrace(ex);
            if(cliOptions.getVerbose() > 0)
                System.err.println(msg);
            j.setRes(msg);
            j.setStatus(ServerJob.Status.Error);

        } finally {
            // Clearing the job before the callback lets the server hand over the next one without
            // this loop running the old job again.
            this.setJob(null);
            fnAfterFopRender.invoke();
        }
    }

    @FunctionalInterface
    public interface FnAfterFopRender {
        void invoke();
    }
}
