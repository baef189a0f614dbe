/*
 * Gives the app its entry point. start() wires up the shared SensorCore once. The log methods
 * check that start has run, check required arguments, and, for overloads without a spaceId, check
 * the app-wide SpaceID before handing a typed event to SensorCore.log. The overloads without a
 * spaceId parse the configured SpaceID as a long and call the explicit overloads. flush,
 * setBatchParam, unsetBatchParam and addObserver delegate only after start. The public methods
 * report misuse through the log and a false return.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.util.Log;

import java.util.Observer;
import java.util.Properties;

/**
 * ログの登録と送信を行うSDKの入口。
 *
 */
public class YSmartSensor {
    /**
     * getSdkVersion returns this string.
     */
    public static final String SDK_RELEASE_VER = "2.2.5";
    public static final Boolean ADVIEW_TESTING = false;

    public static final String CONFIG_KEY_LOG_REPORT = "CONFIG_KEY_LOG_REPORT";
    public static final String CONFIG_KEY_CONSOLE_LOG = "CONFIG_KEY_CONSOLE_LOG"; //コンソールログ出力フラグ
    public static final String CONFIG_KEY_SECURE_TRANSPORT = "CONFIG_KEY_SECURE_TRANSPORT";// httpsで接続するか
    public static final String CONFIG_KEY_YQL_SERVER_PRODUCTION = "CONFIG_KEY_YQL_SERVER_PRODUCTION";
    public static final String CONFIG_KEY_YQL_DEBUG = "CONFIG_KEY_YQL_DEBUG";
    public static final String CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS = "CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS";
    public static final String CONFIG_KEY_FLUSH_FREQUENCY_SECONDS = "CONFIG_KEY_FLUSH_FREQUENCY_SECONDS";
    public static final String CONFIG_KEY_APP_NAME = "CONFIG_KEY_APP_NAME";
    public static final String CONFIG_KEY_APP_VERSION = "CONFIG_KEY_APP_VERSION";
    public static final String CONFIG_KEY_APP_SPACEID = "CONFIG_KEY_APP_SPACEID";
    public static final String CONFIG_KEY_COMPRESSION = "CONFIG_KEY_COMPRESSION";

    public static final String CONFIG_VALUE_YQL_SERVER_STAGING = "staging";
    public static final String CONFIG_VALUE_YQL_SERVER_DEVELOPMENT = "development";
    public static final String CONFIG_VALUE_YQL_SERVER_PRODUCTION = "production";

    public static final String KEY_KEYS = "keys";
    public static final String KEY_SLK = "slk";
    public static final String KEY_LINKS = "links";
    public static final String KEY_MOD = "mod";
    public static final String KEY_POS = "pos";
    public static final String KEY_SEC = "sec";
    public static final String KEY_LINKDATA = "linkData";
    public static final String KEY_SPACEID = "spaceId";

    public static final String KEY_PARAMS = "params";
    public static final String KEY_NAME = "name";
    public static final String KEY_SECTION = "sec";
    public static final String KEY_SECTION_LINK = "slk";
    public static final String KEY_SECTION_LINK_PARAM = "_p";



    /**
     * シングルトンである。
     */
    protected static YSmartSensor _instance=null;

    /**
     * ログ処理の実体
     */
    private static volatile SensorCore yssp=null;


    /**
     * シングルトンであることを担保する。
     */
    protected YSmartSensor() {

    }


    /**
     * The class lock makes concurrent first calls share one facade.
     */
    public static synchronized YSmartSensor getInstance() {
        if (_instance == null) {
            _instance =new YSmartSensor();
        }
        return _instance;
    }

    /**
     * SDKバージョンを返す。
     * @return SDKバージョン
     */
    public static String getSdkVersion(){
        return SDK_RELEASE_VER;
    }

    static boolean isEmpty(String str) {
        // True for null or a zero-length string.
        return (str == null || str.length() == 0);
    }

    /**
     * start()の引数エラーログを出力する。
     */
    private void logActivityEmpty() {
        Log.e("YSmartSensor", ErrorCategory.USAGE + " " + LogCategory.MSTPARAM
                + " メソッド start() のパラメータ Context activity "
                + "は指定必須です。"
                );
        Log.e("YSmartSensor", "start() メソッドが完了しなかったため、全てのログが取得・送信されません。");
    }

    /**
     * 指定必須の引数がない場合のエラーログを出力する。
     * @param method メソッド名
     * @param param 引数
     */
    private void logMustParamEmpty(String method, String param) {
        SensorUtils.logError(ErrorCategory.USAGE, LogCategory.MSTPARAM, "メソッド " + method
                +" のパラメータ " + param + " は指定必須です");
    }

