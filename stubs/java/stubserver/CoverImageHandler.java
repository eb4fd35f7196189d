// Stand-in for the cover image hosts: openBD's covers (cover.openbd.jp/<isbn>.jpg) and the Rakuten
// thumbnails that the catalogue's image URLs name (thumbnail.image.rakuten.co.jp/.../<isbn>.jpg,
// ?_ex=<w>x<h> the box to fit): a plain JPEG in one colour derived from the ISBN for a book of the
// catalogue (RakutenCatalogue) or from the item number for an e-book of the Kobo catalogue
// (RakutenKoboHandler), 404 for any other.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class CoverImageHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String isbn = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
        try {
            if (RakutenCatalogue.find(RakutenCatalogue.load(), isbn) == null && !RakutenKoboHandler.sells(isbn)) {
                StubServer.send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        // A cover in the proportions of a book: 300x420 (openBD), or as high as the _ex box.
        int height = 420;
        String box = StubServer.query(ex).get("_ex");
        if (box != null && box.matches("\\d+x\\d+")) height = Integer.parseInt(box.substring(box.indexOf('x') + 1));
        int width = Math.max(height * 7 / 10, 1);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.HSBtoRGB(Math.floorMod(isbn.hashCode(), 360) / 360f, 0.45f, 0.85f));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        StubServer.send(ex, 200, "image/jpeg", out.toByteArray());
    }
}
