/*
 * Provides an HTTP server base that binds to the first usable port from a list and sends every
 * request to one handler, which dispatches on the request verb and a route key chosen by the
 * subclass. start fills a per-verb route table from onInitRoutes, reports the chosen port and
 * starts the server. handle then calls the matching route function with the subclass's service
 * object, or otherwise answers with an HTML error page: 400 for argument errors, 404 for unmatched
 * verb-route pairs and other failures.
 */
package com.jalnolix.stylevision.fopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.spi.HttpServerProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;

/** Simple base class for a web-server to get request handlers attached to routes.
  * <p>
  * Although it does not support all possible HTTP request verbs, it provides enough possibilities to write simple HTTP servers.
  * So it should not be used as a generic base for more complex servers.
  * <p>
  * <b>Template arguments</b><br />
  * S: context type, type of the service provided by the application<br />
  * K: enumeration (typically) listing possible individual routes
*/
abstract class WebServer<S, K extends Enum<K>> implements HttpHandler
{
    /** Kind of a request for a certain route. Used in derived classes to specify the route-request combination. */
    enum ReqType { GET, POST };

    /** Functional interface handling a request for a route, given the application-specific context and the exchange. */
    @FunctionalInterface
    public interface RouteT<S>
    {
        void accept(S s, HttpExchange httpExchange) throws Exception;
    }

    /** Map of routes... */
    class RouteMap extends EnumMap<K, RouteT<S>>
    {
        RouteMap(Class<K> keyType)
        {
            super(keyType);
        }
    }

    /** Map of request types to routes map */
    class ReqMap extends EnumMap<ReqType, RouteMap>
    {
        ReqMap()
        {
            super(ReqType.class);
        }
    }

    /** Stores methods called for the request types. **/
    private final ReqMap requestRoutes = new ReqMap();

    /**
     * Returns the started server, or null when the port list is empty or every port failed to
     * bind.
     */
    public HttpServer start(InetAddress address, Iterable<Integer> portsToTry)
    {
        HttpServer server = null;
        HttpServerProvider provider = HttpServerProvider.provider();
        int port = 0;

        for(Iterator<Integer> itPort = portsToTry.iterator(); itPort.hasNext();)
        {
            try
            {
                port = itPort.next();

                // Bind server to the given address
                server = provider.createHttpServer(new InetSocketAddress(address, port), 0);
                if(server == null){
                    continue;
                }

                for(ReqType reqType : ReqType.values())
                {
                    // Route tables are built only after a successful bind, once per verb, and
                    // before the server starts, so no request can see an empty table.
                    requestRoutes.put(reqType, onInitRoutes(reqType));
                }

                // Handle everything in the same handler (this); handler then dispatches and builds response.
                server.createContext("/", this);

                onPortAccepted(port);

                // We have a server. Start the server and return it:
                server.start();
                break;
            }
            catch (IOException ioex)
            {
                // port not usable; try the next one
            }
        }

        return server;
    }

    /** Event handler called once a port is found to which the server could be bound. **/
    protected abstract void onPortAccepted(int port);

    /** Service to be provided by derived classes. **/
    protected abstract S getSrv();

    /**
     * Translate a URI to what's needed by the derived classes.
     */
    protected abstract K fromUri(URI uri) throws IllegalArgumentException;

    /** Initialize the rout-methods map. Called once on start of the server for each request-type. */
    protected abstract RouteMap onInitRoutes(ReqType reqType);

    @Override
    public final void handle(HttpExchange httpExchange) throws IOException
    {
        try{
            // Process request
            URI uri = httpExchange.getRequestURI();
            // The verb is upper-cased with a fixed locale. A verb other than GET and POST, such as
            // PUT, makes valueOf throw IllegalArgumentException, which yields a 400 response.
            ReqType reqType = ReqType.valueOf(httpExchange.getRequestMethod().toUpperCase(Locale.ENGLISH));
            K route = fromUri(uri);
            RouteMap routeMap = requestRoutes.get(reqType);

            RouteT<S> rh = null;
            if (routeMap != null)
            {
                // A null route key finds no entry in the map and falls to the 404 branch.
                rh = routeMap.get(route);
            }
            if (rh != null)
            {
                // Invoke adaptor
                rh.accept(getSrv(), httpExchange);
            }
            else
            {
                // anything else is not supported
                sendResponse(httpExchange, "<h1>404 Not Found</h1>" + "No context found for request" + "<br />" + escapeHtml(httpExchange.getRequestURI().toString()) + " " + escapeHtml(reqType.toString()), 404);
            }
        }
        catch(IllegalArgumentException ex)
        {
            // Catches argument errors from valueOf, fromUri or the route function, including
            // number-format errors, which are such errors. All other failures fall to the next
            // catch.
            String body = "<h1>400 Bad Request</h1>" + "<br />" + escapeHtml(ex.toString());
            System.out.println(ex.toString());
            sendResponse(httpExchange, body, 400);
        }
        catch(Throwable ex)
        {
            // Any other failure, including one thrown by a route function, is reported as 404 with
            // the cause chain and innermost stack frames appended.
            String body = "<h1>404 Not Found</h1>" + "No context found for request" + "<br />" + escapeHtml(httpExchange.getRequestURI().toString());
            sendResponse(httpExchange, body + "<br />\n" + escapeHtml(Utils.buildStackTrace(ex)), 404);
        }
    }

    /** Encode text for inclusion in an HTML response body. */
    private static String escapeHtml(String s)
    {
        // Replaces the five HTML-special characters with entities, so <a&b> becomes
        // &lt;a&amp;b&gt;, and null gives an empty string.
        if (s == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /** Set-up the response.
      * <p>
      * A non-empty body is sent with its length; a <code>null</code> or empty body is signalled with -1 as the length parameter
      * and no response body is written.
      */
    protected static final void sendResponse(HttpExchange httpExchange, String body, int iStatus) throws IOException
    {
        // The length sent is the UTF-8 byte count, not the character count, so a body of é
        // declares 2. A length of -1 tells the exchange that no body follows.
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
        int length = bytes != null ? bytes.length : 0;
        httpExchange.sendResponseHeaders(iStatus, length > 0 ? length : -1);
        if (length > 0)
        {
            OutputStream os = httpExchange.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }
}
