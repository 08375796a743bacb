package com.bo.mainbrain.updater.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * <p>Clase para generar el valor SHA1.</p>
 */
public class SHA1 {
    /**
     * <p>Método para generar SHA1 desde un texto.</p>
     *
     * @param text: (String) texto original
     * @return (String) Texto con SHA1
     * @throws NoSuchAlgorithmException
     */
    public static String get(String text) throws NoSuchAlgorithmException {
        // Hex digest of the text's UTF-8 bytes, lowercased like getFile.
        return DigestUtils.shaHex(text).toLowerCase();
    }


    /**
     * <p>Método para generar SHA1 desde un archivo.</p>
     *
     * @param file: (File) archivo original
     * @return (String) Texto con SHA1, o vacío si no se pudo leer el archivo
     */
    public static String getFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return DigestUtils.shaHex(in).toLowerCase();
        } catch (Exception e) {
            // Any failure, including a missing file, gives an empty string, which never equals a
            // listed hash.
            return "";
        }
    }
}
