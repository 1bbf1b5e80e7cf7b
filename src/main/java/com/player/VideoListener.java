/*
 * Callbacks a video view implements to hear about surface layout and destruction.
 */
package com.player;

import android.view.SurfaceView;

public interface VideoListener {
   interface Callback {
      void onNewLayout(SurfaceView surfaceView, int width, int height);

      void onSurfacesDestroyed(SurfaceView surfaceView);
   }
}
