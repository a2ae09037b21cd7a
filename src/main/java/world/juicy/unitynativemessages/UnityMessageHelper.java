/*
 * Gives a Unity game static entry points for Android progress dialogs, toasts, alert dialogs and
 * status-bar notifications, and reports dialog events back to Unity by method name. Each dialog
 * and toast call is posted to a main-looper handler, so callers on any thread return at once and
 * the work runs later, in post order. One progress dialog is shared through a static field: the
 * first show creates it, later shows retitle it, and a hide clears it. Alert dialogs and
 * notifications get a random int id that the caller keeps to match callbacks or to replace or
 * cancel the notification.
 */
package world.juicy.unitynativemessages;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Random;

public class UnityMessageHelper {

    /**
     * These are the method names invoked on the Unity listener object. Each dialog event sends one
     * of them, with the dialog id as the message.
     */
    private static final String CALLBACK_DIALOG_POSITIVE = "onDialogPositiveButtonClick";
    private static final String CALLBACK_DIALOG_NEUTRAL = "onDialogNeutralButtonClick";
    private static final String CALLBACK_DIALOG_NEGATIVE = "onDialogNegativeButtonClick";
    private static final String CALLBACK_DIALOG_CANCEL = "onDialogCancel";

    /**
     * Shared by dialogs and notifications. nextInt covers the whole int range, so ids may be
     * negative.
     */
    private static final Random NOTIFICATION_ID_RANDOMIZER = new Random();

    /**
     * Only read and written inside runnables posted to the main looper, which keeps shows and
     * hides in the order they were called.
     */
    private static ProgressDialog progressDialog;

    private UnityMessageHelper() {
    }


    public static void showProgressDialog(final Context context, final String title, final String message) {
        new Handler(context.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
            if (progressDialog == null) {
                // The dialog is indeterminate and not cancelable, so it stays until
                // hideProgressDialog runs; a second show only swaps its texts.
                progressDialog= ProgressDialog.show(context, title, message, true, false);
            } else {
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
            }
            }
        });
    }

    public static void hideProgressDialog() {
        // The clear runs on the main thread, in order with any queued show, so a hide called
        // before the show has run still closes the dialog.
        new Handler(Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                // A previous queued call may already have cleared the dialog
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }

    public static void showToast(final Context context, final String message) {
        showToast(context, message, false);
    }

    /**
     * The boolean picks between the platform's long and short toast lengths. The two-argument
     * overload uses short.
     */
    public static void showToast(final Context context, final String message, final boolean longShowLength) {
        new Handler(context.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, longShowLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An empty or null button text falls back to the platform OK label. The builder is assembled
     * on the calling thread but shown on the main thread, so the id is returned before the dialog
     * appears. Pressing the button or cancelling sends that id to the Unity object named by
     * dialogHandler.
     */
    public static int showMessageDialog(final Context context, final String title, final String message, String buttonText, final String dialogHandler) {
        if (TextUtils.isEmpty(buttonText)) {
            buttonText = context.getString(android.R.string.ok);
        }
        final int dialogId = NOTIFICATION_ID_RANDOMIZER.nextInt();
        final AlertDialogListener dialogListener = new AlertDialogListener(dialogId, dialogHandler);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, dialogListener)
                .setOnCancelListener(dialogListener);
        new Handler(context.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });

        return dialogId;
    }

    /**
     * Works like showMessageDialog but adds a second button. Empty labels default to the platform
     * OK and Cancel strings, and a single listener handles both buttons and cancel, telling them
     * apart by the button constant.
     */
    public static int showConfirmationDialog(final Context context, final String title, final String message, String buttonPosString, String buttonNegString, final String dialogHandler) {
        if (TextUtils.isEmpty(buttonPosString)) {
            buttonPosString = context.getString(android.R.string.ok);
        }
        if (TextUtils.isEmpty(buttonNegString)) {
            buttonNegString = context.getString(android.R.string.cancel);
        }
        final int dialogId = NOTIFICATION_ID_RANDOMIZER.nextInt();
        final AlertDialogListener dialogListener = new AlertDialogListener(dialogId, dialogHandler);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonPosString, dialogListener)
                .setNegativeButton(buttonNegString, dialogListener)
                .setOnCancelListener(dialogListener);
        new Handler(context.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });

        return dialogId;
    }

    /**
     * Picks a fresh random id and posts through replaceNotification. Keep the returned id to
     * update or cancel this notification later.
     */
    public static int showNotification(final Context context, final String title, final String message){
        final int notificationId = NOTIFICATION_ID_RANDOMIZER.nextInt();
        replaceNotification(context, notificationId, title, message);
        return notificationId;
    }

    /**
     * Posts directly rather than through a handler. Notifying with an id that is already shown
     * replaces that notification in place.
     */
    public static void replaceNotification(final Context context, final int notificationId, final String title, final String message){
        final Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setSound(defaultRingtoneUri)
                .setPriority(Notification.PRIORITY_HIGH);

// Lollipop Specific Notification Code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            final int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? context.getColor(R.color.notification)
                    : context.getResources().getColor(R.color.notification);
            // Context.getColor exists only from Marshmallow on, so Lollipop versions read the
            // color through the deprecated Resources method instead.
            notificationBuilder.setColor(color);
        }

// Sets an ID for the notification, so it can be updated
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(notificationId, notificationBuilder.build());
    }

    public static void cancelNotification(final Context context, final int notificationID){
        final NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(notificationID);
    }

    /**
     * The named Unity game object receives a call to the named method, with the message string as
     * its argument.
     */
    public static void sendMessageToUnity(final String unityListenerNodeName, final String callbackMessage, final String message) {
        UnityPlayer.UnitySendMessage(unityListenerNodeName, callbackMessage, message);
    }

    /**
     * Bound to one dialog, it carries that dialog's id and Unity object name, so every event from
     * the dialog reports to the same listener.
     */
    private static class AlertDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        private final int dialogId;
        private final String unityListenerNodeName;

        AlertDialogListener(final int dialogId, final String unityListenerNodeName) {
            this.dialogId = dialogId;
            this.unityListenerNodeName = unityListenerNodeName;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // which holds the platform button constant, so positive, negative and neutral map to
            // their callback names and any other value sends nothing.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    sendMessageToUnity(unityListenerNodeName, CALLBACK_DIALOG_POSITIVE, String.valueOf(dialogId));
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    sendMessageToUnity(unityListenerNodeName, CALLBACK_DIALOG_NEGATIVE, String.valueOf(dialogId));
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    sendMessageToUnity(unityListenerNodeName, CALLBACK_DIALOG_NEUTRAL, String.valueOf(dialogId));
                    break;
            }
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            // Cancelling, for example with the back key, sends the cancel callback instead of a
            // button callback.
            sendMessageToUnity(unityListenerNodeName, CALLBACK_DIALOG_CANCEL, String.valueOf(dialogId));
        }
    }
}
