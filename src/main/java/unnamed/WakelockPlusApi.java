/*
 * Registers the wakelock API's two Flutter message channels on a messenger. setUp builds a toggle
 * and an isEnabled channel, both using the codec held in the lazy CODEC value made from
 * CodecFactory kind 0. A non-null handler is wrapped in a CallHandlerAdapter for toggle and a
 * CallbackAdapter for isEnabled; a null handler removes both.
 */
package unnamed;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import lazy.LazyValue;

import wakelock.WakelockHandler;

public interface WakelockPlusApi {
   Setup instance = Setup.INSTANCE;

   public static final class Setup {
      public static final Setup INSTANCE;
      public static final LazyValue CODEC;

      static {
         INSTANCE = new Setup();
         CODEC = new LazyValue(new CodecFactory(0));
      }

      // Registers (or clears, when handler is null) the toggle and isEnabled channels.
      public static void setUp(Setup setup, BinaryMessenger messenger, WakelockHandler handler) {
         // The condition checks the empty string, which is always empty, so suffix stays "" and
         // channel names end at the method name.
         String suffix = "";
         if (!"".isEmpty()) {
            suffix = ".".concat("");
         }

         LazyValue codec = Setup.CODEC;
         BasicMessageChannel toggleChannel = new BasicMessageChannel(messenger,
                 BundleHelper.concatStrings("dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.toggle", suffix),
                 (MessageCodec)codec.getValue());
         if (handler != null) {
            toggleChannel.setMessageHandler(new CallHandlerAdapter(handler, 0));
         } else {
            toggleChannel.setMessageHandler(null);
         }

         BasicMessageChannel isEnabledChannel = new BasicMessageChannel(messenger,
                 BundleHelper.concatStrings("dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.isEnabled", suffix),
                 (MessageCodec)codec.getValue());
         if (handler != null) {
            // Kind 0 makes CallbackAdapter.onMessage read the activity window's keep-screen-on
            // flag through the handler's wakelock.
            isEnabledChannel.setMessageHandler(new CallbackAdapter(handler, 0));
            return;
         }
         isEnabledChannel.setMessageHandler(null);
      }
   }
}
