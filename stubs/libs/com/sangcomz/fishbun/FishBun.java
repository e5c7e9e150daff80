// Stand-in for FishBun's FishBun: startAlbum() starts PickerActivity for result (request code 27),
// which lets the system's image chooser pick one image. The other options are accepted only.
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

public class FishBun {

    static final int ALBUM_REQUEST_CODE = 27;

    private final Activity activity;

    private FishBun(Activity activity) {
        this.activity = activity;
    }

    public static FishBun with(Activity activity) {
        return new FishBun(activity);
    }

    public FishBun setImageAdapter(GlideAdapter adapter) {
        return this;
    }

    public FishBun setCamera(boolean camera) {
        return this;
    }

    public FishBun exceptGif(boolean exceptGif) {
        return this;
    }

    /**
     * The count is ignored: at most one image comes back whatever is set, so the limit text and
     * automatic close have nothing to act on.
     */
    public FishBun setPickerCount(int count) {
        return this;
    }

    public FishBun setReachLimitAutomaticClose(boolean close) {
        return this;
    }

    public FishBun setAllViewTitle(String title) {
        return this;
    }

    public FishBun setActionBarTitle(String title) {
        return this;
    }

    public FishBun textOnImagesSelectionLimitReached(String text) {
        return this;
    }

    public FishBun textOnNothingSelected(String text) {
        return this;
    }

    public void startAlbum() {
        activity.startActivityForResult(new Intent(activity, PickerActivity.class), ALBUM_REQUEST_CODE);
    }
}
