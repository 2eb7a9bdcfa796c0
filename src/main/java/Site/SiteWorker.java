/*
 * Receives every HTTP request from the server and routes it by its first path segment:
 * registrationorders goes to Registrationorders.go, and anything else gets a 404 page. It also
 * offers the view-marker replacement and the redirect script used in pages.
 */
package Site;

import Common.CNetwork;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;

public class SiteWorker implements Container {

    @Override
    public void handle(Request request, Response response) {
        if ("registrationorders".equals(CNetwork.getController(request.getPath())))
            Registrationorders.go(request, response);
        else
            CNetwork.send(response, "<html><body><h1>404 Not Found</h1></body></html>", 404);
    }

    // a view's marker {{name}} becomes value
    public static String replaceContent(String name, String value, String data) {
        // Replaces every occurrence of the marker.
        return data.replace("{{" + name + "}}", value);
    }

    public static String redirect(String url, int delay) {
        // setRefresh has to be defined by the page this snippet is put into.
        return "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"" + url + "\"," + delay + ")</script>";
    }
}
