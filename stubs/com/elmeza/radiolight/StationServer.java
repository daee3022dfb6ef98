/*
 * Accepts connections on one daemon thread and serves each client on a daemon thread of its own,
 * so a never-ending /stream does not hold up other requests. close makes accept throw, which ends
 * the accept loop. A malformed request or a listener that goes away ends only that connection,
 * without an error.
 */
package com.elmeza.radiolight;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the station's servers (stubs/), for the start and the tests: serves the files of
 * one folder over HTTP on loopback, and its address /stream as an Icecast server does. A request
 * with "Icy-MetaData: 1" gets the header icy-metaint and, after every METAINT audio bytes taken
 * from the folder's stream.mp3, a metadata block with the title that the folder's title.txt holds
 * at that moment; any other request for /stream, or a folder without title.txt, gets the audio
 * bytes alone, as from a server that sends no metadata.
 */
public class StationServer implements Closeable {

    private static final int METAINT = 1024;
    private final File folder;
    private final ServerSocket socket;

    public StationServer(File folder, int port) throws IOException {
        this.folder = folder;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket client = socket.accept();
                        daemon(new Runnable() {
                            public void run() {
                                serve(client);
                            }
                        });
                    }
                } catch (IOException closed) {
                }
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "station server");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = URI.create(in.readLine().split(" ")[1]).getPath().substring(1);
            boolean icy = false;
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                icy |= header.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
            }
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            File file = new File(folder, path);
            if (path.equals("stream")) {
                stream(out, icy && new File(folder, "title.txt").isFile());
            } else if (file.isFile()) {
                out.write(head("200 OK", "Content-Length: " + file.length()));
                Files.copy(file.toPath(), out);
            } else {
                out.write(head("404 Not Found", "Content-Length: 0"));
            }
            out.flush();
        } catch (IOException | RuntimeException gone) {
        }
    }

    private static byte[] head(String status, String header) {
        return ("HTTP/1.0 " + status + "\r\n" + header + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    // Streams until the listener goes away.
    private void stream(OutputStream out, boolean icy) throws IOException {
        out.write(head("200 OK", "Content-Type: audio/mpeg" + (icy ? "\r\nicy-metaint: " + METAINT : "")));
        byte[] audio = Files.readAllBytes(new File(folder, "stream.mp3").toPath());
        for (long sent = 0; ; sent += METAINT) {
            for (int i = 0; i < METAINT; i++) {
                out.write(audio[(int) ((sent + i) % audio.length)]);
            }
            if (icy) {
                out.write(metadata(new String(Files.readAllBytes(new File(folder, "title.txt").toPath()),
                        StandardCharsets.UTF_8).trim()));
            }
            out.flush();
        }
    }

    // One length byte in 16-byte units, then the text padded with zero bytes.
    private static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
