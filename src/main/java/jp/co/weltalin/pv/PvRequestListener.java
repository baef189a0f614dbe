/*
 * Progress callbacks for a page-view request; PvStartTask invokes requestStart before sending.
 */
package jp.co.weltalin.pv;

public interface PvRequestListener {
	public void requestStart();
	public void requestSuccess();
	public void requestFailed(PvError error);
}
