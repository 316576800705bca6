package com.mivitra.taxidriver.client.core.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

/**
 * The application: holds the object graph that the screens (ActivityModule) and the service
 * (QUPService.QUpServiceModule) extend, and tracks the activity in front.
 */
public class DriverApplication extends Application {
    private ObjectGraph mAppGraph;
    private AppModule mAppModule;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppModule = new AppModule(this);
        mAppGraph = ObjectGraph.create(mAppModule);
        registerActivityLifecycleCallbacks(mAppModule.mLifecycleTracker);
    }

    public ObjectGraph getAppGraph() {
        return mAppGraph;
    }

    /**
     * The graph's bus, for the fragments: a fragment restored with its activity is created before
     * the activity is injected.
     */
    Bus getBus() {
        return mAppModule.mBus;
    }

    /**
     * What lives as long as the app: the bus, the notifications and the lifecycle tracker.
     */
    @Module(library = true)
    public static class AppModule {
        private final DriverApplication mApplication;
        private final LifecycleTracker mLifecycleTracker = new LifecycleTracker();
        private final Bus mBus = new MainThreadBus();

        AppModule(DriverApplication application) {
            mApplication = application;
        }

        @Provides
        Bus provideBus() {
            return mBus;
        }

        @Provides @Singleton
        QUpNotificationManager provideNotificationManager() {
            return new QUpNotificationManager(mApplication);
        }

        @Provides
        LifecycleTracker provideLifecycleTracker() {
            return mLifecycleTracker;
        }
    }

    /**
     * A bus that may be posted to from any thread (the socket, Rx and timer threads) and delivers
     * on the main thread.
     */
    static class MainThreadBus extends Bus {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mHandler.post(() -> super.post(event));
            }
        }
    }
}
