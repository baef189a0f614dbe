/*
 * Hands a JSON object to every registered observer, first marking the observable as changed.
 */
package jp.co.weltalin.android.yssens;

import java.util.Observable;

import org.json.JSONObject;

class JsonObservable extends Observable {

    public JsonObservable() {
    }

    public void publish(JSONObject json) {
        setChanged();
        notifyObservers(json);
    }
}
