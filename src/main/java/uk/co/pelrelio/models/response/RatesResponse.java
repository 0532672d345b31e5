/*
 * Carries a feed date together with string keys mapped to lists of strings. The LinkedHashMap
 * keeps keys in the order they were inserted, and both fields are set through the constructor or
 * the setters.
 */
package uk.co.pelrelio.models.response;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class RatesResponse{

    private Date feedDate;

    private LinkedHashMap<String, List<String>> currencyData;

    public RatesResponse() {
    }

    public RatesResponse(Date feedDate, LinkedHashMap<String, List<String>> currencyData) {
        this.feedDate = feedDate;
        this.currencyData = currencyData;
    }

    public Date getFeedDate() {
        return feedDate;
    }

    public void setFeedDate(Date feedDate) {
        this.feedDate = feedDate;
    }

    public LinkedHashMap<String, List<String>> getCurrencyData() {
        return currencyData;
    }

    public void setCurrencyData(LinkedHashMap<String, List<String>> currencyData) {
        this.currencyData = currencyData;
    }
}
