/*
 * Holds the app's shared constants and small helpers: the save folder, where the settings file
 * lives and how it is read, image loader start-up, and service and package checks. Settings are a
 * string map kept in setting.json under the app's files folder. loadSetting reads that file,
 * savePath picks the save folder out of the map, and getDestPath joins that folder with the post
 * owner's name and the file name. BASEPATH is static shared state that Setting.initSetting fills
 * and the settings screen updates, so it stays empty until initSetting has run.
 */
package com.calreren.InsDown2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.calreren.InsDown2.Model.InstaData;
import com.calreren.InsDown2.util.NModelLoadAndSave;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.HashMap;

public class Const {

    /**
     * 저장 폴더. Setting.initSetting 이 설정 파일에서 채운다.
     */
    public static String BASEPATH = "";

    /**
     * Kept as a string because every settings value is a string; Setting.initSetting writes it as
     * the downloadcount value of a new settings file.
     */
    public static final String DEFAULT_DOWNLOADCOUNT = "30";
    /**
     * 보상형 광고 한 번에 늘어나는 다운로드 횟수.
     */
    public static final int REMAINCOUNT_ADD = 10;

    /**
     * The banner server that names the linked app in the drawer.
     */
    public static String APPLINK_URL = "http://banner.example/floatbanner_v2.php";

    public static final String admobInterstitialID = "ca-app-pub-0000000000000000/0000000001";
    public static final String admobRewardedVideoAdID = "ca-app-pub-0000000000000000/0000000002";

    public static void initImageLoader(Context context) {
        // The check lets every screen call this on start; only the first call sets the default
        // configuration, built from the application context.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public static String getDefaultPath() {
        // DCIM/INSTADOWN on shared external storage; used whenever the settings name no save
        // folder.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/INSTADOWN";
    }

    public static String getSettingPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/setting.json";
    }

    /**
     * The settings file as key/value pairs, or null when there is none.
     */
    public static HashMap<String, String> getSetting(Context context) {
        return loadSetting(getSettingPath(context));
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, String> loadSetting(String settingPath) {
        // The anonymous TypeToken subclass keeps the generic type, so the loader can rebuild a
        // HashMap<String, String>; the cast matches that type.
        return (HashMap<String, String>) NModelLoadAndSave.loadBaseData(new TypeToken<HashMap<String, String>>() {
        }.getType(), settingPath);
    }

    /**
     * The save folder of the settings, or the default when they name none.
     */
    static String savePath(HashMap<String, String> settings) {
        String path = settings == null ? null : settings.get(Setting.KEY_SAVEPATH);
        // An empty value counts as missing: a null map, a map without savepath and savepath="" all
        // give getDefaultPath().
        return path == null || path.length() <= 0 ? getDefaultPath() : path;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name against each running service; Integer.MAX_VALUE
        // asks for the whole list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean appInstallCheck(Context context, String packageName) {
        try {
            // Only whether the lookup succeeds matters; NameNotFoundException means the package is
            // not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Where the icon of the linked app is kept.
     */
    public static String myAppFileIcon(Context context, String packageName) {
        return context.getFilesDir().getAbsolutePath() + "/" + packageName + ".png";
    }

    /**
     * 저장 폴더/사용자 이름/파일 이름. 이름이 없으면 저장 폴더에 바로 저장한다.
     */
    public static File getDestPath(InstaData data, String settingPath) {
        // Reads the settings file again on each call rather than using BASEPATH, so a folder saved
        // on the settings screen applies to the next download.
        String base = savePath(loadSetting(settingPath));
        // Example: base /sdcard/DCIM/INSTADOWN with name tester gives
        // /sdcard/DCIM/INSTADOWN/tester; a null or empty name puts the file directly in base.
        File folder = (data.name == null || data.name.length() <= 0) ? new File(base) : new File(base, data.name);
        if (!folder.exists()) {
            // mkdirs also creates missing parents, so a save folder that does not exist yet is
            // made along with the user folder.
            folder.mkdirs();
        }
        return new File(folder, data.getFilename());
    }
}
