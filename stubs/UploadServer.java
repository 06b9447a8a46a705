// Stand-in for the app's upload server, for trying the library out: not part of the library.
// Takes UploadWorker's multipart POSTs on 127.0.0.1 and writes the bytes of each one's binaryFile part
// to DIR under the part's file name. Run: java stubs/UploadServer.java PORT DIR
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class UploadServer {
    public static void main(String[] args) throws Exception {
        Path dir = Files.createDirectories(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

        server.createContext("/", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            // One char a byte, so an index in the text is the same index in the body.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String field = "name=\"binaryFile\"; filename=\"";
            int part = text.indexOf(field);
            int status = 400;

            if (type != null && type.contains("boundary=") && part >= 0) {
                String name = text.substring(part + field.length(), text.indexOf('"', part + field.length()));
                int start = text.indexOf("\r\n\r\n", part) + 4;
                int end = text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
                Files.write(dir.resolve(Path.of(name).getFileName()), Arrays.copyOfRange(body, start, end));
                System.out.println("received " + name + ", " + (end - start) + " bytes");
                status = 200;
            }

            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("UploadServer on http://127.0.0.1:" + server.getAddress().getPort() + "/ writing to " + dir);
    }
}
