package rendadex.entities;

/**
 * A subscription offer shown in the bought-promotions list: its title, length in days, whether
 * the user has bought it, and its price as a display string.
 */
public class Promotion {
    private String title;
    private int days;
    private boolean bought;
    private String price;

    public Promotion(String title, int days, boolean bought, String price) {
        this.title = title;
        this.days = days;
        this.bought = bought;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public boolean isBought() {
        return bought;
    }

    public String getPrice() {
        return price;
    }
}
