/*
 * Reads the package catalogue from the classpath resource on each call and groups its lines by
 * their first field.
 */
package Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.swing.DefaultListModel;

public class CRegPackage {

    // the package catalogue of packages.csv (group,code,title,price), groups in file order
    public static DefaultListModel<TEPRegGroupProduct> getRegGroupProductContents() {
        DefaultListModel<TEPRegGroupProduct> groups = new DefaultListModel<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                CRegPackage.class.getResourceAsStream("/packages.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with # are skipped.
                if (line.isBlank() || line.startsWith("#"))
                    continue;
                // A plain split, so no field may contain a comma; a line with fewer than four
                // fields throws ArrayIndexOutOfBoundsException.
                String[] fields = line.split(",");
                TEPRegGroupProduct group = null;
                // A line joins the existing group with the same trimmed name, so a group's lines
                // need not be adjacent.
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).groupname.equals(fields[0].trim()))
                        group = groups.get(i);
                }
                if (group == null) {
                    group = new TEPRegGroupProduct();
                    group.groupname = fields[0].trim();
                    groups.addElement(group);
                }
                TEPRegPackage tepackage = new TEPRegPackage();
                tepackage.code = fields[1].trim();
                tepackage.title = fields[2].trim();
                // A price that isn't a number throws NumberFormatException.
                tepackage.price = Double.parseDouble(fields[3].trim());
                group.packagelist.addElement(tepackage);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return groups;
    }
}
