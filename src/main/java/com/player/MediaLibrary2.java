/*
 * Holds a current MediaItem, an optional observer and a comma-separated extension list. addUri
 * wraps a Uri in a new item and makes it current; the flags are passed along to setCurrent, which
 * does not use them.
 */
package com.player;

import android.net.Uri;

import java.util.ArrayList;

public class MediaLibrary2 {
   private final ArrayList<MediaItem> items = new ArrayList();
   private MediaLibrary2.Observer observer;
   private MediaItem current;
   private String extensions;

   public MediaLibrary2() {
      this.extensions = "db,nfo,ini,jpg,jpeg,ljpg,gif,png,pgm,pgmyuv,pbm,pam,tga,bmp,pnm,xpm,xcf,pcx,tif,tiff,lbm,sfv,txt,sub,idx,srt,cue,ssa";
   }

   public MediaLibrary2(MediaLibrary2.Observer observer) {
      this.extensions = "db,nfo,ini,jpg,jpeg,ljpg,gif,png,pgm,pgmyuv,pbm,pam,tga,bmp,pnm,xpm,xcf,pcx,tif,tiff,lbm,sfv,txt,sub,idx,srt,cue,ssa";
      this.observer = observer;
   }

   public void reset() {

   }

   public void addUri(Uri uri, int flags) {
      // The item is closed right after it becomes current, so isPlayable on it returns false from
      // then on.
      MediaItem item = new MediaItem(uri);
      this.setCurrent(item, flags);
      item.close();
   }

   public void setCurrent(MediaItem item, int flags) {
      this.current = item;
   }

   public void setObserver(MediaLibrary2.Observer observer) {
      this.observer = observer;
   }

   public void setExtensions(String extensions) {
      this.extensions = extensions;
   }

   public interface Observer {

   }
}
