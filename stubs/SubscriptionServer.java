// Stand-in for the carrier's subscription server, which can't be had: plain Java, written for this project from
// OfferConfig.checkSubscription, which POSTs its query string and reads "S20500101" as subscribed and anything
// else as not. This one answers every POST "X" (not subscribed); only a test's own call to subscribe() makes it
// answer subscribed. Start: java stubs/SubscriptionServer.java [port], on 127.0.0.1 (default port 7002).
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class SubscriptionServer
{
    private final HttpServer server;
    private volatile boolean subscribed;

    public SubscriptionServer(int port) throws Exception
    {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", exchange ->
        {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = (this.subscribed ? "S20500101" : "X").getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
        });
        this.server.start();
    }

    /** For tests only: from now on the subscriber is answered as subscribed. */
    public void subscribe()
    {
        this.subscribed = true;
    }

    public void stop()
    {
        this.server.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        new SubscriptionServer(args.length > 0 ? Integer.parseInt(args[0]) : 7002);
    }
}
