// Stand-in for the game's score server, which is not rebuilt: a loopback HTTP server on port 8090
// (the game's Data-game-url) that prints each request's method and query and answers 200.
// Start: java stubs/ScoreServer.java
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class ScoreServer {
   public static void main(String[] args) throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
      server.createContext("/", exchange -> {
         System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery());
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
      });
      server.start();
      System.out.println("Score server listening on http://127.0.0.1:8090/");
   }
}
