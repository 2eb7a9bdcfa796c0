/*
 * Stores registrations and their orders in SQLite and maps rows to TEPReg and TEPRegOrder objects.
 * Each public method opens its own connection through connect, binds its values in order through
 * prepare, and closes everything before returning; execute serves writes, and query reads every
 * row into a DefaultListModel. An order belongs to a registration through regid, and the
 * code-based updates find that regid with a subquery. createTables must run before any other call,
 * as Bamboo_2.main does, and SQL failures surface as IllegalStateException.
 */
package Common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.DefaultListModel;

// registrations and their orders in an SQLite file, the system property db (default registrations.db)
public class CDatabase {

    /**
     * IF NOT EXISTS lets this run on every start against an existing file; code is UNIQUE, so
     * inserting a duplicate code fails.
     */
    public static void createTables() {
        execute("CREATE TABLE IF NOT EXISTS registrations (regid INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT UNIQUE,"
                + " email TEXT, name TEXT, lastname TEXT, phone TEXT, postalcode TEXT, optin INTEGER,"
                + " streetaddress TEXT, dateofbirth TEXT, agerange TEXT, partysize TEXT)");
        execute("CREATE TABLE IF NOT EXISTS regorders (orderid INTEGER PRIMARY KEY AUTOINCREMENT, regid INTEGER,"
                + " packages TEXT, addons TEXT, orderstatus INTEGER, notes TEXT)");
    }

    /**
     * Looks up by the public code; with no match it returns a blank TEPReg whose regid is 0 and
     * whose strings are null.
     */
    public static TEPReg getRegistration(String code) {
        return first(registrations("SELECT * FROM registrations WHERE code = ?", code));
    }

    public static TEPReg getRegistrationFromID(int regid) {
        return first(registrations("SELECT * FROM registrations WHERE regid = ?", regid));
    }

    /**
     * Wrapping text in % lets it match anywhere in any of the five columns, so "chab" matches
     * lastname "Searchable"; SQLite's LIKE ignores ASCII case, and the newest registrations come
     * first.
     */
    public static DefaultListModel<TEPReg> searchRegs(String text) {
        String like = "%" + text + "%";
        return registrations("SELECT * FROM registrations WHERE code LIKE ? OR name LIKE ? OR lastname LIKE ?"
                + " OR email LIKE ? OR phone LIKE ? ORDER BY regid DESC", like, like, like, like, like);
    }

    public static int insertRegistration(TEPReg reg) {
        execute("INSERT INTO registrations (code, email, name, lastname, phone, postalcode, optin, streetaddress,"
                + " dateofbirth, agerange, partysize) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                reg.code, reg.email, reg.name, reg.lastname, reg.phone, reg.postalcode, reg.optin,
                reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize);
        // The new regid is read back by code, which the UNIQUE column ties to a single row.
        return getRegistration(reg.code).regid;
    }

    public static void updateRegistration(TEPReg reg) {
        execute("UPDATE registrations SET email = ?, name = ?, lastname = ?, phone = ?, postalcode = ?, optin = ?,"
                + " streetaddress = ?, dateofbirth = ?, agerange = ?, partysize = ? WHERE code = ?",
                reg.email, reg.name, reg.lastname, reg.phone, reg.postalcode, reg.optin,
                reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize, reg.code);
    }

    /**
     * Returns the first order row for regid, or a blank TEPRegOrder with regid 0, status 0 and
     * null strings when there is none.
     */
    public static TEPRegOrder getRegistrationOrder(int regid) {
        DefaultListModel<TEPRegOrder> orders = orders("SELECT * FROM regorders WHERE regid = ?", regid);
        return orders.isEmpty() ? new TEPRegOrder() : orders.get(0);
    }

    public static void insertRegistrationOrder(TEPRegOrder tro) {
        execute("INSERT INTO regorders (regid, packages, addons, orderstatus, notes) VALUES (?, ?, ?, ?, ?)",
                tro.regid, tro.packagesString, tro.addonsString, tro.orderstatus, tro.notes);
    }

    /**
     * Only the package and add-on codes change; status and notes keep their values.
     */
    public static void updateRegistrationOrder(TEPRegOrder tro) {
        execute("UPDATE regorders SET packages = ?, addons = ? WHERE regid = ?", tro.packagesString, tro.addonsString, tro.regid);
    }

    /**
     * An unknown code makes the subquery NULL, so no row matches and nothing changes.
     */
    public static void updateRegOrderNotes(String code, String notes) {
        execute("UPDATE regorders SET notes = ? WHERE regid = (SELECT regid FROM registrations WHERE code = ?)", notes, code);
    }

    public static void updateRegOrderStatus(String code, int status) {
        execute("UPDATE regorders SET orderstatus = ? WHERE regid = (SELECT regid FROM registrations WHERE code = ?)", status, code);
    }

    /**
     * Lists the orders of one status, highest orderid first.
     */
    public static DefaultListModel<TEPRegOrder> recentRegOrders(int status) {
        return orders("SELECT * FROM regorders WHERE orderstatus = ? ORDER BY orderid DESC", status);
    }

    private static Connection connect() throws SQLException {
        // A fresh connection per call, and the db property is read at each call, so it only has to
        // be set before the first one.
        return DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("db", "registrations.db"));
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameters are numbered from 1, so values[0] binds the first ?; values must follow
        // the placeholders' order.
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
        return statement;
    }

    private static void execute(String sql, Object... values) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values)) {
            statement.executeUpdate();
        } catch (SQLException ex) {
            // Wrapped unchecked so callers need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    private static TEPReg first(DefaultListModel<TEPReg> regs) {
        return regs.isEmpty() ? new TEPReg() : regs.get(0);
    }

    // a row of the result as an object
    private interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * All rows are copied into the list before the connection closes, so the result stays readable
     * afterwards.
     */
    private static <T> DefaultListModel<T> query(String sql, Row<T> row, Object... values) {
        DefaultListModel<T> list = new DefaultListModel<>();
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values);
                ResultSet rs = statement.executeQuery()) {
            while (rs.next())
                list.addElement(row.read(rs));
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return list;
    }

    private static DefaultListModel<TEPReg> registrations(String sql, Object... values) {
        return query(sql, rs -> {
            TEPReg reg = new TEPReg();
            reg.regid = rs.getInt("regid");
            reg.code = rs.getString("code");
            reg.email = rs.getString("email");
            reg.name = rs.getString("name");
            reg.lastname = rs.getString("lastname");
            reg.phone = rs.getString("phone");
            reg.postalcode = rs.getString("postalcode");
            // optin is stored in an INTEGER column and read back as a boolean.
            reg.optin = rs.getBoolean("optin");
            reg.streetAddress = rs.getString("streetaddress");
            reg.dateOfBirth = rs.getString("dateofbirth");
            reg.ageRange = rs.getString("agerange");
            reg.partySize = rs.getString("partysize");
            return reg;
        }, values);
    }

    private static DefaultListModel<TEPRegOrder> orders(String sql, Object... values) {
        return query(sql, rs -> {
            TEPRegOrder tro = new TEPRegOrder();
            // The orderid column is not read, so an order loaded here is identified only by regid.
            tro.regid = rs.getInt("regid");
            tro.packagesString = rs.getString("packages");
            tro.addonsString = rs.getString("addons");
            tro.orderstatus = rs.getInt("orderstatus");
            tro.notes = rs.getString("notes");
            return tro;
        }, values);
    }
}
