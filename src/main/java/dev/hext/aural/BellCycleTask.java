/*
 * Runnable whose run makes exactly one call to BellScheduler.ring.
 */
package dev.hext.aural;

public final class BellCycleTask
  implements Runnable
{
    @Override
    public void run() { BellScheduler.ring(); }
}
