/*
 * Runs the logging engine as a singleton behind the public facade. start() keeps the application
 * context, gets the sender, applies the Properties config, then hands buffer creation to a
 * background StartTask. log() builds an EventRecord with network and orientation parameters. It
 * queues the record in the buffer, or sends it at once while no buffer is ready. flush() checks
 * the network and the static sending flag on BatchLogSender, then drains the buffer through
 * sendLogs, on a worker thread when called from the main thread. The config setters need context
 * and sender to be set first, because appName, appVersion and yqlServer use them.
 */
package jp.co.weltalin.android.yssens;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * YSmartSensorを実際に制御するクラス
 *
 */
class SensorCore {

    /**
     * Application Name
     * Default: getPackageName()
     */
    private String appName = "";

    /**
     * 送信時にバッファから取り出すサイズ
     */
	private Integer bufferSize = 10240;

	/**
	 * YQLへの圧縮指定
	 */
	private Integer compression = Deflater.DEFAULT_COMPRESSION;

	/**
	 * The application context, set in start and read by the setters and the network and
	 * orientation lookups.
	 */
	protected Context context = null;

	/**
	 * The singleton, created lazily under the class lock in getInstance.
	 */
	protected static SensorCore instance = null;

	private boolean consoleLog = false;
	private boolean logReport = false;

	/**
	 * ログ送信処理
	 */
	private BatchLogSender sender = null;

	/**
	 * ログバッファ
	 */
	private EventBuffer store = null;

	/**
	 * 送信間隔（秒）。デフォルトは20秒。
	 */
	private long flushFrequency = 20;

	/**
	 * 通知のOBSERVER
	 */
	private JsonObservable observers = null;

	/**
	 * アプリ共通のSpaceID
	 */
	private String spaceId="";
    private String appVersion = "";

	/**
	 * 最後に送信したUNIX時間(秒)
	 */
	private volatile long lastSendTime = 0;

	/**
	 * バッファできる最大ログ数
	 */
	private Integer maxBufferRows = 256;

	/**
	 * 送信間隔の最小値。0秒
	 */
	private long minFlushFrequency = 0;

	/**
	 * 送信間隔の最大値。40秒
	 */
	private long maxFlushFrequency = 40;


	/**
	 * yqlでのデバッグフラグ。
	 */
	private boolean yqlDebug = false;

	/**
	 * YQLのサーバー用途。productionまたはstaging
	 * default: production
	 */
    private String yqlServer = YSmartSensor.CONFIG_VALUE_YQL_SERVER_PRODUCTION;

    /**
     * HTTPSで送信するか。
     */
	private boolean secureTransport = true;

    /**
     * Set last in start. The facade reads it to refuse calls made before start.
     */
    private volatile boolean started = false;

    protected SensorCore() {
    }

    /**
     * The class lock makes concurrent first calls share one instance.
     */
    static synchronized SensorCore getInstance() {
        if (instance == null) {
            instance = new SensorCore();
        }
        return instance;
    }


    /**
	 * Propertiesに入っている値をパラメータに設定する。 Propertiesから取り出してsetterを実行するのと
	 * 同じ。
	 *
	 * @param config Properties
	 */
	private void applyConfig(Properties config) {
		// A null config is applied as an empty one, so each setter falls back to its default.
		if (config!= null) {
			// Setters run in order. The first one that throws, for example on a non-numeric
			// compression, skips all the remaining ones.
			try {
			    // maxBufferRows must be set here, before StartTask builds the buffer with it.
			    // start runs applyConfig before it executes the task.
			    setMaxBufferRows(config.get(YSmartSensor.CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS));
			    setFlushFrequency(config.get(YSmartSensor.CONFIG_KEY_FLUSH_FREQUENCY_SECONDS));
			    setConsoleLog(config.get(YSmartSensor.CONFIG_KEY_CONSOLE_LOG));
                setAppName(config.get(YSmartSensor.CONFIG_KEY_APP_NAME));
                setAppVersion(config.get(YSmartSensor.CONFIG_KEY_APP_VERSION));
				setSpaceId(config.get(YSmartSensor.CONFIG_KEY_APP_SPACEID));
	            setCompression(config.get(YSmartSensor.CONFIG_KEY_COMPRESSION));
	            setYqlServer(config.get(YSmartSensor.CONFIG_KEY_YQL_SERVER_PRODUCTION));
	            setSecureTransport(config.get(YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT));
	            setYqlDebug(config.get(YSmartSensor.CONFIG_KEY_YQL_DEBUG));
                setLogReport(config.get(YSmartSensor.CONFIG_KEY_LOG_REPORT));

			} catch (Exception ex) {
				SensorUtils.logException("YSSensPrivate.setSDKConfigs", ex);
			}
		} else {
			applyConfig(new Properties());
		}
	}

