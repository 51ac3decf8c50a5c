/*
 * A plain stand-in for the desktop program that presents the slides, for tests and tries.
 * It serves the presentations in a folder: each sub-folder is one presentation of slide images
 * 1.png..N.png with optional notes 1.txt..N.txt (UTF-8), speaking the app's line protocol
 * (NetworkThread, the CurrentThread loops) on 127.0.0.1, port 1725 unless told another, or over
 * one stream pair given to serve(in, out). Answers come from the folder and its own state; each
 * command received is printed as one line with its values and kept for tests (received()).
 *
 * Run: java stubs/server/HostStandIn.java <folder> [port] [--mac]
 */
package com.calretra.stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class HostStandIn {
    private final File folder;
    private final boolean mac;
    private final List<String> received = new ArrayList<>();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;
    private ServerSocket server;
    // the desktop's state, shared by all sessions
    private File shown;
    private int current = 1;
    private boolean blank, ended;

    public HostStandIn(File folder, boolean mac) {
        this.folder = folder;
        this.mac = mac;
    }

    public static void main(String[] args) throws Exception {
        String dir = null;
        int port = 1725;
        boolean mac = false;
        for (String a : args) {
            if (a.equals("--mac")) mac = true;
            else if (dir == null) dir = a;
            else port = Integer.parseInt(a);
        }
        if (dir == null || !new File(dir).isDirectory()) {
            System.err.println("usage: java stubs/server/HostStandIn.java <folder> [port] [--mac]");
            System.exit(2);
        }
        HostStandIn host = new HostStandIn(new File(dir), mac);
        System.out.println("listening on 127.0.0.1:" + host.start(port));
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1 (port 0: any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(() -> {
            while (!stopped) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    daemon(() -> {
                        try {
                            serve(s.getInputStream(), s.getOutputStream());
                        } catch (IOException ignored) {
                        }
                        open.remove(s);
                        quiet(s);
                    });
                } catch (IOException e) {
                    if (!stopped) say("accept failed: " + e.getMessage());
                }
            }
        });
        return server.getLocalPort();
    }

    /** One session over a stream pair; returns when the input ends or stop() is called. */
    public void serve(InputStream in, OutputStream out) {
        open.add(in);
        open.add(out);
        OutputStream o = new BufferedOutputStream(out);
        try {
            List<String> paths = new ArrayList<>();
            for (File p : presentations()) paths.add(p.getAbsolutePath());
            answer(o, "CONNECTED, " + (mac ? "Mac" : "Win") + ", 1.1", null);
            answer(o, "FILES, " + String.join("^^^", paths), null);
            say("connected (" + (mac ? "Mac" : "Win") + "), " + paths.size() + " presentations");
            InputStream bin = new BufferedInputStream(in);
            String line;
            while (!stopped && (line = readLine(bin)) != null) {
                if (line.isEmpty()) continue;
                try {
                    handle(line, o);
                } catch (RuntimeException e) {
                    say("bad command: " + line);
                }
                synchronized (received) {
                    received.add(line);
                    received.notifyAll();
                }
            }
        } catch (IOException e) {
            if (!stopped) say("session ended: " + e.getMessage());
        } finally {
            open.remove(in);
            open.remove(out);
            say("disconnected");
        }
    }

    public void stop() {
        stopped = true;
        quiet(server);
        for (Closeable c : open) quiet(c);
    }

    /** A copy of the raw command lines received so far, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    /** The first received line starting with prefix (handled and answered), or null after the timeout. */
    public String awaitCommand(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (String s : received) if (s.startsWith(prefix)) return s;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    public synchronized int currentSlide() { return current; }
    public synchronized boolean isBlank() { return blank; }
    public synchronized boolean isEnded() { return ended; }

    private synchronized void handle(String line, OutputStream o) throws IOException {
        String[] a = line.split(",", -1);
        for (int i = 0; i < a.length; i++) a[i] = a[i].trim();
        switch (a[0]) {
            case "LOADFILE": {
                String path = line.split(",", 3)[2].trim();
                File p = find(path);
                if (p == null) { say("LOADFILE " + path + " -> not found, no answer"); break; }
                shown = p;
                current = 1;
                blank = ended = false;
                answer(o, "READY, " + slides(p) + ", " + current + ", " + name(p), null);
                say("LOADFILE " + path + " -> READY " + name(p) + " " + current + "/" + slides(p));
                break;
            }
            case "IMAGE": picture(o, "IMAGE", Integer.parseInt(a[2])); break;
            case "SCREENCAP": picture(o, "SCREENCAP", current); break;
            case "RUN": ended = false; nav(o, "RUN", current); break;
            case "NEXT": nav(o, "NEXT", current + 1); break;
            case "PREVIOUS": nav(o, "PREVIOUS", current - 1); break;
            case "GOTO": nav(o, "GOTO " + a[2], Integer.parseInt(a[2])); break;
            case "ENDSHOW": ended = true; blank = false; say("ENDSHOW -> show ended"); break;
            case "BLANK":
                blank = a[3].equals("1");
                say("BLANK " + (blank ? "on" : "off") + ", colour " + a[2]);
                break;
            case "POINTER":
            case "SHAPE":
                say(a[0] + " " + a[2] + " at " + xy(a[3], a[4]));
                break;
            case "LABEL": {
                int n = a.length;
                String text = line.substring(line.indexOf(',', line.indexOf(',') + 1) + 1, line.lastIndexOf(',', line.lastIndexOf(',') - 1));
                say("LABEL \"" + text.trim() + "\" at " + xy(a[n - 2], a[n - 1]));
                break;
            }
            case "CLEAR": say("CLEAR annotations"); break;
            case "MOUSE_CLICK": say("MOUSE_CLICK " + (a[2].equals("0") ? "left" : a[2].equals("1") ? "right" : a[2])); break;
            case "MOUSE_MOVEMENT": say("MOUSE_MOVEMENT by " + xy(a[2], a[3])); break;
            case "CACHE_CLEAR": say("CACHE_CLEAR (no cache kept)"); break;
            case "CLIENTCAP": say("CLIENTCAP " + a[2]); break;
            case "BT TEST MESSAGE": say("BT TEST MESSAGE"); break;
            default: say("unknown command: " + line);
        }
    }

    /** Moves within 1..total and answers OK, total, current, name, notesLength + the notes bytes. */
    private void nav(OutputStream o, String what, int target) throws IOException {
        File p = shown();
        if (p == null) { say(what + " -> no presentation, no answer"); return; }
        int total = slides(p);
        current = Math.max(1, Math.min(total, target));
        File f = new File(p, current + ".txt");
        byte[] notes = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        answer(o, "OK, " + total + ", " + current + ", " + name(p) + ", " + notes.length, notes);
        say(what + " -> " + current + "/" + total + (notes.length > 0 ? ", notes " + notes.length + " bytes" : ""));
    }

    private File shown() {
        if (shown == null) {
            List<File> all = presentations();
            shown = all.isEmpty() ? null : all.get(0);
        }
        return shown;
    }

    private File find(String path) {
        List<File> all = presentations();
        if (path.equals("New")) return all.isEmpty() ? null : all.get(0);
        for (File p : all) if (p.getAbsolutePath().equals(path) || p.getName().equals(path)) return p;
        return null;
    }

    /** Answers IMAGE_OK or SCREENCAP_OK, n, length + the bytes of n.png. */
    private void picture(OutputStream o, String k, int n) throws IOException {
        File p = shown();
        if (p == null || n < 1 || n > slides(p)) { say(k + " " + n + " -> no such slide, no answer"); return; }
        byte[] img = Files.readAllBytes(new File(p, n + ".png").toPath());
        answer(o, k + "_OK, " + n + ", " + img.length, img);
        say(k + " " + n + " -> " + img.length + " bytes");
    }

    /** Sub-folders holding 1.png, by name; paths absolute and normalised. */
    private List<File> presentations() {
        List<File> all = new ArrayList<>();
        File[] subs = folder.getAbsoluteFile().toPath().normalize().toFile().listFiles();
        if (subs != null) for (File s : subs) if (new File(s, "1.png").isFile()) all.add(s);
        all.sort(Comparator.comparing(File::getName));
        return all;
    }

    private static int slides(File p) {
        int n = 0;
        while (new File(p, (n + 1) + ".png").isFile()) n++;
        return n;
    }

    /** The app splits answers on ',' and keeps this field untrimmed, so no commas in it. */
    private static String name(File p) {
        return p.getName().replace(',', ' ');
    }

    private static String xy(String x, String y) {
        return String.format(Locale.US, "%.2f,%.2f", Float.parseFloat(x), Float.parseFloat(y));
    }

    /** One answer line ending in "\n", then the binary payload it announces, if any. */
    private static void answer(OutputStream o, String line, byte[] payload) throws IOException {
        o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        if (payload != null) o.write(payload);
        o.flush();
    }

    /** Reads one line (without "\r\n"), or null at end; rides over a dead writer thread of a pipe. */
    private String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            int c;
            try {
                c = in.read();
            } catch (IOException e) {
                String m = String.valueOf(e.getMessage());
                if (stopped || !(m.equals("Write end dead") || m.equals("Pipe broken"))) throw e;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException x) {
                    throw new InterruptedIOException();
                }
                continue;
            }
            if (c < 0) return b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.UTF_8);
            if (c == '\n') {
                String s = new String(b.toByteArray(), StandardCharsets.UTF_8);
                return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            }
            b.write(c);
        }
    }

    private static void quiet(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "host-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void say(String s) {
        System.out.println(s);
    }
}
