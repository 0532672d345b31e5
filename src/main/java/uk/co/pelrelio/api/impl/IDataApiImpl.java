/*
 * Builds an RxJava stream of two loads that run in order on the io scheduler. The first emits the
 * rates held by DataRepository, marked isCached true. The second downloads from the URL in the
 * rates_url string resource, parses the reply into a RatesResponse, saves it over the stored rows
 * and emits it with isCached false. Both loads are deferred with fromCallable, so nothing touches
 * the database or the network until subscription, and concat starts the download only after the
 * stored rates have been emitted. Subscribers therefore see the stored rates even when the
 * download fails.
 */
package uk.co.pelrelio.api.impl;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

import uk.co.pelrelio.R;
import uk.co.pelrelio.database.repository.DataRepository;
import uk.co.pelrelio.models.Data;
import uk.co.pelrelio.models.response.RatesResponse;

/**
 * Loads the rates: first the stored ones (data null when none are stored), then the server's,
 * which are stored in turn. A failed request ends the stream with an error.
 */
public class IDataApiImpl {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout, so each stage can wait
     * about ten seconds before failing.
     */
    private static final int TIMEOUT = 10000;

    public Observable<Data<RatesResponse>> getRates(Context context) {
        final DataRepository repository = new DataRepository(context);
        final String url = context.getString(R.string.rates_url);

        Observable<Data<RatesResponse>> cached = Observable.fromCallable(new Callable<Data<RatesResponse>>() {
            @Override
            public Data<RatesResponse> call() {
                return new Data<>(repository.get(), true);
            }
        });
        Observable<Data<RatesResponse>> fresh = Observable.fromCallable(new Callable<Data<RatesResponse>>() {
            @Override
            public Data<RatesResponse> call() throws Exception {
                // The save runs only after a full, successful parse, so a malformed reply leaves
                // the stored rates as they were.
                RatesResponse rates = parse(download(url));
                repository.save(rates);
                return new Data<>(rates, false);
            }
        });
        return Observable.concat(cached, fresh).subscribeOn(Schedulers.io());
    }

    private static String download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // Any status other than 200 fails the load instead of parsing the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Rates server answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the body in 8 KB chunks until read returns -1 at end of stream, so the whole
            // body is held in memory before it is decoded.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs on every exit, including the exception thrown for a non-200 status.
            connection.disconnect();
        }
    }

    /**
     * Reads {"feedDate": "yyyy-MM-dd", "currencyData": {"USD": ["US Dollar", rateFromEur,
     * rateToEur], ...}}, keeping the server's order.
     */
    private static RatesResponse parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONObject rates = root.getJSONObject("currencyData");
        LinkedHashMap<String, List<String>> currencyData = new LinkedHashMap<>();
        // Each value must be an array with at least three entries, the name and then the two
        // rates. Otherwise getJSONArray or getString throws and the whole load fails.
        for (Iterator<String> keys = rates.keys(); keys.hasNext(); ) {
            String shortcut = keys.next();
            JSONArray values = rates.getJSONArray(shortcut);
            currencyData.put(shortcut, Arrays.asList(values.getString(0), values.getString(1), values.getString(2)));
        }
        // Locale.US fixes how the date digits are read, whatever the device locale. The date is
        // taken as midnight in the default time zone, and a malformed date throws ParseException.
        return new RatesResponse(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(root.getString("feedDate")),
                currencyData);
    }
}
