/*
 * Base event that carries a type code; extra and level are fixed at zero, and EventListener
 * receives events of one subtype.
 */
package com.player;

public abstract class Event {
   public final int type;
   protected final long extra;
   protected final float level;

   protected Event(int type) {
      this.type = type;
      this.extra = 0L;
      this.level = 0.0F;
   }

   public interface EventListener<T extends Event> {
      void onEvent(T event);
   }
}
