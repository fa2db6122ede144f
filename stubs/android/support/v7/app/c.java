/*
 * Stand-in: the support library's AlertDialog and its Builder under the shrunk names the app was
 * built against (android.support.v7.app.c and c.a). No served jar holds these names, so this class
 * extends the real android.support.v7.app.AlertDialog and hands everything on to it.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The AlertDialog.Builder: collects the dialog's parts in {@link #a}, then {@link #a()} builds it. */
    public static class a {
        /** What the builder collects (the real builder's AlertParams). */
        public final P a;

        public a(Context context) {
            a = new P();
            a.a = context;
        }

        /** setMessage */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener) */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener) */
        public a b(DialogInterface.OnClickListener listener) {
            a.negativeListener = listener;
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** setView */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** create: the dialog with what was collected, cancellable, and cancelled by a touch outside. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.negativeListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negativeListener);
            }
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }

    /** The builder's parameters: {@code a} its Context, {@code f} the title. */
    public static class P {
        public Context a;
        public CharSequence f;
        public CharSequence message;
        public View view;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnCancelListener cancelListener;
    }
}
