/*
 * One submitted job with its status and result text. Access is synchronized because HTTP threads,
 * the handler and a FOP loop all use it.
 */
package com.jalnolix.stylevision.fopserver;

final class ServerJob 
{
    enum Status {
        New,
        Executing,
        Ok,
        Error,
        Removed
    }

    private final FoJob foJob;
    private Status status = Status.New;
    private String res = null;

    synchronized FoJob getFo() { return foJob;  }
    synchronized Status getStatus() { return status; }
    synchronized void setStatus(Status status) { this.status = status; }
    synchronized String getRes() { return res; }
    synchronized void setRes(String res) { this.res = res; }

    ServerJob(FoJob foJob) { this.foJob = foJob; }
}
