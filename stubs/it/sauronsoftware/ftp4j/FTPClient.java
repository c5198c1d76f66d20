// Stand-in for ftp4j's FTPClient: a small FTP client over plain sockets (login, SIZE, binary STOR and
// RETR in passive mode), with the members the app calls.
package it.sauronsoftware.ftp4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FTPClient {

    private static final int TIMEOUT_MS = 30000;
    private static final Pattern PASV = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    private Socket control;
    private BufferedReader in;
    private Writer out;
    private String lastReply;

    /**
     * This stub returns nothing, whereas ftp4j's connect returns the server's welcome lines; a
     * greeting that is not 2xx becomes an IOException here.
     */
    public void connect(String host, int port) throws IOException {
        control = new Socket();
        control.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        control.setSoTimeout(TIMEOUT_MS);
        in = new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8"));
        out = new OutputStreamWriter(control.getOutputStream(), "UTF-8");
        expect(readReply(), 2);
    }

    public void login(String user, String password) throws IOException {
        int code = command("USER " + user);
        if (code / 100 == 3) code = command("PASS " + password);
        expect(code, 2);
    }

    public long fileSize(String path) throws IOException {
        expect(command("TYPE I"), 2);
        expect(command("SIZE " + path), 2);
        return Long.parseLong(lastReply.substring(4).trim());
    }

    public void upload(String fileName, InputStream data, long streamOffset, long restartAt,
                       FTPDataTransferListener listener) throws IOException {
        try {
            if (streamOffset > 0) data.skip(streamOffset);
            Socket dataSocket = openData();
            if (restartAt > 0) expect(command("REST " + restartAt), 3);
            expect(command("STOR " + fileName), 1);
            transfer(data, dataSocket.getOutputStream(), dataSocket, listener);
        } finally {
            data.close();
        }
    }

    public void download(String remoteFileName, File localFile, FTPDataTransferListener listener) throws IOException {
        Socket dataSocket = openData();
        expect(command("RETR " + remoteFileName), 1);
        transfer(dataSocket.getInputStream(), new FileOutputStream(localFile), dataSocket, listener);
    }

    /**
     * When the client is not connected, this stub just closes whatever socket it holds, whereas
     * ftp4j throws IllegalStateException.
     */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand && isConnected()) command("QUIT");
        } finally {
            if (control != null) control.close();
            control = null;
        }
    }

    public boolean isConnected() {
        return control != null && control.isConnected() && !control.isClosed();
    }

    /**
     * This stub only opens passive data connections; ftp4j uses passive by default but can also be
     * set to active mode.
     */
    private Socket openData() throws IOException {
        expect(command("TYPE I"), 2);
        expect(command("PASV"), 2);
        Matcher m = PASV.matcher(lastReply.substring(4));
        if (!m.find()) throw new IOException("FTP: bad PASV reply " + lastReply);
        int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
        Socket s = new Socket();
        s.connect(new InetSocketAddress(control.getInetAddress(), port), TIMEOUT_MS);
        s.setSoTimeout(TIMEOUT_MS);
        return s;
    }

    private void transfer(InputStream from, OutputStream to, Socket dataSocket, FTPDataTransferListener listener)
            throws IOException {
        if (listener != null) listener.started();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = from.read(buf)) != -1) {
                to.write(buf, 0, n);
                if (listener != null) listener.transferred(n);
            }
            to.flush();
            to.close();
            dataSocket.close();
            expect(readReply(), 2);
        } catch (IOException e) {
            dataSocket.close();
            to.close();
            if (listener != null) listener.failed();
            throw e;
        }
        if (listener != null) listener.completed();
    }

    private int command(String line) throws IOException {
        if (control == null) throw new IllegalStateException("FTP: not connected");
        out.write(line + "\r\n");
        out.flush();
        return readReply();
    }

    /** Reads a (possibly multi-line) reply; returns its code and keeps its last line. */
    private int readReply() throws IOException {
        String line = in.readLine();
        if (line == null || line.length() < 3) throw new IOException("FTP: connection closed");
        String code = line.substring(0, 3);
        if (line.length() > 3 && line.charAt(3) == '-') {
            do {
                line = in.readLine();
                if (line == null) throw new IOException("FTP: connection closed");
            } while (!(line.startsWith(code) && (line.length() == 3 || line.charAt(3) == ' ')));
        }
        lastReply = line.length() > 3 ? line : line + " ";
        return Integer.parseInt(code);
    }

    /**
     * Each refused reply comes out as a plain IOException holding the reply line, whereas ftp4j
     * throws FTPException carrying the reply code.
     */
    private void expect(int code, int kind) throws IOException {
        if (code / 100 != kind) throw new IOException("FTP: " + lastReply);
    }
}
