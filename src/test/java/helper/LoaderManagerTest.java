/*
 * Checks what the screens expect of LoaderManager's single loader dialog under Robolectric.
 * UserDisabledActivity serves as a plain screen because its onCreate only sets a layout. show()
 * asks for a loader, idles the main looper and returns the dialog Robolectric saw last. The tests
 * cover three cases: a dismiss that comes straight after a show, a loader opened on a second
 * screen, and a loader asked for with the application context.
 */
package helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import it.rendadex.android.login_signup.UserDisabledActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The one loader dialog that the screens show while they wait. */
@RunWith(RobolectricTestRunner.class)
public class LoaderManagerTest {

    private static Dialog show(Activity screen) {
        LoaderManager.showLoadingDialog(screen, "wait", "loading");
        // Runs any work queued on the main looper, so a loader shown by a posted task is on screen
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aDismissRightAfterAShowLeavesNoLoader() {
        Activity left = Robolectric.buildActivity(UserDisabledActivity.class).setup().get();
        show(left);
        // The first screen is finished, so a loader left from it belongs to an activity that is
        // gone.
        left.finish();
        Activity screen = Robolectric.buildActivity(UserDisabledActivity.class).setup().get();
        LoaderManager.showLoadingDialog(screen, "wait", "loading");
        // Dismiss comes before the looper idles: the show's queued work must not bring the loader
        // back afterwards.
        LoaderManager.dismissLoadingDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theNextScreensLoaderClosesTheOneBefore() {
        Dialog first = show(Robolectric.buildActivity(UserDisabledActivity.class).setup().get());
        Dialog second = show(Robolectric.buildActivity(UserDisabledActivity.class).setup().get());
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }

    @Test
    public void aLoaderAskedWithoutAScreenIsDismissedWithoutACrash() {
        // No activity is given here, only the application context; the test passes if neither call
        // throws.
        LoaderManager.showLoadingDialog(RuntimeEnvironment.getApplication(), "wait", "loading");
        shadowOf(Looper.getMainLooper()).idle();
        LoaderManager.dismissLoadingDialog();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
