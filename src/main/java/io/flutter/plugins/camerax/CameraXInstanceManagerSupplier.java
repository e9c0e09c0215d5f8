/*
 * Produces the value returned by CameraXLibraryPigeonInstanceManagerApi.createValue, calling it
 * again on every produce call.
 */
package io.flutter.plugins.camerax;

import functions.ValueProducer;

public final class CameraXInstanceManagerSupplier implements ValueProducer {
    @Override
    public Object produce() {
        return CameraXLibraryPigeonInstanceManagerApi.createValue();
    }
}
