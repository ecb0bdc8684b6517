/*
 * Entry point: builds the server and hands it all arguments.
 */
package com.jalnolix.stylevision.fopserver;

public final class Main
{
    public static void main(String[] args)
    {
        final FopServer fopServer = new FopServer();
        fopServer.cli(args);
    }
}
