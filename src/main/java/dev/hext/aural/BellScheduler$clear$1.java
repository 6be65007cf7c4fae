/*
 * A one-argument callback that releases whatever MediaPlayer it is given and returns the shared
 * t1.d_2.c result.
 */
package dev.hext.aural;

import C1.l_2;

import android.media.MediaPlayer;

final class BellScheduler$clear$1 extends D1.f_2 implements l_2 {
   /**
    * One shared instance, built with arity 1, serves every call.
    */
   public static final BellScheduler$clear$1 INSTANCE = new BellScheduler$clear$1(1);

   public BellScheduler$clear$1(int arity) {
      super(arity);
   }

   @Override
   public final Object b(Object p) {
      MediaPlayer player = (MediaPlayer)p;
      D1.e_2.e("it", player);
      player.release();
      return t1.d_2.c;
   }
}
