package com.garnobex.newcalendar.admob;

import b.n.e_2;
import b.n.g;
import b.n.k;
import b.n.o;

/** Adapter generated for {@link AppOpenManager}. */
public class AppOpenManager_LifecycleAdapter implements e_2 {

  public AppOpenManager_LifecycleAdapter(AppOpenManager manager) {
    this.manager = manager;  }

  public final AppOpenManager manager;

  @Override
  public void a(k source, g.a_2 event, boolean onAny, o logger) {
    boolean hasLogger = logger != null;
    // Only ON_START is handled, so ON_ANY passes are ignored.
    if (onAny) {
      return;
    }
    if (event == g.a_2.ON_START) {
      if (hasLogger) {
        // Skip the call if onStart was already dispatched for this event
        Integer calls = logger.a.get("onStart");
        int mask = calls != null ? calls : 0;
        // Bit 1 in the logger map marks onStart as already run, so a second dispatch of the same
        // event is dropped.
        boolean alreadyCalled = (mask & 1) != 0;
        logger.a.put("onStart", mask | 1);
        if (alreadyCalled) {
          return;
        }
      }
      manager.onStart();
    }
  }
}
