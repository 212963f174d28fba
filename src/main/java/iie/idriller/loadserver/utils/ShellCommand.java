/*
 * Runs a command line through the shell, discards its merged stdout and stderr, and reports
 * success by the exit status.
 */
package iie.idriller.loadserver.utils;

import java.io.IOException;
import java.io.InputStream;

public class ShellCommand {

    /**
     * Runs the command through /bin/sh, so globs expand. True when it exits with 0.
     */
    public static boolean executShell(String command) throws IOException {
        Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[1024];
            // Draining the output before waitFor stops a command that writes a lot from blocking
            // on a full pipe, which would stall waitFor for ever.
            while (in.read(buffer) != -1) {
            }
        }
        try {
            return process.waitFor() == 0;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers still see the interruption behind the
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
