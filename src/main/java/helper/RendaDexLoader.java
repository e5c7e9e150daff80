/*
 * A full-width loading dialog that plays an animated raw resource through Glide.
 */
package helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import it.rendadex.android.R;

public class RendaDexLoader extends Dialog {

    //attributes

    private String title;
    private String message;

    ImageView animationImageV;

    Context ctx;

    public RendaDexLoader(Context context, int themeResId) {
        super(context, themeResId);
        ctx = context;
    }

    /**
     * Builds the view on first show: the width matches the window, the height wraps the content,
     * and the animation is loaded into the image view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(ctx).inflate(R.layout.rendadex_loader, null, false);
        setContentView(view);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.START);
        animationImageV = view.findViewById(R.id.mimotoloader_anim);

        //Loading animation
        Glide.with(ctx).load(R.raw.rendadex_loader_anim).into(animationImageV);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Overloads Dialog.setTitle(CharSequence): a String argument resolves here, so the text is
     * only kept in the field.
     */
    public void setTitle(String title){
        this.title = title;
    }

    /**
     * Like setTitle, this only stores the text.
     */
    public void setMessage(String message){
        this.message = message;
    }
}
