package com.bo.mainbrain.updater.util;

/**
 * <p>Clase para monitorear la descarga de datos HTTP.</p>
 */
public abstract class HttpHelperMonitor {
    /**
     * <p>Método para recibir los datos monitoreados.</p>
     *
     * @param readed (long): cantidad de datos leídos
     */
    public abstract void onDataReaded(long readed);
}
