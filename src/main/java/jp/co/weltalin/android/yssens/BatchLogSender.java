/*
 * Sends batches of event records to a log server as one gzip-compressed query per HTTP POST, and
 * deletes the sent events from the store only when the send counts as successful. sendInBackground
 * queues a LogSendTask on a thread pool; the task calls sendAndRemove, which calls send and then
 * clears the static sending flag. send refreshes the advertising values in the shared batch
 * parameters, builds the query from the requests plus a copy of those parameters, creates the HTTP
 * client on first use, posts the query, and passes the status and body to the config's observers.
 */
package jp.co.weltalin.android.yssens;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BatchLogSender {
    protected static BatchLogSender instance = null;
    SensorCore config = null;
    private DefaultHttpClient httpClient = null;
    private SchemeRegistry schemeRegistry = null;
    private boolean clientReady = false;
    /**
     * Sent as yhlCompressed in the URL. compress sets it to "1" or "0" while buildQuery runs, and
     * send calls buildQuery before buildUrl, so the URL reports how the query just built was
     * encoded.
     */
    private String compressed = "0";

    /**
     * Parameters attached to every batch under "bp". initBatchParams creates it on first need, and
     * putBatchParam, removeBatchParam and addAdvertisingParams change it; each of these does its
     * work under paramsLock. It is static, so every instance shares it.
     */
    private static JSONObject batchParams = null;
    private static final Object paramsLock = new Object(); // lock for batchParams
    /**
     * Cleared after each send attempt by sendAndRemove, or by sendInBackground when the task
     * cannot be queued.
     */
    private static volatile boolean sending = false;
    private static final Object stateLock = new Object(); // lock for sending

    private LinkedBlockingQueue taskQueue = null;
    private ThreadPoolExecutor executor = null;
    /**
     * Static, so setHost changes the target for every instance. This is also the value restored
     * when setHost gets a null or empty name.
     */
    private static String host = "logql.example";
    AdProvider adProvider;
    private static final String sdkVersion = YSmartSensor.getSdkVersion();

    /**
     * Returns the shared instance, creating it on the first call; later calls return that same
     * object.
     */
    static BatchLogSender getInstance() {
        if (instance == null) {
            instance = new BatchLogSender();
        }
        return instance;
    }

    public BatchLogSender() {
        super();
        try {
            config = SensorCore.getInstance();
            taskQueue = new LinkedBlockingQueue();
            int corePoolSize = 2;
            // Two core threads, a maximum of four, and a 90 second idle timeout for extra threads.
            // ThreadPoolExecutor adds threads beyond the core only when its queue is full, and
            // this LinkedBlockingQueue has no bound, so at most two sends run at once and the rest
            // wait in order.
            executor = new ThreadPoolExecutor(corePoolSize, corePoolSize * 2, 90L,
                TimeUnit.SECONDS, taskQueue);
        } catch (Exception e) {
            // Errors here are only logged, which can leave config or executor null.
            // sendInBackground then catches the resulting throw.
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        }
    }

    protected static void setSending(boolean sending) {
        synchronized (stateLock) {
            BatchLogSender.sending = sending;
        }
    }

    protected static boolean isSending() {
        synchronized (stateLock) {
            return sending;
        }
    }

    /**
     * Returns true only when the key passes the checks and was actually present. JSONObject.remove
     * returns null for an absent key. Nothing happens before the parameters have been created.
     */
    boolean removeBatchParam(String paramKey) {
        boolean result = false;
        if (batchParams != null && SensorUtils.isNotEmpty(paramKey) &&
            UltUtil.isValidUltKey(paramKey)
            ) {
            synchronized(paramsLock) {
                if (batchParams.remove(paramKey) != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The key must pass both key checks and the value must be non-empty. The default parameters
     * are created first if needed, so a put never starts from an empty object. A key that already
     * exists is overwritten.
     */
    boolean putBatchParam(String paramKey, String paramValue) {
        boolean result = false;
        if (SensorUtils.isNotEmpty(paramKey) && SensorUtils.isNotEmpty(paramValue) &&
            UltUtil.isValidUltKey(paramKey) && UltUtil.isValidPageParamKey(paramKey)
            ) {
            if (batchParams == null) {
                initBatchParams();
            }
            try {
                synchronized(paramsLock) {
                    batchParams.put(paramKey, paramValue);
                    result = true;
                }
            } catch (Exception e) {
                SensorUtils.logErrorMessage("batch params 作成失敗（ログの送信処理は継続されます）");
                SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
            }
        }
        return result;
    }

    void setHost(String yqlHost) {
        if (SensorUtils.isNotEmpty(yqlHost)) {
            if (yqlHost.equals("production")) {
                host = "logql.example";
            }
            else if (yqlHost.equals("staging")) {
                host = "beta-logql.example";
            }
            else if (yqlHost.equals("development")) {
                host = "test-logql.example";
            }
            else {
                host = yqlHost;
            }
        }
        else {
            host = "logql.example";
        }
    }

    /**
     * Always returns true. If the task cannot be queued, the error is only logged and the sending
     * flag is cleared here, because sendAndRemove will never run to clear it.
     */
    boolean sendInBackground(JSONArray requestsOrNull, ArrayList eventIdsOrNull) {
        try {
            executor.execute(new LogSendTask(this, requestsOrNull, eventIdsOrNull));
        } catch (Throwable throwable) {
            SensorUtils.logErrorMessage("ログ送信出来ませんでした");
            setSending(false);
        }
        return true;
    }

    // NOTE: this method run in background(not UI) thread
    void sendAndRemove(JSONArray requests, ArrayList eventIds) {
        // Events are deleted only when send returns true, and that includes 4xx responses, so a
        // rejected batch is removed just like an accepted one. Any other failure leaves the events
        // in the store. A null eventIds skips deletion.
        try {
            // ログ送信
            SensorUtils.logDebug("ログ送信処理をキューに追加します");
            boolean result = send(requests);
            // ログ送信成否判定
            if (result) {
                SensorUtils.logDebug("ログ送信に成功したのでデータを削除します");
                // 送信成功時はイベントを削除する
                if (config.getStore() != null && eventIds != null) {
                    EventBuffer eventBufferWriter = (EventBuffer)config.getStore();
                    eventBufferWriter.deleteEvents(eventIds);
                }
            } else {
                SensorUtils.logDebug("ログ送信に失敗したのでデータは削除しません");
            }
        } catch (Exception e) {
            SensorUtils.logErrorMessage("ログ送信出来ませんでした");
        }
        // This runs outside the try, so the flag is cleared after success, failure, and any caught
        // exception alike.
        setSending(false);
    }

    /**
     * Returns true only for status 200 or any status from 400 to 499. Status 5xx, other codes such
     * as 201 or 302, and every exception return false. For example, 404 is not at least 500 but is
     * at least 400, so it returns true. 201 falls to the last else and returns false.
     */
    protected boolean send(JSONArray requests) {
        boolean success = false;
        try {
            // This timestamp tags the start and end debug lines, so you can pair them when several
            // sends interleave.
            String debugHeader = Long.toString(System.currentTimeMillis());
            SensorUtils.logDebug("ログ送信処理実行開始 " + debugHeader);

            // The advertising provider is reloaded on every send, before the query is built, so
            // the ID and limit-tracking values sent reflect the state at send time.
            adProvider = new AdProvider();
            // Loading happens before addAdvertisingParams and buildQuery, so the ID copied into
            // "bp" comes from this load.
            adProvider.load();
            addAdvertisingParams();

            String query = buildQuery(requests);
            SensorUtils.logDebug("送信ログ数: " + Integer.toString(requests.length()));
            SensorUtils.logDebug("送信ログクエリ: " + query);

            // The client is built lazily. initHttpClient rechecks the flag under a lock, so pool
            // threads that both see false still create only one client.
            if (clientReady == false) {
                initHttpClient();
            }
            String url = buildUrl();
            SensorUtils.logDebug("送信先URL: " + url);

            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");

            // User-Agentがnullの場合は無視しHTTPリクエストを実行する (falseは返さない)
            String userAgentString = SensorUtils.getUserAgent();
            if (userAgentString != null) {
                post.setHeader("User-Agent", userAgentString);
            }

            // Cookie
            ArrayList<String> cookieList = new ArrayList<String>();
            Map<String, String> cookies = SensorUtils.getCookies();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                cookieList.add(cookie.getKey() + "=" + cookie.getValue());
            }
            if (cookieList.size() > 0) {
                String cookie = SensorUtils.joinWithSeparator(cookieList, ';');
                post.setHeader("Cookie", cookie);
            }
            String headerDump = "";
            Header[] headers = post.getAllHeaders();
            for (Header header : headers) {
                // cookie values are not written to the log
                if ("Cookie".equalsIgnoreCase(header.getName())) {
                    headerDump += header.getName() + ": ***\n";
                } else {
                    headerDump += header.toString() + "\n";
                }
            }
            SensorUtils.logDebug("送信ヘッダ: " + headerDump);

            JSONObject resultObj = new JSONObject();

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("q", query));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Several of the exceptions caught below (UnknownHostException, SSLException,
            // ClientProtocolException) are subclasses of IOException, so their catch blocks must
            // come before the IOException catch. Otherwise they would be unreachable and the code
            // would not compile.
            HttpResponse response = httpClient.execute(post);

            String responseBody = null;
            Integer status;
            status = getStatusCode(response);
            // The body is read before the status is checked, so it is logged and passed to
            // observers in every branch. Reading the entity fully also lets the connection manager
            // reuse the connection.
            responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status >= 500) {
                SensorUtils.logErrorMessage("サーバーでエラーが発生しました");
            } else if (status >= 400) {
                SensorUtils.logErrorMessage("リクエストが不正です");
                success = true;
            } else if (status == HttpStatus.SC_OK) {
                success = true;
            } else {
                SensorUtils.logErrorMessage("リクエストに失敗しました");
            }

            SensorUtils.logDebug("HTTPレスポンスステータス : " + Integer.toString(status));
            SensorUtils.logDebug("HTTPレスポンス内容 : " + responseBody);
            // Observers receive the status as a string plus the raw body, for example
            // {"status":"200","response":"..."}. Observers are not notified when an exception ends
            // the send.
            resultObj.put("status", Integer.toString(status));
            resultObj.put("response", responseBody);

            SensorUtils.logDebug("ログを送信したのでコールバックを行います");
            config.notifyObservers(resultObj);

            SensorUtils.logDebug("ログ送信処理実行終了 " + debugHeader);
        } catch (UnknownHostException e) {
            SensorUtils
                .logErrorMessage("YQLへのデータ送信に失敗しました。存在しないサーバーを指定しています。");
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        } catch (UnsupportedEncodingException e) {
            SensorUtils
                .logErrorMessage("YQLへのデータ送信に失敗しました。サポートしていないエンコーディングが指定されました。");
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        } catch (ClientProtocolException e) {
            SensorUtils.logErrorMessage("YQLへのデータ送信に失敗しました。通信でエラーが発生しました。");
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        } catch (SSLException e) {
            SensorUtils.logErrorMessage("YQLへのデータ送信に失敗しました。SSL証明書が不正です。");
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        } catch (IOException e) {
            SensorUtils.logErrorMessage("YQLへのデータ送信に失敗しました");
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        } catch (JSONException e) {
            SensorUtils.logErrorMessage("YQLへのデータ送信に失敗しました");
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        } catch (Exception e) {
            SensorUtils.logErrorMessage("YQLへのデータ送信に失敗しました");
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        }
        return success;
    }

    Integer getStatusCode(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

    private String buildUrl() {
        final StringBuilder uriBuilder = new StringBuilder(256);
        if (config.isSecureTransport()) {
            uriBuilder.append("https://");
        } else {
            uriBuilder.append("http://");
        }
        uriBuilder.append(host);
        uriBuilder.append("/v1/public/yql");
        uriBuilder.append("?format=").append("json");
        uriBuilder.append("&debug=").append(config.getYqlDebugString());
        uriBuilder.append("&diagnostics=").append(config.getYqlDebugString());
        uriBuilder.append("&yhlCompressed=").append(compressed);
        uriBuilder.append("&yhlURLEncoded=").append("0");
        uriBuilder.append("&yhlClient=").append("app");
        uriBuilder.append("&yhlVer=").append("2");
        if (config.context != null) {
            uriBuilder.append("&aid=").append(config.context.getPackageName());
        }
        return uriBuilder.toString();
    }

    /**
     * Socket and connect timeouts are 10 seconds each, with a 16 KiB buffer. Turning off
     * expect-continue sends the POST body without waiting for a 100 Continue reply. HTTPS on port
     * 443 uses strict hostname checking. The thread-safe connection manager lets pool threads
     * share this one client.
     */
    private synchronized void initHttpClient() {
        if (!clientReady) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setSocketBufferSize(httpParameters, 16 * 1024);
            HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);

            httpParameters.setBooleanParameter("http.protocol.expect-continue", false);

            schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            X509HostnameVerifier hostNameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(hostNameVerifier);
            schemeRegistry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager tsManager = new ThreadSafeClientConnManager(httpParameters,
                schemeRegistry);
            httpClient = new DefaultHttpClient(tsManager, httpParameters);
            clientReady = true;
        }
    }

    /**
     * Wraps the requests as "r" and a copy of the batch parameters as "bp", then embeds the
     * compressed JSON in a quoted query string. If building the JSON fails, it returns an empty
     * string, and send posts that as q.
     */
    private String buildQuery(JSONArray requests) {
        JSONObject yqlObject = new JSONObject();

        if (batchParams == null) {
            initBatchParams();
        }

        try {
            yqlObject.put("r", requests);
            // Copies the shared params into the request under the lock so concurrent put or remove
            // calls cannot change them mid-build or while the query is serialized.
            synchronized(paramsLock) {
                yqlObject.put("bp", new JSONObject(batchParams.toString()));
            }
        } catch (Exception e) {
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
            return "";
        }

        String yqlStringRaw = yqlObject.toString();
        // If compression fails, compress returns the raw JSON and sets compressed to "0", so the
        // yhlCompressed flag in the URL matches this payload.
        return "SELECT * FROM s WHERE a = '" + compress(yqlStringRaw) + "'";
    }

    /**
     * compress query (request content)
     * 
     * @param logs raw json string
     * @return logs compressed with gzip and encoded as a string, or the raw logs on failure
     */
    private String compress(String logs) {
        String result = null;
        try {
            byte[] bytes = logs.getBytes("UTF-8");
            SensorUtils.logDebug("ログ圧縮レベル: " + Integer.toString(config.getCompression()));
            ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
            // CompressingOutputStream sets the deflate level from config.getCompression() instead
            // of the stream's default.
            GZIPOutputStream gzip = new CompressingOutputStream(this, bos);
            gzip.write(bytes);
            // close must run before toByteArray. It finishes the deflater and writes the gzip
            // trailer, and without it the bytes would form an incomplete gzip stream.
            gzip.close();
            bos.close();
            byte[] compressed = bos.toByteArray();

            String encoded = SensorUtils.toEncodedString(compressed);
            this.compressed = "1";
            SensorUtils.logDebug("圧縮前送信内容: " + logs);
            SensorUtils.logDebug("圧縮後送信内容: " + encoded);
            result = encoded;
        } catch (Exception e) {
            SensorUtils.logErrorMessage("ログの圧縮に失敗しました");
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
            this.compressed = "0";
            result = logs;
        }
        return result;
    }

    /**
     * Replaces the whole object, so calling it again discards values added by putBatchParam or
     * addAdvertisingParams. If any put throws, the keys added before it remain and the later ones
     * are missing. For example, a null context stops at "aid", leaving only the first eight keys.
     */
    synchronized void initBatchParams() {
        synchronized(paramsLock) {
            batchParams = new JSONObject();
            try {
                batchParams.put("_tzoff", SensorUtils.getTimezoneOffset());
                batchParams.put("_pl", "5");
                batchParams.put("_v", sdkVersion);
                batchParams.put("apptype", "app");
                batchParams.put("_os", "android");
                batchParams.put("_osv", Build.VERSION.RELEASE);
                batchParams.put("_an", config.getAppName());
                batchParams.put("_av", config.getAppVersion());
                batchParams.put("aid", config.context.getPackageName());
                batchParams.put("appv", UltUtil.getAppVersion());
                batchParams.put("_dm", Build.MANUFACTURER);
                batchParams.put("_dl", Build.MODEL);
                batchParams.put("_dv", Build.DEVICE);
                batchParams.put("_sr", UltUtil.getScreenResolution());
                batchParams.put("_mnc", UltUtil.getSimMnc());
                batchParams.put("_mcc", UltUtil.getSimMcc());
                batchParams.put("_nt", UltUtil.getPhoneTypeName());
                batchParams.put("_lo", Locale.getDefault().getLanguage());
                batchParams.put("_dc", Locale.getDefault().getCountry());
                batchParams.put("_gpv", UltUtil.getGooglePlayVersion());
                batchParams.put("dpr", UltUtil.getDisplayDensity());
            } catch (Exception e) {
                SensorUtils.logErrorMessage("batch params 作成失敗（ログの送信処理は継続されます）");
                SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * The ID and the limit-tracking flag are written only when the ID is non-empty and the flag is
     * non-null. When they are unavailable, any values stored by an earlier send stay in place
     * rather than being removed.
     */
    private void addAdvertisingParams() {
        if (batchParams == null) {
            initBatchParams();
        }
        synchronized (paramsLock) {
            try {
                String googleAdvertisingId;
                Boolean isLimitTracking;
                // Android Advertising ID
                if (adProvider != null) {
                    googleAdvertisingId = adProvider.getAdvertisingId();
                    isLimitTracking = adProvider.isLimitAdTracking();
                    if (SensorUtils.isNotEmpty(googleAdvertisingId) && isLimitTracking != null) {
                        batchParams.put("_diaidu", googleAdvertisingId);
                        batchParams.put("_diaidoo", UltUtil.onOff(isLimitTracking.booleanValue()));
                    }
                }
            } catch (Exception e) {
                SensorUtils
                    .logErrorMessage("batch params 作成失敗(GooglePlayService AdvertisingID)（ログの送信処理は継続されます）");
                SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
            }
        }
    }
}
