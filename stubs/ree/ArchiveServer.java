package ree;

/*
 * Stand-in for the grid operator's price archive server (RemoteFetch.URL_REE_2, archive 80, the
 * hourly PVPC breakdown), which can't be reached here. It is not part of the app.
 *
 * It listens on 127.0.0.1 and answers GET /archives/80/download?...&start_date=DAY... for the day
 * that start_date names (yyyy-MM-dd or yyyyMMdd, with or without a time part after a 'T'). The
 * answer is the archive's XML built from <dataFolder>/yyyyMMdd.txt: 24 lines (23 or 25 on a day
 * that changes the clock), one per hour, each with three prices in EUR/kWh separated by whitespace
 * or ';' (general, nocturna, coche electrico), which become the series IST10, IST11 and IST12. A
 * day without a file answers 404, as does any other path.
 *
 * Run: java -cp <classes> ree.ArchiveServer <port, 0 for a free one> <dataFolder>
 * It prints "listening on 127.0.0.1:PORT" once bound.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class ArchiveServer {

    /** The path of URL_REE_2; its query carries the day. */
    public static final String PATH = "/archives/80/download";
    private static final String[] SERIES = {"IST10", "IST11", "IST12"};

    private final HttpServer server;
    private final File dataFolder;

    private ArchiveServer(HttpServer server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    /** Starts serving dataFolder on 127.0.0.1:port (0 picks a free port). */
    public static ArchiveServer start(int port, File dataFolder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ArchiveServer archive = new ArchiveServer(http, dataFolder);
        http.createContext("/", archive::handle);
        http.start();
        return archive;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java ree.ArchiveServer <port> <dataFolder>");
            System.exit(2);
        }
        ArchiveServer archive = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on 127.0.0.1:" + archive.port());
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, "text/plain", "unknown path\n");
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "GET only\n");
            } else {
                String day = day(exchange.getRequestURI().getRawQuery());
                File file = day == null ? null : new File(dataFolder, day + ".txt");
                if (day == null) {
                    reply(exchange, 400, "text/plain", "start_date missing or not a date\n");
                } else if (!file.isFile()) {
                    reply(exchange, 404, "text/plain", "no prices for " + day + "\n");
                } else {
                    reply(exchange, 200, "application/xml; charset=UTF-8", xml(read(file)));
                }
            }
        } catch (IOException | RuntimeException e) {
            reply(exchange, 500, "text/plain", e + "\n");
        } finally {
            exchange.close();
        }
    }

    /** The yyyyMMdd that start_date names, or null. */
    static String day(String rawQuery) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("start_date=")) {
                String value = URLDecoder.decode(pair.substring("start_date=".length()), StandardCharsets.UTF_8);
                String date = value.split("[T ]", 2)[0].replace("-", "");
                return date.matches("\\d{8}") ? date : null;
            }
        }
        return null;
    }

    /** The hours of a day file (23 to 25, as days that change the clock have), each as {general, nocturna, coche}. */
    static List<String[]> read(File file) throws IOException {
        List<String[]> hours = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            String[] prices = line.trim().split("[\\s;]+");
            if (prices.length != 3) throw new IOException(file + ": not three prices: " + line);
            for (String price : prices) Double.parseDouble(price);
            hours.add(prices);
        }
        if (hours.size() < 23 || hours.size() > 25) throw new IOException(file + ": " + hours.size() + " hours, not 23 to 25");
        return hours;
    }

    static String xml(List<String[]> hours) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PVPCDesgloseHorario>\n");
        for (int s = 0; s < SERIES.length; s++) {
            out.append("  <SeriesTemporales>\n    <IdentificacionSeriesTemporales v=\"")
                    .append(SERIES[s]).append("\"/>\n    <Periodo>\n");
            for (int h = 0; h < hours.size(); h++) {
                out.append("      <Intervalo><Pos v=\"").append(h + 1).append("\"/><Ctd v=\"")
                        .append(hours.get(h)[s]).append("\"/></Intervalo>\n");
            }
            out.append("    </Periodo>\n  </SeriesTemporales>\n");
        }
        return out.append("</PVPCDesgloseHorario>\n").toString();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
