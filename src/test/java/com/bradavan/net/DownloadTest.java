/*
 * Tests the download layer against real local sockets. A JDK HTTP server answers "hello" with
 * status 200 on /file and 404 on any other path, and a TLS listener with a newly generated key
 * checks host-name verification. The Volley paths are checked for text content and temp-file
 * output, and for ending their request queues, by counting live NetworkDispatcher threads before
 * and after. DownloadTask is checked for reporting each outcome once on the main thread and for
 * releasing its wake lock after success, failure and cancellation. Heard tags each callback with
 * the thread it ran on, so the assertions also fix the delivery thread.
 */
package com.bradavan.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.bradavan.Await;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 on loopback picks a free port, and url is built from the port actually bound once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // The same five-byte body is sent with both codes, so a 404 still carries content and
            // only the status separates the two.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/file") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Records what a download reports, and on which thread. */
    private static class Heard implements IDownloadManagerCallback {
        final List<String> lines = new ArrayList<>();

        private void add(String line) {
            synchronized (lines) {
                // Tagging each line with "main" or "background" lets the assertions require
                // main-thread delivery.
                lines.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "background ") + line);
            }
        }

        List<String> lines() {
            synchronized (lines) {
                // Returns a copy made under the lock, so a test can read the lines while a
                // download thread adds to them.
                return new ArrayList<>(lines);
            }
        }

        @Override public void onProgress(int percentage) { }
        /**
         * A result that is not a success is heard as "failed", not "error". A success reads
         * "success <path> <text>", with null where a mode gives no path or no text.
         */
        @Override public void onSuccess(DownloadResponseInfo result) { add(result.isSuccess() ? "success " + result.getDownloadFilePath() + " " + result.getDownloadFileTextContent() : "failed"); }
        @Override public void onError(Exception error) { add("error"); }
    }

    private static long dispatchers() {
        // Counts live Volley dispatcher threads across the whole JVM. The first test compares this
        // count with the value taken before its queues started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void volleyDownloadsWithoutHeadersOrPathAndStopTheirQueue() throws Exception {
        long before = dispatchers();
        Heard heard = new Heard();
        DownloadManager manager = new DownloadManager(context);
        manager.download_volley(new DownloadRequestInfo(new URL(url + "/file"), null, DownloadRequestInfo.DownloadFileMode.GetTextFileContent), heard);
        Await.until(() -> !heard.lines().isEmpty());
        assertEquals(List.of("main success null hello"), heard.lines());

        heard.lines.clear();
        manager.download_volley_file(new DownloadRequestInfo(new URL(url + "/file"), null, DownloadRequestInfo.DownloadFileMode.WriteTempFile), heard);
        Await.until(() -> !heard.lines().isEmpty());
        // The path is the third word, since a line reads "main success <path> <text>".
        String path = heard.lines().get(0).split(" ")[2];
        assertEquals("hello", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        heard.lines.clear();
        // download_volley with WriteTempFile also writes a file, just as download_volley_file
        // does.
        manager.download_volley(new DownloadRequestInfo(new URL(url + "/file"), null, DownloadRequestInfo.DownloadFileMode.WriteTempFile), heard);
        Await.until(() -> !heard.lines().isEmpty());
        path = heard.lines().get(0).split(" ")[2];
        assertEquals("hello", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        // An error with no callback is dropped; each queue ends once it has answered.
        manager.download_volley(new DownloadRequestInfo(new URL(url + "/missing"), null, DownloadRequestInfo.DownloadFileMode.GetTextFileContent), null);
        // Waits until the count falls back to its starting value, which happens only once the
        // queues started here have stopped.
        Await.until(() -> dispatchers() <= before);
    }

    @Test
    public void downloadTaskReportsFailuresOnceOnTheMainThreadAndReleasesItsLock() throws Exception {
        File out = new File(context.getCacheDir(), "task.bin");
        Heard heard = new Heard();
        new DownloadTask(context, out.getPath(), new DownloadRequestInfo(new URL(url + "/file"), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), heard).execute();
        Await.until(() -> !heard.lines().isEmpty());
        // WriteTempFile here gives the requested path and no text content.
        assertEquals(List.of("main success " + out.getPath() + " null"), heard.lines());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A 404 and a file that can't be written are failures, each reported once.
        for (String[] c : new String[][]{{"/missing", out.getPath()}, {"/file", out.getPath() + "/none/x"}}) {
            Heard failed = new Heard();
            new DownloadTask(context, c[1], new DownloadRequestInfo(new URL(url + c[0]), null,
                    DownloadRequestInfo.DownloadFileMode.WriteTempFile), failed).execute();
            Await.until(() -> !failed.lines().isEmpty());
            // The extra wait gives a late second report time to arrive, so the single-line check
            // would catch a duplicate.
            Thread.sleep(100);
            Await.until(() -> true);
            assertEquals(List.of("main failed"), failed.lines());
        }

        DownloadTask cancelled = new DownloadTask(context, out.getPath(), new DownloadRequestInfo(new URL(url + "/file"), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), heard);
        cancelled.execute();
        // The wake lock is taken when execute is called and is held while the task runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // cancel(false) does not interrupt the task, yet the lock must still be released when the
        // task ends.
        cancelled.cancel(false);
        Await.until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aLayeredSecureSocketChecksTheHostName() throws Exception {
        File store = new File(context.getCacheDir(), "other.p12");
        // keytool writes a PKCS12 store holding an RSA key pair whose certificate names only
        // other.example, both as CN and as a DNS SAN.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=other.example", "-ext", "SAN=dns:other.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket listening = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 5,
                java.net.InetAddress.getByName("127.0.0.1"));
        // Two connections are served, one for each client attempt. A handshake the client aborts
        // throws and is ignored, so the second accept still runs.
        Thread accepting = new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try (SSLSocket s = (SSLSocket) listening.accept()) {
                    s.startHandshake();
                    s.getOutputStream().write(1);
                } catch (Exception e) {
                    // the client refused the certificate
                }
            }
        });
        accepting.start();
        try {
            // The factory gets the server's own key store. The first connection, named
            // other.example as in the certificate, succeeds, so the second connection can fail
            // only on the name.
            PSSLSocketFactory factory = new PSSLSocketFactory(keys);
            Socket tunnel = new Socket("127.0.0.1", listening.getLocalPort());
            // Layers TLS over an already open plain socket. autoClose is true, so closing the
            // secure socket also closes the tunnel.
            try (Socket secure = factory.createSocket(tunnel, "other.example", listening.getLocalPort(), true)) {
                assertEquals(1, secure.getInputStream().read());
            }
            tunnel = new Socket("127.0.0.1", listening.getLocalPort());
            try (Socket secure = factory.createSocket(tunnel, "127.0.0.1", listening.getLocalPort(), true)) {
                fail("a certificate for another host was accepted");
            } catch (SSLException expected) {
                // refused
            }
        } finally {
            // The join is capped at 10 s so that a stuck accept can't hang the test, and closing
            // the listener afterwards frees its port.
            accepting.join(10000);
            listening.close();
        }
    }
}
