/*
 * A one-argument callback that disposes of a MediaPlayer only when BellScheduler.players no longer
 * holds it. A player still held is rewound to the start so it can be played again.
 */
package dev.hext.aural;

import C1.l_2;

import android.media.MediaPlayer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

final class BellScheduler$ring$1$1 extends D1.f_2 implements l_2 {
   public static final BellScheduler$ring$1$1 INSTANCE = new BellScheduler$ring$1$1(1);

   public BellScheduler$ring$1$1(int arity) {
      super(arity);
   }

   @Override
   public final Object b(Object p) {
      MediaPlayer player = (MediaPlayer)p;
      D1.e_2.e("p", player);
      // The comparison below is by identity, so only this exact player instance counts as still in
      // use.
      Collection active = ((Map)BellScheduler.players).values();
      // A null or empty map skips the search and releases the player.
      if (active != null && !active.isEmpty()) {
         for(Iterator iterator = active.iterator(); iterator.hasNext(); ) {
            if ((MediaPlayer)iterator.next() == player) {
               // still in use: rewind instead of releasing
               player.seekTo(0);
               return t1.d_2.c;
            }
         }
      }

      player.release();
      return t1.d_2.c;
   }
}
