/*
 * Embeds a vendor remote-console applet inside this applet and feeds it the session parameters it
 * needs, taken from the management processor's own web pages. init decodes the credentials and
 * calls getParameters, which logs in over HTTPS and scrapes the console page into a map. init then
 * loads the console applet class by reflection and installs a stub that answers from that map
 * first. start and stop drive the embedded applet's lifecycle and tell the host page's web
 * application that the connection opened or closed. The field applicationApplet is the only shared
 * state: init sets it, start and stop read it.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.contrib.ssl.StrictSSLProtocolSocketFactory;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Hosts one console applet per instance; the riloType page parameter selects the login pages, the
 * cookie format and the console class.
 */
public class RiloeRemconsLauncher extends Applet {
    /**
     * Stays null if init returns early or throws, which start uses to show a dialog instead of
     * starting a console.
     */
    private Applet applicationApplet;

    private static final long serialVersionUID = -7465253788880579978L;

    /** The base 64 characters. */
    private static final String BASE64_STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * These values are matched against the parsed riloType parameter; any other value takes the
     * default branches and getParameters returns null at its final else.
     */
    private static final int ILO_TYPE = 0;
    private static final int RILOE_TYPE = 1;
    private static final int RILOE2_TYPE = 2;
    private static final int ILO2_TYPE = 3;
    

