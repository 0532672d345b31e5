/*
 * Holds one currency's display data and rates, and can be passed between components as a Parcel.
 * writeToParcel and the Parcel constructor handle the seven fields in the same fixed order.
 * CREATOR is the entry point Android uses to rebuild instances and arrays of them. The no-argument
 * constructor leaves every field null, zero or false for the setters to fill.
 */
package uk.co.pelrelio.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One currency with its rates: rateFromEur is units per euro, rateToEur euros per unit, and
 * rateToBase units per unit of the base currency.
 */
public class Currency implements Parcelable {

    private String shortcut;
    private String name;
    /**
     * With the meanings above, a currency worth 2 per euro has rateFromEur 2 and rateToEur 0.5.
     */
    private double rateFromEur;
    private double rateToEur;
    private double rateToBase;
    private int flagResource;
    private boolean selected;

    public Currency() {
    }

    /**
     * Must read in exactly the order writeToParcel writes. A new field has to be added at the same
     * place in both methods.
     */
    protected Currency(Parcel in) {
        shortcut = in.readString();
        name = in.readString();
        rateFromEur = in.readDouble();
        rateToEur = in.readDouble();
        rateToBase = in.readDouble();
        flagResource = in.readInt();
        // The boolean travels as a byte: 1 for true, 0 for false.
        selected = in.readByte() != 0;
    }

    public static final Creator<Currency> CREATOR = new Creator<Currency>() {
        @Override
        public Currency createFromParcel(Parcel in) {
            return new Currency(in);
        }

        @Override
        public Currency[] newArray(int size) {
            return new Currency[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(shortcut);
        dest.writeString(name);
        dest.writeDouble(rateFromEur);
        dest.writeDouble(rateToEur);
        dest.writeDouble(rateToBase);
        dest.writeInt(flagResource);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getRateFromEur() {
        return rateFromEur;
    }

    public void setRateFromEur(double rateFromEur) {
        this.rateFromEur = rateFromEur;
    }

    public double getRateToEur() {
        return rateToEur;
    }

    public void setRateToEur(double rateToEur) {
        this.rateToEur = rateToEur;
    }

    public double getRateToBase() {
        return rateToBase;
    }

    public void setRateToBase(double rateToBase) {
        this.rateToBase = rateToBase;
    }

    public int getFlagResource() {
        return flagResource;
    }

    public void setFlagResource(int flagResource) {
        this.flagResource = flagResource;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
