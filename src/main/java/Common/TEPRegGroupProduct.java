/*
 * A catalogue group: its name and its packages in file order.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPRegGroupProduct {
    public String groupname;
    public DefaultListModel<TEPRegPackage> packagelist = new DefaultListModel<>();
}
