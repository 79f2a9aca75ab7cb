/*
 * Stand-ins for the outside services that the project calls (the stamping provider, the tax
 * authority's bulk-download services and portal, the operation server, the licence server).
 * They are not those services: small replacements on 127.0.0.1 for tries and tests, all on one
 * HTTP server, keeping what they store in one data folder. Started by the README's command:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StandIns [-Dexec.args="port dataFolder"]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class StandIns {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = start(port, data);
        System.out.println("Stand-ins on http://127.0.0.1:" + server.getAddress().getPort() + "/, data in " + data.getAbsolutePath());
    }

    private static HttpServer local;
    private static File localData;

    /**
     * For tests: the stand-ins once per JVM, on a free port with a fresh data folder, and the
     * settings pointed at them. Returns the data folder.
     */
    public static synchronized File local() throws IOException {
        if (local == null) {
            localData = Files.createTempDirectory("standins").toFile();
            local = start(0, localData);
            String base = "http://127.0.0.1:" + local.getAddress().getPort();
            // Each stand-in sets the settings that point at it here.
            System.setProperty("licencia.url", base + "/licencia");
            System.setProperty("actualizaciones.url", base + "/actualizaciones/xmlversion3.txt");
            System.setProperty("timbrado.wsdl", base + "/timbrado?wsdl");
            System.setProperty("sat.autenticacion.url", base + "/sat/autenticacion");
            System.setProperty("sat.solicitud.url", base + "/sat/solicitud");
            System.setProperty("sat.verificacion.url", base + "/sat/verificacion");
            System.setProperty("sat.descarga.url", base + "/sat/descarga");
            System.setProperty("portal.url", base + "/portal/");
        }
        return localData;
    }

    /**
     * Starts every stand-in on one server bound to 127.0.0.1; port 0 takes a free one.
     */
    public static HttpServer start(int port, File data) throws IOException {
        data.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Each stand-in adds its contexts here.
        Licencias.register(server, data);
        Timbrado.register(server, data);
        DescargaMasiva.register(server, data);
        Portal.register(server, data);
        Operacion.register(server, data);
        server.start();
        return server;
    }
}
