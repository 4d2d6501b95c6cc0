package vn.fentavio.okara.lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the sox binary (with MP3 support) and reports its output lines and exit value to the
 * ShellCallback.
 */
public class SoxController {
    private static final int RATE = 44100;
    private final String soxBin;
    private final ShellCallback callback;

    /** Throws FileNotFoundException when no sox binary is on the PATH. */
    public SoxController(Context context, ShellCallback callback) throws IOException {
        this.callback = callback;
        String found = null;
        for (String dir : String.valueOf(System.getenv("PATH")).split(File.pathSeparator)) {
            if (found == null && new File(dir, "sox").canExecute()) {
                found = new File(dir, "sox").getAbsolutePath();
            }
        }
        if (found == null) {
            throw new FileNotFoundException("sox not found");
        }
        soxBin = found;
    }

    /**
     * Mixes the inputs into outFile ("sox -m"), each first brought to one rate and two channels, as
     * sox mixes only inputs of the same rate. Returns outFile, or null when sox fails.
     */
    public String combineMix(List<String> inputs, String outFile) {
        List<String> cmd = new ArrayList<>();
        cmd.add(soxBin);
        cmd.add("-m");
        for (String input : inputs) {
            cmd.add("|" + soxBin + " '" + input.replace("'", "'\\''") + "' -p rate " + RATE + " channels 2");
        }
        cmd.add(outFile);
        try {
            return execSox(cmd) == 0 && new File(outFile).length() > 0 ? outFile : null;
        } catch (Exception e) {
            callback.shellOut(e.toString());
            return null;
        }
    }

    private int execSox(List<String> cmd) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            callback.shellOut(line);
        }
        int exitValue = process.waitFor();
        callback.processComplete(exitValue);
        return exitValue;
    }
}
