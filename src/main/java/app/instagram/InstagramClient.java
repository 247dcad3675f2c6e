/*
 * Wraps one shared AsyncHttpClient that calls the service's web API with the session saved at
 * sign-in. Each public call builds a path under baseUrl and goes through get or post. Those attach
 * headers read from preferences at the moment the request is made, and hand the reply to a
 * handler. The handler passes a JSON object reply to onResponse and turns any other reply or
 * failure into onError. clearSession empties the stored values that sessionHeaders reads, so
 * requests made after it carry an empty session.
 */
package app.instagram;

import android.content.Context;
import android.net.Uri;

import com.evbevo.reportforplus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The social network's web API, with the session that the sign-in stored. Answers reach the
 * listener on the main looper.
 */
public class InstagramClient {

    /**
     * Created lazily by getInstance and kept for the life of the process. It holds the application
     * context rather than the caller's, so an activity passed in is not retained.
     */
    private static InstagramClient instance;
    private final Context context;
    private final AsyncHttpClient client = new AsyncHttpClient();

    private InstagramClient(Context context) {
        this.context = context.getApplicationContext();
        // No retries, and a 15000 ms timeout for each request.
        client.setMaxRetriesAndTimeout(0, 15000);
    }

    public static synchronized InstagramClient getInstance(Context context) {
        if (instance == null) {
            instance = new InstagramClient(context);
        }
        return instance;
    }

    /**
     * The service's address: the system property instagram.base_url, else the string setting.
     */
    public static String baseUrl(Context context) {
        // Setting the property moves every request and also the sign-in page, since
        // WebViewActivity builds its login address from this value.
        return System.getProperty("instagram.base_url", context.getString(R.string.instagram_base_url));
    }

    public interface ResponseListener {
        void onResponse(JSONObject response);

        void onError(int statusCode, Throwable error, JSONObject errorResponse);
    }

    public void getUserInfo(String userId, ResponseListener listener) {
        get("/api/v1/users/" + Uri.encode(userId) + "/info/", null, listener);
    }

    public void getStoryTray(ResponseListener listener) {
        get("/api/v1/feed/reels_tray/", null, listener);
    }

    /**
     * The cursor is sent as the after parameter and the user id as id, so repeated calls page
     * through the list. The cursor is passed exactly as given.
     */
    public void getFollowers(String endCursor, String userId, ResponseListener listener) {
        get("/graphql/followers/", page(endCursor, userId), listener);
    }

    public void getFollowings(String endCursor, String userId, ResponseListener listener) {
        get("/graphql/followings/", page(endCursor, userId), listener);
    }

    public void fetchReelViewers(String userId, ResponseListener listener) {
        RequestParams params = new RequestParams();
        params.put("reel_ids", userId);
        get("/graphql/reels/", params, listener);
    }

    public void fetchProfile(String username, ResponseListener listener) {
        get("/api/v1/friendships/show/" + Uri.encode(username) + "/", null, listener);
    }

    /**
     * The action goes into the path without encoding, unlike the user id, so it must be a single
     * path segment.
     */
    public void setFriendship(String action, String userId, ResponseListener listener) {
        post("/api/v1/friendships/" + action + "/" + Uri.encode(userId) + "/", listener);
    }

    public void analyze(ResponseListener listener) {
        get("/api/v1/accounts/current_user/", null, listener);
    }

    public void logout(ResponseListener listener) {
        post("/accounts/logout/", listener);
    }

    /**
     * Forgets the stored session, so the next start asks to sign in.
     */
    public void clearSession() {
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        // The keys are set to empty strings rather than removed. GirisActivity tests sessionId
        // with isEmpty, so an empty value counts as signed out.
        prefs.putString(PrefKeys.csrToken, "");
        prefs.putString(PrefKeys.sessionId, "");
        prefs.putString(PrefKeys.allToken, "");
        prefs.putString(PrefKeys.userId, "");
    }

    private static RequestParams page(String endCursor, String userId) {
        RequestParams params = new RequestParams();
        params.put("id", userId);
        params.put("after", endCursor);
        return params;
    }

    private void get(String path, RequestParams params, ResponseListener listener) {
        client.get(null, baseUrl(context) + path, sessionHeaders(), params, handler(listener));
    }

    private void post(String path, ResponseListener listener) {
        // Sends an empty form body, so every argument travels in the path.
        client.post(null, baseUrl(context) + path, sessionHeaders(), new RequestParams(), null, handler(listener));
    }

    /** The stored session, fixed on each request as it is made. */
    private Header[] sessionHeaders() {
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        String cookie = prefs.getString(PrefKeys.allToken);
        // allToken holds the whole cookie string the web view had at sign-in. A header is built
        // from the three saved parts only when allToken is empty. Example: sessionId s1, csrToken
        // t1 and userId 42 give "sessionid=s1; csrftoken=t1; ds_user_id=42".
        if (cookie.isEmpty()) {
            cookie = "sessionid=" + prefs.getString(PrefKeys.sessionId) + "; csrftoken="
                    + prefs.getString(PrefKeys.csrToken) + "; ds_user_id=" + prefs.getString(PrefKeys.userId);
        }
        // The CSRF token is sent in its own header as well as inside the cookie.
        return new Header[]{new BasicHeader("Cookie", cookie), new BasicHeader("X-CSRFToken", prefs.getString(PrefKeys.csrToken))};
    }

    private static JsonHttpResponseHandler handler(ResponseListener listener) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                listener.onResponse(response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A JSON array or plain text where an object was expected counts as an error with
                // no error body, so onResponse only ever receives a JSONObject.
                listener.onError(statusCode, new IllegalStateException("unexpected answer"), null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                listener.onError(statusCode, new IllegalStateException("unexpected answer"), null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onError(statusCode, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Error bodies that are not a JSON object are dropped, so the listener receives
                // null.
                listener.onError(statusCode, throwable, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onError(statusCode, throwable, null);
            }
        };
    }
}
