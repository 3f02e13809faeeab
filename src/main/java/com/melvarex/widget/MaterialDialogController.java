/*
 * A builder collects a title, a message, cancelability, two optional buttons, a cancel listener
 * and a detach callback, and build() copies them into a controller. showDialog inflates the dialog
 * layout into a MaterialDialogView, fills in its texts and buttons, and wraps it in a title-less
 * Dialog with popup window animations before showing it. dialogState is set to DEFAULT on each
 * show, and any other value comes from callers through setDialogState. dismissPopup needs
 * showDialog to have run first, because the Dialog exists only after that.
 */
package com.melvarex.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.melvarex.iledelareunion.R;

import java.util.Locale;

public class MaterialDialogController {

    /**
     * Used both to get the layout inflater and as the Dialog's context.
     */
    private Context context;
    private String title;
    private String message;
    private boolean dialogIsCancelable;
    private int positiveButtonTitleResId;
    private View.OnClickListener positiveButtonOnClickListener;
    private int negativeButtonTitleResId;
    private View.OnClickListener negativeButtonOnClickListener;
    private MaterialDialogView.MaterialDialogViewCallback materialDialogViewCallback;
    private DialogInterface.OnCancelListener onCancelListener;
    private Dialog dialog;
    /**
     * Null until the first showDialog call.
     */
    private DialogState dialogState;

    /**
     * Instances come only from the builder, and values are copied, so later builder calls do not
     * affect an existing controller.
     */
    private MaterialDialogController(MaterialDialogControllerBuilder materialDialogControllerBuilder) {
        this.context = materialDialogControllerBuilder.context;
        this.title = materialDialogControllerBuilder.title;
        this.message = materialDialogControllerBuilder.message;
        this.dialogIsCancelable = materialDialogControllerBuilder.dialogIsCancelable;
        this.positiveButtonTitleResId = materialDialogControllerBuilder.positiveButtonTitleResId;
        this.positiveButtonOnClickListener = materialDialogControllerBuilder.positiveButtonOnClickListener;
        this.negativeButtonTitleResId = materialDialogControllerBuilder.negativeButtonTitleResId;
        this.negativeButtonOnClickListener = materialDialogControllerBuilder.negativeButtonOnClickListener;
        this.onCancelListener = materialDialogControllerBuilder.onCancelListener;
        this.materialDialogViewCallback = materialDialogControllerBuilder.materialDialogViewCallback;
    }

    public DialogState getDialogState() {
        return dialogState;
    }

    public void setDialogState(DialogState dialogState) {
        this.dialogState = dialogState;
    }

    public void showDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        MaterialDialogView view = fillViewWithData(layoutInflater);
        if (view != null) {
            dialog = new Dialog(context);
            dialog.getWindow().setWindowAnimations(R.style.PopupAnim);
            // Android requires requestWindowFeature to be called before setContentView, so this
            // order must stay.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(dialogIsCancelable);

            if (onCancelListener != null) {
                dialog.setOnCancelListener(onCancelListener);
            }

            // The view holds the callback only weakly, so the caller must keep its own reference
            // or the detach notice may be skipped.
            if (this.materialDialogViewCallback != null) {
                view.setMaterialDialogViewCallback(materialDialogViewCallback);
            }

            // The state is reset on every show, discarding any value from a previous showing.
            dialogState = DialogState.DEFAULT;

            dialog.show();
        }

    }

    private MaterialDialogView fillViewWithData(LayoutInflater layoutInflater) {
        // Inflating with no root means the Dialog's setContentView supplies the layout parameters.
        MaterialDialogView view = (MaterialDialogView) layoutInflater.inflate(R.layout.material_dialog_layout, null);

        view.getDialogTitleTextView().setText(title);
        view.getDialogBodyTextView().setText(message);

        // A button is filled, and made visible by the getter as a side effect, only when it has a
        // listener; its title resource id is read only in that case.
        if(positiveButtonOnClickListener != null){
            // Example: a title string "ok" is shown as "OK", upper-cased in the default locale.
            view.getPositiveButton().setText(view.getContext().getString(positiveButtonTitleResId).toUpperCase(Locale.getDefault()));
            view.getPositiveButton().setOnClickListener(positiveButtonOnClickListener);
        }

        if(negativeButtonOnClickListener != null){
            view.getNegativeButton().setText(view.getContext().getString(negativeButtonTitleResId).toUpperCase(Locale.getDefault()));
            view.getNegativeButton().setOnClickListener(negativeButtonOnClickListener);
        }
        return view;
    }

    public void dismissPopup() {
        // Throws NullPointerException if showDialog has not been called yet.
        dialog.dismiss();
    }

    /**
     * Defaults: cancelable is true, the button title ids are 0 and the listeners are null until
     * they are set.
     */
    public static class MaterialDialogControllerBuilder {

        private Context context;
        private String title;
        private String message;
        private boolean dialogIsCancelable;
        private int positiveButtonTitleResId;
        private View.OnClickListener positiveButtonOnClickListener;
        private int negativeButtonTitleResId;
        private View.OnClickListener negativeButtonOnClickListener;
        private DialogInterface.OnCancelListener onCancelListener;
        private MaterialDialogView.MaterialDialogViewCallback materialDialogViewCallback;

        public MaterialDialogControllerBuilder(Context context){
            this.context = context;
            this.dialogIsCancelable = true;
        }

        public MaterialDialogControllerBuilder withTitle(String title){
            this.title = title;
            return this;
        }

        public MaterialDialogControllerBuilder withMessage(String message){
            this.message = message;
            return this;
        }

        public MaterialDialogControllerBuilder setDialogCancelable(boolean isDialogCancelable){
            this.dialogIsCancelable = isDialogCancelable;
            return this;
        }

        /**
         * A button appears only if its listener is non-null; a title id given without a listener
         * is ignored.
         */
        public MaterialDialogControllerBuilder setPositiveButton(int titleResId, View.OnClickListener positiveButtonOnClickListener){
            this.positiveButtonTitleResId = titleResId;
            this. positiveButtonOnClickListener = positiveButtonOnClickListener;
            return this;
        }

        public MaterialDialogControllerBuilder setNegativeButton(int titleResId, View.OnClickListener negativeButtonOnClickListener){
            this.negativeButtonTitleResId = titleResId;
            this.negativeButtonOnClickListener = negativeButtonOnClickListener;
            return this;
        }

        public MaterialDialogControllerBuilder setCancelDialogListener(DialogInterface.OnCancelListener onCancelListener){
            this.onCancelListener = onCancelListener;
            return this;
        }

        /**
         * The callback is run from MaterialDialogView.onDetachedFromWindow.
         */
        public MaterialDialogControllerBuilder setOnViewDetachedListener(MaterialDialogView.MaterialDialogViewCallback callback){
            this.materialDialogViewCallback = callback;
            return this;
        }

        public MaterialDialogController build(){
            return new MaterialDialogController(this);
        }

    }

    /**
     * The controller itself assigns only DEFAULT.
     */
    public enum  DialogState {
        POSITIVE, NEGATIVE, CANCELLED, DEFAULT
    }
}
