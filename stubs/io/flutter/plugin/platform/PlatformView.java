// Stand-in for the Flutter embedding (no Flutter engine here): a native view shown by Flutter.
package io.flutter.plugin.platform;

import android.view.View;

/** A native view embedded in the Flutter UI. */
public interface PlatformView {
    View getView();

    void dispose();
}
