/*
 * Reads and writes plain text on the system clipboard through the older
 * android.text.ClipboardManager, using the activity that PlatformDraviza holds. Writes are posted
 * to the UI thread and log any exception there. Reads run on the caller's thread.
 */
package com.game.platform;

import android.content.Context;
import android.text.ClipboardManager;

public class AppUtils {

  public static String getClipText()
  {
      // The activity comes from PlatformDraviza.initPlatform or setCurrentActivity; before either
      // has run it is null, and this line throws NullPointerException.
      android.text.ClipboardManager clip = (android.text.ClipboardManager) PlatformDraviza.getGameActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
      // An empty clipboard yields no text
      CharSequence text = clip.getText();
      return text == null ? "" : text.toString();
  }

  public static void setClipText(final String content)
  {
      PlatformDraviza.getGameActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
              try {
                  android.text.ClipboardManager clip = (android.text.ClipboardManager) PlatformDraviza.getGameActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                  clip.setText(content);
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      });
  }
}
