// Stand-in for the usage-log collector server (not had): accepts the log files Uploader posts and
// keeps them in a folder. Listens on 127.0.0.1 only.
// Start: java -cp target/classes com.obvovan.bflog.server.LogCollectorStub [port] [folder]
package com.obvovan.bflog.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LogCollectorStub {

    private final HttpServer server;

    /**
     * Serves POST /bflog on 127.0.0.1:port (0 picks a free port) and stores each body in folder,
     * named by its X-Log-File header.
     */
    public LogCollectorStub(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bflog", exchange -> {
            int code = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                String name = new File(String.valueOf(exchange.getRequestHeaders().getFirst("X-Log-File"))).getName();
                folder.mkdirs();
                try (InputStream in = exchange.getRequestBody()) {
                    Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        File folder = new File(args.length > 1 ? args[1] : "target/bflog-received");
        new LogCollectorStub(port, folder);
        System.out.println("log collector stand-in on http://127.0.0.1:" + port + "/bflog, files in " + folder);
    }
}
