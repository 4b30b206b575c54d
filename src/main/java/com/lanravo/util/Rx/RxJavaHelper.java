package com.lanravo.util.Rx;

import android.os.Looper;
import android.support.annotation.NonNull;

import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;

import java.util.concurrent.Executor;

/**
 * Helper for RxJava schedulers.
 */
public class RxJavaHelper {

    /**
     * Abstracts scheduler creation so callers can swap in other schedulers, such as a trampoline
     * in place of the UI thread.
     */
    public interface RxSchedulerProvider {

        Scheduler computation();

        Scheduler io();

        Scheduler ui();

        Scheduler from(Looper looper);

        Scheduler from(Executor executor);

        Scheduler newThread();

        Scheduler single();

        Scheduler trampoline();
    }

    /**
     * Emits a single null to the observer and never calls onComplete or onError.
     */
    @NonNull
    public static ObservableSource<String> getNullObservable() {
        return observer -> observer.onNext(null);
    }
}
