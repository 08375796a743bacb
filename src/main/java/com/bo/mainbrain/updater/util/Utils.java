package com.bo.mainbrain.updater.util;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

/**
 * <p>Clase de marcos de ventanas.</p>
 */
public class Utils {

    /**
     * <p>Ejecuta la accion en el hilo gráfico y espera a que termine.</p>
     */
    public static void fx(Action action) {
        // Already on the FX thread, so the action runs directly; waiting on the latch here would
        // deadlock.
        if (Platform.isFxApplicationThread()) {
            action.perform();
        } else {
            CountDownLatch cdl = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    action.perform();
                } finally {
                    // In finally so the waiting caller is released even if the action throws. An
                    // interrupt on await returns without waiting.
                    cdl.countDown();
                }
            });
            try {
                cdl.await();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public interface Action {
        /**
         * <p>Método para ejecutar accion encapsulada hilo gráfico.</p>
         */
        void perform();
    }
}