    /**
     * 構成パラメータ「appName」の値を指定する。 アプリのpackage名。<br>
     *
     * @param appName
     */
    private String setAppName(Object appName) {
        // With no value, the package name is used. This reads context, so a null context throws
        // here and applyConfig skips the setters that follow.
        if (appName != null){
            this.appName = appName.toString();
        } else {
            this.appName = context.getPackageName();
        }
        return this.appName;
    }

    /**
     * 構成パラメータ「appVersion」の値を指定する。 アプリのバージョン。<br>
     *
     * @param appVersion
     */
    private String setAppVersion(Object appVersion) {
        if (appVersion != null){
            this.appVersion = appVersion.toString();
        } else {
        	try {
        		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            	// versionCode is stored as a decimal string. A failed lookup leaves an empty
            	// version.
            	this.appVersion = Integer.toString(pInfo.versionCode);
            } catch (Exception e) {
                SensorUtils.logException("YSSensPrivate.setConfigAppVersion", e);
                this.appVersion = "";
            }
        }
        return this.appVersion;
    }

	/**
	 * 構成パラメータ「spaceId」の値を設定する。
	 *
	 * @param spaceId
	 */
	private String setSpaceId(Object spaceId) {
		// A null value keeps the earlier SpaceID, which starts as an empty string.
		if (spaceId != null){
			this.spaceId = spaceId.toString();
		}
		return this.spaceId;
	}

	/**
	 * 構成パラメータ「compression」の値を設定する。
	 *
	 * @param compression
	 */
	private Integer setCompression(Object compression) {
		if (compression != null){
			// A non-numeric value throws NumberFormatException out to applyConfig. Each level is
			// compared numerically after unboxing. For example, "9" gives BEST_COMPRESSION, "1"
			// gives BEST_SPEED, and "5" falls to DEFAULT_COMPRESSION (-1).
			Integer compressLevel = Integer.valueOf(compression.toString());
			if (compressLevel == Deflater.BEST_COMPRESSION) {
				this.compression = Deflater.BEST_COMPRESSION;
			} else if (compressLevel == Deflater.BEST_SPEED) {
				this.compression = Deflater.BEST_SPEED;
			} else {
				this.compression = Deflater.DEFAULT_COMPRESSION;
			}
		} else {
			this.compression = Deflater.DEFAULT_COMPRESSION;
		}
		return this.compression;
	}

	/**
	 * 構成パラメータ「yqlServer」の値を設定する。<br>
	 * 送信処理にも設定する。
	 *
	 * @param yqlServer サーバー用途。
	 */
	private String setYqlServer(Object yqlServer) {
		if (yqlServer != null){
			this.yqlServer = yqlServer.toString();
		}
        // The host is pushed even when no value was given, so the sender gets the current or
        // default server. sender must already be set.
        sender.setHost(this.yqlServer);
		return this.yqlServer;
	}


	/**
	 * 構成パラメータ「flushFrequency」の値を設定する。 0-40の範囲の数字を指定
	 *
	 * @param flushFrequency
	 */
	private long setFlushFrequency(Object flushFrequency) {
		if (flushFrequency != null){
			// Long.valueOf throws on a non-numeric value. A value outside 0–40 is ignored without
			// notice. For example, "60" keeps 20 and "0" is accepted.
			long freq =  Long.valueOf(flushFrequency.toString());
			if (this.minFlushFrequency <= freq && freq <= this.maxFlushFrequency) {
				this.flushFrequency = freq;
			}
		}
		return this.flushFrequency;
	}
	/**
	 * バッファできる最大ログ数<br>
	 * @param value
	 */
	private long setMaxBufferRows(Object value) {
		if (value != null){
			// No range check is applied. A non-numeric value is logged and the count stays.
			try {
				maxBufferRows =  Integer.valueOf(value.toString());
			} catch (NumberFormatException e) {
				SensorUtils.logException("YSSensPrivate.setMaxBufferRows", e);
			}
		}
		return maxBufferRows;
	}

