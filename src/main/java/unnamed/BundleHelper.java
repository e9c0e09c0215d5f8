/*
 * Gathers static helpers that build strings from prefixes, numbers, class names and exception
 * messages, pass some of them to logging calls, and do small int arithmetic, alongside one object
 * that implements several callback interfaces. The instance methods switch on the kind fixed in
 * the constructor. accept either throws a read-limit IllegalArgumentException or rethrows its
 * argument as an IOException. transform pulls one value out of an extractor holder, playback info
 * or caption, and by default rebuilds a Caption from a Bundle. That rebuild reads text and spans
 * first, then alignments and bitmap, then layout fields, setting most builder fields only when
 * their key is present.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import cn.jpush.android.helper.Logger;

import collect.ItemList;
import collect.ListViews;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.z0_2;

import extractor.ExtractorHolder;

import functional.Transformer;

import handlers.Dispatcher;

import io.flutter.util.ViewUtils;

import iofunction.IoConsumer;
import iofunction.IoTransformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import pipeline.Output;

import playback.PlaybackInfo;
import playback.TrackSet;

import text.AnnotationSpan;
import text.Caption;
import text.EmphasisSpan;
import text.MarkerSpan;
import text.NamedSpan;
import text.SpanBundle;

public final class BundleHelper
   implements Transformer,
   ViewUtils.ViewVisitor,
   Dispatcher.Callback,
   IoConsumer,
   IoTransformer {
   /**
    * Set once in the constructor; any value not matched by a case falls to that method's default
    * branch, so for example kind 0 makes transform decode a Caption bundle and accept rethrow its
    * argument.
    */
   public final int kind;

   public BundleHelper(int kind) {
      this.kind = kind;
   }

   /**
    * Int arithmetic that wraps on overflow, e.g. (10, 5, 3, 2) gives 10.
    */
   public static int computeOffset(int first, int second, int third, int fourth) {
      return first + second - third - fourth;
   }

   /**
    * Both steps wrap on int overflow; e.g. text "a" (hash 97), offset 3 and factor 2 give (97 + 3)
    * * 2 = 200. A null text throws NullPointerException.
    */
   public static int hashMix(int offset, int factor, String text) {
      int sum = text.hashCode() + offset;
      return sum * factor;
   }

   /**
    * Produces prefix, first, separator, second in that order, e.g. (3, 4, "size ", "x") gives
    * "size 3x4"; a null prefix throws NullPointerException from the StringBuilder constructor,
    * while a null separator appends the text "null".
    */
   public static String concatWithInts(int first, int second, String prefix, String separator) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(separator);
      builder.append(second);
      return builder.toString();
   }

   public static String concatLong(long value, String prefix) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(value);
      return builder.toString();
   }

   /**
    * The caller's builder is modified in place and its whole contents returned; a null message
    * appends the text "null".
    */
   public static String appendIoMessage(IOException exception, StringBuilder builder) {
      builder.append(exception.getMessage());
      return builder.toString();
   }

   public static String appendExceptionMessage(Exception exception, StringBuilder builder) {
      builder.append(exception.getMessage());
      return builder.toString();
   }

   /**
    * Uses getName, so the fully qualified name follows the prefix, e.g. "type: java.lang.String"
    * for a String value; a null value throws NullPointerException.
    */
   public static String concatClassName(Object value, String prefix) {
      Class type = value.getClass();
      return prefix.concat(type.getName());
   }

   /**
    * Appends the Class object itself, whose toString puts "class " or "interface " before the
    * name, unlike concatClassName.
    */
   public static String concatClass(String prefix, Class type, String suffix) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(type);
      builder.append(suffix);
      return builder.toString();
   }

   public static String concatObject(String prefix, Object value) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(value);
      return builder.toString();
   }

   public static String concatStrings(String prefix, String suffix) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(suffix);
      return builder.toString();
   }

   /**
    * Appends the int as decimal digits and then the char, e.g. builder "w=", 5 and '%' give
    * "w=5%"; the builder keeps the appended text.
    */
   public static String appendIntChar(StringBuilder builder, int value, char suffix) {
      builder.append(value);
      builder.append(suffix);
      return builder.toString();
   }

   /**
    * Unlike the StringBuilder(String) constructor used by the other helpers, appending a null text
    * here does not throw but yields "null".
    */
   public static StringBuilder newBuilder(String text) {
      StringBuilder builder = new StringBuilder();
      builder.append(text);
      return builder;
   }

   public static void logElapsed(long startMillis, StringBuilder builder, String suffix, String tag) {
      // The parameter is reused to hold elapsed milliseconds: started at 1000 and called at 1250,
      // it appends 250 and then suffix before tag and text go to e_2.a.
      startMillis = System.currentTimeMillis() - startMillis;
      builder.append(startMillis);
      builder.append(suffix);
      com.huawei.secure.android.common.ssl.util.e_2.a(tag, builder.toString());
   }

   /**
    * The builder keeps the appended message after the call, so reusing it carries that text
    * forward.
    */
   public static void logError(Exception exception, StringBuilder builder, String tag) {
      builder.append(exception.getMessage());
      com.huawei.secure.android.common.encrypt.utils.b_2.b(tag, builder.toString());
   }

   /**
    * The text comes from exception's message while cause is passed separately as the third
    * argument, so the two may be different throwables.
    */
   public static void logErrorWithThrowable(Exception exception, StringBuilder builder, String tag, Exception cause) {
      builder.append(exception.getMessage());
      cn.jiguang.commons.w.a_2.a(tag, builder.toString(), cause);
   }

   /**
    * Appends the throwable through toString, so the text carries its class name as well as its
    * message, unlike the helpers that append getMessage.
    */
   public static void logWarning(String prefix, String tag, Throwable error) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(error);
      Logger.w(tag, builder.toString());
   }

   public static void appendAll(StringBuilder builder, String first, String second, String third, String fourth) {
      builder.append(first);
      builder.append(second);
      builder.append(third);
      builder.append(fourth);
   }

   public static void logFailure(Throwable error, StringBuilder builder, String tag) {
      builder.append(error.getMessage());
      cn.jiguang.commons.w.a_2.f(tag, builder.toString());
   }

   public static void unmodifiableCopy(HashMap map) {
      HashMap copy = new HashMap(map);
      Collections.unmodifiableMap(copy);
   }

   /**
    * Adds what z0_2.d returns for value to the other three ints, wrapping on overflow.
    */
   public static int sumWithHash(int value, int second, int third, int fourth) {
      int size = z0_2.d(value);
      return size + second + third + fourth;
   }

   /**
    * Kind 19 always throws IllegalArgumentException whose message formats Integer.MAX_VALUE with
    * locale grouping separators; any other kind casts value to IOException and throws it, so a
    * value of another type raises ClassCastException instead.
    */
   @Override
   public void accept(Object value) throws IOException {
      switch(this.kind) {
      case 19:
         throw new IllegalArgumentException(String.format("Cannot read more than %,d into a byte array",
                 Integer.valueOf(Integer.MAX_VALUE)));
      default:
         throw (IOException)value;
      }
   }

   /**
    * Kinds 15, 16, 20 and 25 each read one thing from their input; every other kind treats input
    * as a Bundle.
    */
   @Override
   public Object transform(Object input) {
      switch(this.kind) {
      case 15:
         // Returns the simple name of the extractor's runtime class, not the extractor.
         return ((ExtractorHolder)input).getExtractor().getClass().getSimpleName();
      case 16:
         TrackSet tracks = ((PlaybackInfo)input).getTracks();
         androidx.appcompat.widget.c_2 mapper = new androidx.appcompat.widget.c_2(16);
         return ItemList.copyOf(ListViews.transform(tracks.groups, mapper));
      case 20:
         return (Output)input;
      case 25:
         // The int z-index comes back boxed as an Integer.
         return ((Caption)input).zIndex;
      default:
         // Rebuilds a caption from its bundled form
         Bundle bundle = (Bundle)input;
         Caption.Builder builder = new Caption.Builder();
         CharSequence text = bundle.getCharSequence(Caption.KEY_TEXT);
         // Spans are restored only when text exists; a bundle carrying spans but no text yields a
         // caption without them.
         if (text != null) {
            builder.text = text;
            // Text and bitmap are kept mutually exclusive in the builder: setting one clears the
            // other, and because the bitmap is read later, a bundle holding both yields a bitmap
            // caption.
            builder.bitmap = null;
            ArrayList spans = bundle.getParcelableArrayList(Caption.KEY_SPANS);
            if (spans != null) {
               Spannable spannable = SpannableString.valueOf(text);
               for (Bundle spanBundle : (ArrayList<Bundle>)spans) {
                  int start = spanBundle.getInt(SpanBundle.KEY_START);
                  int end = spanBundle.getInt(SpanBundle.KEY_END);
                  int spanFlags = spanBundle.getInt(SpanBundle.KEY_FLAGS);
                  // A missing type key reads as -1, which matches none of the four known types, so
                  // that span is skipped, as is any other unknown type.
                  int spanType = spanBundle.getInt(SpanBundle.KEY_TYPE, -1);
                  BaseBundle params = spanBundle.getBundle(SpanBundle.KEY_PARAMS);
                  if (spanType == 1) {
                     // An annotation span without its text key fails here with
                     // NullPointerException from requireNonNull rather than becoming a span with
                     // null text.
                     spannable.setSpan(new AnnotationSpan(Objects.requireNonNull(params.getString(AnnotationSpan.KEY_TEXT)),
                             params.getInt(AnnotationSpan.KEY_POSITION)), start, end, spanFlags);
                  } else if (spanType == 2) {
                     spannable.setSpan(new EmphasisSpan(params.getInt(EmphasisSpan.KEY_SHAPE), params.getInt(EmphasisSpan.KEY_FILL),
                             params.getInt(EmphasisSpan.KEY_POSITION)), start, end, spanFlags);
                  } else if (spanType == 3) {
                     spannable.setSpan(new MarkerSpan(), start, end, spanFlags);
                  } else if (spanType == 4) {
                     spannable.setSpan(new NamedSpan(Objects.requireNonNull(params.getString(NamedSpan.KEY_NAME))),
                             start, end, spanFlags);
                  }
               }
               // The spanned copy replaces the plain text only after every span bundle has been
               // applied.
               builder.text = spannable;
               builder.bitmap = null;
            }
         }
         Layout.Alignment textAlignment = (Layout.Alignment)bundle.getSerializable(Caption.KEY_ALIGNMENT);
         if (textAlignment != null) {
            builder.textAlignment = textAlignment;
         }
         Layout.Alignment multiRowAlignment = (Layout.Alignment)bundle.getSerializable(Caption.KEY_MULTI_ROW_ALIGNMENT);
         if (multiRowAlignment != null) {
            builder.multiRowAlignment = multiRowAlignment;
         }
         Bitmap bitmap = (Bitmap)bundle.getParcelable(Caption.KEY_BITMAP);
         if (bitmap != null) {
            builder.bitmap = bitmap;
            builder.text = null;
         } else {
            // The byte-array form is consulted only when no Bitmap parcelable is present; a
            // decoded image also clears any text.
            byte[] bitmapBytes = bundle.getByteArray(Caption.KEY_BITMAP_BYTES);
            if (bitmapBytes != null) {
               builder.bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
               builder.text = null;
            }
         }
         String lineKey = Caption.KEY_LINE;
         if (bundle.containsKey(lineKey)) {
            String lineTypeKey = Caption.KEY_LINE_TYPE;
            // Line and line type are applied as a pair: with only the line value in the bundle,
            // both keep the builder's defaults.
            if (bundle.containsKey(lineTypeKey)) {
               float line = bundle.getFloat(lineKey);
               int lineType = bundle.getInt(lineTypeKey);
               builder.line = line;
               builder.lineType = lineType;
            }
         }
         String lineAnchorKey = Caption.KEY_LINE_ANCHOR;
         if (bundle.containsKey(lineAnchorKey)) {
            builder.lineAnchor = bundle.getInt(lineAnchorKey);
         }
         String positionKey = Caption.KEY_POSITION;
         if (bundle.containsKey(positionKey)) {
            builder.position = bundle.getFloat(positionKey);
         }
         String positionAnchorKey = Caption.KEY_POSITION_ANCHOR;
         if (bundle.containsKey(positionAnchorKey)) {
            builder.positionAnchor = bundle.getInt(positionAnchorKey);
         }
         String textSizeKey = Caption.KEY_TEXT_SIZE;
         if (bundle.containsKey(textSizeKey)) {
            String textSizeTypeKey = Caption.KEY_TEXT_SIZE_TYPE;
            // Text size follows the same pair rule: size and its type must both be present.
            if (bundle.containsKey(textSizeTypeKey)) {
               float textSize = bundle.getFloat(textSizeKey);
               int textSizeType = bundle.getInt(textSizeTypeKey);
               builder.textSize = textSize;
               builder.textSizeType = textSizeType;
            }
         }
         String sizeKey = Caption.KEY_SIZE;
         if (bundle.containsKey(sizeKey)) {
            builder.size = bundle.getFloat(sizeKey);
         }
         String bitmapHeightKey = Caption.KEY_BITMAP_HEIGHT;
         if (bundle.containsKey(bitmapHeightKey)) {
            builder.bitmapHeight = bundle.getFloat(bitmapHeightKey);
         }
         String windowColorKey = Caption.KEY_WINDOW_COLOR;
         if (bundle.containsKey(windowColorKey)) {
            builder.windowColor = bundle.getInt(windowColorKey);
            // Finding a colour marks it set, but the explicit flag read below overrides that: a
            // bundle with a colour and no true flag keeps the colour value while windowColorSet
            // ends up false.
            builder.windowColorSet = true;
         }
         if (!bundle.getBoolean(Caption.KEY_WINDOW_COLOR_SET, false)) {
            builder.windowColorSet = false;
         }
         String verticalTypeKey = Caption.KEY_VERTICAL_TYPE;
         if (bundle.containsKey(verticalTypeKey)) {
            builder.verticalType = bundle.getInt(verticalTypeKey);
         }
         String shearDegreesKey = Caption.KEY_SHEAR_DEGREES;
         if (bundle.containsKey(shearDegreesKey)) {
            builder.shearDegrees = bundle.getFloat(shearDegreesKey);
         }
         String zIndexKey = Caption.KEY_Z_INDEX;
         if (bundle.containsKey(zIndexKey)) {
            builder.zIndex = bundle.getInt(zIndexKey);
         }
         // Fields whose keys were absent keep whatever defaults Caption.Builder starts with.
         return builder.build();
      }
   }

   @Override
   public boolean run(View view) {
      switch(this.kind) {
      default:
         // Every kind takes this branch and returns what ViewUtils.a gives for the view.
         return ViewUtils.a(view);
      }
   }
}
