// Stand-in for the maker's servers a device change calls (not had): the supply-page check
// (SupplyCheckerTask), the companion-service registration info (BasService through Retrofit in
// BasUtil) and the registration pages that info names. HTTP on 127.0.0.1 only.
// Start: mvn -B -q compile && java -cp target/classes standin.services.DeviceServicesStandin [port=18092]
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DeviceServicesStandin {

    /** The supply check's path; the app adds ?model=..&country=..&gengo=..&site=.. */
    public static final String SUPPLY_PATH = "/Genuine/Redirect/urlcheck.aspx";

    private final HttpServer server;

    /**
     * Serves on 127.0.0.1:port (0 picks a free port): the supply check answers "exist" for every
     * model (SupplyUtil reads the words exist/none); GET /apis/v1/countries/{country}/urls answers
     * the registration info JSON that ServiceRegistrationInfo reads, with the four registration
     * URLs (BasUtil.RegistrationUrlType) pointing at /pages/ here; /pages/* answers a plain page.
     */
    public DeviceServicesStandin(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SUPPLY_PATH, exchange -> answer(exchange, 200, "text/plain", "exist"));
        server.createContext("/apis/v1/countries/", exchange -> {
            final String pages = baseUrl() + "/pages/";
            final StringBuilder urls = new StringBuilder();
            for (String name : new String[]{"login_url", "teaser_page_url", "initial_setup_page_url", "management_page_url"}) {
                urls.append(urls.length() == 0 ? "" : ",")
                        .append("{\"name\":\"").append(name).append("\",\"url\":\"").append(pages).append(name).append("\"}");
            }
            answer(exchange, 200, "application/json", "{\"service_registration_urls\":[" + urls
                    + "],\"display_message_texts\":[],\"service_image_urls\":[]}");
        });
        server.createContext("/pages/", exchange -> answer(exchange, 200, "text/html",
                "<html><body><p>Service registration</p></body></html>"));
        server.start();
    }

    private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's settings mfc.supply.url and mfc.bas.url at this server. */
    public DeviceServicesStandin applyClientSettings() {
        System.setProperty("mfc.supply.url", baseUrl() + SUPPLY_PATH);
        System.setProperty("mfc.bas.url", baseUrl());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 18092;
        for (String arg : args) {
            if (arg.startsWith("port=")) {
                port = Integer.parseInt(arg.substring(5));
            }
        }
        final DeviceServicesStandin standin = new DeviceServicesStandin(port);
        System.out.println("device services stand-in on " + standin.baseUrl() + "; start the app with -Dmfc.supply.url="
                + standin.baseUrl() + SUPPLY_PATH + " -Dmfc.bas.url=" + standin.baseUrl());
    }
}
