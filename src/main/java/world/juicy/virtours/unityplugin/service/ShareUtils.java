/*
 * Builds an ACTION_SEND email intent with an optional recipient, subject, body and one file
 * attachment. The attachment is exposed as a FileProvider content URI. Any problem with it is
 * raised as the checked AttachmentException, so no intent is returned in that case.
 */
package world.juicy.virtours.unityplugin.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class ShareUtils {

    private ShareUtils() {}

    public static Intent getSendEmailIntent(Context c,
                                            String email,
                                            String subject,
                                            String text,
                                            String attachmentlFilePath) throws AttachmentException {

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the share targets to apps that handle email messages.
        emailIntent.setType("message/rfc822");

        // Each extra is added only when non-empty; TextUtils.isEmpty treats null and "" alike, so
        // callers may pass null for any field they want to leave out.
        if (!TextUtils.isEmpty(email)) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{email});
        }

        if (!TextUtils.isEmpty(subject)) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    subject);
        }

        if (!TextUtils.isEmpty(text)) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    text);
        }

        if (!TextUtils.isEmpty(attachmentlFilePath)) {
            final File attachedFile = new File(attachmentlFilePath);
            // The file is checked first so that a missing or unreadable path fails with a message
            // naming the path before FileProvider is asked for a URI.
            if (!attachedFile.exists() || !attachedFile.canRead()) {
                throw new AttachmentException("unreadable or non existing file " + attachmentlFilePath);
            }
            try {
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, getExposableFileUri(c, attachedFile));
            } catch (IOException | IllegalArgumentException ex) {
                throw new AttachmentException(ex);
            }
        }

        return emailIntent;
    }

    private static Uri getExposableFileUri(Context c, File file) throws IllegalArgumentException, IOException {
        // The authority is the application package name plus ".provider", so for package a.b it is
        // "a.b.provider".
        return FileProvider.getUriForFile(
                c,
                c.getApplicationContext()
                        .getPackageName()
                        + ".provider", file);
    }

    /**
     * Checked, so every caller of getSendEmailIntent must handle attachment failures; it carries
     * either a message or the original cause.
     */
    public static class AttachmentException extends Exception {
        AttachmentException(String message) { super(message); }
        AttachmentException(Throwable e) { super(e); }
    }
}
