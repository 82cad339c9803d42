package jp.belmeria.httpd;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.lorlatia.a.UnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpdPluginTest {
    private final HttpdPlugin plugin = new HttpdPlugin();

    @Before
    public void start() throws Exception {
        // Building the activity provides the files directory the server works from; secret.html
        // sits one level above www as the target of the escape check.
        File files = Robolectric.buildActivity(UnityActivity.class).setup().get().getFilesDir();
        File www = new File(files, "www");
        www.mkdirs();
        Files.writeString(new File(www, "index.html").toPath(), "<p>one</p>\n<p>two</p>\n");
        Files.writeString(new File(www, "app.js").toPath(), "var a = 1; // one\nvar b = 2;\n");
        Files.write(new File(www, "font.ttf").toPath(), new byte[] {0, 1, 0, 0});
        Files.writeString(new File(www, "notes.txt").toPath(), "text");
        Files.writeString(new File(files, "secret.html").toPath(), "secret");
        // Init returns the port it listens on, which the helpers below hard-code as 8080.
        assertEquals(8080, plugin.Init("Httpd"));
    }

    @After
    public void stop() {
        // Destroy frees the port so the next test's Init can bind it again.
        plugin.Destroy();
    }

    private static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
    }

    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesPagesScriptsAndFontsFromWww() throws Exception {
        HttpURLConnection page = get("/index.html");
        assertEquals(200, page.getResponseCode());
        // startsWith lets a charset follow text/html, while the script and font types must match
        // exactly.
        assertTrue(page.getContentType().startsWith("text/html"));
        assertEquals("<p>one</p>\n<p>two</p>\n", body(page));

        HttpURLConnection script = get("/app.js");
        assertEquals("text/javascript", script.getContentType());
        assertEquals("var a = 1; // one\nvar b = 2;\n", body(script));

        HttpURLConnection font = get("/font.ttf");
        assertEquals("font/ttf", font.getContentType());
        try (InputStream in = font.getInputStream()) {
            assertArrayEquals(new byte[] {0, 1, 0, 0}, in.readNBytes(4));
        }
    }

    @Test
    public void otherTypesMissingFilesAndPathsOutsideWwwAreNotFound() throws Exception {
        assertEquals(404, get("/notes.txt").getResponseCode());
        assertEquals(404, get("/missing.html").getResponseCode());
        assertEquals(404, get("/missing.ttf").getResponseCode());
        // A raw socket sends the request line byte for byte, so the dot segment reaches the server
        // as written; the reply is expected as HTTP/1.1 although the request says HTTP/1.0.
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            OutputStream out = socket.getOutputStream();
            out.write("GET /../secret.html HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertTrue(status, status.startsWith("HTTP/1.1 404"));
        }
    }
}
