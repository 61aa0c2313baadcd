/*
 * Stand-in for the package site that the installer talks to (SITE in FenromexKurucu), which can't
 * be reached from here. Plain JDK; serves only what the installer calls, computed at each request
 * from a folder of .jar files and the arguments:
 *   GET /indir/paket/<pack>/kurulum          the install plan
 *   GET /fabric/<minecraft>/<loader>/profile  the Fabric version profile (the plan's profileUrl)
 *   GET /mod/<file>                          the bytes of a jar in the folder
 * Start: java stubs/PaketSitesi.java <port> <mods folder> [minecraft version] [loader version]
 * Port 0 takes a free port; the address is printed on the first line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaketSitesi {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        String minecraft = args.length > 2 ? args[2] : "26.3";
        String loader = args.length > 3 ? args[3] : "0.16.14";
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            try {
                String[] p = ex.getRequestURI().getPath().split("/");
                String site = "http://" + ex.getRequestHeaders().getFirst("Host");
                if (p.length == 5 && p[1].equals("indir") && p[2].equals("paket") && p[4].equals("kurulum"))
                    send(ex, 200, plan(dir, site, p[3], minecraft, loader).getBytes(StandardCharsets.UTF_8));
                else if (p.length == 5 && p[1].equals("fabric") && p[4].equals("profile"))
                    send(ex, 200, ("{\"id\":\"fabric-loader-" + p[3] + "-" + p[2] + "\",\"inheritsFrom\":\""
                            + p[2] + "\"}").getBytes(StandardCharsets.UTF_8));
                else if (p.length == 3 && p[1].equals("mod") && Arrays.asList(jars(dir)).contains(p[2]))
                    send(ex, 200, Files.readAllBytes(new File(dir, p[2]).toPath()));
                else
                    send(ex, 404, "yok".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Paket sitesi hazır: http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String[] jars(File dir) {
        String[] names = dir.list((d, n) -> n.toLowerCase().endsWith(".jar"));
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    // Kurulum listesi: klasördeki her jar bir mod; önek, sürümden önceki kısım.
    private static String plan(File dir, String site, String pack, String minecraft, String loader)
            throws Exception {
        StringBuilder mods = new StringBuilder();
        for (String n : jars(dir)) {
            byte[] data = Files.readAllBytes(new File(dir, n).toPath());
            StringBuilder sha1 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
                sha1.append(String.format("%02x", b));
            Matcher m = Pattern.compile("^(.+?-)\\d").matcher(n);
            mods.append(mods.length() == 0 ? "" : ",")
                    .append("{\"name\":\"").append(n.substring(0, n.length() - 4))
                    .append("\",\"file\":\"").append(n)
                    .append("\",\"url\":\"").append(site).append("/mod/").append(n)
                    .append("\",\"sha1\":\"").append(sha1)
                    .append("\",\"prefix\":\"").append(m.find() ? m.group(1) : "")
                    .append("\",\"size\":").append(data.length)
                    .append(",\"oldPrefixes\":[]}");
        }
        return "{\"name\":\"" + pack + "\",\"minecraft\":\"" + minecraft + "\",\"loader\":\"" + loader
                + "\",\"profileUrl\":\"" + site + "/fabric/" + minecraft + "/" + loader + "/profile\","
                + "\"mods\":[" + mods + "]}";
    }
}
