/*
 * Runs on the main thread after PvTracker posts it. It signals requestStart, gives the shared
 * PvTracker a fresh UserAgentProvider and BCookieManager, and starts the ad request on a separate
 * thread with those objects and the listener.
 */
package jp.co.weltalin.pv;

import android.content.Context;

import jp.co.weltalin.pv.lib.AdRequestTask;
import jp.co.weltalin.pv.lib.BCookieManager;
import jp.co.weltalin.pv.lib.UserAgentProvider;

class PvStartTask implements Runnable {
    
    final PvTracker owner;
    final Context context;
    final String spaceId;
    final String title;
    final String url;
    final String extra;
    final boolean debug;

    PvStartTask(
        final PvTracker owner,
        final Context context,
        final String spaceId,
        final String title,
        final String url,
        final String extra,
        final boolean debug) {

        this.owner = owner;
        this.context = context;
        this.spaceId = spaceId;
        this.title = title;
        this.url = url;
        this.extra = extra;
        this.debug = debug;
    }
 
    @Override
    public void run(){
        if (this.owner.listener != null) { 
            this.owner.listener.requestStart(); 
        } 
        // Each run replaces the tracker's identifier and session, so getSessionId, getDeviceId,
        // resume and pause then use the new ones.
        this.owner.identifier = new UserAgentProvider( 
            context); 
        this.owner.session = new BCookieManager(); 
        // The listener may be null here; it is passed on as is.
        new Thread(new AdRequestTask(context, spaceId, title, url, extra, debug, this.owner.session, this.owner.identifier, this.owner.listener)).start(); 
    } 
}
