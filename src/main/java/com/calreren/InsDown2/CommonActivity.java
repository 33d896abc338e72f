package com.calreren.InsDown2;

import android.support.v7.app.AppCompatActivity;

/**
 * 앱 Activity 들의 공통 부모.
 */
public class CommonActivity extends AppCompatActivity {
}
