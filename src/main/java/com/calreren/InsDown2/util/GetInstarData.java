/*
 * Fetches a post page and fills one shared InstaData from it. parseData builds a Retrofit client
 * on the page address, GETs the page as a string and hands the body to parseHtml. parseHtml takes
 * the user name from the embedded window._sharedData script and media addresses from og meta tags,
 * then builds datas and sets isMulti when child items are listed. Callers read the results through
 * getData, datas and isMulti after parseData returns.
 */
package com.calreren.InsDown2.util;

import android.util.Base64;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calreren.InsDown2.Model.InstaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class GetInstarData {

    final String PROPERTY_TYPE = "og:type";
    final String PROPERTY_CONTENT_VIDEO = "video";
    final String PROPERTY_TYPE_IMAGE = "og:image";
    final String PROPERTY_TYPE_VIDEO = "og:video";

    /**
     * Assigned, and isMulti set true, only when child items are found; neither is reset, so a
     * single post leaves them null and false.
     */
    public ArrayList<InstaData> datas;
    public boolean isMulti = false;

    /**
     * Each parse writes into this one object, so parsing twice on an instance can carry values
     * over, such as isVideo staying true.
     */
    InstaData data = new InstaData();

    public InstaData getData() {
        return data;
    }

    /**
     * Defaults before any parse; parseHtml may later set name to null when no user name is found.
     */
    public GetInstarData() {
        data.isVideo = false;
        data.name = "";
        data.downloadURL = "";
        data.downloadID = "";
    }

    public void sendFailedHtml(String html, AQuery aq, String parseurl) {
        try {
            // NO_WRAP keeps the Base64 of the UTF-8 bytes on one line; any failure, including
            // request setup, is silently dropped.
            String sendhtml = Base64.encodeToString(html.getBytes("UTF-8"), Base64.NO_WRAP);
            Map params = new HashMap<String, String>();
            params.put("parseurl", parseurl);
            params.put("q", sendhtml);

            aq.ajax("http://failed-report.example/insta/instafailedsave2.php", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * The request runs on the calling thread through call.execute(), so this must stay off the
     * Android main thread; a failed response is skipped and exceptions are only logged.
     */
    public void parseData(final String original, String ID, AQuery aq) {
        String base = null;
        try {
            data.origianl = original;
            data.downloadID = ID;

            // Retrofit needs a base URL ending in a slash, and @GET(".") then resolves to this
            // same address: a page ending in /p/abc is fetched as /p/abc/.
            base = original + "/";
            /* enable logging */
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            /* logging에 적합한  client  */
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
            Retrofit retrofit = new Retrofit.Builder().baseUrl(base)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(client)
                    .build();
            GithubService client2 = retrofit.create(GithubService.class);

            Call<String> call = client2.getdata();
            Response<String> response = call.execute();
            if (response.isSuccessful()) {
                Log.f(response.body());
                String parseResult = parseHtml(response.body()) + "";
                Log.d("parseResult : " + parseResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(e);
        }
    }

    public boolean parseHtml(String html) {
        boolean found = false;
        try {
            Document doc = Jsoup.parse(html);

            // 사용자 이름 얻어오기
            data.name = getUserName(doc);
            //메타 데이터 찾어서 처리하기
            Elements e = doc.select("meta");
            // Later tags overwrite earlier ones: with og:video before og:image, downloadURL ends
            // as the image address; with og:image first, as the video address.
            for (Element temp : e) {
                if (PROPERTY_TYPE.equals(temp.attr("property"))) {
                    //video 검색
                    if (PROPERTY_CONTENT_VIDEO.equals(temp.attr("content")))
                        data.isVideo = true;
                    continue;
                }
                // For a video the og:image address stays as videothumbnail while og:video replaces
                // downloadURL.
                if (PROPERTY_TYPE_IMAGE.equals(temp.attr("property"))) {
                    data.downloadURL = temp.attr("content");
                    Log.d("111>>> downloadURL" + data.downloadURL);
                    data.videothumbnail = temp.attr("content");
                    continue;
                }
                if (PROPERTY_TYPE_VIDEO.equals(temp.attr("property"))) {
                    data.downloadURL = temp.attr("content");
                    Log.d("111>>> downloadURL" + data.downloadURL);
                }
            }

            String winsharedData = "window._sharedData = ";
            Log.e("parsing", winsharedData);

            Elements scriptElements = doc.getElementsByTag("script");
            for (Element element : scriptElements) {
                for (DataNode node : element.dataNodes()) {
                    if (node.getWholeData().startsWith(winsharedData)) {
                        // the shared data counts as found even if the JSON below fails to parse
                        found = true;
                        // obtain the json object here
                        JSONObject root = new JSONObject(node.getWholeData().substring(winsharedData.length()));
                        JSONObject obj = root.getJSONObject("entry_data").getJSONArray("PostPage").getJSONObject(0);
                        Log.f(obj.toString());
                        // A post without edge_sidecar_to_children throws here; the outer catch
                        // absorbs it, so a single post returns true with isMulti false and only
                        // meta-tag values in data.
                        JSONArray m = obj.getJSONObject("graphql").getJSONObject("shortcode_media").getJSONObject("edge_sidecar_to_children").getJSONArray("edges");

                        if (m != null && m.length() > 0) {
                            isMulti = true;
                            datas = new ArrayList<>();
                            // Each child copies name and original from data; videos download
                            // video_url with display_url as thumbnail, images download
                            // display_url.
                            for (int i = 0; i < m.length(); i++) {
                                InstaData d = new InstaData();
                                d.isVideo = m.getJSONObject(i).getJSONObject("node").getBoolean("is_video");
                                d.name = data.name;
                                d.origianl = data.origianl;
                                d.downloadID = m.getJSONObject(i).getJSONObject("node").getString("id");
                                if (d.isVideo) {
                                    d.videothumbnail = m.getJSONObject(i).getJSONObject("node").getString("display_url");
                                    d.downloadURL = m.getJSONObject(i).getJSONObject("node").getString("video_url");
                                } else {
                                    d.downloadURL = m.getJSONObject(i).getJSONObject("node").getString("display_url");
                                }
                                datas.add(d);
                            }
                        }

                        // Leaves only this script's data nodes, so later script tags are still
                        // checked and another match would rebuild datas.
                        break;
                    }
                }
                Log.d("-------------------");
            }
        } catch (Exception e) {
        }
        return found;
    }

    /**
     * Returns the owner's username from the first matching script whose JSON parses, or null; a
     * failing script is logged and the search moves on.
     */
    public String getUserName(Document doc) {
        Elements scriptElements = doc.getElementsByTag("script");
        for (int i = 0; i < scriptElements.size(); i++) {
            Element element = scriptElements.get(i);
            String data = element.html();
            try {
                if (data.contains("window._sharedData")) {
                    String json = data.replaceFirst("window._sharedData = ", "");
                    JSONObject root = new JSONObject(json);
                    JSONObject profilePageObj = root.getJSONObject("entry_data").getJSONArray("PostPage").getJSONObject(0);
                    JSONObject u = profilePageObj.getJSONObject("graphql").getJSONObject("shortcode_media").getJSONObject("owner");

                    return u.get("username").toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