    /**
     * SpaceID設定要求ログを出力する。
     * @param method メソッド名
     */
    private void logNoSpaceID(String method) {
        SensorUtils.logError(ErrorCategory.USAGE, LogCategory.CONFIG, "アプリ共通のSpaceIDを設定しなかった場合、SpaceIDを引数で指定しない "
                +method
                +" は実行できません。"
                );
    }

    /**
     * start()実行要求ログを出力する。
     */
    private void logNotStarted(String method) {
        Log.e("YSmartSensor",  ErrorCategory.USAGE + " " + LogCategory.ORDER
                + " YSmartSensor.start() を実行してからメソッド " + method
                + " を呼んで下さい。");
    }


    /**
     * 新規ログを登録する(リンクビューログ)。
     * @param page 画面名。パラメータ"_sn"にセットされる。
     * @param spaceId ログに渡す数値。引数なし版ではSpaceIDが渡される。
     * @param passThrough パススルーパラメータ
     * @param linkDataList ログに含めるリンクごとのデータ。LinkList オブジェクト
     * @return 処理成功はTrue。失敗はFalse。
     */
    boolean logView(String page, long spaceId, YSSensPageParams passThrough, LinkList linkDataList){
        boolean rv=false;
        // Checks run in order: started, then a non-null page. Each failure logs and returns false.
        if (!isStarted()) {
            logNotStarted("logView()");
        } else if (page==null) {
            logMustParamEmpty("logView()", "String name");
        } else {
            YSSensPageParams params = passThrough==null ? new YSSensPageParams() : passThrough;
            // An empty page name is accepted but sets no "_sn". For example, "top" sets "_sn" to
            // "top". The caller's passThrough object is changed in place.
            if (!page.equals("")) {
                params._put("_sn", page);
            }
            rv=yssp.log(EventType.LINKVIEWS, spaceId, params, linkDataList, null);
        }
        return rv;
    }

    /**
     * 新規ログを登録する(リンクビューログ)。 SpaceIDの設定が必要
     * @param page 画面名。パラメータ"_sn"にセットされる。
     * @return 処理成功はTrue。失敗はFalse。
     */
    boolean logView(String page, YSSensPageParams params, LinkList linkDataList){
        boolean rv=false;
        if (!isStarted()) {
            logNotStarted("logView()");
        } else if (!yssp.hasSpaceId()) {
            logNoSpaceID("logView()");
        } else {
            // The app-wide SpaceID is parsed with Long.valueOf and passed as the spaceId
            // argument. A SpaceID that is not numeric throws NumberFormatException here.
            rv=logView(page, Long.valueOf(yssp.getSpaceId()), params, linkDataList);
        }
        return rv;
    }

    /**
     * 新規ログを登録する(ボタンクリックログ)。 SpaceIDの設定が必要
     * @param passThrough イベント情報を記録するパススルーパラメータ
     * @return 処理成功はTrue。失敗はFalse。
     */
    boolean logClick(YSSensPageParams passThrough, ContextInfo contextInfo) {
        boolean rv=false;
        if (!isStarted()) {
            logNotStarted("logClick()");
        } else if (!yssp.hasSpaceId()) {
            logNoSpaceID("logClick()");
        } else {
            // Same as logView: the SpaceID string is parsed and passed as the spaceId value.
            rv=logClick(Long.valueOf(yssp.getSpaceId()), passThrough, contextInfo);
        }
        return rv;
    }

    /**
     * 新規ログを登録する(ボタンクリックログ)。
     * @param spaceId ログに渡す数値。引数なし版ではSpaceIDが渡される。
     * @param passThrough イベント情報を記録するパススルーパラメータ
     * @return 処理成功はTrue。失敗はFalse。
     */
    boolean logClick(long spaceId, YSSensPageParams passThrough, ContextInfo contextInfo) {
        boolean rv=false;
        if (!isStarted()) {
            logNotStarted("logClick()");
        } else {
            // A null passThrough is allowed, because SensorCore.log puts an empty parameter object
            // in its place.
            rv=yssp.log(EventType.CLICK, spaceId, passThrough, null, contextInfo);
        }
        return rv;
    }

    /**
     * 新規ログを登録する(イベントログ)。 SpaceIDの設定が必要
     * @param name イベント名
     * @param passThrough イベント情報を記録するパラメータ
     * @return 処理成功はTrue。失敗はFalse。
     */
    boolean logEvent(String name, YSSensPageParams passThrough) {
        boolean rv=false;
        if (!isStarted()) {
            logNotStarted("logEvent()");
        } else if (!yssp.hasSpaceId()) {
            logNoSpaceID("logEvent()");
        } else {
            // The SpaceID is parsed to a long and used as the spaceId; a non-numeric SpaceID
            // throws.
            rv=logEvent(name, Long.valueOf(yssp.getSpaceId()), passThrough);
        }
        return rv;
    }

