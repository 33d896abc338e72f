/*
 * Manages the settings file and the screen that changes the save folder. initSetting runs at
 * start-up: it creates the file with defaults when none loads, then copies the save folder into
 * Const.BASEPATH. The screen shows BASEPATH, and on save merges the new folder into the stored
 * settings, writes the file and updates BASEPATH so that both agree.
 */
package com.calreren.InsDown2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calreren.InsDown2.util.NModelLoadAndSave;

import java.util.HashMap;

/**
 * 설정 화면: 다운로드 저장 폴더.
 */
public class Setting extends CommonActivity {

    /**
     * Keys of the settings map stored in setting.json.
     */
    public static final String KEY_DOWNLOADCOUNT = "downloadcount";
    public static final String KEY_SAVEPATH = "savepath";

    /**
     * Writes the default settings file when there is none, then takes the save folder from it.
     */
    public static void initSetting(String path, Context context) {
        HashMap<String, String> settings = Const.loadSetting(path);
        // A null map means no settings were loaded; only then are the defaults written, and an
        // existing file is left as it is.
        if (settings == null) {
            settings = new HashMap<>();
            settings.put(KEY_DOWNLOADCOUNT, Const.DEFAULT_DOWNLOADCOUNT);
            settings.put(KEY_SAVEPATH, Const.getDefaultPath());
            NModelLoadAndSave.writeBaseData(settings, path);
        }
        // Runs for both a loaded map and a new one, so BASEPATH falls back to the default folder
        // when the stored value is empty.
        Const.BASEPATH = Const.savePath(settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        final EditText savePath = (EditText) findViewById(R.id.savepath);
        savePath.setText(Const.BASEPATH);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = savePath.getText().toString().trim();
                // Input that is blank after trimming keeps the old folder and leaves the screen
                // open.
                if (path.length() <= 0) {
                    return;
                }
                // Reloads the file so that other keys such as downloadcount are kept; only
                // savepath is replaced.
                HashMap<String, String> settings = Const.getSetting(Setting.this);
                if (settings == null) {
                    settings = new HashMap<>();
                }
                settings.put(KEY_SAVEPATH, path);
                NModelLoadAndSave.writeBaseData(settings, Const.getSettingPath(Setting.this));
                // Updated after the write, so BASEPATH and the file name the same folder.
                Const.BASEPATH = path;
                finish();
            }
        });
    }
}
