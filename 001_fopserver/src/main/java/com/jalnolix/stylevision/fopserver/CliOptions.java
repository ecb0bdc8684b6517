/*
 * Holds parsed command-line options keyed by option name, starting from defaults for the pid file
 * path and the port ranges that later arguments overwrite.
 */
package com.jalnolix.stylevision.fopserver;

import java.io.File;
import java.util.EnumMap;

class CliOptions extends EnumMap<CliOption, String> {

    CliOptions() {
        super(CliOption.class);
        put(CliOption.pid, new File(System.getProperty("java.io.tmpdir"), "JalnolixFopServer.pid").getPath());
        put(CliOption.port, "9090-9099");
    }

    /**
     * Each argument must start with "--". The next argument becomes its value unless it starts
     * with "-", so "--verbose --pid x" stores verbose as null and pid as x. A bare "--pid" stores
     * null over the default. An unknown name makes valueOf throw IllegalArgumentException.
     */
    void init(String[] args) {
        //  scan args
        for (int i = 0; i < args.length; i++) {

            String item = args[i];
            if (!item.startsWith("--"))
                throw new IllegalArgumentException("Invalid option: " + item);

            String name = item.substring(2);

            String value = null;
            if (i + 1 < args.length) {
                String next = args[i + 1];
                if (!next.startsWith("-")) {
                    value = next;
                    ++i;
                }
            }
            put(CliOption.valueOf(name), value);
        }
    }

    public final String getPidLocation() { return get(CliOption.pid); }
    public final String getPortRanges() { return get(CliOption.port); }
    /**
     * No option gives 0, a bare --verbose gives 1, and "--verbose 3" gives 3.
     */
    public final int getVerbose() {
        if (containsKey(CliOption.verbose)) {
            String v = get(CliOption.verbose);
            return v != null ? Integer.parseInt(v) : 1;
        }
        return 0;
    }
}
