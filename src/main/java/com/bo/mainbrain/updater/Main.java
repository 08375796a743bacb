package com.bo.mainbrain.updater;

import com.bo.mainbrain.updater.gui.MainFormUpdater;
import com.bo.mainbrain.updater.util.OnlyExecutionStarted;

import javafx.application.Application;

/**
 * <p>
 * Clase main para comenzar el programa
 * </p>
 */
public class Main {

    /**
     * <p>
     * Metodo main para ejecutar primer metodo
     * </p>
     *
     * @param args: (String[]) valores pasados por linea de comandos
     */
    public static void main(String[] args) {
        // Starts the single-instance guard before the UI, so any copy already running is told to
        // stop first.
        new OnlyExecutionStarted().start();
        Application.launch(MainFormUpdater.class, args);
    }
}
