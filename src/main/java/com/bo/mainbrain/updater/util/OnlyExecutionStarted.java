/*
 * Keeps only the newest running copy: on start it tells any earlier instance on this machine to
 * exit, then listens so that a later copy can stop this one. run first sends a stop line to three
 * fixed ports, pauses briefly, and then starts one listener thread per port. Each listener accepts
 * connections one at a time and ends the whole JVM when a connection's first line reads stop, so a
 * request on any single bound port is enough.
 */
package com.bo.mainbrain.updater.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

/**
 * <p>Clase para controlar que no se ejecute mas de una vez el progrma.</p>
 */
public class OnlyExecutionStarted extends Thread {
    /**
     * The same three ports are the targets in ordenarCierre and the bind ports in the listeners,
     * so changing one changes both sides.
     */
    private static final int PORT1 = 7555;
    private static final int PORT2 = 8555;
    private static final int PORT3 = 9555;

    /**
     * Método para cerrar aplicacion al encontrar otra instancia.
     */
    private static void ordenarCierre() throws Exception {
        // Uses the host's own address from getLocalHost rather than loopback, which matches the
        // address the listeners bind to. If a port refuses the connection, the exception stops the
        // sequence, so later ports are contacted only when every earlier one accepted.
        Socket socket = new Socket(InetAddress.getLocalHost(), PORT1);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.write("stop\n");
        // write does not trigger auto-flush, which PrintWriter applies only to println and similar
        // calls, so the line is pushed out here before the socket closes.
        out.flush();
        out.close();
        socket.close();
        socket = new Socket(InetAddress.getLocalHost(), PORT2);
        out = new PrintWriter(socket.getOutputStream(), true);
        out.write("stop\n");
        out.flush();
        out.close();
        socket.close();
        socket = new Socket(InetAddress.getLocalHost(), PORT3);
        out = new PrintWriter(socket.getOutputStream(), true);
        out.write("stop\n");
        out.flush();
        out.close();
        socket.close();
    }

    @Override
    public void run() {
        try {
            ordenarCierre();
            // Gives the old instance a moment to exit and free its ports before this one tries to
            // bind them; with no earlier instance the first connect fails and the pause is
            // skipped.
            Thread.sleep(100);
        } catch (Exception e) {
        }
        Thread thread1 = new Thread() {
            public void run() {
                ServerSocket serverSocket;
                try {
                    // Uses a backlog of 2 on the host address; if the port is already taken, the
                    // listener prints the error and ends while the other two keep running.
                    serverSocket = ServerSocketFactory.getDefault().createServerSocket(PORT1, 2, InetAddress.getLocalHost());
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    return;
                }
                while (true) {
                    Socket socket;
                    try {
                        socket = serverSocket.accept();
                    } catch (Exception e) {
                        // A failing accept ends this listener thread with an unchecked exception
                        // and leaves the other listeners running.
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String line = in.readLine();
                        // The line is trimmed and lower-cased, so " STOP " counts. Any other first
                        // line, or none, just closes the connection, and the loop waits for the
                        // next one.
                        if (line != null && "stop".equals(line.trim().toLowerCase())) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                            try {
                                serverSocket.close();
                            } catch (Exception e) {
                            }
                            // Ends every thread of the process, including the updater window and
                            // the other listeners.
                            System.exit(0);
                            return;
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        Thread thread2 = new Thread() {
            public void run() {
                ServerSocket serverSocket;
                try {
                    serverSocket = ServerSocketFactory.getDefault().createServerSocket(PORT2, 2, InetAddress.getLocalHost());
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    return;
                }
                while (true) {
                    Socket socket;
                    try {
                        socket = serverSocket.accept();
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String line = in.readLine();
                        if (line != null && "stop".equals(line.trim().toLowerCase())) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                            try {
                                serverSocket.close();
                            } catch (Exception e) {
                            }
                            System.exit(0);
                            return;
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        Thread thread3 = new Thread() {
            public void run() {
                ServerSocket serverSocket;
                try {
                    serverSocket = ServerSocketFactory.getDefault().createServerSocket(PORT3, 2, InetAddress.getLocalHost());
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    return;
                }
                while (true) {
                    Socket socket;
                    try {
                        socket = serverSocket.accept();
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String line = in.readLine();
                        if (line != null && "stop".equals(line.trim().toLowerCase())) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                            try {
                                serverSocket.close();
                            } catch (Exception e) {
                            }
                            System.exit(0);
                            return;
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        // These threads are not marked daemon, so they keep the JVM alive until one of the
        // System.exit calls here or in the updater ends it.
        thread1.start();
        thread2.start();
        thread3.start();
    }
}
