/*
 * Serves the registration-order pages. The static entry point go reads the action segment of the
 * request path. It builds each page by joining the shared registration header, a site template,
 * generated HTML fragments and the footer, then sends it. Registrations and their orders are
 * created or updated from posted form parts through CDatabase. The photo station and POS screens
 * list, search, confirm and advance orders by writing order status numbers. The private display
 * helpers read the package catalogue or stored orders and return fragments that go puts into named
 * template slots. escapeHtml encodes names, emails, notes and codes where it is called.
 */
package Site;

import Bamboo.Bamboo_2;

import Common.CDatabase;
import Common.CLog;
import Common.CNetwork;
import Common.CRegPackage;
import Common.CSource;
import Common.TEPReg;
import Common.TEPRegAddon;
import Common.TEPRegGroupProduct;
import Common.TEPRegOrder;
import Common.TEPRegPackage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Registrationorders {
    
    /**
     * Currency formatter of the JVM default locale, shared by every method here that renders a
     * price or a total; under a US locale 12.5 formats as $12.50.
     */
    static NumberFormat formatter = NumberFormat.getCurrencyInstance();
    
    /**
     * Dispatches on the lower-cased action name, and every branch ends by sending a complete page
     * with status 200. The photostationdata and posdata branches send through sendRegistration;
     * all the others use send.
     */
    public static void go(Request request, Response response) {
        //get query data
        String data = null;

        // A null action is replaced by "default" further down, so lower-casing it in the switch
        // cannot fail and a bare path shows the new-registration form.
        String action = CNetwork.getAction(request.getPath());

        // A client marks itself as a scanner with the PhotoTouch-Scan header, and the resulting
        // flag is passed on to Registration.getRegForm.
        String scanheader = CNetwork.getHeader(request, "PhotoTouch-Scan");


        // Only the value yes, in any letter case, sets scan. An absent header gives false instead
        // of a null dereference.
        boolean scan = scanheader == null ? false : scanheader.equalsIgnoreCase("yes");

        
        if (action == null)
            action = "default";

        // every page starts with the registration header
        data = CSource.getSiteSource("regheader.html");

        //define actions
        switch (action.toLowerCase()) {
            // Lists orders fetched with recentRegOrders(0), and 0 is the status that save gives
            // new orders. A setRefresh script with this list's URL and 10000 as its argument is
            // appended so the page reloads itself.
            case "photostationlist":
                data = data + CSource.getSiteSource("photostationlist.html");
                // replaceContent fills the template's reglistcontent slot with the generated rows
                // and buttons.
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListRegs(), data);
                data = data + "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/photostationlist/\",10000)</script>";
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
                
            // The raw searchfield query value goes to CDatabase.searchRegs through
            // displayPhotoListSearch. No refresh script is added here, so the results stay on
            // screen.
            case "searchphotolist":
                data = data + CSource.getSiteSource("photostationlist.html");
                String srchqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearch(srchqry), data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
                
            // Shows the stored order for the query code with Confirm, Edit and Cancel buttons. The
            // same code is also written, HTML-escaped, into the template's regcode slot.
            case "photostationconfirm":
                data = data + CSource.getSiteSource("photostationconfirm.html");
                String regcode = CNetwork.getQuery("code", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(regcode), data);
                data = SiteWorker.replaceContent("regcode", escapeHtml(regcode), data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Confirm step at the photo station. It loads the registration and its order and fills
            // the order's packages before sendRegistration receives them. It renders the read-only
            // summary, where done = true drops Confirm and Edit.
            case "photostationdata":
                String dcode = CNetwork.getQuery("code", request);
                TEPReg trr = CDatabase.getRegistration(dcode);
                TEPRegOrder tror = CDatabase.getRegistrationOrder(trr.regid);
                tror.populatePackages();

                data = data + CSource.getSiteSource("photostationconfirm.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(dcode, true), data);
                data = SiteWorker.replaceContent("regcode", escapeHtml(dcode), data);
                
                // Status 1 is the value displayPOSListRegs passes to recentRegOrders, so
                // confirming here moves the order onto the POS list. The write happens before the
                // response is sent.
                CDatabase.updateRegOrderStatus(trr.code, 1);
                
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                
                // Unlike most branches, the page goes out through sendRegistration together with
                // the registration and its populated order, using content type text/html.
                CNetwork.sendRegistration(response, data, trr, tror, "text/html", 200);
                break;
            // Reuses the registration form, prefilled from the stored registration, for editing an
            // existing order. confloc records which confirm screen opened the edit.
            case "editregorder":
                String ecode = CNetwork.getQuery("code", request);
                String confloc = CNetwork.getQuery("confloc", request);
                TEPReg trre = CDatabase.getRegistration(ecode);
                // The catalogue is fetched once and passed to every renderer and to setPackages,
                // so the buttons and the preselection script refer to the same package codes.
                DefaultListModel<TEPRegGroupProduct> gregGroupProductList = CRegPackage.getRegGroupProductContents();
                TEPRegOrder etro = CDatabase.getRegistrationOrder(trre.regid);
                data = data + Registration.getRegForm(trre, scan, false, false);
                // The form posts to updateregorder instead of save, and confloc travels along in
                // the action URL, HTML-escaped because it sits inside an attribute.
                data = SiteWorker.replaceContent("registrationaction", "/registrationorders/updateregorder/?confloc="+escapeHtml(confloc), data);
                data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(gregGroupProductList), data);
                data = SiteWorker.replaceContent("packageslist", displayRegProducts(gregGroupProductList), data);
                data = SiteWorker.replaceContent("regorderbool", "true", data);
                // The Cancel target depends on confloc. For photostation or pos it returns to that
                // screen's confirm page for the same code, URL-encoded as UTF-8. Any other value,
                // including null, returns to /registrationorders/.
                if (confloc != null && confloc.equalsIgnoreCase("photostation")) {
                    data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationconfirm/?code="+URLEncoder.encode(ecode, StandardCharsets.UTF_8), data);
                } else if (confloc != null && confloc.equalsIgnoreCase("pos")) {
                    data = SiteWorker.replaceContent("cancelaction", "/registrationorders/posconfirm/?code="+URLEncoder.encode(ecode, StandardCharsets.UTF_8), data);
                } else
                    data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);

                data = SiteWorker.replaceContent("addonslist", displayAddonProducts(gregGroupProductList), data);

                // setPackages emits a script that calls selectPackage for each catalogue item
                // already in the stored order, so the form opens with the earlier choices marked.
                // It is appended after the form markup, so the elements it targets are already
                // parsed when the inline script runs.
                data = data + setPackages(gregGroupProductList, etro);
                
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Rebuilds the registration from the posted multipart fields, using the code from the
            // form, and writes it to CSV and to the database. It then replaces the order's package
            // and addon strings.
            case "updateregorder":
                try {
                    TEPReg reg = new TEPReg();
                    String uconfloc = CNetwork.getQuery("confloc", request);
                    reg.code = CNetwork.getPart("code", request);
                    reg.email = CNetwork.getPart("email", request);
                    // A firstname field longer than one character wins; otherwise the name field
                    // is used. For example, a one-letter firstname "J" falls back to name.
                    reg.name = CNetwork.getPart("firstname", request).length() > 1 
                            ? CNetwork.getPart("firstname", request)
                            : CNetwork.getPart("name", request);
                    reg.lastname = CNetwork.getPart("lastname", request);
                    reg.phone = CNetwork.getPart("phone", request);
                    reg.postalcode = CNetwork.getPart("postalcode", request);
                    // optin is true only when the field is present and equals yes, ignoring case.
                    // A missing field or any other value gives false.
                    reg.optin = CNetwork.getPart("optin", request) == null || !CNetwork.getPart("optin", request).equalsIgnoreCase("yes") ? false : true;
                    reg.streetAddress = CNetwork.getPart("streetaddress", request);
                    reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
                    reg.ageRange = CNetwork.getPart("agerange", request);
                    reg.partySize = CNetwork.getPart("partysize", request);
                    // The CSV copy is written before the database update. If the update throws,
                    // the CSV line already exists and is not removed.
                    Registration.saveRegistrationToCSV(reg);
                    CDatabase.updateRegistration(reg);

                    // Only the code is posted, so the regid that links the order is looked up
                    // again by code after the update.
                    int updateregid = CDatabase.getRegistration(reg.code).regid;

                    TEPRegOrder tro = new TEPRegOrder();
                    tro.regid = updateregid;
                    // The ordered package and addon strings are stored exactly as posted; nothing
                    // here parses or checks them.
                    tro.packagesString = CNetwork.getPart("orderedpackages", request);
                    tro.addonsString = CNetwork.getPart("orderedaddons", request);
                    CDatabase.updateRegistrationOrder(tro);
                    
                    // When confloc is photostation or pos, a redirect back to that confirm page is
                    // added ahead of the confirmation markup, with 10 as its delay argument. Any
                    // other value just leaves the confirmation page showing.
                    if (uconfloc != null && uconfloc.length() > 1) {
                        if (uconfloc.equalsIgnoreCase("photostation")) {
                            data = data + SiteWorker.redirect("/registrationorders/photostationconfirm/?code="+reg.code, 10);
                        } else if (uconfloc.equalsIgnoreCase("pos")) {
                            data = data + SiteWorker.redirect("/registrationorders/posconfirm/?code="+reg.code, 10);
                        }
                    }
                    
                    data = data + CSource.getSiteSource("regorderconfirm.html");
                    data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
                    data = SiteWorker.replaceContent("regcode", reg.code, data);
                    
                    
                } 
                catch (Exception ex) {
                    // Any exception while reading parts or writing data is logged with its stack
                    // trace. The user then sees an error box and a redirect to /registrationorders
                    // with 5000 as delay. The header and footer still frame the page and the
                    // status stays 200. Steps that had already completed are not undone.
                    CLog.log(ex.toString());
                    CLog.logStackTrace(ex);
                    data = data + "<div class=\"formbox\">\n" +
"    <div class=\"formrow\">\n" +
"        <div class=\"formtitle\">\n" +
"            There was an error saving your registration data.  Please try again.\n" +
"        </div>\n" +
"    </div></div><br>";
                    data = data + SiteWorker.redirect("/registrationorders", 5000);
                }
                
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            case "poslist":
                data = data + CSource.getSiteSource("poslist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListRegs(), data);
                data = data + "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/poslist/\",10000)</script>";
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            case "searchposlist":
                data = data + CSource.getSiteSource("poslist.html");
                String posqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListSearch(posqry), data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
                
            case "posconfirm":
                data = data + CSource.getSiteSource("poslist.html");
                String pregcode = CNetwork.getQuery("code", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pregcode), data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
             
            case "posdata":
                String pcode = CNetwork.getQuery("code", request);
                TEPReg trrp = CDatabase.getRegistration(pcode);
                TEPRegOrder trop = CDatabase.getRegistrationOrder(trrp.regid);
                trop.populatePackages();
                
                data = data + CSource.getSiteSource("poslist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pcode, true), data);

                CDatabase.updateRegOrderStatus(trrp.code, 2);
                
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                
                CNetwork.sendRegistration(response, data, trrp, trop, "text/html", 200);
                break;
            // Creates a new registration and its order. A fresh code is drawn from
            // generateUniqueCode, and whenever getRegistration finds an existing record with that
            // code, the loop sleeps 100 ms and draws again until a free one comes back.
            case "save":
                try {
                    TEPReg reg = new TEPReg();
                    boolean gotcode = false;
                    String newcode = "";
                    while (!gotcode) {
                        newcode = CNetwork.generateUniqueCode();
                        TEPReg treg = CDatabase.getRegistration(newcode);
                        if (treg != null && treg.code != null)
                           Thread.sleep(100);
                        else
                            gotcode = true;
                    }
                    // returnloc is read from the query string, not from the form parts. A missing
                    // value becomes a single space, so the equalsIgnoreCase checks below need no
                    // null test and match neither list.
                    String saveloc = CNetwork.getQuery("returnloc", request);
                    if (saveloc == null)
                        saveloc = " ";
                    reg.code = newcode;
                    reg.email = CNetwork.getPart("email", request);
                    reg.name = CNetwork.getPart("firstname", request).length() > 1  
                            ? CNetwork.getPart("firstname", request)
                            : CNetwork.getPart("name", request);
                    reg.lastname = CNetwork.getPart("lastname", request);
                    reg.phone = CNetwork.getPart("phone", request);
                    reg.postalcode = CNetwork.getPart("postalcode", request);
                    reg.optin = CNetwork.getPart("optin", request) == null || !CNetwork.getPart("optin", request).equalsIgnoreCase("yes") ? false : true;
                    reg.streetAddress = CNetwork.getPart("streetaddress", request);
                    reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
                    reg.ageRange = CNetwork.getPart("agerange", request);
                    reg.partySize = CNetwork.getPart("partysize", request);
                    Registration.saveRegistrationToCSV(reg);
                    // insertRegistration returns the new row's regid, which links the order
                    // inserted next to this registration.
                    int newregid = CDatabase.insertRegistration(reg);

                    TEPRegOrder tro = new TEPRegOrder();
                    tro.regid = newregid;
                    tro.packagesString = CNetwork.getPart("orderedpackages", request);
                    tro.addonsString = CNetwork.getPart("orderedaddons", request);
                    // New orders start at status 0, the value displayPhotoListRegs queries with,
                    // so they appear on the photo station list.
                    tro.orderstatus = 0;
                    CDatabase.insertRegistrationOrder(tro);
                    
                    // A save started from a list screen jumps straight to that screen's confirm
                    // page for the new code. The break inside the try leaves the switch at once,
                    // so the shared footer and send after the catch run only on the other paths.
                    if (saveloc.equalsIgnoreCase("photostationlist")) {
                        data = data + SiteWorker.redirect("/registrationorders/photostationconfirm/?code="+reg.code, 100);
                        data = data + CSource.getFooter(Bamboo_2.networkOnline);
                        CNetwork.send(response, data, 200);
                        break;
                    } else if (saveloc.equalsIgnoreCase("poslist")) {
                        data = data + SiteWorker.redirect("/registrationorders/posconfirm/?code="+reg.code, 100);
                        data = data + CSource.getFooter(Bamboo_2.networkOnline);
                        CNetwork.send(response, data, 200);
                        break;
                    }

                    data = data + CSource.getSiteSource("regorderconfirm.html");
                    data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
                    data = SiteWorker.replaceContent("regcode", reg.code, data);
                } 
                catch (Exception ex) {
                    CLog.log(ex.toString());
                    CLog.logStackTrace(ex);
                    data = data + "<div class=\"formbox\">\n" +
"    <div class=\"formrow\">\n" +
"        <div class=\"formtitle\">\n" +
"            There was an error saving your registration data.  Please try again.\n" +
"        </div>\n" +
"    </div></div><br>";
                    data = data + SiteWorker.redirect("/registrationorders", 5000);
                }
                
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Static success notice with a redirect to the form; nothing is read or written.
            case "confirmsave":
                data = data + "<div class=\"formbox\">\n" +
"    <div class=\"formrow\">\n" +
"        <div class=\"formtitle\">\n" +
"            Registration Saved!\n" +
"        </div>\n" +
"    </div></div><br>";
                data = data + SiteWorker.redirect("/registrationorders", 5000);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
                
            // Sets the order for the query code to status 9. That value is neither 0 nor 1, the
            // two values the list screens query with.
            case "cancel":
                String code = CNetwork.getQuery("code", request);
                CDatabase.updateRegOrderStatus(code, 9);
                data = data + "<div class=\"formbox\">\n" +
"    <div class=\"formrow\">\n" +
"        <div class=\"formtitle\">\n" +
"            Registration Cancelled!\n" +
"        </div>\n" +
"    </div></div><br>";
                data = data + SiteWorker.redirect("/registrationorders", 5000);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
                
            case "savenote":
                // Code and notes are read as posted form parts, unlike cancel, which takes its
                // code from the query. The confirm pages show a note only when it is longer than
                // two characters.
                CDatabase.updateRegOrderNotes(CNetwork.getPart("code", request), CNetwork.getPart("notes", request));
                data = data + "<div class=\"formbox\">\n" +
"    <div class=\"formrow\">\n" +
"        <div class=\"formtitle\">\n" +
"            Note Saved!\n" +
"        </div>\n" +
"    </div></div><br>";
                data = data + SiteWorker.redirect("/registrationorders", 5000);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
                
            case "addnote":
                // Serves the note form template as it stands, with no slots filled.
                data = data + CSource.getSiteSource("addnoteform.html");
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
                
            default:
                // Empty registration form for a new entry. It posts to save and carries returnloc
                // in the action, HTML-escaped, so save can route back to the list screen that
                // opened it.
                TEPReg reg = new TEPReg();
                String returnloc = CNetwork.getQuery("returnloc", request);
                if (returnloc == null)
                    returnloc = " ";
                // One catalogue fetch feeds the group, package and addon renderers, so all three
                // describe the same list.
                DefaultListModel<TEPRegGroupProduct> regGroupProductList = CRegPackage.getRegGroupProductContents();
                data = data + Registration.getRegForm(reg, scan, false, false);
                data = SiteWorker.replaceContent("registrationaction", "/registrationorders/save/?returnloc="+escapeHtml(returnloc), data);
                data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(regGroupProductList), data);
                data = SiteWorker.replaceContent("packageslist", displayRegProducts(regGroupProductList), data);
                data = SiteWorker.replaceContent("addonslist", displayAddonProducts(regGroupProductList), data);
                data = SiteWorker.replaceContent("regorderbool", "true", data);
                switch (returnloc) {
                    case "photostationlist":
                        data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationlist", data);
                    case "poslist":
                        data = SiteWorker.replaceContent("cancelaction", "/registrationorders/poslist", data);
                        break;
                    default:
                        break;
                }
                data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);
                
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
        }
    }
    
    /**
     * Builds one button per package group, skipping any group named _addons in any letter case.
     * Spaces in the group name become hyphens, and _group is appended to form the class passed to
     * showPackages. For example, "Family Packs" gives Family-Packs_group, matching the container
     * class that displayRegProducts writes.
     */
    private static String displayRegGroups(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            if (!group.groupname.equalsIgnoreCase("_addons")) {
                gdata = gdata + "<div class=\"formrow\">";
                gdata = gdata + "<div class=\"packageButton\" onclick='showPackages(\""+group.groupname.replace(" ","-") + "_group" + "\")'>" + group.groupname + "</div>";
                gdata = gdata + "</div>";
            }
        }
        return gdata;
    }
    
    /**
     * Writes a hidden container per group, with its class built as in displayRegGroups, holding
     * two buttons per package. One calls selectPackage; the other starts hidden and calls
     * deselectPackage. The _addons group still gets an empty container, because the name test sits
     * inside the inner loop.
     */
    private static String displayRegProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            gdata = gdata + "<div class=\""+group.groupname.replace(" ","-") + "_group\" style=\"position: relative; display: none;\">";
            for (int j = 0; j < group.packagelist.size(); j++) {
                if (!group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);
                    gdata = gdata + "<div class=\"formrow\">";
                    // Both divs take ids made from the package code plus _button or _selected, so
                    // the two states of one package can be found by its code.
                    gdata = gdata + "<div class=\"packageButton\" id=\""+tepackage.code+"_button\" onclick='selectPackage(\""+tepackage.code+"\")'>"+tepackage.title+"<br>"+formatter.format(tepackage.price)+"</div>";
                    gdata = gdata + "<div class=\"packageButtonDark\" id=\""+tepackage.code+"_selected\" onclick='deselectPackage(\""+tepackage.code+"\")' style=\"display: none;\">"+tepackage.title+"<br>"+formatter.format(tepackage.price)+"</div>";
                    gdata = gdata + "</div>";
                }
            }
            gdata = gdata + "</div>";
        }
        return gdata;
    }

    /**
     * Renders only the packages of the _addons group, using the same button-pair markup as
     * displayRegProducts. The pairs are not wrapped in a hidden group container.
     */
    private static String displayAddonProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            for (int j = 0; j < group.packagelist.size(); j++) {
                if (group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);
                    gdata = gdata + "<div class=\"formrow\">";
                    gdata = gdata + "<div class=\"packageButton\" id=\""+tepackage.code+"_button\" onclick='selectPackage(\""+tepackage.code+"\")'>"+tepackage.title+"<br>"+formatter.format(tepackage.price)+"</div>";
                    gdata = gdata + "<div class=\"packageButtonDark\" id=\""+tepackage.code+"_selected\" onclick='deselectPackage(\""+tepackage.code+"\")' style=\"display: none;\">"+tepackage.title+"<br>"+formatter.format(tepackage.price)+"</div>";
                    gdata = gdata + "</div>";
                }
            }
        }
        return gdata;
    }

    /**
     * Summarises a saved registration and its order: name, email and code, then one row per
     * package and per addon with its price, and a bold total. The total is a plain double sum. For
     * example, packages at 19.99 and 5.00 plus an addon at 2.50 give 27.49, which formatter
     * renders as currency.
     */
    private static String displayRegOrderConfirmation(TEPReg reg, TEPRegOrder tro) {
        String data = "";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + escapeHtml(reg.name) + " " + escapeHtml(reg.lastname) + "</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + escapeHtml(reg.email) + "</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + reg.code + "</div></div>";
        // The populate calls run before tro.packages and tro.addons are read. A list that is still
        // null afterwards is skipped, leaving the total at 0 for that part.
        tro.populatePackages();
        tro.populateAddons();
        double orderTotal = 0;

        data = data + "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                data = data + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tpack.title + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal = orderTotal + tpack.price;
            }
        }
        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                data = data + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tra.name + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal = orderTotal + tra.price;
            }
        }
        data = data + "<div class=\"formrow\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";
        
        return data;
    }

    /**
     * For each catalogue package, emits one selectPackage call per matching entry in the order's
     * packages and another per matching entry in its addons, comparing codes while ignoring case.
     * A code listed twice in the order yields two calls. Order codes that are not in the catalogue
     * produce nothing, because the outer loops walk the catalogue.
     */
    private static String setPackages(DefaultListModel<TEPRegGroupProduct> trgp, TEPRegOrder tro) {
        tro.populatePackages();
        tro.populateAddons();
        String rstr = "<script>";

        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            for (int j = 0; j < group.packagelist.size(); j++) {
                TEPRegPackage tepackage = group.packagelist.get(j);
                for (int k = 0; k < tro.packages.size(); k++) {
                    TEPRegPackage opack = tro.packages.get(k);
                    if (opack.code.equalsIgnoreCase(tepackage.code)) {
                        rstr = rstr + "selectPackage(\""+tepackage.code+"\")\n";
                    }
                }
                for (int k = 0; k < tro.addons.size(); k++) {
                    if (tro.addons.get(k).code.equalsIgnoreCase(tepackage.code)) {
                        rstr = rstr + "selectPackage(\""+tepackage.code+"\")\n";
                    }
                }
            }
        }
        rstr = rstr + "</script>";
        return rstr;
    }
    
    /**
     * One button per order from recentRegOrders(0). Each row looks up its registration by regid,
     * one database call per row, and links to photostationconfirm by code. SEARCH and ADD follow.
     * ADD opens the new form with returnloc=photostationlist, so save returns to this station's
     * confirm page.
     */
    private static String displayPhotoListRegs() {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(0);
        String rsp = "";
        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
            rsp = rsp + "<div class=\"formrow\">";
            rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code="+tr.code+"'\">";
            rsp = rsp + escapeHtml(tr.name) + " " + escapeHtml(tr.lastname) + " (" + escapeHtml(tr.email) + ")";
            rsp = rsp + "</div>";
            rsp = rsp + "</div>";
        }
        rsp = rsp + "<div class=\"formrow\">"
                + "<div class=\"formbuttons\">"
                + "<div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div>"
                + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/?returnloc=photostationlist'\" style=\"vertical-align: top; display: \">ADD</div>"
                + "</div></div>"
                ;
        return rsp;
    }

    /**
     * Same layout as displayPhotoListRegs, but it queries status 1, which photostationdata sets,
     * and links rows to posconfirm. ADD passes returnloc=poslist.
     */
    private static String displayPOSListRegs() {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(1);
        String rsp = "";
        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
            rsp = rsp + "<div class=\"formrow\">";
            rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code="+tr.code+"'\">";
            rsp = rsp + escapeHtml(tr.name) + " " + escapeHtml(tr.lastname) + " (" + escapeHtml(tr.email) + ")";
            rsp = rsp + "</div>";
            rsp = rsp + "</div>";
        }
        rsp = rsp + "<div class=\"formrow\">"
                + "<div class=\"formbuttons\">"
                + "                 <div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div>"
                + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/?returnloc=poslist'\" style=\"vertical-align: top; display: \">ADD</div>"
                + "</div></div>"
                ;

        return rsp;
    }

    /**
     * Confirm view with the Confirm and Edit buttons still present.
     */
    private static String displayPhotoListConfirm(String code) {
        return displayPhotoListConfirm(code, false);
    }
    
    /**
     * Builds the same summary rows and total as displayRegOrderConfirmation, loading the
     * registration and order by code. Then it adds the notes and the button row. Cancel back to
     * the photo station list is always present.
     */
    private static String displayPhotoListConfirm(String code, boolean done) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);
        String rsp = "";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + escapeHtml(reg.name) + " " + escapeHtml(reg.lastname) + "</div></div>";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + escapeHtml(reg.email) + "</div></div>";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + reg.code + "</div></div>";
        tro.populatePackages();
        tro.populateAddons();
        double orderTotal = 0;

        rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tpack.title + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal = orderTotal + tpack.price;
            }
        }
        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tra.name + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal = orderTotal + tra.price;
            }
        }
        rsp = rsp + "<div class=\"formrow\"  style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";
        // Notes must be longer than two characters to show: "ok" is hidden, "VIP" is shown. They
        // are HTML-escaped.
        if (tro.notes != null && tro.notes.length() > 2)
            rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Notes: </div><div class=\"formfield\">" + escapeHtml(tro.notes) + "</div></div>";

        rsp = rsp + "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n" +
