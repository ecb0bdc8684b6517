/*
 * Option names, each given on the command line as --name.
 */
package com.jalnolix.stylevision.fopserver;

enum CliOption {
    help,
    version,
    verbose,
    pid,
    port
}
