package com.pridebex.memefollower;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import static org.robolectric.Shadows.shadowOf;

/**
 * A rule that runs the Graph API stand-in (stubs/graph/graph_stub.py) on the port of the
 * facebook4j.restBaseURL setting, serving a data folder that the test fills before start().
 */
public final class GraphApiStub extends ExternalResource {

    private static final File SAMPLE = new File("stubs/graph/sample");
    private final TemporaryFolder data = new TemporaryFolder();
    private Process stub;

    @Override
    protected void before() throws IOException {
        data.create();
    }

    @Override
    protected void after() {
        if (stub != null) {
            stub.destroy();
            try {
                stub.waitFor();
            } catch (InterruptedException ignored) {
            }
        }
        data.delete();
    }

    public void start() throws Exception {
        // On Android URLConnection.getContent() of a picture is its stream; the host JVM would
        // hand an ImageProducer instead.
        try {
            URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
                @Override
                public ContentHandler createContentHandler(String mimetype) {
                    return new ContentHandler() {
                        @Override
                        public Object getContent(URLConnection connection) throws IOException {
                            return connection.getInputStream();
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test class
        }
        int port = URI.create(System.getProperty("facebook4j.restBaseURL")).getPort();
        stub = new ProcessBuilder("python3", "stubs/graph/graph_stub.py", "" + port, data.getRoot().getPath())
                .inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Graph API stand-in did not start");
    }

    /**
     * Writes a page's posts, each given as "created_time|id|fields", the fields in JSON.
     */
    public void page(String page, String... posts) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String post : posts) {
            String[] p = post.split("\\|", 3);
            json.append(json.length() > 1 ? "," : "").append("{\"created_time\":\"").append(p[0])
                    .append("\",\"id\":\"").append(p[1]).append('"').append(p[2]).append('}');
        }
        Files.write(new File(data.getRoot(), page + ".json").toPath(), json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    public void picture(String sample, String id) throws IOException {
        Files.copy(new File(SAMPLE, sample + ".png").toPath(), new File(data.getRoot(), id + ".png").toPath());
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
