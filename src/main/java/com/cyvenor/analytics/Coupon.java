package com.cyvenor.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Singleton set by initialize; the nested Interstitial queues all work on a shared background
 * thread.
 */
public final class Coupon {
    private static Coupon a_3 = null;

    private final c c;

    private static a b = null;

    private Coupon(Context context) {
        this.c = new c(context);
    }

    /**
     * Provider stored for b(), which returns null until one is set.
     */
    protected static synchronized void a(a provider) {
        Coupon.b = provider;
    }

    protected static synchronized boolean a() {
        return Coupon.a_3 != null;
    }

    protected static synchronized String b() {
        return Coupon.b != null ? Coupon.b.f() : null;
    }

    public static synchronized void initialize(Context context) {
        // Only the first context is kept; later calls reuse that instance.
        if (Coupon.a_3 == null) {
            Coupon.a_3 = new Coupon(context);
        }
        // Runs on every initialize, but the b flag makes the setup happen only once.
        Interstitial.b(context);
    }

    public final static class Interstitial {
        private static final com.cyvenor.common.e a_3 = new com.cyvenor.common.e();

        static {
            // The worker starts at class load, before any task is queued.
            Interstitial.a_3.start();
        }

        private static e d;
        private static CouponListener e;

        private static boolean b = false;
        private static boolean c = true;

        private static void b(final Context context) {
            // Marks the interstitial as initialized before the build task runs, so show and
            // dismiss pass their init check while d may still be null, and then check d itself.
            if (Interstitial.b) return;
            Interstitial.b = true;

            com.cyvenor.common.d o = new com.cyvenor.common.d() {
                @Override
                public void a() {
                    if (!Coupon.a()) {
                        com.cyvenor.common.a.b("You must call Cyvenor.useCoupon(context) before to use Coupon.");
                        return;
                    }

                    com.cyvenor.common.a.a(Interstitial.class.toString(), "Build coupon interstitial view");

                    // Builds the view on the worker; a listener set before this moment was stored
                    // in e and is applied next.
                    Interstitial.d = Coupon.a_3.c.a(context, 1);
                    if (Interstitial.e != null) {
                        com.cyvenor.common.a.a(this.getClass().toString(), "Delay to set listener to coupon view");
                        Interstitial.setCouponListener(Interstitial.e);
                    }
                }
            };
            Interstitial.a_3.a(o);
        }

        public static void dismiss() {
            if (!Interstitial.b) {
                com.cyvenor.common.a.b("You must call Cyvenor.useCoupon(context) before to use Coupon.");
                return;
            }

            // Reads d on the caller's thread, where the build task may not have run yet.
            if (Interstitial.d == null || Interstitial.d.d() == null) {
                com.cyvenor.common.a.b("passed CouponListener instance cannot be null");
                return;
            }

            com.cyvenor.common.d o = new com.cyvenor.common.d() {
                @Override
                public void a() {
                    if (Interstitial.d != null) {
                        com.cyvenor.common.a.a("Dismiss coupon");
                        Interstitial.d.a(CouponListener.DISMISS_METHOD_CALL);
                    }

                    // Re-enables show even when there was no view to dismiss.
                    Interstitial.c = true;
                }
            };
            Interstitial.a_3.a(o);
        }

        private static boolean e() {
            // Shows only when d exists, i() is true and j() is false.
            return Interstitial.d != null && Interstitial.d.i() && !Interstitial.d.j();
        }

        public static void setCouponListener(final CouponListener listener) {
            com.cyvenor.common.d o = new com.cyvenor.common.d() {
                @Override
                public void a() {
                    com.cyvenor.common.a.a(Interstitial.class.toString(), "Try to set coupon listener");
                    if (Interstitial.d == null) {
                        // No view yet: the listener is parked and applied after the view is built.
                        Interstitial.e = listener;

                    } else if (Interstitial.d.d() == null) {
                        Interstitial.d.a(listener);
                        com.cyvenor.common.a.a("Set coupon listener");

                    } else {
                        // The first listener wins; a later one is ignored.
                        com.cyvenor.common.a.b("Already setting coupon listener");
                    }
                }
            };
            Interstitial.a_3.a(o);
        }

        public static void show(final Activity activity) {
            if (!Interstitial.b) {
                com.cyvenor.common.a.b("You must call Cyvenor.useCoupon(context) before to use Coupon.");
                return;
            }

            if (activity == null) {
                com.cyvenor.common.a.b("passed Activity instance cannot be null");
                return;
            }

            if (Interstitial.d == null || Interstitial.d.d() == null) {
                com.cyvenor.common.a.b("setCouponListener() method must be called before to call show()");
                return;
            }

            com.cyvenor.common.d o = new com.cyvenor.common.d() {
                @Override
                public void a() {
                    com.cyvenor.common.a.a(Interstitial.class.toString(), "Try to show coupon");

                    // c blocks reentry, but it is reset to true in the same task, so the guard
                    // only covers the time inside this block.
                    if (Interstitial.c) {
                        if (!Interstitial.e()) {
                            com.cyvenor.common.a.b("Coupon is not loaded");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The callback runs on the activity's UI thread, not the
                                    // worker thread.
                                    Interstitial.d.d().onShowNotPossible(CouponListener.SHOW_NOTICE_COUPON_NOT_LOADED);
                                }
                            });

                        } else {
                            Interstitial.c = false;

                            com.cyvenor.common.a.a(Interstitial.class.toString(), "Coupon is loaded");
                            com.cyvenor.common.a.a("Show coupon");
                            Interstitial.d.a(activity);
                        }

                        Interstitial.c = true;

                    } else {
                        com.cyvenor.common.a.b("Show has already been called and processed");
                    }
                }
            };
            Interstitial.a_3.a(o);
        }
    }
}
