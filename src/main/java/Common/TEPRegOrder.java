/*
 * Holds one order row with its packages and add-ons as comma-separated code strings, and turns
 * them into catalogue objects on demand. populatePackages and populateAddons fill the list fields,
 * which stay null until called, and each reads the catalogue afresh through findPackages.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPRegOrder {
    public int regid;
    public String packagesString;
    public String addonsString;
    public int orderstatus;
    public String notes;
    public DefaultListModel<TEPRegPackage> packages;
    public DefaultListModel<TEPRegAddon> addons;

    public void populatePackages() {
        packages = findPackages(packagesString);
    }

    public void populateAddons() {
        addons = new DefaultListModel<>();
        DefaultListModel<TEPRegPackage> found = findPackages(addonsString);
        for (int i = 0; i < found.size(); i++) {
            TEPRegAddon addon = new TEPRegAddon();
            addon.code = found.get(i).code;
            addon.name = found.get(i).title;
            addon.price = found.get(i).price;
            addons.addElement(addon);
        }
    }

    // the catalogue's packages for a comma-separated list of codes; unknown codes add nothing
    private static DefaultListModel<TEPRegPackage> findPackages(String codes) {
        DefaultListModel<TEPRegPackage> found = new DefaultListModel<>();
        // Null or empty returns an empty list without reading the catalogue.
        if (codes == null || codes.isEmpty())
            return found;
        DefaultListModel<TEPRegGroupProduct> groups = CRegPackage.getRegGroupProductContents();
        for (String code : codes.split(",")) {
            for (int i = 0; i < groups.size(); i++) {
                DefaultListModel<TEPRegPackage> packagelist = groups.get(i).packagelist;
                for (int j = 0; j < packagelist.size(); j++) {
                    // Matching trims and ignores case; for "NOPE,ADDMAG" only ADDMAG is found, a
                    // repeated code is added twice, and a code present in two groups adds both.
                    if (packagelist.get(j).code.equalsIgnoreCase(code.trim()))
                        found.addElement(packagelist.get(j));
                }
            }
        }
        return found;
    }
}
