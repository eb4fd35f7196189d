// Stand-in for the app's own server, its purchase-key check (purchase_key_url): a licence server,
// so it refuses every key ("false"); only "true" would unlock premium.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PurchaseKeyHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StubServer.send(ex, 200, "text/plain; charset=utf-8", "false".getBytes(StandardCharsets.UTF_8));
    }
}
