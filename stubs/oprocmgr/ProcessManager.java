/*
 * Stand-in for the Apache process manager (oprocmgr), which can't be had here: a small HTTP
 * server on loopback, at the port given as its argument, that answers GET /oprocmgr-service with
 * OK and prints the query of each command it receives (cmd=Stop&..., cmd=Kill&...) as one line.
 * It starts and kills nothing.
 *   java -cp target/classes oprocmgr.ProcessManager <port>
 */
package oprocmgr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class ProcessManager {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/oprocmgr-service", exchange -> {
            System.out.println(exchange.getRequestURI().getRawQuery());
            byte[] body = "OK\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }
}
