/*
 * Fetches the app's remote data (the publication's section list, section and gallery items, single
 * items, a live TV item, alert table rows, weather and shortened links) and checks device
 * connectivity. Every fetch except getSections goes through getInputStreamFromURL, which opens an
 * HTTPS or HTTP GET connection by URL prefix, optionally with Basic credentials. That stream is
 * handed to an XML or JSON parser, or to readInputStream for raw text; getSections uses an OkHttp
 * client instead. The class keeps no state of its own: getSections reads and writes the saved
 * Last-Modified time and app version in user preferences, and the content methods replace rows in
 * the database. Most failures are caught and logged inside each method and reach callers as null
 * or an empty list or vector.
 */
package com.calvabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.alertbar.XmlDOMParser;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.alerttable.JsonParserAlertTable;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.database.SectionTable.Section;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static members and constants, so callers use it without an instance.
 */
public class NetworkHelper {
	
	/**
	 * Milliseconds, applied to both the connect and the read timeout of each URLConnection built
	 * here.
	 */
	public static final int CONNECTION_TIME_OUT = 8000;
	public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";	
	public static final int MAX_MEDIA_ITEMS = 100;
	public static final int MAX_STORIES = 40;
	
	/**
	 * Shorthand for an unauthenticated HTTPS GET; see the three-argument form.
	 */
	public static HttpsURLConnection createHTTPSConnection(String link) {
        return createHTTPSConnection(link, null, null);
    }
    
    public static HttpURLConnection createHTTPConnection(String link) {
        return createHTTPConnection(link, null, null);
    }
       
