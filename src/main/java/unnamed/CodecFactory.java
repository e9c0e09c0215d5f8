/*
 * Supplies a codec per call: kind 0 builds a new ToggleMessageCodec, any other kind returns
 * AndroidVideoPlayerApi.Companion.g().
 */
package unnamed;

import functions.Producer;

import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi;

// Creates the message codec selected by kind.
public final class CodecFactory implements Producer {
   public final int kind;

   public CodecFactory(int kind) {
      super();
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
      case 0:
         return new ToggleMessageCodec();
      default:
         return AndroidVideoPlayerApi.Companion.g();
      }
   }
}
