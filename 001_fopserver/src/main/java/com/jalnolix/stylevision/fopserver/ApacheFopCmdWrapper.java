/*
 * Runs one Apache FOP conversion in this process from command-line style arguments, and always
 * renders to PDF. startFOP parses the arguments with FOP's own CommandLineOptions and gets the
 * user agent through a small subclass. It then opens the output file and passes the stream to the
 * input handler for rendering. On any failure it logs the throwable, deletes the output file and
 * rethrows the throwable to the caller.
 */
package com.jalnolix.stylevision.fopserver;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.cli.CommandLineOptions;

public final class ApacheFopCmdWrapper {

    /**
     * The subclass is there only to reach CommandLineOptions' protected getFOUserAgent.
     */
    private final class CliOptionsWrap extends CommandLineOptions {
        CliOptionsWrap() {}
        FOUserAgent getFoUserAgent() { return getFOUserAgent(); }
    }

    private ApacheFopCmdWrapper() {}

    public static ApacheFopCmdWrapper newInstance() {
        return new ApacheFopCmdWrapper();
    }

    public void startFOP(String[] args) throws FOPException, IOException {

        CliOptionsWrap cliOptions = null;
        BufferedOutputStream pdfOut = null;

        try {
            cliOptions = new CliOptionsWrap();
            // Parse the FOP command line arguments
            if (!cliOptions.parse(args)) {
            }

            FOUserAgent userAgent = cliOptions.getFoUserAgent();
            // Select the renderer
            String outputFormat = "application/pdf";

            try {
                if (cliOptions.getOutputFile() != null) {
                    pdfOut = new BufferedOutputStream(new FileOutputStream(cliOptions.getOutputFile()));
                    userAgent.setOutputFile(cliOptions.getOutputFile());
                }
                cliOptions.getInputHandler().renderTo(userAgent, outputFormat, pdfOut);
            } finally {
                IOUtils.closeQuietly(pdfOut);
            }
        } catch (Throwable ex) {
            if (cliOptions != null) {
                cliOptions.getLogger().error("Exception", ex);
                // Deleting the output means a failed run leaves no partly written PDF behind.
                if (cliOptions.getOutputFile() != null)
                    cliOptions.getOutputFile().delete();
            }
            throw ex;
        }
    }
}
