// Stand-in del lanzador del ERP, MainBrainERP.jar (otro programa, que no se reconstruye aquí).
// Solo muestra que fue iniciado: escribe launched.txt en su directorio de trabajo e imprime una línea.
// stubs/build-launcher.sh lo empaqueta como MainBrainERP.jar.

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Launcher {
    public static void main(String[] args) throws Exception {
        Path marker = Paths.get("launched.txt").toAbsolutePath();
        Files.writeString(marker, "MainBrainERP iniciado\n");
        System.out.println("MainBrainERP (stand-in) iniciado: " + marker);
    }
}
