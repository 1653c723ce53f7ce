/*
 * A deployed application, with a log of its own apart from standard output.
 */
package com.dorbevel.server;

import java.io.PrintStream;

public class Application {
    private final String name;
    private final PrintStream log;

    public Application(String name, PrintStream log) {
        this.name = name;
        this.log = log;
    }

    public String getName() {
        return name;
    }

    public void log(String message) {
        log.println(message);
    }
}
