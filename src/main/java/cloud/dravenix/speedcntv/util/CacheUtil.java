/*
 * Stores values in one private SharedPreferences file named "config". Every method first opens it
 * from UIUtils.getContext() if the shared static field is still null. Primitives are stored
 * directly. Lists and beans are written as Gson JSON strings and read back through ParseJsonUtil.
 * Every write calls commit(), which writes synchronously.
 */
package cloud.dravenix.speedcntv.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CacheUtil {
    //  config文件名称
    public static final String CACHE_FILE_NAME = "config";
    /**
     * Filled lazily by whichever method runs first, then reused by all of them.
     * UIUtils.getContext() must already return a context at that point.
     */
    private static SharedPreferences mSharedPreferences;

    /**
     * 采用 SharedPreferences来缓存一些极其简单的数据。注：子线程不宜调用
     *
     * @param key
     * @param value
     */
    public static void cacheIntData(String key, int value) {
        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(key, value);
        // commit() blocks until the write finishes. Its boolean result is ignored, so a failed
        // write goes unnoticed.
        edit.commit();
    }

    public static int getIntData(String key, int defValue) {
        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        // Reads only values written with cacheIntData, such as AtvInterface's "<version>code". A
        // key stored with another type makes SharedPreferences throw ClassCastException.
        return mSharedPreferences.getInt(key, defValue);
    }

    /**
     * 采用 SharedPreferences来缓存一些极其简单的数据。注：子线程不宜调用
     *
     * @param key
     * @param value
     */
    public static void cacheStringData(String key, String value) {

        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        mSharedPreferences.edit().putString(key, value).commit();
    }

    public static String getStringData(String key, String defValue) {
        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        return mSharedPreferences.getString(key, defValue);
    }

    /**
     * 采用 SharedPreferences来缓存一些极其简单的数据。注：子线程不宜调用
     *
     * @param key
     * @param value
     */
    public static void cacheBooleanData(String key, Boolean value) {

        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        // putBoolean takes a primitive, so a null value throws NullPointerException when it is
        // unboxed.
        mSharedPreferences.edit().putBoolean(key, value).commit();
    }

    public static Boolean getBooleanData(String key, Boolean defValue) {
        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        // defValue is unboxed for getBoolean, so it must not be null. The result is boxed again on
        // return.
        return mSharedPreferences.getBoolean(key, defValue);
    }


    /**
     * 存缓存数据
     *
     * @param key
     * @param list
     * @param <T>
     */
    public static <T> void setDataList(String key, List<T> list) {
        // A null list writes nothing. An empty list is still stored, as "[]".
        if (list == null || list.size() < 0)
            return;
        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        // Gson serializes the elements' fields. getDataList must be given the element class to
        // rebuild them.
        String json = new Gson().toJson(list);
        mSharedPreferences.edit().putString(key, json).commit();
    }

    /**
     * 取缓存数据
     *
     * @param key
     * @param cls
     * @param <T>
     * @return
     */
    public static <T> List<T> getDataList(String key, Class<T> cls) {

        List<T> datas = new ArrayList<>();
        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        // A missing key returns an empty list. A stored string that fails to parse prints the
        // stack trace and also returns an empty list, so callers cannot tell the two cases apart.
        String json = mSharedPreferences.getString(key, null);

        if (json == null) {
            return datas;
        }
        try {
            datas = ParseJsonUtil.parseListJson(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * 存缓存数据
     *
     * @param key
     * @param data
     * @param <T>
     */
    public static <T> void setBeanData(String key, T data) {
        // A null bean is not stored, so any earlier value under the key stays.
        if (data == null)
            return;
        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        String json = new Gson().toJson(data);
        mSharedPreferences.edit().putString(key, json).commit();
    }

    /**
     * 取缓存数据
     *
     * @param key
     * @param cls
     * @param <T>
     * @return
     */
    public static <T> T getBeanData(String key, Class<T> cls) {
        T data = null;
        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        // A missing key or a parse failure returns null.
        String json = mSharedPreferences.getString(key, null);

        if (json == null) {
            return data;
        }
        try {
            data = ParseJsonUtil.parseMoreJson(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * 获取缓存json数据
     *
     * @return
     */
    public static <T> List<T> getCacheData(String cacheJson, Class<T> cls) {

        List<T> datas = new ArrayList<>();

        // Takes a JSON string, not a key. Strings of two characters or fewer, such as "[]" or
        // "{}", return an empty list without being parsed.
        if (cacheJson != null && !StringUtils.isEmpty(cacheJson) && cacheJson.length() > 2) {

            try {

                datas = ParseJsonUtil.parseListJson(cacheJson, cls);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return datas;
    }


    public static void remove(String key) {
        if (mSharedPreferences == null) {
            mSharedPreferences = UIUtils.getContext().getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        }
        // After removal, every getter returns the default it is given for this key.
        mSharedPreferences.edit().remove(key).commit();
    }

}
