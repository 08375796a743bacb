/*
 * Runs a system command in a given working directory through Runtime.exec, which splits the
 * command string on whitespace. With waitAnswer set, two threads drain standard output and error
 * into one buffer, and the caller polls until both finish, waits for the process and returns the
 * text. Otherwise the process is only started. Both modes return null if an exception occurs, and
 * the no-wait mode always returns null.
 */
package com.bo.mainbrain.updater.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <p>Clase para ejecutar comandos del sistema.</p>
 */
public class CommandExecution {
    private final boolean waitAnswer;
    private final String[] env;
    private final String command;
    private final File directory;
    /**
     * Set by the reader threads when their stream ends, and volatile so the polling loop in
     * execute sees the change.
     */
    private volatile boolean errorDone = false;
    private volatile boolean outputDone = false;

    /**
     * Constructor.
     *
     * @param directory: directorio de trabajo
     * @param command:   comando a ejecutar
     * @param env:       ambiente
     * @param waitAnswer: esperar la respuesta
     */
    public CommandExecution(File directory, String command, String[] env, boolean waitAnswer) {
        this.directory = directory;
        this.command = command;
        this.env = env;
        this.waitAnswer = waitAnswer;
    }

    /**
     * <p>Método para ejecutar el comando del sistema.</p>
     *
     * @return (String) valor de la consulta ejecutada
     */
    public String execute() {
        try {
            System.err.println(String.format("Ejecución de '%s' en el directorio '%s'", command, directory.getAbsolutePath()));
            if (waitAnswer) {
                StringBuffer output = new StringBuffer();
                // A null env makes the child inherit this process's environment.
                Process p = Runtime.getRuntime().exec(command, env, directory);
                // Both streams are read at the same time so the child cannot stall on a full
                // output or error pipe.
                Thread threadOutput = new Thread() {
                    public void run() {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        String line;
                        try (reader) {
                            while ((line = reader.readLine()) != null) {
                                // StringBuffer is synchronized, so both readers can append to it,
                                // and output and error lines interleave in the order they arrive.
                                output.append(line + "\n");
                            }
                        } catch (IOException e) {
                        }
                        outputDone = true;
                    }
                };
                threadOutput.setName("ExecuteCommand Thread Output");
                Thread threadError = new Thread() {
                    public void run() {
                        BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                        String line;
                        try (error) {
                            while ((line = error.readLine()) != null) {
                                output.append(line + "\n");
                            }
                        } catch (IOException e) {
                        }
                        errorDone = true;
                    }
                };
                threadError.setName("ExecuteCommand Thread Error");
                threadOutput.start();
                threadError.start();
                // Wait until both streams have been read completely
                while (!errorDone || !outputDone) {
                    // Polls every 100 ms, so the result can arrive up to that long after the
                    // streams close.
                    Thread.sleep(100);
                }
                String ret = output.toString();
                System.err.println(String.format("Resultado: %s", ret));
                // The streams are already at their end, so this only waits for the process to
                // exit.
                p.waitFor();
                return ret;
            } else {
                Runtime.getRuntime().exec(command, env, directory);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return null;
    }
}
