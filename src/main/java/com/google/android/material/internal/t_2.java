package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Caches the measured width of a text and redraws its owner when the text appearance or its font
 * changes; the owner is held only weakly.
 */
public class t_2 {
   private final TextPaint a;
   private float c;
   private boolean d;
   private TextAppearance f;
   private WeakReference<t_2.b_2> e;
   private final TextAppearanceFontCallback b;

   public t_2(t_2.b_2 delegate) {
      this.a = new TextPaint(1);
      this.b = new TextAppearanceFontCallback() {
         @Override
         public void onFontRetrieved(Typeface typeface, boolean skipUpdate) {
            // A font applied with skipUpdate set leaves the cached width and the owner untouched.
            if (!skipUpdate) {
               t_2.this.d = true;
               t_2.b_2 callback = t_2.this.e.get();
               if (callback != null) {
                  callback.a();
               }

            }
         }

         // A failed font load still marks the width dirty and redraws, since the paint may now use
         // a fallback font.
         @Override
         public void onFontRetrievalFailed(int reason) {
            t_2.this.d = true;
            t_2.b_2 callback = t_2.this.e.get();
            if (callback != null) {
               callback.a();
            }

         }
      };
      this.d = true;
      this.e = new WeakReference<>(null);
      this.g(delegate);
   }

   private float c(CharSequence text) {
      return text == null ? 0.0F : this.a.measureText(text, 0, text.length());
   }

   public TextAppearance d() {
      return this.f;
   }

   public TextPaint e() {
      return this.a;
   }

   /**
    * Returns the cached width while the dirty flag is clear, so a different text passed then gets
    * the old width; callers must set the flag through i(true) when the text changes.
    */
   public float f(String text) {
      if (!this.d) {
         return this.c;
      } else {
         this.c = this.c(text);
         this.d = false;
         return this.c;
      }
   }

   public void g(t_2.b_2 delegate) {
      this.e = new WeakReference<>(delegate);
   }

   public void h(TextAppearance appearance, Context context) {
      if (this.f != appearance) {
         this.f = appearance;
         if (appearance != null) {
            // The first appearance call runs before the owner's drawable state is copied onto the
            // paint, and the second runs after it, so state-dependent colours use the current
            // state.
            appearance.updateMeasureState(context, this.a, this.b);
            t_2.b_2 callback = this.e.get();
            if (callback != null) {
               this.a.drawableState = callback.getState();
            }

            appearance.updateDrawState(context, this.a, this.b);
            this.d = true;
         }

         // Notifies the owner even when the new appearance is null, so it redraws without one.
         t_2.b_2 delegate = this.e.get();
         if (delegate != null) {
            delegate.a();
            delegate.onStateChange(delegate.getState());
         }
      }

   }

   public void i(boolean dirty) {
      this.d = dirty;
   }

   /**
    * Assumes an appearance was set through h; with none it fails on null.
    */
   public void j(Context context) {
      this.f.updateDrawState(context, this.a, this.b);
   }

   public interface b_2 {
      int[] getState();

      boolean onStateChange(int[] state);

      void a();
   }
}
