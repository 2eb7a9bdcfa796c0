/*
 * Fills the regform.html view with a registration and appends registrations as CSV lines. Text
 * values pass through Registrationorders.escapeHtml before they replace their markers.
 */
package Site;

import Common.CSource;
import Common.TEPReg;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Registration {

    // the registration form of regform.html with reg's values; the flags change nothing in it
    public static String getRegForm(TEPReg reg, boolean scan, boolean flagA, boolean flagB) {
        String data = CSource.getSiteSource("regform.html");
        data = fill("code", reg.code, data);
        data = fill("firstname", reg.name, data);
        data = fill("lastname", reg.lastname, data);
        data = fill("email", reg.email, data);
        data = fill("phone", reg.phone, data);
        data = fill("postalcode", reg.postalcode, data);
        // optin fills its marker with the checkbox attribute checked, or with nothing.
        data = SiteWorker.replaceContent("optin", reg.optin ? "checked" : "", data);
        data = fill("streetaddress", reg.streetAddress, data);
        data = fill("dateofbirth", reg.dateOfBirth, data);
        data = fill("agerange", reg.ageRange, data);
        return fill("partysize", reg.partySize, data);
    }

    private static String fill(String name, String value, String data) {
        // Null becomes an empty string, so unset fields leave neither the marker nor "null" in the
        // page.
        return SiteWorker.replaceContent(name, value == null ? "" : Registrationorders.escapeHtml(value), data);
    }

    // one line of quoted fields for reg, appended to the file of the system property csv (default registrations.csv)
    public static void saveRegistrationToCSV(TEPReg reg) throws IOException {
        String[] fields = { reg.code, reg.name, reg.lastname, reg.email, reg.phone, reg.postalcode, String.valueOf(reg.optin),
                reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize };
        StringBuilder line = new StringBuilder();
        // Every field is quoted with inner quotes doubled, so Ann "Jo" is written as "Ann ""Jo""";
        // only the first field lacks a leading comma, and null is written as an empty quoted
        // field.
        for (String field : fields)
            line.append(line.length() == 0 ? "" : ",").append('"').append(field == null ? "" : field.replace("\"", "\"\"")).append('"');
        // The third argument appends, keeping earlier lines, so saving the same code again adds
        // another line.
        try (Writer writer = new FileWriter(System.getProperty("csv", "registrations.csv"), StandardCharsets.UTF_8, true)) {
            writer.write(line + "\n");
        }
    }
}