	/**
	 * YQLのDebugをONにする
	 *
	 * @param value 1の場合ON
	 */
	private boolean setYqlDebug(Object value) {
		// Only "1" turns the flag on. No value turns it back off, so it stays true once set.
		// setConsoleLog and setLogReport behave the same way.
		if (value!= null && value.toString().equals("1")){
			yqlDebug = true;
		}
		return yqlDebug;
	}

	/**
	 * コンソールロギングするかしないかを設定する。
	 *
	 * @return boolean True:コンソールログ出力する
	 */
	protected boolean setConsoleLog(Object value) {
		if (value!= null && value.toString().equals("1")){
			consoleLog = true;
		}
		return consoleLog;
	}
	private boolean setLogReport(Object value) {
	    if (value != null && value.toString().equals("1")){
	        logReport = true;
	    }
	    return logReport;
	}


	/**
	 * HTTPまたはHTTPSを指定する。
	 * @param secureTransport "1"以外が指定された場合はHTTP
	 */
    protected boolean setSecureTransport(Object secureTransport) {
        // Null or "1" selects HTTPS. Any other string, such as "0", selects HTTP.
        if (secureTransport!= null && !secureTransport.toString().equals("1")){
            this.secureTransport = false;
        } else {
            this.secureTransport = true;
        }
        return this.secureTransport;
    }

    /**
     * アプリ共通のログ送信パラメータを削除する。
     *
     * @param key 削除するキー
     * @return 処理結果
     */
    boolean unsetBatchParam(String key) {
        return sender.removeBatchParam(key);
    }

    /**
     * アプリ共通のログ送信パラメータを設定する。
     *
     * @return 処理結果
     */
    boolean setBatchParam(String key, String value) {
        return sender.putBatchParam(key, value);
    }

	/**
	 * 新規ログを登録する。<br>
	 * バッファが利用できない場合は即時送信する。
	 *
	 * @param eventType EventType.LINKVIEWS、EventType.CLICK または EventType.EVENT
	 * @param spaceId ログに渡す数値
	 * @param params ログに含めたいパラメータ
	 * @param linkDataList ログに含めたいリンクのデータ
	 * @return 処理成功はTrue。失敗はFalse。
	 */
	boolean log(EventType eventType, long spaceId, YSSensPageParams params, LinkList linkDataList, ContextInfo contextInfo){
		boolean rv=false;
		try {
			// Caller-supplied params are used directly, so the network keys added next stay in the
			// caller's object.
			YSSensPageParams p = params == null ? new YSSensPageParams() : params;
			addNetworkParams(p);
			EventRecord rec = new EventRecord();
			rec.setup(eventType, spaceId, p, linkDataList, contextInfo);
            // The buffer is null until StartTask finishes, and stays null if both buffer kinds
            // fail. In that case the single record is sent at once with no event ids.
            if (store == null || !store.isReady()) {
                JSONArray events = new JSONArray();
                events.put(rec.toJson());
                sender.sendInBackground(events, null);
                lastSendTime = System.currentTimeMillis()/1000;
                SensorUtils.logDebug("新規ログ即時送信（バッファリングエラー） : " + rec.toJson().toString());
            } else {
                store.enqueue(rec);
                SensorUtils.logDebug("新規ログ登録 : " + rec.toJson().toString());
            }
			// True means the record was queued or handed to the sender, not that it was delivered.
			rv=true;
		} catch (Exception ex){
			SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(ex));
		}

