/*
 * Sends an HTTP POST for one spot's weather to a server URL taken from app resources, adding the
 * spot id and current language, and keeps the reply body in a public field, or null on failure or
 * a non-200 status.
 */
package nl.peldarel.guido.weather;

import android.content.Context;
import android.util.Log;

import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WeatherParser {

	public String json;

	/**
	 * The constructor makes the blocking request itself, so json is already set when construction
	 * returns.
	 */
	public WeatherParser(int SpotID, Context ctx) {
		String dotnetServer = ctx.getString(R.string.dotnetserver);
		getJSONFromUrl(dotnetServer + "/spot/weather/" + SpotID + "?lang="
				+ Language.getCurrentLanguage());
	}

	public void getJSONFromUrl(String url) {
		// Clearing json first means any caught exception leaves it null instead of an earlier
		// reply.
		json = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			json = EntityUtils.toString(httpEntity);
			Log.d("pnq",json);
			// A reply that is not 200 discards the body already read, so a 404 error page gives
			// null.
			if (httpResponse.getStatusLine().getStatusCode() != 200)
				json = null;
			httpClient.getConnectionManager().shutdown();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.d("pnq","" + e.getMessage());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d("pnq","" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("pnq","" + e.getMessage());
		}
	}
}
