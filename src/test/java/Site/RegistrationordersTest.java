/*
 * Starts the whole program once on a free port with a temporary database and CSV file, then drives
 * the registrationorders pages over real HTTP and checks the HTML, response headers and CSV
 * output. All tests share one server and database, so each creates its own registrations with a
 * distinct last name and checks only its own codes.
 */
package Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Bamboo.Bamboo_2;

import Common.TEPRegOrder;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

// the program started as Bamboo_2.main starts it, each page of the handler over HTTP
public class RegistrationordersTest {

    /**
     * One client is shared by all tests.
     */
    static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Totals are expected in the currency format of the JVM's default locale, for example
     * money.format(40.0).
     */
    static final NumberFormat money = NumberFormat.getCurrencyInstance();
    static File csv;
    static String base;

    /**
     * Runs once before all tests; every property must be set before main, since main reads the
     * port and each database call reads db.
     */
    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("regorders").toFile();
        csv = new File(dir, "registrations.csv");
        // Binding port 0 lets the system pick a free port; the socket closes again so the server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("port", String.valueOf(socket.getLocalPort()));
        }
        // A fresh temporary directory means each run starts with an empty database and CSV file.
        System.setProperty("db", new File(dir, "registrations.db").getPath());
        System.setProperty("csv", csv.getPath());
        // main returns once the server is listening, so requests can be sent right away.
        Bamboo_2.main(new String[0]);
        base = "http://localhost:" + System.getProperty("port") + "/registrationorders/";
    }

    static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), BodyHandlers.ofString());
    }

    // a multipart/form-data form of name, value pairs, as the browser posts it
    static HttpResponse<String> post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // fields alternates names and values, so an odd count throws
        // ArrayIndexOutOfBoundsException; each pair becomes one part after a --b boundary.
        for (int i = 0; i < fields.length; i += 2)
            body.append("--b\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
        body.append("--b--\r\n");
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(BodyPublishers.ofString(body.toString())).build(), BodyHandlers.ofString());
    }

    static String code(String page) {
        // The code follows the Code: label on the confirmation page; the page is the failure
        // message, so a failed find shows it.
        Matcher m = Pattern.compile("Code:</div><div class=\"formfield\">(\\w+)<").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    // a new order of PORT1 and GRP1 with the add-on ADDKEY
    static String save(String lastname) throws Exception {
        // The confirmation page this post returns is where code finds the new registration code.
        return code(post("save/", "firstname", "Ann", "lastname", lastname, "email", lastname + "@example.com",
                "optin", "yes", "orderedpackages", "PORT1,GRP1", "orderedaddons", "ADDKEY").body());
    }

    @Test
    public void formShowsCatalogueFooterAndCancelOfReturnloc() throws Exception {
        String page = get("?returnloc=photostationlist").body();
        // The catalogue shows a group's button, the PREM package button, and ADDKEY as the first
        // add-on.
        assertTrue(page.contains("showPackages(\"Group-Photos_group\")"));
        assertTrue(page.contains("id=\"PREM_button\""));
        assertTrue(page.contains("id=\"addons\"><div class=\"formrow\"><div class=\"packageButton\" id=\"ADDKEY_button\""));
        assertTrue(page.contains("Network: " + (Bamboo_2.networkOnline ? "online" : "offline")));
        // Cancel leads back to returnloc, or to the root of registrationorders when there is none.
        assertTrue(page.contains("window.location='/registrationorders/photostationlist'"));
        assertTrue(get("?returnloc=poslist").body().contains("window.location='/registrationorders/poslist'"));
        assertTrue(get("").body().contains("window.location='/registrationorders/'"));
        // %22 decodes to a quote, which the form's action must carry escaped as &quot;.
        assertTrue(get("?returnloc=a%22b").body().contains("action=\"/registrationorders/save/?returnloc=a&quot;b\""));
    }

    @Test
    public void saveConfirmsItemsTotalAndWritesCsv() throws Exception {
        String page = post("save/", "firstname", "Bea", "lastname", "Saver", "email", "bea@example.com",
                "orderedpackages", "PORT1,GRP1", "orderedaddons", "ADDKEY").body();
        String code = code(page);
        assertTrue(page.contains("Bea Saver") && page.contains("bea@example.com") && page.contains("Keychain"));
        // PORT1, GRP1 and ADDKEY together are expected to total 40.0.
        assertTrue(page.contains(money.format(40.0)));
        // The CSV line starts with code, first name, last name and email, in
        // saveRegistrationToCSV's order.
        assertTrue(Files.readString(csv.toPath()).contains("\"" + code + "\",\"Bea\",\"Saver\",\"bea@example.com\""));
    }

    @Test
    public void saveWithReturnlocSendsOnlyTheRedirect() throws Exception {
        String page = post("save/?returnloc=photostationlist", "firstname", "Cy", "email", "cy@example.com").body();
        // With returnloc the response holds only the redirect to the photo station confirm page,
        // no summary.
        assertTrue(page.contains("setRefresh(\"/registrationorders/photostationconfirm/?code="));
        assertFalse(page.contains("Total"));
    }

    @Test
    public void saveWithoutFirstnameShowsErrorBox() throws Exception {
        // A form without firstname is expected to show the error box.
        assertTrue(post("save/", "email", "x@example.com").body().contains("There was an error saving"));
    }

    @Test
    public void confirmsaveShowsSaved() throws Exception {
        assertTrue(get("confirmsave/").body().contains("Registration Saved!"));
    }

    @Test
    public void cancelTakesOrderOffBothLists() throws Exception {
        String waiting = save("Canceller");
        String confirmed = save("Canceller");
        get("photostationdata/?code=" + confirmed);
        assertTrue(get("cancel/?code=" + waiting).body().contains("Registration Cancelled!"));
        get("cancel/?code=" + confirmed);
        assertFalse(get("photostationlist/").body().contains("code=" + waiting));
        assertFalse(get("poslist/").body().contains("code=" + confirmed));
    }

    @Test
    public void noteSavedShowsOnConfirmPages() throws Exception {
        String code = save("Noted");
        String form = get("addnote/").body();
        // The note form posts to savenote and carries no registration fields.
        assertTrue(form.contains("action=\"/registrationorders/savenote/\"") && !form.contains("firstname"));
        assertTrue(post("savenote/", "code", code, "notes", "Two extra prints <8x10>").body().contains("Note Saved!"));
        assertTrue(get("photostationconfirm/?code=" + code).body().contains("Two extra prints &lt;8x10&gt;"));
    }

    @Test
    public void photostationListNewestFirstRefreshing() throws Exception {
        String older = save("Older");
        String newer = save("Newer");
        String page = get("photostationlist/").body();
        // The newer code's smaller indexOf means newer orders are listed first.
        assertTrue(page.indexOf("code=" + newer) < page.indexOf("code=" + older));
        // The list reloads itself through setRefresh with a delay of 10000.
        assertTrue(page.contains("setRefresh(\"/registrationorders/photostationlist/\",10000)"));
    }

    @Test
    public void searchFindsByPartOrNothing() throws Exception {
        String code = save("Searchable");
        assertTrue(get("searchphotolist/?searchfield=chab").body().contains("photostationconfirm/?code=" + code));
        assertTrue(get("searchposlist/?searchfield=searchable%40example").body().contains("posconfirm/?code=" + code));
        assertTrue(get("searchphotolist/?searchfield=nobodyhere").body().contains("No Results Found"));
    }

    @Test
    public void confirmPagesShowOrderAndButtons() throws Exception {
        String code = save("Confirmer");
        String photo = get("photostationconfirm/?code=" + code).body();
        assertTrue(photo.contains("Ann Confirmer") && photo.contains("Single Portrait Print") && photo.contains(money.format(40.0)));
        assertTrue(photo.contains("/registrationorders/photostationdata/?code=" + code));
        assertTrue(get("posconfirm/?code=" + code).body().contains("/registrationorders/posdata/?code=" + code));
        // The code a<b comes back escaped in the message.
        assertTrue(get("photostationconfirm/?code=a%3Cb").body().contains("order a&lt;b"));
    }

    @Test
    public void stationConfirmsMoveOrderAlongAndHandRegistrationOn() throws Exception {
        String code = save("Mover");
        HttpResponse<String> photo = get("photostationdata/?code=" + code);
        // The station data reply hands the registration to the client in PhotoTouch headers
        // holding the stored code strings unchanged.
        assertEquals(code, photo.headers().firstValue("PhotoTouch-Code").get());
        assertEquals("PORT1,GRP1", photo.headers().firstValue("PhotoTouch-Packages").get());
        assertEquals("ADDKEY", photo.headers().firstValue("PhotoTouch-Addons").get());
        assertFalse(photo.body().contains(">Confirm<"));
        // After photostationdata the order leaves the photo list and appears on the POS list.
        assertFalse(get("photostationlist/").body().contains("code=" + code));
        assertTrue(get("poslist/").body().contains("posconfirm/?code=" + code));
        HttpResponse<String> pos = get("posdata/?code=" + code);
        assertEquals("Mover@example.com", pos.headers().firstValue("PhotoTouch-Email").get());
        assertFalse(get("poslist/").body().contains("code=" + code));
    }

    @Test
    public void editFormSelectsOrderedPackagesAndAddons() throws Exception {
        String code = save("Editor");
        String page = get("editregorder/?code=" + code + "&confloc=pos").body();
        assertTrue(page.contains("value=\"Editor\"") && page.contains("updateregorder/?confloc=pos"));
        // Each ordered package, then each add-on, gets its own selectPackage line in stored order.
        assertTrue(page.contains("selectPackage(\"PORT1\")\nselectPackage(\"GRP1\")\nselectPackage(\"ADDKEY\")"));
        // A quote in confloc is escaped as &quot; in the action attribute.
        assertTrue(get("editregorder/?code=" + code + "&confloc=a%22b").body().contains("updateregorder/?confloc=a&quot;b\""));
        // A ' in code stays URL-encoded as %27 inside the single-quoted location.
        assertTrue(get("editregorder/?code=a%27b&confloc=pos").body().contains("posconfirm/?code=a%27b'"));
        assertTrue(page.contains("window.location='/registrationorders/posconfirm/?code=" + code + "'"));
    }

    @Test
    public void updateChangesOrderAndGoesBack() throws Exception {
        String code = save("Updater");
        // The update replaces the packages with PREM and clears the add-ons.
        String page = post("updateregorder/?confloc=photostation", "code", code, "firstname", "Di", "lastname", "Updater",
                "email", "di@example.com", "orderedpackages", "PREM", "orderedaddons", "").body();
        // The reply redirects back to the confirm page named by confloc, with a delay of 10.
        assertTrue(page.contains("setRefresh(\"/registrationorders/photostationconfirm/?code=" + code + "\",10)"));
        String confirm = get("photostationconfirm/?code=" + code).body();
        // The new name shows, the total is 49.99 for PREM alone, and Keychain no longer appears.
        assertTrue(confirm.contains("Di Updater") && confirm.contains(money.format(49.99)) && !confirm.contains("Keychain"));
        // The update appends a new CSV line for the same code.
        assertTrue(Files.readString(csv.toPath()).contains("\"" + code + "\",\"Di\""));
    }

    @Test
    public void populateKeepsCatalogueCodesOnly() {
        TEPRegOrder tro = new TEPRegOrder(); // packagesString null
        tro.addonsString = "NOPE,ADDMAG";
        tro.populatePackages();
        tro.populateAddons();
        // A null packagesString gives an empty list, and the unknown NOPE adds nothing.
        assertEquals(0, tro.packages.size());
        assertEquals(1, tro.addons.size());
        assertEquals("Magnet", tro.addons.get(0).name);
    }
}
