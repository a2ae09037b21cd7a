/*
 * Checks the native UI helpers that report back to Unity. Dialog button presses and cancels are
 * sent as UnityPlayer messages carrying the dialog's id. Notifications are shown, replaced and
 * cancelled by id, and there are also a toast and a progress dialog. The helpers' UI appears only
 * after the main looper is idled, so each test idles it before looking. UnityPlayer.SENT is a
 * static log, cleared before every test so its indices count only that test's messages.
 */
package world.juicy.unitynativemessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityMessageHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UnityPlayer.SENT.clear();
    }

    /**
     * Idles first so the posted dialog exists, then takes the most recent one; each dialog is
     * therefore handled before the next is shown.
     */
    private static AlertDialog shownDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void dialogButtonsAndCancelReportTheirIdToUnity() {
        // The negative label is passed as null, and the assertion below expects Cancel in its
        // place.
        int confirmId = UnityMessageHelper.showConfirmationDialog(context, "Title", "Sure?", "Yes", null, "DialogNode");
        AlertDialog confirm = shownDialog();
        assertEquals("Cancel", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A null button label here is expected to show OK.
        int messageId = UnityMessageHelper.showMessageDialog(context, "Title", "Done", null, "DialogNode");
        AlertDialog message = shownDialog();
        assertEquals("OK", message.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        UnityMessageHelper.showMessageDialog(context, "Title", "Back", "Close", "DialogNode");
        // Cancelling rather than pressing a button must report onDialogCancel; the extra idle lets
        // that report go out.
        shownDialog().cancel();
        ShadowLooper.idleMainLooper();

        // The ids returned when the dialogs were shown must be the ids reported, tying each click
        // to its dialog, in the order the user acted.
        assertArrayEquals(new String[]{"DialogNode", "onDialogNegativeButtonClick", String.valueOf(confirmId)}, UnityPlayer.SENT.get(0));
        assertArrayEquals(new String[]{"DialogNode", "onDialogPositiveButtonClick", String.valueOf(messageId)}, UnityPlayer.SENT.get(1));
        assertEquals("onDialogCancel", UnityPlayer.SENT.get(2)[1]);
        // Exactly three: no press is reported twice, and the cancel sends no button message.
        assertEquals(3, UnityPlayer.SENT.size());
    }

    @Test
    public void notificationsAreShownReplacedAndCancelled() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = UnityMessageHelper.showNotification(context, "Download", "Started");
        // Replacing under the same id updates the one notification, so the count below stays 1.
        UnityMessageHelper.replaceNotification(context, id, "Download", "Finished");

        Notification notification = shadowOf(manager).getNotification(id);
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Finished", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_notification, notification.getSmallIcon().getResId());
        assertEquals(context.getColor(R.color.notification), notification.color);

        UnityMessageHelper.cancelNotification(context, id);
        assertNull(shadowOf(manager).getNotification(id));
    }

    @Test
    public void toastAndProgressDialogRunOnTheMainThread() {
        UnityMessageHelper.showToast(context, "Saved");
        UnityMessageHelper.showProgressDialog(context, "Sync", "Loading");
        // Two shows in a row; the later dialog is the latest one, and the single hide below must
        // close it.
        UnityMessageHelper.showProgressDialog(context, "Sync", "Almost done");
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(true, progress.isShowing());

        UnityMessageHelper.hideProgressDialog();
        ShadowLooper.idleMainLooper();
        assertEquals(false, progress.isShowing());
    }

    @Test
    public void hideCalledBeforeTheShowHasRunClosesTheProgressDialog() {
        // Both calls are queued before the looper runs, so the hide must close the dialog even
        // though the show had not run when it was called.
        UnityMessageHelper.showProgressDialog(context, "Sync", "Loading");
        UnityMessageHelper.hideProgressDialog();
        ShadowLooper.idleMainLooper();
        android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(false, progress.isShowing());
    }
}
