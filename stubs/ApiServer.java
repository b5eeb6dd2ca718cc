/*
 * Stand-in for the school's API server, which can't be had here. It serves the one call that the app
 * makes, ApiInterfaces.uploadFile, on localhost, stores each uploaded exam file under a folder and
 * prints one line a request. Start it with: java stubs/ApiServer.java [port] [folder]
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final Pattern PART = Pattern.compile("(?s).*?name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?.*?\r\n\r\n(.*)\r\n");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "uploads"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/exam/upload", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            String boundary = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).replaceAll(".*boundary=", "--");
            // ISO-8859-1 keeps one char a byte, so the file's bytes come back unchanged.
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            String description = null, fileName = null;
            byte[] file = null;
            for (String part : body.split(Pattern.quote(boundary))) {
                Matcher m = PART.matcher(part);
                if (!m.matches()) {
                    continue;
                }
                if (m.group(1).equals("description")) {
                    description = new String(m.group(3).getBytes(ISO_8859_1), UTF_8);
                } else if (m.group(1).equals("exam") && m.group(2) != null) {
                    fileName = m.group(2);
                    file = m.group(3).getBytes(ISO_8859_1);
                }
            }
            Matcher profileId = Pattern.compile("(?:^|&)profile_id=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            int status = token == null || token.isEmpty() ? 401 : file == null ? 400 : 200;
            if (status == 200) {
                Files.write(folder.resolve(fileName), file);
            }
            System.out.println(status + " " + fileName + " (" + (file == null ? 0 : file.length) + " bytes) profile "
                    + (profileId.find() ? profileId.group(1) : null) + ": " + description);
            byte[] reply = ("{\"success\":\"" + (status == 200 ? "SUCCESS" : status == 401 ? "UNAUTHORIZED" : "NO_FILE") + "\"}").getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://localhost:" + port + "/, storing in " + folder);
    }
}
