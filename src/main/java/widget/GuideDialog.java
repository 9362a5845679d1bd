/*
 * Builds a title-less dialog from a Builder's context, layout resource and gravity, with a
 * transparent window background so only the layout's own drawing shows.
 */
package widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * A dialog that shows one layout at the builder's gravity.
 */
public class GuideDialog extends Dialog {
    public GuideDialog(Context context) {
        super(context);
    }

    public static GuideDialog create(Builder builder) {
        GuideDialog dialog = new GuideDialog(builder.context);
        // The no-title feature has to be requested before setContentView, because Android refuses
        // feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(builder.layoutId);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // If the builder's gravity is never assigned it stays 0, which is Gravity.NO_GRAVITY.
            window.setGravity(builder.gravity);
        }
        return dialog;
    }

    public static class Builder {
        public Context context;
        public int gravity;
        public int layoutId;

        public Builder(Context context) {
            this.context = context;
        }
    }
}
