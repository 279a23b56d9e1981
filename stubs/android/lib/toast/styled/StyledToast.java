// Stand-in for the styled toast helper (not served here): its settings are kept, and a toast shows as a plain Toast
// with the text and duration.
package lib.toast.styled;

import android.content.Context;
import android.widget.Toast;

public class StyledToast {

    public static class Config {
        private static Config instance = new Config();
        private int textSize = 16;
        private int infoColor;

        public static Config getInstance() {
            return instance;
        }

        public static void reset() {
            instance = new Config();
        }

        public Config setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Config setInfoColor(int infoColor) {
            this.infoColor = infoColor;
            return this;
        }

        public void apply() {
        }
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return makeText(context, message, duration);
    }

    public static Toast makeText(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
