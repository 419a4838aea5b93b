package standin;

/*
 * Stand-in for the program's own cloud back end, as one local HTTP server on 127.0.0.1: directory
 * (/directory/), data server with its node API and map services (/data/), artifact server
 * (/artifacts/), attachment store (/attachments/), sign-in service (/sso/, and over TLS on
 * port + 100, see SignInStandIn) and ArcGIS portal
 * (/portal/), geocoding service (/geocode/), plus the asset-management (/cityworks/) and telemetry (/telog/) stand-ins. The data
 * comes from the seed files in stubs/seed and is kept in memory.
 *
 * Start: java -cp ... standin.StandInServers   (-Dstandin.port=8095, -Dstandin.seed=stubs/seed)
 */

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public final class StandInServers {

    private StandInServers() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("standin.port", 8095);
        Path seedDir = Path.of(System.getProperty("standin.seed", "stubs/seed"));
        HttpServer server = start(port, seedDir);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Stand-in servers listening on " + base);
        System.out.println("  directory server URL (pk_directory_server_url): " + base + "/directory/");
        System.out.println("  organisation: demo (data server " + base + "/data/)");
        System.out.println("  world geocoder (-Darcgisruntime.worldGeocoder): " + base + "/geocode/arcgis/rest/services/World/GeocodeServer");
    }

    /** Starts the stand-ins on 127.0.0.1:port (0 = any free port) with the seed data in seedDir. */
    public static HttpServer start(int port, Path seedDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Store store = new Store(seedDir, "http://127.0.0.1:" + server.getAddress().getPort());
        Filter log = new Filter() {
            @Override
            public void doFilter(HttpExchange ex, Chain chain) throws IOException {
                // a client asking to close gets told so, as a server answers, so it does not reuse the connection
                if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) ex.getResponseHeaders().set("Connection", "close");
                try {
                    chain.doFilter(ex);
                } finally {
                    System.out.println(ex.getResponseCode() + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
                }
            }

            @Override
            public String description() {
                return "request log";
            }
        };
        SignInStandIn signIn = new SignInStandIn(store);
        HttpServer tls = signIn.overTls(seedDir.resolveSibling("tls").resolve("standin-keystore.p12"), port == 0 ? 0 : port + 100, log);
        server.createContext("/directory/", new DirectoryStandIn(store, "https://127.0.0.1:" + tls.getAddress().getPort())).getFilters().add(log);
        server.createContext("/data/", new DataStandIn(store)).getFilters().add(log);
        server.createContext("/artifacts/", new ArtifactStandIn(store)).getFilters().add(log);
        server.createContext("/attachments/", new AttachmentStandIn(store)).getFilters().add(log);
        server.createContext("/sso/", signIn).getFilters().add(log);
        server.createContext("/portal/", new PortalStandIn(store)).getFilters().add(log);
        server.createContext("/geocode/", new GeocodeStandIn(store)).getFilters().add(log);
        CityworksStandIn.register(server, "/cityworks/", seedDir, store).getFilters().add(log);
        TelogStandIn.register(server, "/telog/", seedDir).getFilters().add(log);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
