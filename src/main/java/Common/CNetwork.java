/*
 * Helpers between the Simple HTTP framework and the site: the controller and action come from the
 * first two path segments, and query values, headers and multipart form fields are read from the
 * request. They also make registration codes and write responses. Every reply goes through the
 * private send, which sets the status, its standard description and a UTF-8 content type before
 * writing the body.
 */
package Common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class CNetwork {

    private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String getController(Path path) {
        return segment(path, 0);
    }

    public static String getAction(Path path) {
        return segment(path, 1);
    }

    private static String segment(Path path, int index) {
        String[] segments = path.getSegments();
        // For "/registrationorders/save/" the segments are registrationorders and save; an absent
        // segment gives null.
        return segments.length > index ? segments[index] : null;
    }

    public static String getQuery(String name, Request request) {
        return request.getQuery().get(name);
    }

    public static String getHeader(Request request, String name) {
        return request.getValue(name);
    }

    // a field of a multipart/form-data form, as the page's UTF-8
    public static String getPart(String name, Request request) {
        Part part = request.getPart(name);
        // An absent field gives null, not an empty string; a present one is read whole into
        // memory.
        if (part == null)
            return null;
        try {
            return new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static String generateUniqueCode() {
        StringBuilder code = new StringBuilder();
        // Six characters from 36 give 36^6 = 2,176,782,336 possible codes.
        for (int i = 0; i < 6; i++)
            code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
        return code.toString();
    }

    public static void send(Response response, String data, int status) {
        send(response, data, "text/html", status);
    }

    // as send, with the registration and its ordered codes for the station client in headers
    public static void sendRegistration(Response response, String data, TEPReg reg, TEPRegOrder order, String contentType, int status) {
        // Headers must be set before send writes the body, since writing commits the response.
        response.setValue("PhotoTouch-Code", reg.code);
        response.setValue("PhotoTouch-Name", reg.name);
        response.setValue("PhotoTouch-LastName", reg.lastname);
        response.setValue("PhotoTouch-Email", reg.email);
        response.setValue("PhotoTouch-Packages", order.packagesString);
        response.setValue("PhotoTouch-Addons", order.addonsString);
        send(response, data, contentType, status);
    }

    private static void send(Response response, String data, String contentType, int status) {
        response.setCode(status);
        // For example, 404 gets the description Not Found.
        response.setDescription(Status.getDescription(status));
        response.setValue("Content-Type", contentType + "; charset=UTF-8");
        // Closing the stream finishes the response; a write failure is logged, not thrown to the
        // handler.
        try (OutputStream body = response.getOutputStream()) {
            body.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
        }
    }
}
