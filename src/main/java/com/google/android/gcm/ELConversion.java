/*
 * Tracks conversions by matching visited page URLs against stored URL prefixes and reporting hits
 * through ConversionCallbacks. Two lists live in one private SharedPreferences file: a plain JSON
 * array of prefixes, filled by saveCvList, and a JSON object of push-linked prefixes with an
 * expiry time, filled by addPushConversionUrl. getConversionData stamps the access time and asks
 * the callback, on a new thread, to fetch the prefix list; setTimer repeats this on the main
 * thread, and checkConversionApiLastAccess does it once when the stored stamp is old enough.
 * setConversionCallbacks must be called before any fetch or post, because both threads call the
 * callback object directly.
 */
package com.google.android.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELConversion {
    private static final String API_ROOT_PATH = "v2/conversion.php?";
    private static final String DateFormat = "yyyyMMdd HH:mm:ss";
    /**
     * Default refresh interval in seconds (one hour), used by checkConversionApiLastAccess when no
     * timer interval was set.
     */
    private static final int GetCvDataTimerInterval = 3600;
    private static final String KEY_ACCESS_CONVERSION_DATE = "KEY_ACCESS_CONVERSION_DATE";
    private static final String KEY_CONVERSION_LIST = "KEY_CONVERSION_LIST";
    private static final String KEY_CONVERSION_PREFERENCES = "KEY_CONVERSION_PREFERENCES";
    private static final String KEY_PUSH_CONVERSION_LIST = "KEY_PUSH_CONVERSION_LIST";
    private ConversionCallbacks conversionCallbacks;
    /**
     * Interval in milliseconds set by setTimer; 0 means no custom interval has been given.
     */
    int cvDataTimerInterval = 0;
    Context context;
    /**
     * Bound to the main looper so that timer ticks, which fire on the Timer's own thread, run
     * getConversionData on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public interface ConversionCallbacks {
        void getConversionData(String path);

        void postCvHitData(String path, String url, String pushId);
    }

    public ELConversion(Context context) {
        this.context = context;
    }

    public void setConversionCallbacks(ConversionCallbacks callbacks) {
        this.conversionCallbacks = callbacks;
    }

    /**
     * timerInterval is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms as both the first delay and
     * the period, and 0 keeps the one-hour default. Values above 35791 overflow the int product
     * and a negative period makes schedule throw, which the catch below only logs. Each call
     * starts another non-daemon Timer, so calling twice schedules two repeating fetches.
     */
    public void setTimer(int timerInterval) {
        if (timerInterval != 0) {
            this.cvDataTimerInterval = (1000 * timerInterval) * 60;
        }
        try {
            long period;
            if (timerInterval != 0) {
                period = this.cvDataTimerInterval;
            } else {
                period = 3600000;
            }
            new Timer(false).schedule(new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            getConversionData();
                        }
                    });
                }
            }, period, period);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches when no access stamp exists, or when the seconds since the stamp reach the interval.
     * Example: with setTimer(5) the interval is 300 s, so a stamp 400 s old triggers a fetch and
     * one 200 s old does not; with no timer set, 3600 s is used. A stamp that fails to parse
     * results in no fetch.
     */
    public void checkConversionApiLastAccess() {
        String accessDate = this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ACCESS_CONVERSION_DATE, "");
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat, Locale.JAPANESE);
        if (accessDate.length() > 0) {
            try {
                Date lastDate = sdf.parse(accessDate);
                Date nowDate = new Date();
                long elapsedSeconds = (nowDate.getTime() - lastDate.getTime()) / 1000;
                // setTimer keeps the interval in milliseconds; this compares seconds.
                int intervalSeconds = this.cvDataTimerInterval / 1000;
                if (intervalSeconds == 0) {
                    intervalSeconds = GetCvDataTimerInterval;
                }
                if (intervalSeconds <= elapsedSeconds) {
                    getConversionData();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            getConversionData();
        }
    }

    /**
     * The access time is saved before the request starts, so checkConversionApiLastAccess counts
     * this call as an access even if the callback's request later fails.
     */
    public void getConversionData() {
        SharedPreferences.Editor edit = this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).edit();
        edit.putString(KEY_ACCESS_CONVERSION_DATE, new SimpleDateFormat(DateFormat, Locale.JAPANESE).format(new Date()));
        edit.commit();
        new Thread(new Runnable() {
            public void run() {
                conversionCallbacks.getConversionData(API_ROOT_PATH + "type=get");
            }
        }).start();
    }

    /**
     * Replaces the whole stored prefix list with cvList as a JSON array; commit writes
     * synchronously before returning.
     */
    @SuppressLint({"ApplySharedPref"})
    public void saveCvList(ArrayList<String> cvList) {
        JSONArray jsonArrayList = new JSONArray();
        for (int i = 0; i < cvList.size(); i++) {
            try {
                jsonArrayList.put(i, cvList.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor edit = this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).edit();
        String cvListStr = jsonArrayList.toString();
        Log.d("ELPush", cvListStr);
        edit.putString(KEY_CONVERSION_LIST, cvListStr);
        edit.commit();
    }

    /**
     * Copies every String-valued preference into a Bundle and reads the list key from it; a
     * missing key gives an empty list, and unparsable JSON also yields an empty list because the
     * array constructor throws before any element is added.
     */
    public ArrayList<String> getCvList() {
        Bundle settings = new Bundle();
        for (String key : this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).getAll().keySet()) {
            Object obj = this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).getAll().get(key);
            if (obj instanceof String) {
                settings.putString(key, (String) obj);
            }
        }
        String cvListStr = getBundleString(settings, KEY_CONVERSION_LIST);
        ArrayList<String> cvList = new ArrayList<>();
        if (cvListStr.length() != 0) {
            try {
                JSONArray jsarray = new JSONArray(cvListStr);
                for (int i = 0; i < jsarray.length(); i++) {
                    cvList.add(jsarray.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cvList;
    }

    /**
     * Entries are keyed by pushUrl, so adding the same URL again replaces its id and expiry.
     * timeLimit is a count of hours added to now, so "24" expires one day later; a non-numeric
     * value throws NumberFormatException, which this catch does not handle. If the stored object
     * is not valid JSON, nothing is saved.
     */
    @SuppressLint({"ApplySharedPref"})
    public void addPushConversionUrl(String pushId, String pushUrl, String timeLimit) {
        try {
            JSONObject innerJson = new JSONObject();
            innerJson.put("push_cv_id", pushId);
            innerJson.put("push_cv_url", pushUrl);
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.HOUR, Integer.parseInt(timeLimit));
            Date limitDate = cal.getTime();
            innerJson.put("push_cv_limit_time", new SimpleDateFormat(DateFormat, Locale.JAPANESE).format(limitDate));
            Bundle settings = new Bundle();
            for (String key : this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).getAll().keySet()) {
                Object obj = this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).getAll().get(key);
                if (obj instanceof String) {
                    settings.putString(key, (String) obj);
                }
            }
            String pushCvListStr = getBundleString(settings, KEY_PUSH_CONVERSION_LIST);
            String pushCvListJSON = "";
            if (pushCvListStr.length() == 0) {
                JSONObject outerJson = new JSONObject();
                outerJson.put(pushUrl, innerJson);
                pushCvListJSON = outerJson.toString();
            } else {
                JSONObject outerJson = new JSONObject(pushCvListStr);
                outerJson.put(pushUrl, innerJson);
                pushCvListJSON = outerJson.toString();
            }
            if (pushCvListJSON.length() > 0) {
                SharedPreferences.Editor edit = this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).edit();
                edit.putString(KEY_PUSH_CONVERSION_LIST, pushCvListJSON);
                edit.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the stored push object as URL to id, URL and limit-time maps. An entry that is not
     * an object or lacks a field is skipped alone, and the result is keyed by the entry's
     * push_cv_url rather than by its outer JSON key.
     */
    public Map<String, HashMap<String, String>> getPushConversionList() {
        Bundle settings = new Bundle();
        for (String key : this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).getAll().keySet()) {
            Object obj = this.context.getSharedPreferences(KEY_CONVERSION_PREFERENCES, Context.MODE_PRIVATE).getAll().get(key);
            if (obj instanceof String) {
                settings.putString(key, (String) obj);
            }
        }
        String pushCvListStr = getBundleString(settings, KEY_PUSH_CONVERSION_LIST);
        Map<String, HashMap<String, String>> pushCvList = new HashMap<>();
        if (pushCvListStr.length() == 0) {
            return pushCvList;
        }
        try {
            JSONObject jsonObj = new JSONObject(pushCvListStr);
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    JSONObject entry = (JSONObject) jsonObj.get(key);
                    String pushCvId = entry.getString("push_cv_id");
                    String pushCvUrl = entry.getString("push_cv_url");
                    String pushCvLimitTime = entry.getString("push_cv_limit_time");
                    HashMap<String, String> hashmap = new HashMap<>();
                    hashmap.put("push_cv_id", pushCvId);
                    hashmap.put("push_cv_url", pushCvUrl);
                    hashmap.put("push_cv_limit_time", pushCvLimitTime);
                    pushCvList.put(pushCvUrl, hashmap);
                } catch (JSONException ignored) {
                }
            }
            return pushCvList;
        } catch (JSONException e) {
            e.printStackTrace();
            return pushCvList;
        }
    }

    /**
     * Push-linked prefixes take priority: a live push match reports the push id with the full page
     * URL. Otherwise the first plain prefix found is reported with a null id and the prefix
     * itself, not the page URL. Empty prefixes are skipped because every URL starts with an empty
     * string.
     */
    public void checkCV(String pageUrl) {
        Map<String, String> pushCvUrlMap = checkPushCvList(getPushConversionList(), pageUrl);
        if (pushCvUrlMap != null) {
            postCvHitData(pushCvUrlMap.get("push_cv_id"), pageUrl);
            return;
        }
        Iterator<String> it = getCvList().iterator();
        while (it.hasNext()) {
            String cv = it.next();
            if (cv.length() > 0 && pageUrl.indexOf(cv) == 0) {
                postCvHitData(null, cv);
                return;
            }
        }
    }

    /**
     * Every key is tested and the last prefix that matches wins; because HashMap order is
     * unspecified, when both "/shop" and "/shop/cart" match "/shop/cart/1" either may be picked.
     * The match is returned only if its limit time is strictly after now; an expired entry is
     * removed from the given map only, leaving the stored JSON unchanged, and null is returned.
     */
    public Map<String, String> checkPushCvList(Map<String, HashMap<String, String>> pushCvList, String pageUrl) {
        String cvUrlKey = "";
        for (Map.Entry<String, HashMap<String, String>> entry : pushCvList.entrySet()) {
            String cvUrl = entry.getKey();
            if (pageUrl.indexOf(cvUrl) == 0) {
                cvUrlKey = cvUrl;
            }
        }
        if (cvUrlKey.length() == 0) {
            return null;
        }
        Map<String, String> pushCvObj = pushCvList.get(cvUrlKey);
        if (pushCvObj == null) {
            return null;
        }
        String limitTime = pushCvObj.get("push_cv_limit_time");
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat, Locale.JAPANESE);
        try {
            if (sdf.parse(limitTime).compareTo(new Date()) > 0) {
                return pushCvObj;
            }
            pushCvList.remove(cvUrlKey);
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the callback on a new thread; note the callback takes the URL before the push id, the
     * reverse of this method's parameters.
     */
    public void postCvHitData(final String _pushId, final String _url) {
        new Thread(new Runnable() {
            public void run() {
                conversionCallbacks.postCvHitData("v2/conversion.php?type=post", _url, _pushId);
            }
        }).start();
    }

    /**
     * Returns defStr when the key is absent from the Bundle, so callers can test length instead of
     * null.
     */
    private String getBundleString(Bundle settings, String key, String defStr) {
        String str = settings.getString(key);
        if (str == null) {
            return defStr;
        }
        return str;
    }

    private String getBundleString(Bundle settings, String key) {
        return getBundleString(settings, key, "");
    }
}
