/*
 * A distance value in "km" or "m" that converts between the two units, picks a readable unit when
 * printed, and compares with another distance after bringing it to its own unit. Printing changes
 * the object in place, so a Distance may report a different unit and value after toString().
 */
package de.ralmevia.bluespot.wifi.spots;

import java.text.DecimalFormat;

public class Distance implements Comparable<Distance> {
    private String unit = "km";
    private float value;

    public Distance() {};

    public Distance(float distanceTo, String unit) {
        value = distanceTo;
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public float getValue() {
        return value;
    }

    /**
     * Converts only between "km" and "m". Any other pair, or the same unit, returns the value
     * unchanged. For example, 0.4 km becomes 400 m.
     */
    public float setUnitAndGetValue(String unit) {
        if (!unit.equals(this.unit)) {
            if (this.unit.equals("km") && unit.equals("m")) {
                value *= 1000;
                this.unit = unit;
            }
            if (this.unit.equals("m") && unit.equals("km")) {
                value /= 1000;
                this.unit = unit;
            }
        }
        return value;
    }

    /**
     * Switches to metres below 1 km and to kilometres from 999.5 m upward, so 1500 m becomes 1.5
     * km and 0.25 km becomes 250 m.
     */
    void changeUnitIfNecessary() {
        if (unit.equals("km") && value < 1) {
            setUnitAndGetValue("m");
        } else if (unit.equals("m") && value >= 999.5f) {
            setUnitAndGetValue("km");
        }
    }

    public String toString() {
        changeUnitIfNecessary();
        // DecimalFormat uses the default locale, so the decimal separator follows the device
        // settings.
        DecimalFormat dec = new DecimalFormat();
        if (unit.equals("m")) {
            dec.setMaximumFractionDigits(0);
            // At most three integer digits are shown in metres; the unit switch above keeps metre
            // values below 999.5, which round to at most 999.
            dec.setMaximumIntegerDigits(3);
        } else if (unit.equals("km")) {
            dec.setMaximumFractionDigits(1);
            dec.setMinimumFractionDigits(1);
        }
        return dec.format(value);
    }

    @Override
    public int compareTo(Distance anotherDistance) {
        Distance compareDistance = anotherDistance;

        // remove different units of values
        if(!anotherDistance.getUnit().equals(this.getUnit())){
            // The other distance is copied before conversion so that it keeps its own unit. For
            // 0.5 km against 400 m, the copy becomes 0.4 km and the result is 1.
            compareDistance = new Distance(anotherDistance.getValue(), anotherDistance.getUnit());
            compareDistance.setUnitAndGetValue(this.getUnit());
        }
        return this.getValue() < compareDistance.getValue() ? -1
                : this.getValue() > compareDistance.getValue() ? 1 : 0;
    }
}