    /**
     * Opens and sends a GET request, so the connection returned is already connected and its
     * status is known.
     */
    public static HttpsURLConnection createHTTPSConnection(String _url, String user, String password) {
        URL url;
        HttpsURLConnection urlConnection = null;
        try {
            url = new URL(_url);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);
            urlConnection.setReadTimeout(CONNECTION_TIME_OUT);
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            // A JVM-wide system property, so it affects later URLConnections in the process, not
            // only this one.
            System.setProperty("http.keepAlive", "false");
            if(user != null && password != null){
                String authValue = user + ":" + password;
                // The header is added only when both user and password are non-null. NO_WRAP keeps
                // Base64 from inserting a line break, which would break the header value.
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authValue.getBytes(),
                        Base64.NO_WRAP));
            }
            // getResponseCode sends the request and reads the status line; a status other than 200
            // is only logged and the connection is still returned.
            int responseCode = urlConnection.getResponseCode();
            
            if(responseCode != HttpURLConnection.HTTP_OK){
                Utils.log(_url + "\n" +"HTTP Error " + responseCode + ": " + responseCode);
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        // After an exception the connection is returned as far as it got: null if the URL was
        // malformed or the cast failed (an http URL here), otherwise a configured connection whose
        // failure shows up when the caller reads from it.
        return urlConnection;
    }
    
    /**
     * Same steps as the HTTPS form; an https URL also works here because HttpsURLConnection
     * extends HttpURLConnection.
     */
    public static HttpURLConnection createHTTPConnection(String _url, String user, String password) {
        URL url;
        HttpURLConnection urlConnection = null;
        try {          
            url = new URL(_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);
            urlConnection.setReadTimeout(CONNECTION_TIME_OUT);
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            System.setProperty("http.keepAlive", "false");
            if(user != null && password != null){
                String authValue = user + ":" + password;
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authValue.getBytes(),
                        Base64.NO_WRAP));
            }
            int responseCode = urlConnection.getResponseCode();
            
            if(responseCode != HttpURLConnection.HTTP_OK){
                Utils.log(_url + "\n" +"HTTP Error " + responseCode + ": " + responseCode);
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return urlConnection;
    }
    
    /*
     * Used for non authorization type
     */
    private static BufferedInputStream getInputStreamFromURL(String urlString) {
        // Passes null credentials, so no Authorization header is set.
        return getInputStreamFromURL(urlString, null, null);
    }
    
    /*
     * Used for authentication type
     */
    private static BufferedInputStream getInputStreamFromURL(String urlString, String user, String password) {
        try {
            // The scheme test is a case-sensitive prefix check. Null comes back when no connection
            // was built, and also when getInputStream throws, which HttpURLConnection does for a
            // 4xx or 5xx status.
            if(urlString.startsWith("https")) {
                HttpsURLConnection urlConnection = createHTTPSConnection(urlString, user, password);
                if (urlConnection != null) {
                    return new BufferedInputStream(urlConnection.getInputStream());
                }
            } 
            else {           
                HttpURLConnection urlConnection = createHTTPConnection(urlString, user, password);
                if (urlConnection != null) {
                    return new BufferedInputStream(urlConnection.getInputStream());
                }
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reads the whole stream into one String in the platform default charset and closes the stream
     * in every case. size is only a starting hint: size 100 starts a 101-byte buffer that, once
     * filled, grows to 202, then 404.
     */
    protected static String readInputStream(InputStream is, long size) {
        try {
            int n;     
            // A Simple Byte Buffer to read input stream.
            int contentLength = (int) (size > 0 ? (size + 1) : 65536);
            byte[] buffer = new byte[contentLength];
            int totalCount = 0;
            while (true) {
                // Reads until the stream returns 0 or -1; a full buffer is doubled, so a body
                // longer than the given size or 64 KB is read whole.
                if (totalCount == contentLength)
                    buffer = java.util.Arrays.copyOf(buffer, contentLength *= 2);
                // The buffer is grown before any read that finds it full, so the requested length
                // is never 0 and the loop ends at end of stream.
                n = is.read(buffer, totalCount, (contentLength - totalCount));
                if (n <= 0) {
                        break;
                }

                totalCount += n;
            }

            String text = new String(buffer, 0, totalCount);
            return text;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        // Reached only after an exception, including the NullPointerException from a null stream;
        // callers must handle null.
        Utils.log("readInputStream():failed...");
        return null;
    }
    
    /**
     * OkHttp calls the Authenticator only after a 401 response, so the first request goes out
     * without credentials and is retried with the Basic header from Credentials.basic.
     */
    private static OkHttpClient createAuthenticatedClient(final String user, final String pass) {
        return new OkHttpClient.Builder().authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                String credential = Credentials.basic(user, pass);
                return response.request().newBuilder().header("Authorization", credential).build();
            }
        }).build();
    }
    
    /**
     * Returns freshly parsed sections when the feed changed, or the sections already in the
     * database when it did not; null means neither worked and a toast was shown. For pubId 7 the
     * URL is baseUrl + "publication/7?limit=0&device=android&version=...".
     */
    public static Vector<SectionTable.Section> getSections(Context context){        
        int pubId = context.getResources().getInteger(R.integer.pubId);
        String urlString = context.getString(R.string.baseUrl) + "publication/" + pubId + "?limit=0&" + getAnalyticsData(context);
        Utils.log(urlString);
        String user = "USERNAME";
        String password = "PASSWORD";
        //call the URL and create CONNECTION      
        Request request = new Request.Builder().url(urlString).build();
        BufferedInputStream is = null;
        try {
        	// A new client is built per call. The status code is not looked at; only the
        	// Last-Modified header and the parse result decide the outcome.
        	OkHttpClient client = createAuthenticatedClient(user, password);
            Response response = client.newCall(request).execute();
            Utils.log("PushAnalyticsWhiz::"+response.toString());
            // Last-Modified is an HTTP date; without one it stays -1, two such responses compare
            // equal, and the cached sections are used.
            long lastModifiedLong = -1;
            try {
                lastModifiedLong = response.headers().getDate("Last-Modified").getTime();
            } catch (Exception ignored) {
            }

            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);

            boolean isNew = true;
            int currentVersion = Utils.getAppVersionCode(context);
            int lastVersion = userPrefs.getLastModifiedVersion();
            Log.d("createConnection()", "LastVersion: " + lastVersion + " / CurrentVersion: " + currentVersion);

            // The feed counts as unchanged only when the app version code and the
            // Last-Modified both match what was saved. After an app update the sections are always
            // parsed fresh.
            if (currentVersion == lastVersion) {
                long lastSaved = userPrefs.getLastModified();
                Log.d("createConnection()", "Last-Modified: " + lastModifiedLong + " / Last-Saved: " + lastSaved);

                if (lastModifiedLong == lastSaved) {
                    isNew = false;
                }
            }

            // The body stream is wrapped in both branches so the finally blocks close it, which
            // also releases the OkHttp response.
            InputStream inputStream = response.body().byteStream();
            if (inputStream != null) {	
                is = new BufferedInputStream(inputStream);
            }
            
            if (!isNew) {
                try	{
                    // Both successful paths call reLogin before returning. The stored sections are
                    // ordered by the quoted "order" column; the quotes are needed because order is
                    // an SQL keyword.
                    LoginManager.reLogin(context);
                	SectionTable table = new SectionTable();
                	Vector<Section> sections = table.getSectionList(-1, "\"order\"");
                	return sections;
                } 
                catch (Exception e) {
                    e.printStackTrace();
                } 
                finally {
                    if(is != null){
                        try {
                            is.close();
                        } 
                        catch (Exception ignored) {
                        }
                    }
                }
            } 
            else if(is != null) {
                try {
                    JsonParser parser = new JsonParser(context);
                    Vector<Section> sections = parser.parseSections(is);

                    // An empty or null parse result falls through to the error toast and a null
                    // return. The previous sections in the database are left alone, and the two
                    // values are saved only here, so a feed that fails is parsed again next time.
                    if(sections != null && sections.size() > 0){
                        userPrefs.setLastModified(lastModifiedLong);
                        userPrefs.setLastModifiedVersion(currentVersion);
                        LoginManager.reLogin(context);
                        // The caller receives what Database.parseSections returns for the parsed
                        // list, not the raw parse result.
                        sections = Database.parseSections(context, sections);
                        return sections;
                    }
                } 
                catch (Exception e) {
                    e.printStackTrace();
                } 
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } 
        catch (Exception e) {
            // Failures of execute() or reading the body, such as a timeout, land here and fall
            // through to the toast below.
            e.printStackTrace();            
        } 
        finally {
            if(is != null){
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        
        // Every failure path ends here, so context must be an MFActivity at this point. The toast
        // wording depends on whether a cache exists, but null is returned either way.
        MFActivity mfActivity = (MFActivity) context;
        ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
        if (userPrefs.isCacheAvilable())
        	mfActivity.showToastOnUiThread("Error fetching data from server. Loading app with cached data...");
        else
        	mfActivity.showToastOnUiThread("Error fetching data from server. Please try again later...");
        
        return null;
    }
    
    /**
     * Fetches urlString without credentials and returns the parsed message, or null if the fetch
     * or parse failed.
     */
    public static String getNotification(Context context, String urlString) {  	
        BufferedInputStream is = null;
        String message = null;
        try {
            is = getInputStreamFromURL(urlString);
            if(is != null){
                JsonParser parser = new JsonParser(context);
                message = parser.parseNotification(is);
            }
        }
        catch(Exception e){
        	e.printStackTrace();
        } 
        finally {
            if(is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }           
        } 
        return message;
    }
     
    /**
     * Reads the contents of a single section.
     */
    public static Vector<ContentItem> getSectionContents(Context context, SectionHandler.NewsSection section, boolean abandonThreshold) {   
        // Uses the non-gallery path, so a JSON fallback requests category/<id> rather than
        // category?parent_id=<id>.
        return getContents(context, section, false);
    }
    
    /**
     * Reads the contents of a gallery subcategory.
     */
    public static Vector<ContentItem> getGalleryContents(Context context, long parentId, long subcategory) {   
        Vector<ContentItem> contents = null;
        // Only mSectionId is given a value; with isGallery true, the JSON fallback asks for
        // category?parent_id=<subcategory>.
        SectionHandler.NewsSection galleryCat = new SectionHandler.NewsSection();
        galleryCat.mSectionId = (int)subcategory;

        contents = getContents(context, galleryCat, true);

        return contents;
    }
    
    /**
     * Returns the icon path of the first item that has one. The result is "" if no item has an
     * icon, and null when offline or on any exception, which includes the case where neither feed
     * produced contents.
     */
    public static String getSectionImage(Context context, SectionHandler.NewsSection section, boolean isGallery) {

        String imgeUrl = "";
        if (NetworkHelper.isNetworkConnected(context, true) == false) {
            return null;
        }
        Vector<ContentItem> contents = null;
        try {
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
            boolean inappXML = appPrefs.useInAppParsing();
            // XML is used when the section has a URL and either in-app parsing is on or the id is
            // -99, and always for id -98. For -99 the search term is appended, so an mUrl ending
            // in "q=" plus term "storm" becomes "...q=storm".
            if ((section.mUrl != null && (inappXML || section.mSectionId == -99)) ||
                    section.mSectionId == -98) {
                try {
                    String url = section.mUrl;
                    if (section.mSectionId == -99)
                        url += section.mSearchTerm;
                    Utils.log(url);
                    BufferedInputStream is = getInputStreamFromURL(url);

                    if(is != null){
                        // XmlParserHomePage here, where getContents uses XmlParser.
                        contents = new XmlParserHomePage().parseContent(is, section);
                    }

                } catch (Exception e) {
                    e.printStackTrace();		
                }
            }
            
            // JSON is tried only when XML gave nothing and the id is neither -99 nor -98; those
            // two are served by their URL feed alone.
            if (contents == null &&
                    section.mSectionId != -99 &&
                    section.mSectionId != -98) {

                String url = null;
                if(isGallery){
                    url = context.getString(R.string.baseUrl) + "category?parent_id=" + section.mSectionId +
                            "&" + getAnalyticsData(context);
                } else {
                    url = context.getString(R.string.baseUrl) + "category/" + section.mSectionId +
                            "?" + getAnalyticsData(context);
                }
                Utils.log("Json fallback: " + url);

                try {
                    String accessUsername = "USERNAME";
                    String accesspassword = "PASSWORD";

                    // The JSON request sends Basic credentials; parseContent's third argument is
                    // true here and false in getContents.
                    BufferedInputStream is = getInputStreamFromURL(url, accessUsername, accesspassword);
                    JsonParser parser = new JsonParser(context);
                    contents = parser.parseContent(is, isGallery,true);
                } catch (Exception e) {
                    e.printStackTrace();	
                }
            }

            // Items are checked in feed order and the first non-empty icon path is returned at
            // once.
            for(int i=0; i<contents.size(); i++) {
                if(!TextUtils.isEmpty(contents.get(i).getIconPath())) {
                    imgeUrl=contents.get(i).getIconPath();
                    return imgeUrl;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return imgeUrl;
    }
    
    /**
     * Fetches a section's items, returns mini copies at once, and stores the full items on a
     * background thread. Null means offline or an unexpected exception; an empty vector means
     * nothing was fetched, and then the database is left untouched.
     */
    private static Vector<ContentItem> getContents(final Context context, final SectionHandler.NewsSection section, final boolean isGallery) {
        if (NetworkHelper.isNetworkConnected(context, true) == false) {
            return null;
        }
        Vector<ContentItem> contents = null;

        try {
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
            boolean inappXML = appPrefs.useInAppParsing(); 
            // Same source choice as getSectionImage: XML when configured or for ids -99 and -98,
            // the JSON API otherwise.
            if ((section.mUrl != null && (inappXML || section.mSectionId == -99)) ||
                    section.mSectionId == -98) {
                try {
                    String urlString = section.mUrl;
                    if (section.mSectionId == -99)
                        urlString += section.mSearchTerm;
                    Utils.log(urlString);
                    BufferedInputStream is = getInputStreamFromURL(urlString);

                    if(is != null){
                        contents = new XmlParser().parseContent(is, section);
                    }

                } catch (Exception e) {
                    e.printStackTrace();		
                }
            }
            
            if (contents == null &&
                    section.mSectionId != -99 &&
                    section.mSectionId != -98) {

                String url = null;
                // Gallery id 12 gives baseUrl +
                // "category?parent_id=12&device=android&version=..."; section id 12 gives baseUrl
                // + "category/12?device=android&version=...". getAnalyticsData has no leading
                // separator, so each URL adds its own.
                if(isGallery){
                    url = context.getString(R.string.baseUrl) + "category?parent_id=" + section.mSectionId +
                            "&" + getAnalyticsData(context);
                } else {
                    url = context.getString(R.string.baseUrl) + "category/" + section.mSectionId +
                            "?" + getAnalyticsData(context);
                }
                Utils.log("Json fallback: " + url);

                try {
                    String accessUsername = "USERNAME";
                    String accesspassword = "PASSWORD";

                    // A null stream from a failed fetch goes to the parser as is; an exception
                    // leaves contents null and the method returns an empty vector.
                    BufferedInputStream is = getInputStreamFromURL(url, accessUsername, accesspassword);
                    JsonParser parser = new JsonParser(context);
                    contents = parser.parseContent(is, isGallery,false);
                } catch (Exception e) {
                    e.printStackTrace();	
                }
            }

            Vector<ContentItem> pageContents = new Vector<ContentItem>(0);
            if(contents != null && contents.size() > 0){            	
                for(int i=0, size=contents.size(); i<size; i++) {

                    // Items from the -99 and -98 feeds are stamped with that id before copying, so
                    // both the returned copies and the saved rows carry it.
                    if(section.mSectionId == -99) 
                        contents.get(i).setSectionId(-99L);
                    else
                    if(section.mSectionId == -98)
                        contents.get(i).setSectionId(-98L);

                    // Callers get only the mini copies; the full items are reachable only by the
                    // database thread.
                    ContentItem contentItem = ContentItem.createMiniCopy(contents.get(i));
                    pageContents.add(contentItem);

                }

                final Vector<ContentItem> tempContents = contents;
                // Runs after the method has returned, so a caller reading the database at once may
                // still see old rows. Old content is deleted before saving, and lastUpdated is set
                // only when the save succeeds, so a failed save leaves the section empty with its
                // old timestamp.
                final Thread th = new Thread("Database.saveContent()") {
                    public void run() {
                        if(isGallery) {
                            ContentTable table = new ContentTable();
                            table.deleteGalleryContent(section.mSectionId);
                        } else {
                            ContentTable table = new ContentTable();
                            table.deleteSectionContent(section.mSectionId);
                        }

                        boolean saveSuccess = Database.saveContent(tempContents);
                        if (saveSuccess) {
                            long lastUpdated = new Date().getTime();
                            SectionTable sectionTable = new SectionTable();
                            sectionTable.setLastUpdated(section.mSectionId, lastUpdated);
                        }
                    }
                };
                th.start();
            }
            return pageContents;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Fetches section.mUrl as XML without the in-app parsing check, saves all parsed items on the
     * calling thread and returns the first one, or null if offline, empty or failed.
     */
    public static ContentItem section(Context context, SectionHandler.NewsSection section) {
        if (!NetworkHelper.isNetworkConnected(context, true)) {
            return null;
        }
        try {
            Vector<ContentItem> contentList = null;
            Utils.log(section.mUrl);
            BufferedInputStream is = getInputStreamFromURL(section.mUrl);
            if (is != null) {
                XmlParser parser = new XmlParser();
                contentList = parser.parseContent(is, section);
            }
            if (contentList != null && contentList.size() > 0){ 
                ContentItem contentItem = contentList.get(0);

                ContentTable table = new ContentTable();
                // Only the stored row matching the first item's asset and section id is deleted
                // before the whole list is saved.
                table.delete(contentItem.getAssetId(), contentItem.getSectionID());
                Database.saveContent(contentList);
                return contentItem;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a ContentItem from the first item element of the configured live video feed, or
     * returns null when there is no item or anything fails.
     */
    public static ContentItem getLiveTVFeed(Context context) {
        try {
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
            String liveVideoUrl = appPrefs.getLiveVideoUrl();
            BufferedInputStream inputStream = getInputStreamFromURL(liveVideoUrl);           
            XmlDOMParser parser = new XmlDOMParser();
            Document xmlDoc = parser.getDocument(inputStream);

            NodeList items = xmlDoc.getElementsByTagName("item");
            if(items != null && items.getLength() > 0){
                Utils.log("live tv feed NOT empty");
                ContentItem contentItem = new ContentItem();
                Element item = (Element)items.item(0);
                // The playable URL comes from the description element; link becomes the share URL.
                String url = parser.getValue(item, "description");
                contentItem.setUrl(url);
                String title = parser.getValue(item, "title");
                contentItem.setTitle(title);
                String shareUrl = parser.getValue(item, "link");
                contentItem.setShareUrl(shareUrl);
                String paidTv = parser.getValue(item, "paid");
                // Any non-empty paid value other than "0" marks the item paid, for example "1";
                // "0", an empty value or a missing element leaves the flag unset.
                if(!StringUtils.isEmpty(paidTv)){
                    if(!paidTv.equals("0")) {
                        contentItem.setIsPaid(true);
                    }
                }
                return contentItem;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * On a non-empty body the parser's list is returned directly; otherwise the empty list created
     * above.
     */
    public static ArrayList<AlertTableItem> getAlertsTableFeed(Context context) {
        ArrayList<AlertTableItem> alertTableItemList = new ArrayList<>();
        try {
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
            String alertTableUrl = appPrefs.getAlertTableUrl();
            BufferedInputStream inputStream = getInputStreamFromURL(alertTableUrl);
            // Size 0 starts with a 64 KB buffer. A failed fetch passes a null stream,
            // readInputStream returns null, and the caller gets an empty list rather than null.
            String response = readInputStream(inputStream, 0);
            if (!TextUtils.isEmpty(response)) {
                return JsonParserAlertTable.parseAlertTableData(response);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return alertTableItemList;
    }
    
    /**
     * Fetches weather for the saved zip code and fills a WeatherInfo, picking the large or small
     * condition icon by largIcon; null when the URL or zip code is unset or on any fetch or JSON
     * failure.
     */
    public static Weather.WeatherInfo getWeather(Context context, boolean largIcon) {
        Weather.WeatherInfo weatherInfo = null;        
        try {
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
            String weatherUrl = appPrefs.getWeatherUrl();
            String zipCode = appPrefs.getZipCode();
            String formatJson = "";

            // A stored literal "null", in any case, counts as unset, like null or empty.
            if(weatherUrl == null || weatherUrl.length() == 0 || weatherUrl.equalsIgnoreCase("null") ||
                    zipCode == null || zipCode.length() == 0 || zipCode.equalsIgnoreCase("null")){
                return null;
            }

            formatJson = "?zip_code="+zipCode;
            weatherUrl = weatherUrl+formatJson;
            String jsonFile ="";
            BufferedInputStream is = getInputStreamFromURL(weatherUrl);
            long size = 0;

		    jsonFile = readInputStream(is, size);
            // The expected shape is rss.channel.item. A missing rss or channel throws here; a
            // missing item gives null, so the first getString on it throws; both end in the null
            // return.
            JSONObject jo = new JSONObject(jsonFile);     
            JSONObject jsonResult = jo.getJSONObject("rss").getJSONObject("channel");
            JSONObject jsonObject = jsonResult.optJSONObject("item");
            weatherInfo = new Weather.WeatherInfo();

            if (largIcon) {
            	weatherInfo.mWeatherImage  = jsonObject.getString("conditioniconlarge");
        	} else {
        		weatherInfo.mWeatherImage  = jsonObject.getString("conditioniconsmall");
        	}
            weatherInfo.mConditionText  = jsonObject.getString("conditiontext");
            weatherInfo.mLocation  = jsonObject.getString("location");
            weatherInfo.mTemperature  = jsonObject.getString("temperature");
            // The details URL prefers channel.scheme_url and falls back to channel.link when
            // scheme_url is absent or empty.
            String weatherDetailsUrl = jsonResult.optString("scheme_url");
            if(TextUtils.isEmpty(weatherDetailsUrl)) {
                weatherDetailsUrl = jsonResult.getString("link");
                weatherInfo.mWeatherDetailsUrl = weatherDetailsUrl;
            }
            else {
                weatherInfo.mWeatherDetailsUrl = weatherDetailsUrl;
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return weatherInfo;
    }
    
    /**
     * Asks a URL-shortening service for a short link and returns the response body as is, or null
     * on failure. The whole original URL is percent-encoded as UTF-8 so its own ? and & stay
     * inside the url parameter.
     */
    public static String createShortUrl(String originalUrl) {
        String shortUrl = null;
        try {
            originalUrl = URLEncoder.encode(originalUrl, "UTF-8");
            String url = "https://tinyurl.com/api-create.php?url=" + originalUrl;
            BufferedInputStream inputStream = getInputStreamFromURL(url);
            String response = readInputStream(inputStream, 0);
            shortUrl = response;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return shortUrl;
    }

    /**
     * True if the active network, or failing that any known network, reports connected; an
     * exception counts as not connected. On false, a toast appears only when showToast is set and
     * context is an MFActivity or MFFragmentActivity.
     */
    public static boolean isNetworkConnected(Context context, boolean showToast) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
            // Fall back to checking every known network
            NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.isConnected()) {
                    return true;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        if (showToast) {
        	if (context instanceof MFActivity) {
        		((MFActivity)context).showToastOnUiThread("Cannot connect to internet. Please try again later...");
        	} else if (context instanceof MFFragmentActivity) {
        		((MFFragmentActivity)context).showToastOnUiThread("Cannot connect to internet. Please try again later...");
        	}
        }
        return false;
    }
    
    //used to check whether network connection is through WiFi
    public static boolean isOnWiFi() {
        // Uses the application context, so no caller context is needed. A Wi-Fi network that is
        // still connecting counts as on Wi-Fi, and any error gives false.
        boolean isOnWifi = false;
        try {
            Context context = MFApp.getMFAppContext();
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            isOnWifi = networkInfo != null && networkInfo.isConnectedOrConnecting()
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isOnWifi;
    }
    
    /**
     * Has no leading ? or &, so each URL that uses it adds its own separator.
     */
    private static String getAnalyticsData(Context context) {
        String analytics = "device=android&version=" + context.getString(R.string.appVersionString);
        return analytics;
    }
    
    
}
