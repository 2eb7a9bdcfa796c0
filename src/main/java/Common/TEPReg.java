/*
 * One registrations row as public fields; a blank instance with regid 0 and null strings means no
 * row was found.
 */
package Common;

public class TEPReg {
    public int regid;
    public String code;
    public String email;
    public String name;
    public String lastname;
    public String phone;
    public String postalcode;
    public boolean optin;
    public String streetAddress;
    public String dateOfBirth;
    public String ageRange;
    public String partySize;
}
