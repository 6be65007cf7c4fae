package app.tasks;

import dev.hext.aural.PlatformStt;

import java.util.concurrent.Executor;

public final class DispatchExecutor implements Executor {
  // 0 runs the task on the calling thread, anything else hands it to PlatformStt.
  public final int mode;

  public DispatchExecutor(int mode) {
    this.mode = mode;
  }

  @Override  // java.util.concurrent.Executor
  public final void execute(Runnable runnable) {
    switch(this.mode) {
      case 0: {
        // Runs synchronously, so an exception from the task reaches the caller of execute.
        runnable.run();
        break;
      }
      default: {
        PlatformStt.post(runnable);
      }
    }
  }
}
