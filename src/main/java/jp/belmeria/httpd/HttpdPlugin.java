/*
 * Runs a small NanoHTTPD server on port 8080 that serves files from a www folder under the app's
 * private files directory. Init must run before any request: it sets the static document root that
 * serve reads, picks the bind address and starts the server, and Destroy stops it. With debug
 * logging on, the server is built with a null hostname and the first non-loopback IPv4 address is
 * logged; otherwise it binds to 127.0.0.1. Each request is checked against the document root, then
 * answered by the uri's ending: .html and .js as text read whole, .ttf as a stream, anything else
 * as an empty 404.
 */
package jp.belmeria.httpd;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Pattern;

import jp.belmeria.Log;

public class HttpdPlugin {
    static final String TAG = "HttpdPlugin";
    private String mGameObject;
    private WebServer server;
    /**
     * Static so the inner server can read it; it ends with a slash and the uri is appended to it
     * unchanged.
     */
    static String docmentRoot;
    private String ip;

    private static final int PORT = 8080;

    public int Init(String gameObject) {
        mGameObject = gameObject;
        docmentRoot = UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + "/www/";
        if (Log.isDebug()) {
            ip = getLocalIpAddress();
            Log.d(TAG, "server ip: " + ip);
            server = new WebServer(null);
        } else {
            ip = "127.0.0.1";
            server = new WebServer(ip);
        }
        // Stays 0 unless start returns normally, so the caller gets 8080 on success and 0 on
        // failure; the closing log line is written in both cases.
        int port = 0;
        try {
            server.start();
            port = PORT;
        } catch (IOException ioe) {
            Log.w(TAG, "The server could not start.");
        }
        Log.w(TAG, "Web server initialized.");
        return port;
    }

    public void Destroy() {
        if (server != null) {
            server.stop();
        }
    }

    // ローカルIPアドレスの取得
    public  String getLocalIpAddress() {
        // Returns the first non-loopback IPv4 address in enumeration order, or null when there is
        // none or listing fails; Init's debug branch then logs "server ip: null".
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
                NetworkInterface netIf = en.nextElement();
                for (Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses(); inetAddresses.hasMoreElements();){
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)){
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e){
            Log.d(TAG, e.toString());
        }
        return null;
    }

    /**
     * ウェブサーバーを定義するクラス
     */
    private class WebServer extends NanoHTTPD {
        /**
         * The dot before each extension is unescaped and so matches any character; find with the $
         * anchor tests only the end of the uri.
         */
        Pattern html = Pattern.compile(".*.html$");
        Pattern js = Pattern.compile(".*.js$");
        Pattern ttf = Pattern.compile(".*.ttf$");
        public WebServer(String hostname) {
            super(hostname, PORT);
        }

        @Override
        public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> params, Map<String, String> files) {
            Response res;
            Log.d(TAG, method.toString());
            Log.d(TAG, uri);
            Activity activity = UnityPlayer.currentActivity;
            // For example, root ".../files/www/" and uri "/index.html" give
            // ".../files/www//index.html".
            String path = docmentRoot + uri;
            String str = "";

            // A uri such as "/../x" resolves outside the root and gets the same empty 404 as an
            // unknown file.
            if (!isInsideDocumentRoot(path)) {
                return new Response(Status.NOT_FOUND, "text/plain", str);
            }

            if (html.matcher(uri).find()) {
                FileReader fileReader = null;
                try {
                    fileReader = new FileReader(path);
                    BufferedReader reader = new BufferedReader(fileReader);
                    String line = "";
                    // readLine drops line terminators, so each line gets a newline back.
                    while ((line = reader.readLine()) != null) {
                        str += line + "\n";
                    }

                    reader.close();
                    // The one-argument Response is NanoHTTPD's OK reply with its HTML MIME type.
                    return new Response(str);
                } catch (IOException e) {
                    // A missing or unreadable file is only logged; control falls through to the
                    // later checks and ends at the 404.
                    Log.w("NanoHTTPD", e.toString());
                }
            }

            if (js.matcher(uri).find()) {
                FileReader fileReader = null;
                try {
                    fileReader = new FileReader(path);
                    BufferedReader reader = new BufferedReader(fileReader);
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        str += line + "\n";
                    }
                    reader.close();
                    // Same whole-file read as the HTML branch, sent with a JavaScript MIME type.
                    return new Response(Status.OK, "text/javascript", str);
                } catch (IOException e) {
                    Log.w("NanoHTTPD", e.toString());
                }
            }

            if (ttf.matcher(uri).find()) {
                try {
                    // Fonts are streamed, not read into a string. If the file is absent under the
                    // document root, it is opened from the APK assets at "www" + uri, e.g.
                    // "/font/a.ttf" becomes "www/font/a.ttf".
                    File file = new File(path);
                    if(file.exists()){
                        InputStream in = new FileInputStream(file);
                        res = new Response(Status.OK, "font/ttf", in);
                    }else {
                        String filename = "www" + uri;
                        InputStream in = activity.getResources().getAssets().open(filename);
                        res = new Response(Status.OK, "font/ttf", in);
                    }
                    return res;
                } catch (IOException e) {
                    Log.w("NanoHTTPD", e.toString());
                }
            }

            // Reached by other extensions and by any branch whose read failed.
            return new Response(Status.NOT_FOUND, "text/plain", str);
        }

        private boolean isInsideDocumentRoot(String path) {
            try {
                String base = new File(docmentRoot).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                return target.equals(base) || target.startsWith(base + File.separator);
            } catch (IOException e) {
                Log.w("NanoHTTPD", e.toString());
                return false;
            }
        }
    }
}