"            <div class=\"formbuttons\" id=\"confirmname\">";
        
        // When done is false, Confirm leads to photostationdata, which sets status 1. Edit opens
        // editregorder with confloc=photostation, so its Cancel and update lead back here.
        if (!done) {
            rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationdata/?code="+reg.code+"'\">Confirm</div>";
            rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/editregorder/?code="+reg.code+"&confloc=photostation'\">Edit</div>";
        }
        rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\">Cancel</div>";
        rsp = rsp + "</div></div>";

       return rsp;
    }
    
    /**
     * POS confirm view with the Confirm and Edit buttons still present.
     */
    private static String displayPOSListConfirm(String code) {
        return displayPOSListConfirm(code, false);
    }
    
    /**
     * Mirrors displayPhotoListConfirm for the POS screen. Confirm leads to posdata, which sets
     * status 2, Edit passes confloc=pos, and Cancel returns to the POS list.
     */
    private static String displayPOSListConfirm(String code, boolean done) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);
        String rsp = "";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + escapeHtml(reg.name) + " " + escapeHtml(reg.lastname) + "</div></div>";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + escapeHtml(reg.email) + "</div></div>";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + reg.code + "</div></div>";
        tro.populatePackages();
        tro.populateAddons();
        double orderTotal = 0;

        rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tpack.title + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal = orderTotal + tpack.price;
            }
        }
        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tra.name + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal = orderTotal + tra.price;
            }
        }
        rsp = rsp + "<div class=\"formrow\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";
        if (tro.notes != null && tro.notes.length() > 2)
            rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Notes: </div><div class=\"formfield\">" + escapeHtml(tro.notes) + "</div></div>";

        rsp = rsp + "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n" +
