package com.lanravo.util.Rx;

import android.os.Looper;
import android.support.annotation.NonNull;

import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposables;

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
     * Hands the observer a disposable, then emits a single null and never calls onComplete or
     * onError.
     */
    @NonNull
    public static ObservableSource<String> getNullObservable() {
        return observer -> {
            observer.onSubscribe(Disposables.empty());
            observer.onNext(null);
        };
    }
}
