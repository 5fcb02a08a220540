/*
 * Stand-in for the support library's AlertDialog.Builder, handing on to
 * android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

  public static class Builder {
    private final android.app.AlertDialog.Builder builder;

    public Builder(Context context) {
      builder = new android.app.AlertDialog.Builder(context);
    }

    /** Sets the message. */
    public Builder setMessage(CharSequence message) {
      builder.setMessage(message);
      return this;
    }

    public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(textId, listener);
      return this;
    }

    public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(textId, listener);
      return this;
    }

    public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      builder.setOnCancelListener(listener);
      return this;
    }

    /** Creates the dialog. */
    public android.app.AlertDialog create() {
      // Returns the framework dialog, not the library's own AlertDialog type.
      return builder.create();
    }
  }
}