		return rv;
	}

	boolean hasEntries(JSONArray events) {
        // Null and empty arrays both count as nothing to send.
        return (events != null && events.length() != 0);
	}

	/**
     * バッファからログを取り出して送信する。
     * 取り出したログが空の場合は送信中状態を解除する。
     */

	final void sendLogs() {
		JSONArray eventsSnapshot = new JSONArray();
		ArrayList<Integer> eventIds = new ArrayList<Integer>();
		// Fills the snapshot and its id list, limited by bufferSize. The store must be non-null,
		// which flush checks before it calls this.
		store.prepareToFlush(eventsSnapshot, eventIds, bufferSize);
		if (!hasEntries(eventsSnapshot)) {
			// events空。送信しない
			BatchLogSender.setSending(false);
		} else {
			sender.sendInBackground(eventsSnapshot, eventIds);
			lastSendTime = System.currentTimeMillis()/1000;
		}
	}

	/**
     * バッファされたログの送信を開始する。
     * mainスレッドから呼ばれた場合は別スレッドで送信する。
     *
     * @return boolean ネットワークとバッファが利用可能な場合True 失敗したときFalse
     */
	synchronized boolean flush() {
		boolean rv=false;
		try {
			rv=true;
			// Returns false when offline or before the buffer exists.
			if (!isNetworkAvailable() || store == null) {
				// ネットワークまたはバッファが利用できない場合は送信しない
				rv=false;
			} else if (BatchLogSender.isSending()) {
				// A send already in progress is only warned about, and the method still returns
				// true.
				SensorUtils.logWarning("送信中です");
			} else {
				// 送信状態開始_busy_true
				BatchLogSender.setSending(true);
				if (Looper.myLooper() == Looper.getMainLooper()) {
					// mainスレッドのときは送信スレッドを立てて送信。
					ExecutorService flushExecutor = Executors.newSingleThreadExecutor();
					// From the main thread, the work goes to a SafeRunnable on a new single-thread
					// executor so the UI thread does not block on the send.
					flushExecutor.execute(new SafeRunnable(this));
					// Its thread ends once the send has run.
					flushExecutor.shutdown();
				} else {
					// mainスレッド以外の時は普通に送信
					sendLogs();
				}
			}
		} catch (Throwable ex) {
			// 送信状態終了
			BatchLogSender.setSending(false);
			SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(ex));
			rv=false;
		}
		return rv;
	}

	boolean hasSpaceId() {
		return SensorUtils.isNotEmpty(getSpaceId());
	}


	long getLastSendTime() {
        return lastSendTime;
    }

	/**
	 * startメソッドを実行して、YSmartSensorが使える状態にする。
	 * @param context コンテキスト
	 * @return 常にtrue
	 */
	synchronized boolean start(Context context, Properties config) {
	    // The application context is kept instead of the passed one, so the core does not hold on
	    // to an Activity.
	    this.context = context.getApplicationContext();
		this.sender = BatchLogSender.getInstance();

		// Runs after sender is set because setYqlServer calls it. Runs before the buffer task so
		// maxBufferRows is already applied.
		applyConfig(config);

		// バッファの初期化を別スレッドで行う
		ExecutorService es = Executors.newSingleThreadExecutor();
		// The buffer is built off this thread. Until it is ready, log() sends each record
		// immediately.
		es.execute(new StartTask(this));
		es.shutdown();

		// Records the send-time baseline for the flush interval.
		lastSendTime = System.currentTimeMillis()/1000;
		observers = new JsonObservable();
		started=true;
	    return true;
	}

    void addObserver(Observer observer) {
		// Before start, observers is null and the observer is dropped without notice.
		if (observers != null) {
			observers.addObserver(observer);
		}
	}

    void addNetworkParams(YSSensPageParams p) {
        boolean online = this.isNetworkAvailable();
        // Adds "_ol" on/off, "_ct" as the network type name only when online and non-empty, "_do"
        // as the orientation code, and "_bg" as "0". _put skips the UltUtil checks.
        p._put("_ol", (online ? "on" : "off"));
        if (online) {
            String type = this.getNetworkType();
            if (type != null && !type.equals("")) {
                p._put("_ct", type);
            }
        }
        p._put("_do", this.getOrientation());
        p._put("_bg", "0");
    }

    protected void notifyObservers(JSONObject json){
        if (observers != null) {
            observers.publish(json);
        }
    }

    /**
	 * SQLiteのバッファーを生成する。
	 * 利用できない場合はヒープ上のバッファーを生成する。
	 * @return 生成失敗はfalse
	 */
    boolean initBufferStore() {
        // SQLite is tried first. The heap buffer is the fallback, and it takes the same row limit.
        store = new SqliteEventBuffer(maxBufferRows);
        if (store.isReady()) {
            return true;
        } else {
            // DB接続出来ないのでヒープに記録・・・
            return initMemoryStore();
        }
	}


	/**
	 * ヒープ上にバッファーを作成する。同じくEventBufferインタフェースを実装しているのでSqlite使う場合と同じ仕様で動く
	 * @return 生成失敗はfalse
	 */
	boolean initMemoryStore(){
		boolean rv = true;
		store = new InMemoryEventBuffer(maxBufferRows);
		if (!store.isReady()) {
			// If the heap buffer also fails, store becomes null. log() then sends each record at
			// once and flush() returns false.
			store = null;
			rv = false;
		}
		return rv;
	}

	/**
	 * The SQLite buffer failed and has closed itself: the logs go on in a heap buffer.
	 */
	void onBufferError() {
		SensorUtils.logErrorMessage("SQLite のバッファが使えないため、ヒープ上のバッファに切り替えます");
		// The result is ignored. If the heap buffer fails too, store is left null.
		initMemoryStore();
	}


    /**
     * バッファーを開放する。
     */
	void releaseStore() {
		// After this, log() sends records directly and flush() returns false.
		store = null;
	}

    protected boolean isNetworkAvailable() {
        // False for a null context or package manager, a denied ACCESS_NETWORK_STATE permission, a
        // missing connectivity service, no active network, a disconnected network, or any
        // exception.
        boolean ret=false;
        try {
            if (context==null) {
                // 利用不可とする
            } else {
                PackageManager pkgMgr = context.getPackageManager();
                if (pkgMgr == null) {
                    // 利用不可とする
                } else {
                    if (PackageManager.PERMISSION_DENIED==pkgMgr.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName())) {
                        SensorUtils.logErrorMessage("ACCESS_NETWORK_STATE が許可されていません");
                    } else {
                        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivity == null) {
                            // 利用不可とする
                        } else {
                            NetworkInfo info = connectivity.getActiveNetworkInfo();
                            ret= (!(info == null || !info.isConnected()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
            ret = false;
        }
        return ret;
    }

    private String getNetworkType() {
        String info = "";
        try {
            if (context==null) {
                // 空文字列のまま
            } else if (!isNetworkAvailable()) {
                // 空文字列のまま
            } else {
                PackageManager pkgMgr = context.getPackageManager();
                if (pkgMgr == null) {
                    // 空文字列のまま
                } else {
                    if (PackageManager.PERMISSION_DENIED==pkgMgr.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName())) {
                        SensorUtils.logErrorMessage("ACCESS_NETWORK_STATE が許可されていません");
                    } else {
                        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivity == null) {
                            // 空文字列のまま
                        } else {
                            NetworkInfo net = connectivity.getActiveNetworkInfo();
                            if (net == null) {
                                // 空文字列のまま
                            } else {
                                // The type name comes from NetworkInfo. It stays an empty string
                                // when no network is active.
                                info = net.getTypeName();
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
            info = "";
        }
        // ネットワーク種別名を返す。取得できない場合、空文字列を返す
        return info;
    }

	protected String getOrientation() {
		String str="9";
		try {
			// Portrait maps to "0", landscape to "1", and anything else to "9". An exception, such
			// as one from a null context, also leaves "9".
			switch (context.getResources().getConfiguration().orientation){
			case Configuration.ORIENTATION_PORTRAIT:
				str = "0";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				str = "1";
				break;
			default:
				str = "9";
				break;
			}
		} catch (Exception ex){
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(ex));
		}
		return str;
	}

	/**
	 * 送信インターバルの値を返す
	 *
	 * @return 送信インターバル（秒単位）
	 */
	long getFlushFrequency() {
		return flushFrequency;
	}

	/**
	 * YQLへのコンプレッションの値を返す
	 *
	 * @return YQLへのコンプレッション
	 */
	Integer getCompression() {
		return compression;
	}

	/**
	 * YQLデバッグの値を返す
	 *
	 * @return YQLデバッグの状態のStringオブジェクト "true" or "false"
	 */
	String getYqlDebugString() {
		// Turns the flag into the text "true" or "false".
		if (yqlDebug) {
			return "true";
		} else {
			return "false";
		}
	}


	/**
	 * HTTPSで送信するかを応答する。
	 * @return HTTPSの場合true
	 */
	boolean isSecureTransport() {
		return secureTransport;
	}


	/**
	 * コンソールロギングの設定を返す
	 *
	 * @return コンソールログ出力の設定
	 */
	boolean isConsoleLog() {
		return consoleLog;
	}

	/**
	 * ログレポートの設定を応答する。
	 * @return ログレポートの設定
	 */
	boolean isLogReport() {
	    return logReport;
	}

	/**
	 * YQLのサーバー用途を応答する。
	 * @return YQLのサーバー用途
	 */
	String getYqlServer() {
		return yqlServer;
	}

    /**
     * get Application Name
     */
    String getAppName() {
        return appName;
    }

    /**
     * get Application Version
     */
    String getAppVersion() {
        return appVersion;
    }

	/**
	 * アプリ共通のSpaceIdを取得。
	 *
	 * @return SpaceId
	 */
	String getSpaceId() {
		return spaceId;
	}


	/**
	 * Typed as Object, so callers see the buffer without its EventBuffer methods.
	 */
	Object getStore() {
	    return store;
	}

    boolean isStarted() {
        return started;
    }
}
