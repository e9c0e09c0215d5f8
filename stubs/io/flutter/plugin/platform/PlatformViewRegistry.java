// Stand-in for the Flutter embedding (no Flutter engine here): the platform-view registry, with
// the Dart side's create and dispose, and the compositor's part of giving each TextureView a
// surface and taking it away again.
package io.flutter.plugin.platform;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/** View factories by type, and the views created from them by id. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final Context context;

    public PlatformViewRegistry(Context context) {
        this.context = context;
    }

    /** Returns false when the type already has a factory. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /**
     * The Dart side's request for a view: the arguments go through the factory's codec, as on the
     * platform-views channel, and every TextureView in the view gets a surface.
     */
    public PlatformView createView(String viewType, int id, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        if (views.containsKey(id)) {
            throw new IllegalStateException("Trying to create an already created platform view, view id: " + id);
        }
        Object decoded = args == null ? null
                : factory.getCreateArgsCodec().decodeMessage(factory.getCreateArgsCodec().encodeMessage(args));
        PlatformView view = factory.create(context, id, decoded);
        views.put(id, view);
        setSurfaces(view.getView(), true);
        return view;
    }

    /** The Dart side's dispose, then the view leaves the screen; an unknown id does nothing. */
    public void disposeView(int id) {
        PlatformView view = views.remove(id);
        if (view != null) {
            View root = view.getView();
            view.dispose();
            setSurfaces(root, false);
        }
    }

    /** Gives each TextureView a surface, or takes it away, and tells the view's listener. */
    private static void setSurfaces(View view, boolean available) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            if (available) {
                SurfaceTexture surface = new SurfaceTexture(0);
                textureView.setSurfaceTexture(surface);
                if (listener != null) {
                    listener.onSurfaceTextureAvailable(surface, 1280, 720);
                }
            } else if (listener != null && textureView.getSurfaceTexture() != null) {
                listener.onSurfaceTextureDestroyed(textureView.getSurfaceTexture());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setSurfaces(group.getChildAt(i), available);
            }
        }
    }
}
