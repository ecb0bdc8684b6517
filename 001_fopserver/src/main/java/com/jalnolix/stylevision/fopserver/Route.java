/*
 * Request paths, each matched as the text after the slash.
 */
package com.jalnolix.stylevision.fopserver;

enum Route {
    stop,
    addjob,
    jobstatus,
    removejob,
    fopserverinfo,
    pidfile,
    pid,
    test
}
