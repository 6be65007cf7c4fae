/*
 * Runs one of three locale start-up jobs chosen by the task code. Code 0 hands code 1 to a fresh
 * single-thread executor, and code 1 runs BackgroundInit inline on that worker. Any other code
 * syncs app locales on API 33 and above: it reads the current app locales from the first live
 * CompatDelegate, applies the language tags stored by LocaleStore only when none are set, then
 * enables the AppLocalesMetadataHolderService component so later runs skip the copy. Every sync
 * run ends by setting CompatDelegate.localesSynced.
 */
package app.tasks;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import callbacks.InitCallback;

import collections.SetIterator;

import compat.CompatDelegate;
import compat.CompatDelegateImpl;
import compat.LocaleListCalls;
import compat.LocaleServiceCalls;

import locales.LocaleListImpl;
import locales.LocaleSet;

import prefs.LocaleStore;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocaleSetupTask implements Runnable {
  // 0 starts task 1 on a background thread, 1 runs the background init, anything else syncs the app locales.
  public final int task;

  public LocaleSetupTask(Context context, int task) {
    this.task = task;
    this.context = context;
  }

  public final Context context;

  @Override
  public final void run() {
    LocaleSet localeSet;
    switch(this.task) {
      case 0: {
        // Core size 0, a maximum of one thread and zero keep-alive give a single worker that ends
        // once its queue is empty, so this call returns at once and the init runs off the caller's
        // thread.
        new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new LocaleSetupTask(this.context, 1));
        return;
      }
      case 1: {
        // Mode 0 runs each task directly, so the init's work stays on this worker thread.
        DispatchExecutor dispatchExecutor = new DispatchExecutor(0);
        InitCallback callback = BackgroundInit.DEFAULT_CALLBACK;
        BackgroundInit.perform(this.context, dispatchExecutor, callback, false);
        return;
      }
    }

    if(Build.VERSION.SDK_INT >= 33) {
      ComponentName componentName = new ComponentName(this.context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
      PackageManager packageManager = this.context.getPackageManager();
      // 1 is the enabled state; once the component has been enabled, this whole copy is skipped on
      // later runs.
      if(packageManager.getComponentEnabledSetting(componentName) != 1) {
      resolved:
        {
          if(Build.VERSION.SDK_INT >= 33) {
            // Take the locales from the first live delegate that still has a context.
            Iterator iterator = CompatDelegate.activeDelegates.iterator();
            while(true) {
              SetIterator delegates = (SetIterator)iterator;
              if(!delegates.hasNext()) {
                break;
              }
              CompatDelegate delegate = (CompatDelegate)((WeakReference)delegates.next()).get();
              if(delegate != null) {
                Context delegateContext = ((CompatDelegateImpl)delegate).context;
                if(delegateContext != null) {
                  Object localeService = delegateContext.getSystemService("locale");
                  if(localeService == null) {
                    // A missing locale service ends the search, and the set falls through to
                    // EMPTY.
                    break;
                  }
                  LocaleList localeList = LocaleServiceCalls.getApplicationLocales(localeService);
                  localeSet = new LocaleSet(new LocaleListImpl(localeList));
                  break resolved;
                }
              }
            }
            localeSet = LocaleSet.EMPTY;
          }
          else {
            localeSet = CompatDelegate.requestedLocales;
            if(localeSet == null) {
              localeSet = LocaleSet.EMPTY;
            }
          }
        }
        if(localeSet.impl.localeList.isEmpty()) {
          String languageTags = LocaleStore.read(this.context);
          Object localeService = this.context.getSystemService("locale");
          if(localeService != null) {
            LocaleServiceCalls.setApplicationLocales(localeService, LocaleListCalls.forLanguageTags(languageTags));
          }
        }
        // The component is enabled whether or not stored tags were applied, and flag 1 keeps the
        // app from being killed by the change.
        packageManager.setComponentEnabledSetting(componentName, 1, 1);
      }
    }

    CompatDelegate.localesSynced = true;
  }
}