    /**
     * 新規ログを登録する(イベントログ)。
     * @param name イベント名
     * @param spaceId ログに渡す数値。引数なし版ではSpaceIDが渡される。
     * @param passThrough イベント情報を記録するパラメータ
     * @return 処理成功はTrue。失敗はFalse。
     */
    boolean logEvent(String name, long spaceId, YSSensPageParams passThrough) {
        boolean rv=false;

        if (!isStarted()) {
            logNotStarted("logEvent()");
        } else if (name==null) {
            // Only a null name is rejected. An empty name passes, but _put drops it, so no "_E" is
            // set.
            logMustParamEmpty("logEvent()", "String name");
        } else {
            YSSensPageParams params= passThrough==null ? new YSSensPageParams() : passThrough;

            params._put("_E", name);
            rv=yssp.log(EventType.EVENT, spaceId, params, null, null);
        }

        return rv;
    }


    /**
     * バッファされたログの送信を開始する。
     * @return ネットワークとバッファが利用可能な場合true
     */

    public boolean flush() {
        boolean rv=false;
        try {
            SensorUtils.logDebug("YSmartSensorのメソッド flush() が呼ばれました。");
            if (!isStarted()) {
                logNotStarted("flush()");
            } else {
                // Also true when a send is already running, as SensorCore.flush only warns in that
                // case.
                rv=yssp.flush();
            }
        } catch (Throwable ex) {
            SensorUtils.logException("YSmartSensor.flush", ex);
        }
        return rv;
    }

    public boolean isStarted() {
        // False before start, and while the core has not yet set its started flag.
        return (yssp==null ? false : yssp.isStarted());
    }


    /**
     * YSmartSensorを初期化する。
     * @param context コンテキスト。必須。
     * @param config YSensSDKに渡すシステム設定パラメータ
     * @return 初期化に成功したときtrueを、それ以外にfalseを返す
     */

    public boolean start(Context context, Properties config) {
        boolean rv=false;
        try {
            if (yssp==null) {
                // The shared core is created once and reused by every later call.
                yssp=SensorCore.getInstance();
            }
            if (!yssp.isStarted()) {
                // A null context changes nothing, so start can be called again with a valid
                // context.
                if (context==null) {
                    logActivityEmpty();
                } else {
                    yssp.start(context, config);
                    rv=true;
                }
            } else {
                // A second start is refused and returns false. The first config stays in place.
                SensorUtils.logError(ErrorCategory.USAGE, LogCategory.ORDER, "YSmartSensor.start() はアプリから1度だけ実行して下さい。");
            }
        } catch (Throwable ex) {
            // Any error in the core's start is logged and start returns false.
            SensorUtils.logException("YSmartSensor.start", ex);
        }
        return rv;
    }

    /**
     * アプリ共通のログ送信パラメータを設定する。
     * @return 処理結果
     */
    public boolean setBatchParam(String key, String value) {
        boolean rv=false;
        try {
            SensorUtils.logDebug("YSmartSensorのメソッド setBatchParam() が呼ばれました");
            if (!isStarted()) {
                logNotStarted("setBatchParam()");
            } else {
                // Returns whatever the sender reports for this key and value.
                rv=yssp.setBatchParam(key, value);
            }
        } catch (Exception ex) {
            SensorUtils.logException("YSmartSensor.setBatchParam", ex);
        }
        return rv;
    }

    /**
     * アプリ共通のログ送信パラメータを削除する。
     * @param key 削除するプロパティ名
     * @return 処理結果
     */
    public boolean unsetBatchParam(String key) {
        // 不要になったBatchParamの削除
        boolean rv=false;
        try {
            SensorUtils.logDebug("YSmartSensorのメソッド unsetBatchParam() が呼ばれました");
            if (!isStarted()) {
                logNotStarted("unsetBatchParam()");
            } else {
                // Returns the sender's result for removing this key.
                rv=yssp.unsetBatchParam(key);
            }
        } catch (Throwable ex) {
            SensorUtils.logException("YSmartSensor.unsetBatchParam", ex);
        }
        return rv;
    }

    public void addObserver(Observer observer){
        if (!isStarted()) {
            // Before start, the observer is not registered and only an error is logged.
            logNotStarted("addObserver()");
        } else {
            yssp.addObserver(observer);
        }
    }

}
