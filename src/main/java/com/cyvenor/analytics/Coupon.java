/*
 * Keeps one process-wide Coupon instance, created by initialize, and a nested Interstitial whose
 * static entry points hand their work to a single Worker started when that class loads. initialize
 * creates the instance, then Interstitial.init queues a task that builds view from the instance's
 * factory. setCouponListener, show and dismiss also queue tasks on that worker. All of them share
 * the static view, pendingListener, initialized and canShow fields. show and dismiss return early
 * unless initialize has run and, at the moment they are called, view exists and its d() is
 * non-null.
 */
package com.cyvenor.analytics;

import android.app.Activity;
import android.content.Context;

import com.cyvenor.common.SdkLog;
import com.cyvenor.common.Task;
import com.cyvenor.common.Worker;

/**
 * Has only a private constructor, so initialize is the single place an instance is made.
 */
public final class Coupon {
    /**
     * Written once by initialize under the class lock; the build task reads its factory from the
     * worker thread.
     */
    private static Coupon instance = null;

    private final c factory;

    /**
     * Stays null until setProvider is called, and b() returns null while it is.
     */
    private static a provider = null;

    private Coupon(Context context) {
        this.factory = new c(context);
    }

    /**
     * These static methods are synchronized on the Coupon class, sharing one lock with initialize.
     */
    protected static synchronized void setProvider(a provider) {
        Coupon.provider = provider;
    }

    protected static synchronized boolean isInitialized() {
        return Coupon.instance != null;
    }

    /**
     * Returns provider.f() when a provider is set, otherwise null without calling f.
     */
    protected static synchronized String b() {
        return Coupon.provider != null ? Coupon.provider.f() : null;
    }

    /**
     * A later call with another context keeps the first instance and its factory.
     */
    public static synchronized void initialize(Context context) {
        if (Coupon.instance == null) {
            Coupon.instance = new Coupon(context);
        }
        // Runs on every initialize, but the initialized flag makes the setup happen only once.
        Interstitial.init(context);
    }

    public final static class Interstitial {
        /**
         * One worker serves every Interstitial task; the static block starts it when the class
         * loads, before init can enqueue anything.
         */
        private static final Worker worker = new Worker();

        static {
            Interstitial.worker.start();
        }

        /**
         * Assigned only inside the build task on the worker; show and dismiss also read it on the
         * caller's thread before queuing.
         */
        private static e view;
        /**
         * Holds a listener passed while view was still null, so the build task can apply it once
         * view exists.
         */
        private static CouponListener pendingListener;

        private static boolean initialized = false;
        /**
         * Set false only inside a show task's loaded branch; that task and dismiss both set it
         * back to true.
         */
        private static boolean canShow = true;

        private static void init(final Context context) {
            // Marks the interstitial as initialized before the build task runs, so show and
            // dismiss pass their init check while view may still be null, and then check view
            // itself.
            if (Interstitial.initialized) return;
            Interstitial.initialized = true;

            // Runs on the worker, so the view is built off the caller's thread.
            Task task = new Task() {
                @Override
                public void run() {
                    if (!Coupon.isInitialized()) {
                        SdkLog.e("You must call Cyvenor.useCoupon(context) before to use Coupon.");
                        return;
                    }

                    SdkLog.d(Interstitial.class.toString(), "Build coupon interstitial view");

                    // Builds the view on the worker; a listener set before this moment was stored
                    // in pendingListener and is applied next.
                    Interstitial.view = Coupon.instance.factory.a(context, 1);
                    if (Interstitial.pendingListener != null) {
                        SdkLog.d(this.getClass().toString(), "Delay to set listener to coupon view");
                        // Goes through setCouponListener again, which queues a further task; the
                        // listener is applied on that later turn, where view is already non-null.
                        Interstitial.setCouponListener(Interstitial.pendingListener);
                    }
                }
            };
            Interstitial.worker.enqueue(task);
        }

        /**
         * These checks run on the caller's thread and return with a log, queuing nothing, when
         * init never ran or when view or its d() is null.
         */
        public static void dismiss() {
            if (!Interstitial.initialized) {
                SdkLog.e("You must call Cyvenor.useCoupon(context) before to use Coupon.");
                return;
            }

            // Reads view on the caller's thread, where the build task may not have run yet.
            if (Interstitial.view == null || Interstitial.view.d() == null) {
                SdkLog.e("passed CouponListener instance cannot be null");
                return;
            }

            Task task = new Task() {
                @Override
                public void run() {
                    if (Interstitial.view != null) {
                        SdkLog.d("Dismiss coupon");
                        // Passes DISMISS_METHOD_CALL, value 3, to view.a.
                        Interstitial.view.a(CouponListener.DISMISS_METHOD_CALL);
                    }

                    // Resets canShow even when view is null inside the task.
                    Interstitial.canShow = true;
                }
            };
            Interstitial.worker.enqueue(task);
        }

        private static boolean isLoaded() {
            // Shows only when the view exists, i() is true and j() is false.
            return Interstitial.view != null && Interstitial.view.i() && !Interstitial.view.j();
        }

        /**
         * Needs no init check: the task stores the listener while view is null, applies it through
         * view.a when d() is null, and logs and drops it otherwise. Two calls made before the view
         * is built leave only the second in pendingListener.
         */
        public static void setCouponListener(final CouponListener listener) {
            Task task = new Task() {
                @Override
                public void run() {
                    SdkLog.d(Interstitial.class.toString(), "Try to set coupon listener");
                    if (Interstitial.view == null) {
                        Interstitial.pendingListener = listener;

                    } else if (Interstitial.view.d() == null) {
                        Interstitial.view.a(listener);
                        SdkLog.d("Set coupon listener");

                    } else {
                        SdkLog.e("Already setting coupon listener");
                    }
                }
            };
            Interstitial.worker.enqueue(task);
        }

        public static void show(final Activity activity) {
            if (!Interstitial.initialized) {
                SdkLog.e("You must call Cyvenor.useCoupon(context) before to use Coupon.");
                return;
            }

            if (activity == null) {
                SdkLog.e("passed Activity instance cannot be null");
                return;
            }

            // A show made right after initialize, before the build task has set view, logs here
            // and queues nothing.
            if (Interstitial.view == null || Interstitial.view.d() == null) {
                SdkLog.e("setCouponListener() method must be called before to call show()");
                return;
            }

            Task task = new Task() {
                @Override
                public void run() {
                    SdkLog.d(Interstitial.class.toString(), "Try to show coupon");

                    // canShow blocks reentry, but it is reset to true in the same task, so the
                    // guard only covers the time inside this block.
                    if (Interstitial.canShow) {
                        if (!Interstitial.isLoaded()) {
                            SdkLog.e("Coupon is not loaded");
                            // onShowNotPossible is called on the UI thread through the activity,
                            // with reason SHOW_NOTICE_COUPON_NOT_LOADED, value 3.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Interstitial.view.d().onShowNotPossible(CouponListener.SHOW_NOTICE_COUPON_NOT_LOADED);
                                }
                            });

                        } else {
                            Interstitial.canShow = false;

                            SdkLog.d(Interstitial.class.toString(), "Coupon is loaded");
                            SdkLog.d("Show coupon");
                            // view.a receives the activity on the worker thread, not the UI
                            // thread.
                            Interstitial.view.a(activity);
                        }

                        Interstitial.canShow = true;

                    } else {
                        SdkLog.e("Show has already been called and processed");
                    }
                }
            };
            Interstitial.worker.enqueue(task);
        }
    }
}
