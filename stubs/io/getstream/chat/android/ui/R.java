// Stand-in for the Stream Chat SDK's resource class (io.getstream.chat.android.ui.R), not the real library:
// its one drawable the app tints is a framework check mark.
package io.getstream.chat.android.ui;

public final class R {
    public static final class drawable {
        public static final int stream_ui_ic_check_double = android.R.drawable.checkbox_on_background;
    }
}
