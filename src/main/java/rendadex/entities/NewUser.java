/*
 * Extends User with data gathered at sign-up: a promo code, a foreign flag, a password, a
 * driver-license type, and the University, Nation and Autority picked for the user. The
 * no-argument constructor starts from User's own no-argument constructor. The second constructor
 * starts from an existing User through super(u) and fills every extra field except promocode,
 * which stays null until setPromocode is called. The class only stores these values and does no
 * checking of them.
 */
package rendadex.entities;

public class NewUser extends User {

    /**
     * Neither constructor sets this field; only setPromocode assigns it.
     */
    private String promocode;
    private boolean foregin;
    private String password;
    private int driver_license_type;
    private University university_selected;
    private Nation nation_selected;
    private Autority driver_license_autority;

    public NewUser(){
        super();
    }

    /**
     * Takes the base User first; the six extra values are stored as given, with no null checks.
     */
    public NewUser(User u,
                   boolean foregin,
                   String password,
                   int driver_license_type,
                   University university_selected,
                   Nation nation_selected,
                   Autority driver_license_autority){
        super(u);
        this.foregin = foregin;
        this.password = password;
        this.driver_license_type = driver_license_type;
        this.university_selected = university_selected;
        this.nation_selected = nation_selected;
        this.driver_license_autority = driver_license_autority;
    }

    public University getUniversity_selected() {
        return university_selected;
    }

    public void setUniversity_selected(University university_selected) {
        this.university_selected = university_selected;
    }

    public Nation getNation_selected() {
        return nation_selected;
    }

    public void setNation_selected(Nation nation_selected) {
        this.nation_selected = nation_selected;
    }

    public Autority getDriver_license_autority() {
        return driver_license_autority;
    }

    public void setDriver_license_autority(Autority driver_license_autority) {
        this.driver_license_autority = driver_license_autority;
    }

    //GETTER AND SETTER

    public boolean isForegin() {
        return foregin;
    }

    public void setForegin(boolean foregin) {
        this.foregin = foregin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getDriver_license_type() {
        return driver_license_type;
    }

    public void setDriver_license_type(int driver_license_type) {
        this.driver_license_type = driver_license_type;
    }

    public String getPromocode() {
        return promocode;
    }

    public void setPromocode(String promocode) {
        this.promocode = promocode;
    }

}
