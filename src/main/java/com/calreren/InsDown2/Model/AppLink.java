package com.calreren.InsDown2.Model;

import com.google.gson.annotations.SerializedName;

/**
 * Plain holder for one linked app; all fields are public and may be null.
 */
public class AppLink {
    @SerializedName("image_9578")
    public String image;      //이미지 썸네일 Str
    public String android_url;    //링크 앱 설치 url
    public String packagename;      //링크 할 패키지 명
    public String name;    //링크 할 앱 이름


    @Override
    public String toString() {
        return "AppLink{" +
                "image='" + image + '\'' +
                ", android_url='" + android_url + '\'' +
                ", packagename='" + packagename + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
