/*
 * Sends the device's push token to the app server together with a profile of the install.
 * sendRegistration starts a RegisterTask. Its doInBackground builds the endpoint URL and a JSON
 * body from preferences and AppUtils, posts them, and returns the response text. onPostExecute
 * then hands that text, or null after any error, to the caller's callback on the main thread.
 */
package study.bible.with.reference.and.commentary.barnabasendure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import study.bible.with.reference.and.commentary.AppUtils;
import study.bible.with.reference.and.commentary.CitiesOffering;
import study.bible.with.reference.and.commentary.R;

public enum PushRegistrar {

    INSTANCE;

    void sendRegistration(String registrationId, RegisterCallback callback) {
        // Each call creates a new task because an AsyncTask can execute only once; no parameters
        // are passed, since the token is held in a field.
        new RegisterTask(registrationId, callback).execute();
    }

    static class RegisterTask extends AsyncTask<String, Void, String> {
        private final String registrationId;
        private final RegisterCallback callback;

        RegisterTask(String registrationId, RegisterCallback callback) {
            this.registrationId = registrationId;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            AppUtils appInfo = AppUtils.INSTANCE;
            // Uses the application context from CitiesOffering, since no context is passed in.
            Context context = CitiesOffering.getAppContext();
            SharedPreferences preferences = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
            String billingData = preferences.getString("purchaseInfo", "");
            int adsd = preferences.getInt("removeAds", 0);
            String url = context.getResources().getString(R.string.server_url) + "push";
            if (!url.endsWith("\\") && !url.endsWith("/")) url += "/";
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
            HttpResponse response;
            JSONObject json = new JSONObject();
            // Any exception in this block, from building the JSON to the network call, is printed
            // and leads to a null result; an HTTP error status is not treated as a failure, and
            // its body is returned like any other.
            try {
                json.put("gcm_regid", registrationId);
                json.put("name", appInfo.getAppName());
                json.put("package", context.getPackageName());
                json.put("version", appInfo.getVersion());
                json.put("language", Locale.getDefault().toString());
                json.put("country", appInfo.getCountry(context));
                json.put("ver_code", appInfo.getVersionCode(context));
                json.put("ver_name", appInfo.getVersionName(context));
                json.put("source", appInfo.getInstallSource(context));
                json.put("billing", billingData);
                // Social flags are requested by indexes 1 to 5 and sent under fb, tw, ig, wa and
                // ch in that order.
                json.put("fb", appInfo.getSocialFlag(1, context));
                json.put("tw", appInfo.getSocialFlag(2, context));
                json.put("ig", appInfo.getSocialFlag(3, context));
                json.put("wa", appInfo.getSocialFlag(4, context));
                json.put("ch", appInfo.getSocialFlag(5, context));
                json.put("ads", adsd);
                json.put("uid", appInfo.getUserId(context));
                json.put("ref", preferences.getString("installRef", "0"));
                // Booleans are sent as 1 or 0 rather than JSON true or false.
                json.put("debug", appInfo.isDebuggable(context) ? 1 : 0);
                json.put("emulator", appInfo.isEmulator(context) ? 1 : 0);
                HttpParams httpParams = new BasicHttpParams();
                // Connect and socket-read timeouts are both 10,000 ms, so a stalled server ends
                // the attempt with an IOException caught below.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
                HttpClient client = new DefaultHttpClient(httpParams);
                StringEntity entity = new StringEntity(json.toString());
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                String _url = url + "api-user/";
                HttpPost post = new HttpPost(_url);
                post.setEntity(entity);
                response = client.execute(post);
                try {
                    // The finally block shuts down the connection manager after the body is read,
                    // whether or not reading succeeded.
                    return EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }

            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread after doInBackground; s is null when the request failed.
            callback.onSuccess(s);
        }
    }
}
