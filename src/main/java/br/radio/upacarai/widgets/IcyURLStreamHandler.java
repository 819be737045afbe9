package br.radio.upacarai.widgets;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** Opens an icy:// address as the HTTP address with the same host, port and path. */
public class IcyURLStreamHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // getFile keeps the query. A port of -1 (none in the address) gives HTTP's default, 80.
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
