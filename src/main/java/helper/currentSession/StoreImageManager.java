/*
 * Keeps one profile picture on the device and ties it to the user who saved it.
 * saveToInternalStorage writes the bitmap as PNG data into a private app directory and records the
 * file path and the user's email in the default shared preferences. check_user_image reads both
 * back through loadImageFromStorage and decodes the file only when the stored email matches the
 * given user. Otherwise it clears both preferences and throws FileNotFoundException. Access goes
 * through a lazily created singleton, and determinates_user_image picks a gender-based placeholder
 * drawable.
 */
package helper.currentSession;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import it.rendadex.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rendadex.entities.LoggedUser;
import rendadex.entities.User;

public class StoreImageManager {

    /**
     * Created on the first getShared call and reused after that.
     */
    private static StoreImageManager shared=null;
    /**
     * Preference key holding the absolute path of the saved image file.
     */
    private final String USER_IMAGE_STORED="user_image_stored";
    /**
     * Preference key holding the email of the user who owns the saved image.
     */
    private final String USER_IMAGE_IDENTIFIER="user_image_identifier";


    public static StoreImageManager getShared() {
        if(shared==null){
            shared= new StoreImageManager();
        }
        return shared;
    }

    private StoreImageManager() {
    }

    /**
     * Throws FileNotFoundException when no image is recorded, when it belongs to another email, or
     * when the file cannot be opened, and the stored keys are cleared first.
     */
    public Bitmap check_user_image(Activity activity, LoggedUser user) throws FileNotFoundException {
        return loadImageFromStorage(activity,user);
    }

    /**
     * A null user or any gender other than the FEMALE value gives the male icon.
     */
    public int determinates_user_image(LoggedUser user){
        int user_icon= R.drawable.user_male;

        if(user!=null && user.getGender().equals(User.GENDER.FEMALE.getValue())){
            user_icon= R.drawable.user_female;
        }

        return  user_icon;
    }

    /**
     * Every call overwrites the same profile.jpg, so only one user's image is ever kept; the email
     * is saved next to the path so a later load can reject another user's picture.
     */
    public void saveToInternalStorage(Activity activity, Bitmap bitmapImage, LoggedUser user){
        ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());
        // private app directory "app_imageDir", created if missing
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,"profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
               // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            //We save the info in the shared preference
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putString(USER_IMAGE_IDENTIFIER,user.getEmail());
            editor.putString(USER_IMAGE_STORED,mypath.getAbsolutePath());
            // commit writes synchronously, so both keys are persisted before this method returns.
            editor.commit();
        } catch (Exception e) {
            // Errors are only printed; if the file cannot be opened, the preferences keep their
            // earlier values.
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Both keys default to null, so with nothing saved savedMail.equals throws inside the try and
     * ends in the same catch as an email mismatch.
     */
    private Bitmap loadImageFromStorage(Activity mActivity, LoggedUser user) throws FileNotFoundException {
        Bitmap bitmap=null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String savedMail=preferences.getString(USER_IMAGE_IDENTIFIER,null);
        String filePath=preferences.getString(USER_IMAGE_STORED,null);
        try {
            // A plain Exception is thrown only to jump to the shared cleanup in the catch block.
            if(!savedMail.equals(user.getEmail())){
                throw new Exception();
            }
            File f=new File(filePath);
            FileInputStream in = new FileInputStream(f);
            // If the file exists but is not a decodable image, decodeStream returns null and that
            // null is returned without clearing anything.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch (Exception e)
        {
            // Removing the stale path and email before reporting failure means a mismatched or
            // missing image is not looked up again under the old keys.
            erase_info(mActivity);
            throw new FileNotFoundException();
        }
        return bitmap;
    }

    private void erase_info(Activity mActivity){

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
        // Putting null for a key in a SharedPreferences editor removes that key.
        editor.putString(USER_IMAGE_IDENTIFIER,null);
        editor.putString(USER_IMAGE_STORED,null);
        editor.commit();
    }

    /**
     * Reads the EXIF orientation of the picked image and rotates the bitmap to match. For example,
     * ORIENTATION_ROTATE_90 returns a copy turned 90 degrees, while normal, missing or mirrored
     * orientations return img unchanged.
     */
    private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(selectedImage);
        ExifInterface ei;
        // The ExifInterface(InputStream) constructor needs API 24, so older versions fall back to
        // reading from the URI's file path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            ei = new ExifInterface(input);
        else
            ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return TransformationUtils.rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return TransformationUtils.rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return TransformationUtils.rotateImage(img, 270);
            default:
                return img;
        }
    }
}