"            <div class=\"formbuttons\" id=\"confirmname\">";
        
        if (!done) {
            rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/posdata/?code="+reg.code+"'\">Confirm</div>";
            rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/editregorder/?code="+reg.code+"&confloc=pos'\">Edit</div>";
        }
        rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\">Cancel</div>";
        rsp = rsp + "</div></div>";

       return rsp;
    }
    
    /**
     * Matches come from CDatabase.searchRegs with the raw searchfield text. Each match shows its
     * name and email and links to photostationconfirm by code. With no match, the text No Results
     * Found takes the place of the rows. A CANCEL button back to the photo station list is always
     * appended.
     */
    private static String displayPhotoListSearch(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp = rsp + "<div class=\"formrow\">";
                rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code="+tr.code+"'\">";
                rsp = rsp + escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp = rsp + "</div>";
                rsp = rsp + "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        rsp = rsp + "<div class=\"formrow\">\n" +
"            <div class=\"formfield\" id=\"confirmname\">\n" +
"                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\" style=\"vertical-align: top;\">CANCEL</div>\n" +
"            </div>\n" +
"        </div>";
       return rsp;
    }
    
    /**
     * Mirrors displayPhotoListSearch for the POS screen. Matches link to posconfirm, and the
     * CANCEL button uses the buttonSmallLight class and returns to the POS list.
     */
    private static String displayPOSListSearch(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp = rsp + "<div class=\"formrow\">";
                rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code="+tr.code+"'\">";
                rsp = rsp + escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp = rsp + "</div>";
                rsp = rsp + "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        rsp = rsp + "<div class=\"formrow\">\n" +
"            <div class=\"formfield\" id=\"confirmname\">\n" +
"                 <div class=\"buttonSmallLight\" onclick=\"window.location='/registrationorders/poslist/'\" style=\"vertical-align: top;\">CANCEL</div>\n" +
"            </div>\n" +
"        </div>";
       return rsp;
    }

    /**
     * Replaces &, <, >, the double quote and the single quote with entities, one character at a
     * time. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. Text that is already encoded
     * is encoded again, so &amp; becomes &amp;amp;.
     */
    static String escapeHtml(String s) {
        // Null comes back as null, which string concatenation at the call sites renders as the
        // text null.
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
}
