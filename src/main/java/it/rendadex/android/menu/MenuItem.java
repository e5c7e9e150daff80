/*
 * Data for one menu entry: an image, a label, an action to run with a Context, and flags for
 * entries shown only to logged-in users or used for logout.
 */
package it.rendadex.android.menu;

import android.content.Context;
import android.media.Image;

public class MenuItem {
    public Image image;
    public String text;
    public ItemActionHandler toExcute;

    public boolean only_logged;
    public boolean logoutItem;

    public MenuItem(Image image, String text, ItemActionHandler toExcute, boolean only_logged, boolean logoutItem){
        this.image = image;
        this.text = text;
        this.toExcute = toExcute;
        this.only_logged = only_logged;
        this.logoutItem = logoutItem;
    }

    /**
     * As a non-static inner class, each handler needs an enclosing MenuItem instance to be
     * created.
     */
    public abstract class ItemActionHandler {
        public abstract void toExecute(Context context);
    }
}
