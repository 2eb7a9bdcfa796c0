/*
 * Loads site views from the classpath as UTF-8 text and builds the page footer; the footer also
 * closes body and html, so it goes at the end of a page.
 */
package Common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class CSource {

    // a view of src/main/resources/site
    public static String getSiteSource(String name) {
        try (InputStream in = CSource.class.getResourceAsStream("/site/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static String getFooter(boolean networkOnline) {
        return "<div class=\"footer\">Network: " + (networkOnline ? "online" : "offline") + "</div>\n</body>\n</html>\n";
    }
}
