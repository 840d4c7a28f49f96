/*
 * Dispatches process lifecycle events to AppOpenManager by direct calls. Only ON_START reaches
 * onStart, and the ON_ANY pass is ignored because the manager declares no ON_ANY handler. When a
 * MethodCallsLogger is supplied, it must approve the call, which keeps onStart from running twice
 * for one event.
 */
package com.garnobex.newcalendar.admob;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/** Adapter generated for {@link AppOpenManager}. */
public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {

  public AppOpenManager_LifecycleAdapter(AppOpenManager manager) {
    this.manager = manager;  }

  public final AppOpenManager manager;

  @Override
  public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (hasLogger) {
        // Skip the call if onStart was already dispatched for this event
        if (!logger.approveCall("onStart", 1)) {
          return;
        }
      }
      manager.onStart();
    }
  }
}
