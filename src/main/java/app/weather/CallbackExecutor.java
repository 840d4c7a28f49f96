/*
 * Chooses where network callbacks run. The static initializer probes for android.os.Build. When
 * that class is present, instance is a MainExecutor, whose executors post each task to the main
 * looper through a Handler; otherwise instance is the base class, which hands out a cached thread
 * pool.
 */
package app.weather;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CallbackExecutor {

    public static final CallbackExecutor instance;

    public Executor getExecutor() {
        // A new pool is created on every call, so each callback may get its own pool.
        return Executors.newCachedThreadPool();
    }

    static {
        CallbackExecutor temp;
        try {
            Class.forName("android.os.Build");
            temp = new MainExecutor();
        } catch (ClassNotFoundException e) {
            temp = new CallbackExecutor();
        }
        instance = temp;
    }

    public static class MainExecutor extends CallbackExecutor {

        @Override
        public Executor getExecutor() {
            return new MainThreadExecutor();
        }

        public static class MainThreadExecutor implements Executor {
            public final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable r) {
                handler.post(r);
            }
        }
    }
}
