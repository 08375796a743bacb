// Stand-in del servidor de actualizaciones del updater (el real no se puede tener aquí).
// Sirve por HTTP en 127.0.0.1 los archivos de una carpeta y responde list.sha1 con una línea
// "sha1<TAB>nombre<TAB>tamaño" por archivo, calculada de los archivos en cada solicitud.
// Uso: java stubs/UpdateServer.java CARPETA PUERTO

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            System.out.println(exchange.getRequestMethod() + " /" + name);
            Path file = dir.resolve(name);
            byte[] body = name.equals("list.sha1") ? list(dir) : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Sirviendo " + dir.toAbsolutePath() + " en http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static byte[] list(Path dir) throws IOException {
        StringBuilder list = new StringBuilder();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, Files::isRegularFile)) {
            for (Path file : files) {
                byte[] data = Files.readAllBytes(file);
                list.append(sha1(data)).append('\t').append(file.getFileName()).append('\t').append(data.length).append('\n');
            }
        }
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
