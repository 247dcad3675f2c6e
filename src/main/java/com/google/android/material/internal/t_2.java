/*
 * Keeps a TextPaint set up from a TextAppearance and caches the width of text measured with it.
 * setTextAppearance applies the appearance's measure and draw state to the paint and marks the
 * width dirty; getTextWidth measures again only while that flag is set. A weakly held delegate
 * supplies drawable state and is told about size and state changes, including when a font loads
 * later through fontCallback.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class t_2 {
   private final TextPaint textPaint;
   private float textWidth;
   private boolean textWidthDirty;
   private TextAppearance textAppearance;
   /**
    * Held weakly so this helper does not keep its owner alive; every use checks get() for null.
    */
   private WeakReference<t_2.TextDrawableDelegate> delegate;
   private final TextAppearanceFontCallback fontCallback;

   public t_2(t_2.TextDrawableDelegate delegate) {
      this.textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
      // A retrieved font marks the width dirty and tells the delegate unless skipUpdate is set; a
      // failed retrieval does the same without that condition.
      this.fontCallback = new TextAppearanceFontCallback() {
         @Override
         public void onFontRetrieved(Typeface typeface, boolean skipUpdate) {
            if (!skipUpdate) {
               t_2.this.textWidthDirty = true;
               t_2.TextDrawableDelegate callback = t_2.this.delegate.get();
               if (callback != null) {
                  callback.onTextSizeChange();
               }

            }
         }

         @Override
         public void onFontRetrievalFailed(int reason) {
            t_2.this.textWidthDirty = true;
            t_2.TextDrawableDelegate callback = t_2.this.delegate.get();
            if (callback != null) {
               callback.onTextSizeChange();
            }

         }
      };
      this.textWidthDirty = true;
      this.delegate = new WeakReference<>(null);
      this.setDelegate(delegate);
   }

   private float calculateTextWidth(CharSequence text) {
      // Null text measures 0 instead of failing.
      return text == null ? 0.0F : this.textPaint.measureText(text, 0, text.length());
   }

   public TextAppearance getTextAppearance() {
      return this.textAppearance;
   }

   public TextPaint getTextPaint() {
      return this.textPaint;
   }

   /**
    * Returns the cached width while the dirty flag is clear, so a different text passed then gets
    * the old width; callers must set the flag through setTextWidthDirty(true) when the text changes.
    */
   public float getTextWidth(String text) {
      if (!this.textWidthDirty) {
         return this.textWidth;
      } else {
         this.textWidth = this.calculateTextWidth(text);
         this.textWidthDirty = false;
         return this.textWidth;
      }
   }

   public void setDelegate(t_2.TextDrawableDelegate delegate) {
      this.delegate = new WeakReference<>(delegate);
   }

   public void setTextAppearance(TextAppearance appearance, Context context) {
      // Appearances are compared by identity, so passing the current one again does nothing;
      // passing null clears it and still notifies the delegate but leaves the paint as it was.
      if (this.textAppearance != appearance) {
         this.textAppearance = appearance;
         if (appearance != null) {
            appearance.updateMeasureState(context, this.textPaint, this.fontCallback);
            t_2.TextDrawableDelegate callback = this.delegate.get();
            if (callback != null) {
               // The paint takes the delegate's drawable state before the draw state is applied,
               // so that step sees the delegate's current state.
               this.textPaint.drawableState = callback.getState();
            }

            appearance.updateDrawState(context, this.textPaint, this.fontCallback);
            this.textWidthDirty = true;
         }

         // The delegate hears of a size change first, then of a state change carrying its own
         // current state.
         t_2.TextDrawableDelegate delegate = this.delegate.get();
         if (delegate != null) {
            delegate.onTextSizeChange();
            delegate.onStateChange(delegate.getState());
         }
      }

   }

   public void setTextWidthDirty(boolean dirty) {
      this.textWidthDirty = dirty;
   }

   /**
    * Assumes an appearance was set through setTextAppearance; with none it fails on null.
    */
   public void updateTextPaintDrawState(Context context) {
      this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
   }

   public interface TextDrawableDelegate {
      int[] getState();

      boolean onStateChange(int[] state);

      void onTextSizeChange();
   }
}
