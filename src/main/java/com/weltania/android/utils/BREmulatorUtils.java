/*
 * Runs shell commands and captures their text output for the emulator checks. readCpuInfo runs cat
 * on /proc/cpuinfo directly. execCommand pipes a list of commands into a sh or su shell.
 * properties runs getprop for one name. All three join output lines with no separator and return
 * an empty string on an IOException, so callers treat a failure as no data.
 */
package com.weltania.android.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class BREmulatorUtils {
    public BREmulatorUtils() {
    }

    public static String readCpuInfo() {
        String result = "";

        try {
            String[] args = new String[]{"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder pBuilder = new ProcessBuilder(args);
            Process process = pBuilder.start();
            StringBuffer sb = new StringBuffer();

            String readLine;
            BufferedReader responseReader;
            // Lines are appended with no newline between them, so the result is one run of text
            // and only matches that fall inside a single line are reliable.
            for(responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8")); (readLine = responseReader.readLine()) != null; sb.append(readLine)) {
            }

            responseReader.close();
            // Lowercased here, so callers can search for lowercase words.
            result = sb.toString().toLowerCase();
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Each non-null entry of commands is sent as one shell line, isRoot picks su over sh, and
     * isNeedResultMsg decides whether stdout is collected. Returns the joined stdout. It returns
     * an empty string when output is not wanted, when commands is null or empty, or when the shell
     * throws before output is read.
     */
    public static String execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
        if (commands != null && commands.length != 0) {
            Process process = null;
            BufferedReader successResult = null;
            BufferedReader errorResult = null;
            StringBuilder successMsg = null;
            StringBuilder errorMsg = null;
            DataOutputStream os = null;

            try {
                // The commands run inside one interactive shell, so they share its working
                // directory and environment.
                process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
                os = new DataOutputStream(process.getOutputStream());
                // Output that nobody reads is discarded, so a full pipe cannot block the shell.
                if (!isNeedResultMsg) {
                    os.writeBytes("exec >/dev/null 2>&1\n");
                }
                for(int i = 0; i < commands.length; ++i) {
                    String command = commands[i];
                    if (command != null) {
                        os.write(command.getBytes());
                        os.writeBytes("\n");
                        os.flush();
                    }
                }

                // exit makes the shell end after the last command, so the reads below reach end of
                // stream and waitFor returns.
                os.writeBytes("exit\n");
                os.flush();
                // Both output streams are read before waitFor, so a long output cannot leave the
                // shell blocked on a full stdout pipe. stdout is read before stderr.
                if (isNeedResultMsg) {
                    successMsg = new StringBuilder();
                    errorMsg = new StringBuilder();
                    successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String s;
                    while((s = successResult.readLine()) != null) {
                        successMsg.append(s);
                    }

                    errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while((s = errorResult.readLine()) != null) {
                        errorMsg.append(s);
                    }
                }
                process.waitFor();
            } catch (Exception e) {
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }

                    if (successResult != null) {
                        successResult.close();
                    }

                    if (errorResult != null) {
                        errorResult.close();
                    }
                } catch (IOException e) {
                }

                // destroy runs on every path, including after an exception, so no shell process
                // outlives the call.
                if (process != null) {
                    process.destroy();
                }

            }

            // stderr is collected but never returned; only stdout reaches the caller.
            return successMsg == null ? "" : successMsg.toString();
        } else {
            return "";
        }
    }

    /**
     * Reads a system property through the getprop command.
     *
     * @param propName property name
     */
    public static String properties(String propName) {
        String line;
        BufferedReader input;
        try {
            // exec splits this string on spaces, so the name must be a single token; an unknown
            // property gives an empty string.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()), 1024);
            StringBuffer sb = new StringBuffer();
            while ((line = input.readLine()) != null) {
                sb.append(line);
            }
            input.close();
            p.destroy();
            return sb.toString();

        } catch (IOException ex) {
            return "";
        }
    }

}