    @Override
    public void init() {
        try {
            // Both credentials arrive URL-encoded; a missing parameter throws here and is caught
            // by the outer catch, so applicationApplet stays null.
            final String username = URLDecoder.decode(getParameter("username"), "UTF-8");
            final String password = URLDecoder.decode(getParameter("password"), "UTF-8");
            final String ipAddress = getParameter("ipAddress");
            final String strRiloType = getParameter("riloType");
            // Missing or non-numeric riloType falls back to RILOE_TYPE, since Integer.parseInt
            // throws NumberFormatException for both null and bad text.
            int riloType = RILOE_TYPE;
            try {
            	riloType = Integer.parseInt(strRiloType);
            }
            catch (NumberFormatException e) {
            	// Ignore
            }
            
            // Makes the network login synchronously inside init; a null map means any step of the
            // login or scrape failed.
            final Map parameters = getParameters(ipAddress, username, password, riloType);
            if(parameters == null) {
                return;
            }
            
            // Defaults hold if the map lacks "width" or "height", because parseInt(null) throws;
            // if only height fails, the parsed width is kept.
            int width = 1613;
            int height = 1270;
            try {
            	width = Integer.parseInt((String)parameters.get("width"));
            	height = Integer.parseInt((String)parameters.get("height"));
            }
            catch (NumberFormatException e) {
            	// Ignore 
            }

            // Stands in for the browser stub so the embedded applet reads scraped values first and
            // the host page's parameters second, while sharing this applet's context and URLs.
            final AppletStub stub = new AppletStub() {

                // Resize requests from the embedded applet are ignored; its size is fixed below.
                public void appletResize(int width, int height) {
                }

                public AppletContext getAppletContext() {
                    return RiloeRemconsLauncher.this.getAppletContext();
                }

                public String getParameter(String name) {
                    // Keys are looked up exactly as given, so a name matches only if the scrape
                    // stored it in the same case.
                    String result = (String) parameters.get(name);
                    if(result == null) {
                        result = RiloeRemconsLauncher.this.getParameter(name);
                    }
                    return result;
                }

                public URL getCodeBase() {
                    return RiloeRemconsLauncher.this.getCodeBase();
                }

                public URL getDocumentBase() {
                    return RiloeRemconsLauncher.this.getDocumentBase();
                }

                // Reports active at all times, independent of this applet's own state.
                public boolean isActive() {
                    return true;
                }
            };

            // The console class must be on the classpath; a ClassNotFoundException is caught below
            // and leaves applicationApplet null.
            if (riloType == ILO_TYPE) {
                applicationApplet = (Applet)Class.forName("com.compaq.issg.lom.remcons.remcons").newInstance();
            } 
            else if (riloType == ILO2_TYPE) {
                applicationApplet = (Applet)Class.forName("com.hp.ilo2.remcons.remcons").newInstance();
            }
            else {
                applicationApplet = (Applet)Class.forName("remcons").newInstance();
            }
            setSize(width, height);
            applicationApplet.setSize(width, height);
            // The stub must be set before start calls init on the embedded applet, because its
            // getParameter calls go through the stub.
            applicationApplet.setStub(stub);
            setLayout(new BorderLayout());
            add(applicationApplet, BorderLayout.CENTER);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    @Override
    public void start() {
        // Covers every failure in init, including a failed login, a missing class and bad
        // parameters.
        if(applicationApplet == null) {
            JOptionPane.showMessageDialog(this, "Can not establish connection. Possibly the Remote Console is in use");
            return;
        }
        // The embedded applet is initialised here rather than in init, so its init and start run
        // in the browser's start phase.
        applicationApplet.init();
        applicationApplet.start();
        // Sent only after the embedded applet has started without throwing.
        doNotifyConnectionOpen();
    }

    
    @Override
    public void stop() {
        if(applicationApplet != null) {
            applicationApplet.stop();
        }
        // Runs even when no console was created, so the close notice is sent for every stop.
        doLogout();
    }
    
    
    /**
     * Returns upper-cased parameter names mapped to values for the iLO and RILOE II types,
     * original-case names for RILOE, plus IPADDR, or null when a request or scrape fails.
     */
    public Map getParameters(String ip, String user, String password, int riloType) throws Exception {
        HttpClient client = new HttpClient();
        // All requests go to port 443 of the given host over HTTPS, so every GetMethod below only
        // names a path.
        client.getHostConfiguration().setHost(ip, 443, new Protocol("https", new StrictSSLProtocolSocketFactory(), 443));
        
        // Cookies added by hand below are sent with later requests under this policy.
        client.getState().setCookiePolicy(CookiePolicy.RFC2109);
        
        String indexFile = "/index.html";
        String remconsFile = "/remcons.htm";
        
        switch (riloType) {
        
            case ILO_TYPE:
                indexFile = "/index.htm";
                remconsFile = "/drcframe.htm";
                break;
                
            case RILOE_TYPE:
                indexFile = "/index.html";
                remconsFile = "/remcons.htm";
                break;
                
            case RILOE2_TYPE:
                indexFile = "/index.htm";
                remconsFile = "/remcons.js";
                break;
                
            case ILO2_TYPE:
                indexFile = "/index.htm";
                remconsFile = "/drc2fram.htm";
                break;
                
            default:
                break;
        }

        
        // Get the index file content 
        GetMethod get = new GetMethod(indexFile);
        // The first fetch is unauthenticated and is only used to read the session key from the
        // page script.
        int statusCode = client.executeMethod(get);
        if(statusCode != HttpStatus.SC_OK) {
            get.releaseConnection();
            return null;
        }
        byte[] responseBodyBytes = get.getResponseBody();
        String responseBody = new String(responseBodyBytes);
        
        int sessionStartIndex = responseBody.indexOf("var sessionkey=\"");
        if(sessionStartIndex == -1) {
            return null;
        }
        // Takes the text between the opening marker and the next closing quote and semicolon; for
        // the RILOE types createToken then needs at least 40 characters of it.
        String sessionKey = responseBody.substring(sessionStartIndex + "var sessionkey=\"".length(), responseBody.indexOf("\";", sessionStartIndex));
        
        if (riloType == ILO_TYPE) {
            // Assumes the page also declares sessionindex; the value becomes the first field of
            // the iLO login cookie.
            int sessionIndexStartIndex = responseBody.indexOf("var sessionindex=\"");
            String sessionIndex = responseBody.substring(sessionIndexStartIndex + "var sessionindex=\"".length(), responseBody.indexOf("\";", sessionIndexStartIndex));
            String cookieToken = createIloToken(user, password, sessionKey, sessionIndex);
            // The cookie is bound to the IP as its domain with path "/", so it is sent on every
            // following request to the device.
            Cookie hpILOLoginCookie = new Cookie(ip, "hp-iLO-Login", cookieToken, "/", null, false);
            client.getState().addCookie(hpILOLoginCookie);
        }
        else if (riloType == ILO2_TYPE) {
            int sessionIndexStartIndex = responseBody.indexOf("var sessionindex=\"");
            String sessionIndex = responseBody.substring(sessionIndexStartIndex + "var sessionindex=\"".length(), responseBody.indexOf("\";", sessionIndexStartIndex));
            String cookieToken = createIloToken(user, password, sessionKey, sessionIndex);
            Cookie hpILOLoginCookie = new Cookie(ip, "hp-iLO-Login", cookieToken, "/", null, false);
            client.getState().addCookie(hpILOLoginCookie);
        }
        else {
            // RILOE and RILOE II send the XOR-masked credentials in a differently named cookie;
            // unknown types also take this branch.
            String cookieToken = createToken(user, password, sessionKey);
            Cookie hpRibSessionCookie = new Cookie(ip, "hpRibSession", cookieToken, "/", null, false);
            client.getState().addCookie(hpRibSessionCookie);
        }
       
        
        
        // Fetching the index again with the cookie attached is the step that makes the device
        // accept the session; only a 200 status is checked, not the page content.
        GetMethod getLogin = new GetMethod(indexFile);
        getLogin.setHttp11(true);
        int statusLogin = client.executeMethod(getLogin);
        if(statusLogin != HttpStatus.SC_OK) {
            getLogin.releaseConnection();
            return null;
        }
        
        // RILOE II must serve the frame page and it must contain an applet tag; otherwise the
        // session is treated as not granted, for example when the console is in use.
        if (riloType == RILOE2_TYPE) {
            String drcFrameFile = "/drcframe.htm";
            GetMethod getDrcFrame = new GetMethod(drcFrameFile);
            statusCode = client.executeMethod(getDrcFrame);
            if(statusCode != HttpStatus.SC_OK) {
                getDrcFrame.releaseConnection();
                return null;
            }
            responseBodyBytes = getDrcFrame.getResponseBody();
            responseBody = new String(responseBodyBytes);
            if(responseBody.indexOf("<APPLET") == -1) {
                return null;
            }
        }
        
        // The console file differs by type and holds the applet parameters scraped below.
        GetMethod getConsole = new GetMethod(remconsFile);
        int statusConsole = client.executeMethod(getConsole);
        if(statusConsole != HttpStatus.SC_OK) {
            getConsole.releaseConnection();
            return null;
        }
        
        Map result = new HashMap();
        if (riloType == ILO_TYPE) {
            byte[] responseBodyBytesConsole = getConsole.getResponseBody();
            String responseConsole = new String(responseBodyBytesConsole);
            
            // Uses the last occurrence, then cuts up to the next closing tag so only that
            // parameter block is tokenized.
            int infoStart = responseConsole.lastIndexOf("consoleWidth=\"");
            if(infoStart == -1) {
                return null;
            }
            String info = responseConsole.substring(infoStart, responseConsole.indexOf("</", infoStart));
            // Splits on whitespace, so a quoted value containing a space would be broken across
            // tokens.
            StringTokenizer tokenizer = new StringTokenizer(info);
            
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // Tokens without '=' are skipped; for example consoleWidth="1024" gives key
                // CONSOLEWIDTH and value 1024, and port=23; gives PORT and 23.
                if(token.indexOf("=") != -1) {
                    String key = token.substring(0, token.indexOf("="));
                    String value = "";
                    if(token.indexOf("\"") != -1) {
                        value = token.substring(token.indexOf("\"") + 1, token.lastIndexOf("\""));
                    }
                    else {
                        value = token.substring(token.indexOf("=") + 1);
                        if(value.endsWith(";")) {
                            value = value.substring(0, value.length() - 1);
                        }
                    }
                    result.put(key.toUpperCase(), value);
                }
            }
            
            // A second block starting at infoa=" is parsed the same way into the same map; a
            // repeated key overwrites the earlier value.
            infoStart = responseConsole.lastIndexOf("infoa=\"");
            if(infoStart == -1) {
                return null;
            }
            info = responseConsole.substring(infoStart, responseConsole.indexOf("</", infoStart));
            tokenizer = new StringTokenizer(info);
            
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(token.indexOf("=") != -1) {
                    String key = token.substring(0, token.indexOf("="));
                    String value = "";
                    if(token.indexOf("\"") != -1) {
                        value = token.substring(token.indexOf("\"") + 1, token.lastIndexOf("\""));
                    }
                    else {
                        value = token.substring(token.indexOf("=") + 1);
                        if(value.endsWith(";")) {
                            value = value.substring(0, value.length() - 1);
                        }
                    }
                    result.put(key.toUpperCase(), value);
                }
            }
        }
        else if (riloType == ILO2_TYPE) {
            byte[] responseBodyBytesConsole = getConsole.getResponseBody();
            String responseConsole = new String(responseBodyBytesConsole);
            
            // Parsed exactly like the ILO_TYPE branch above, on the page fetched for ILO2_TYPE.
            int infoStart = responseConsole.lastIndexOf("consoleWidth=\"");
            if(infoStart == -1) {
                return null;
            }
            String info = responseConsole.substring(infoStart, responseConsole.indexOf("</", infoStart));
            StringTokenizer tokenizer = new StringTokenizer(info);
            
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(token.indexOf("=") != -1) {
                    String key = token.substring(0, token.indexOf("="));
                    String value = "";
                    if(token.indexOf("\"") != -1) {
                        value = token.substring(token.indexOf("\"") + 1, token.lastIndexOf("\""));
                    }
                    else {
                        value = token.substring(token.indexOf("=") + 1);
                        if(value.endsWith(";")) {
                            value = value.substring(0, value.length() - 1);
                        }
                    }
                    result.put(key.toUpperCase(), value);
                }
            }
            
            // As above, the infoa block is required; its absence fails the whole login.
            infoStart = responseConsole.lastIndexOf("infoa=\"");
            if(infoStart == -1) {
                return null;
            }
            info = responseConsole.substring(infoStart, responseConsole.indexOf("</", infoStart));
            tokenizer = new StringTokenizer(info);
            
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(token.indexOf("=") != -1) {
                    String key = token.substring(0, token.indexOf("="));
                    String value = "";
                    if(token.indexOf("\"") != -1) {
                        value = token.substring(token.indexOf("\"") + 1, token.lastIndexOf("\""));
                    }
                    else {
                        value = token.substring(token.indexOf("=") + 1);
                        if(value.endsWith(";")) {
                            value = value.substring(0, value.length() - 1);
                        }
                    }
                    result.put(key.toUpperCase(), value);
                }
            }
        }
        else if (riloType == RILOE2_TYPE) {
            Properties parameters = new Properties();
            // Reads the script as Java properties, so each line NAME = value becomes one entry.
            parameters.load(getConsole.getResponseBodyAsStream());
            Enumeration keys = parameters.keys();
            if(parameters.isEmpty()) {
                return null;
            }
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = parameters.getProperty(key);
                // Drops the first character and the last two, so a value "abc"; becomes abc;
                // values shorter than two characters would throw.
                value = value.substring(1, value.length() - 2);
                result.put(key.toUpperCase(), value);
            }
        }
        else if(riloType == RILOE_TYPE) {
            byte[] responseBodyBytesConsole = getConsole.getResponseBody();
            String responseConsole = new String(responseBodyBytesConsole);
            
            // Tokenizes from the last INFO0 marker to the end of the page, so any later token
            // containing '=' is also collected.
            int sessionCookieStart = responseConsole.lastIndexOf("INFO0=\"");
            if(sessionCookieStart == -1) {
                return null;
            }
            StringTokenizer tokenizer = new StringTokenizer(responseConsole.substring(sessionCookieStart));
            
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(token.indexOf("=") != -1) {
                    String key = token.substring(0, token.indexOf("="));
                    String value = "";
                    if(token.indexOf("\"") != -1) {
                        value = token.substring(token.indexOf("\"") + 1, token.lastIndexOf("\""));
                    }
                    else {
                        value = token.substring(token.indexOf("=") + 1);
                    }
                    // Names are stored in their page case here, unlike the other branches.
                    result.put(key, value);
                }
            }
            if(result.size() == 0) {
                return null;
            }
        }
        else {
            return null;
        }
        
        // Added after parsing, so it overrides any scraped IPADDR value.
        result.put("IPADDR", ip);
        
        return result;
    }
    
    
    
    
    /**
     * Creates the session cookie token by XOR-ing user name and password with the session key.
     */
    private static String createToken(String user, String pass, String key) {
        // Requires key to have at least 40 characters, since both loops index up to 39 and the
        // return takes the rest after index 40.
        String sUN = "";
        String sPW = "";
        byte[] encoded_name = new byte[256];
        byte[] encoded_pass = new byte[40];

        // Past the end of user the user byte is 0, so those bytes are the key bytes themselves;
        // for user "ab", bytes 0 and 1 are masked and bytes 2 to 255 repeat the key every 40
        // positions.
        for (int i = 0; i < 256; i++) {
            byte keyChar = (byte) key.charAt(i % 40);
            byte userChar = 0;
            if (user.length() > i) {
                userChar = (byte) user.charAt(i);
            }
            // Casting char to byte keeps only the low 8 bits, so characters above 255 lose
            // information.
            encoded_name[i] = (byte) (keyChar ^ userChar);
        }

        // Passwords longer than 40 characters are cut to 40.
        for (int i = 0; i < 40; i++) {
            byte keyChar = (byte) key.charAt(i);
            byte passChar = 0;
            if (pass.length() > i) {
                passChar = (byte) pass.charAt(i);
            }
            encoded_pass[i] = (byte) (keyChar ^ passChar);
        }

        // 256 bytes leave a remainder of 1, giving 85 full groups plus one padded group: 344
        // characters ending in "==". The 40 password bytes give 56 characters, also ending in
        // "==".
        sUN = b64encode(encoded_name);
        sPW = b64encode(encoded_pass);

        return sUN + ':' + sPW + ':' + key.substring(40);

    }
    
    /**
     * Create the login cookie token for iLO devices.
     */
    private static String createIloToken(String user, String pass, String key, String sessionIndex) {
        // Unlike createToken, the credentials are not masked, and the key is appended whole.
        String sUN = "";
        String sPW = "";

        // getBytes uses the platform default charset, so non-ASCII credentials encode differently
        // across machines.
        sUN = b64encode(user.getBytes());
        sPW = b64encode(pass.getBytes());

        return sessionIndex + ':' + sUN + ':' + sPW + ':' + key;
    }
    
    /**
     * Converts a byte array to a base 64 string.
     *
     * @param data the bytes to convert.
     * @return the base 64 string that represents the byte array.
     */
    private static String b64encode(byte[] data) {
        // Handles whole 3-byte groups first, then pads the 1 or 2 leftover bytes; an empty array
        // yields an empty string.
        String result = "";
        int pad = data.length % 3;
        int len = data.length - pad;

        for (int i = 0; i < len; i += 3) {
            // Each group of 24 bits is split into four 6-bit indices; the masks keep every index
            // in 0 to 63, within BASE64_STR.
            byte v0 = (byte) ((data[i] & 0xFC) >>> 2);
            byte v1 = (byte) (((data[i] & 0x03) << 4) + ((data[i + 1] & 0xF0) >>> 4));
            byte v2 = (byte) (((data[i + 1] & 0x0F) << 2) + ((data[i + 2] & 0xC0) >>> 6));
            // For the bytes of "Man" (77, 97, 110) the indices are 19, 22, 5 and 46, giving
            // "TWFu".
            byte v3 = (byte) (data[i + 2] & 0x3F);
            result += BASE64_STR.charAt(v0);
            result += BASE64_STR.charAt(v1);
            result += BASE64_STR.charAt(v2);
            result += BASE64_STR.charAt(v3);
        }

        switch (pad) {
            // One leftover byte gives two characters plus "==", its low two bits shifted up into
            // the second index.
            case 1: {
                byte v0 = (byte) ((data[len] & 0xFC) >>> 2);
                byte v1 = (byte) ((data[len] & 0x03) << 4);
                result += String.valueOf(BASE64_STR.charAt(v0)) + BASE64_STR.charAt(v1) + "==";
                break;
            }
            // Two leftover bytes give three characters plus "=", the last index holding the low
            // four bits shifted left by two.
            case 2: {
                byte v0 = (byte) ((data[len] & 0xFC) >>> 2);
                byte v1 = (byte) (((data[len] & 0x03) << 4) + ((data[len + 1] & 0xF0) >>> 4));
                byte v2 = (byte) ((data[len + 1] & 0x0F) << 2);
                result += String.valueOf(BASE64_STR.charAt(v0)) + BASE64_STR.charAt(v1) + BASE64_STR.charAt(v2) + "=";
                break;
            }
        }
        return result;
    }
    
    private void doNotifyConnectionOpen() {
        // The URL is built against the server that served the host page, not against the device.
        String host = getDocumentBase().getHost();
        String protocol = getDocumentBase().getProtocol();
        int port = getDocumentBase().getPort();

        URL url = null;
        // getPort returns -1 when the document URL has no explicit port, in which case the port is
        // omitted; ConnectionID comes from the host page's own parameters.
        String urlAddress = protocol + "://" + host + (port < 0 ? "" : ":" + String.valueOf(port)) + "/CommandCenterWeb/openconnection?ConnectionID="
                + getParameter("ConnectionID");
        try {
            url = new URL(urlAddress);
        }
        catch (MalformedURLException e1) {
            System.out.println(e1);
        }
        catch (IOException e2) {
            System.out.println(e2);
        }

        try {
            // If the URL could not be built, url is still null here and openConnection throws a
            // NullPointerException, which this catch does not handle.
            URLConnection urlc = url.openConnection();
            InputStream is = urlc.getInputStream();
            try {
                // The body is read to the end and discarded; only the act of requesting the URL
                // matters.
                while (is.read() != -1) {
                    // ignore result
                }
            }
            finally {
                // Closing in finally releases the stream even when reading throws.
                is.close();
            }
        }
        catch (IOException e2) {
            System.out.println(e2);
        }
    }
    
    private void doLogout() {
        // Mirrors doNotifyConnectionOpen but calls closeconnection, so each open notice has a
        // matching close when stop runs.
        String host = getDocumentBase().getHost();
        String protocol = getDocumentBase().getProtocol();
        int port = getDocumentBase().getPort();

        URL url = null;
        String urlAddress = protocol + "://" + host + (port < 0 ? "" : ":" + String.valueOf(port)) + "/CommandCenterWeb/closeconnection?ConnectionID="
                + getParameter("ConnectionID");
        try {
            url = new URL(urlAddress);
        }
        catch (MalformedURLException e1) {
            System.out.println(e1);
        }
        catch (IOException e2) {
            System.out.println(e2);
        }

        try {
            // Failures are printed and not rethrown, so stop always completes even when the server
            // cannot be reached.
            URLConnection urlc = url.openConnection();
            InputStream is = urlc.getInputStream();
            try {
                while (is.read() != -1) {
                    // ignore result
                }
            }
            finally {
                is.close();
            }
        }
        catch (IOException e2) {
            System.out.println(e2);
        }
    }
}
