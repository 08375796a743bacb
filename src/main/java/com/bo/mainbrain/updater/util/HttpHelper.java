package com.bo.mainbrain.updater.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * <p>Clase para realizar solicitudes HTTP.</p>
 */
public class HttpHelper {

    /**
     * <p>Método para obtener el contenido de una URL como texto.</p>
     *
     * @param url: (String) dirección a solicitar
     * @return (String) contenido de la respuesta
     * @throws IOException si la respuesta no es 2xx o falla la conexión
     */
    public static String getHTMLfromURL(String url) throws IOException {
        try (InputStream in = open(url)) {
            // Always decodes as UTF-8, whatever charset the response declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * <p>Método para descargar una URL y escribirla en un archivo.</p>
     *
     * @param url:       (String) dirección a descargar
     * @param path:      (String) ruta del archivo destino
     * @param size:      (long) tamaño esperado en bytes, o negativo si no se conoce
     * @param overwrite: (boolean) reemplazar el archivo si ya existe
     * @param notify:    (boolean) informar al monitor los bytes leídos
     * @param monitor:   (HttpHelperMonitor) monitor de la descarga
     * @throws IOException si la respuesta no es 2xx, falla la conexión o el tamaño no es el esperado
     */
    public static void downloadURL(String url, String path, long size, boolean overwrite, boolean notify, HttpHelperMonitor monitor) throws IOException {
        // With overwrite false, CREATE_NEW makes an existing file fail here. The request has
        // already been sent by then, because open(url) runs first.
        StandardOpenOption create = overwrite ? StandardOpenOption.CREATE : StandardOpenOption.CREATE_NEW;
        long readed = 0;
        try (InputStream in = open(url);
             OutputStream out = Files.newOutputStream(Paths.get(path), create, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                readed += n;
                if (notify) {
                    // Reports the running total, not the chunk size. The monitor must be non-null
                    // whenever notify is true.
                    monitor.onDataReaded(readed);
                }
            }
        }
        // Runs after both streams are closed, so on a mismatch the written file stays on disk. A
        // negative size skips the check; zero demands an empty body.
        if (size >= 0 && readed != size) {
            throw new IOException(String.format("Se descargaron %d bytes de %d esperados desde %s", readed, size, url));
        }
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        // Only 2xx counts as success; any other status becomes an IOException carrying the code.
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException(String.format("Respuesta HTTP %d desde %s", code, url));
        }
        return connection.getInputStream();
    }
}
