/*
 * A stand-in for the desktop program's licence server, not that server: it refuses every request,
 * with or without a key, so an install stays at one company. It also answers the program's update
 * check with the running program's own version, so no update is offered.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import lbs.xml.core.MainWindow;

public class Licencias {

    public static void register(HttpServer server, File data) {
        server.createContext("/licencia", Licencias::licencia);
        server.createContext("/actualizaciones/", ex -> answer(ex, 200, MainWindow.version));
    }

    private static void licencia(HttpExchange ex) throws IOException {
        String clave = "";
        for (String p : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (p.startsWith("clave="))
                clave = URLDecoder.decode(p.substring(6), StandardCharsets.UTF_8).trim();
        }
        answer(ex, 403, clave.isEmpty() ? "No hay una licencia registrada para este equipo."
                                        : "La clave de licencia " + clave + " no es valida.");
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
