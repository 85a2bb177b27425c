/*
 * Immutable value for one place's forecast: the constructor stores every argument unchanged and
 * does no checking or conversion. Only the days list is mutable, and it is kept by reference.
 */
package ua.quamedex.app.search2;

import java.util.ArrayList;

/** A forecast for one place (WeatherService.fetchForecast): the current values and the days ahead. */
public final class WeatherReport {
    public final String city;
    public final String country;
    public final boolean detected;
    public final boolean weekly;
    public final boolean tomorrow;
    public final double temperature;
    public final double apparentTemperature;
    public final int humidity;
    public final double windSpeed;
    public final int weatherCode;
    /**
     * The caller's list is stored, not copied; final fixes only the reference, so whoever still
     * holds that list and adds to it changes this report's days too.
     */
    public final ArrayList<DailyForecast> days;

    public WeatherReport(String city, String country, boolean detected, boolean weekly, boolean tomorrow, double temperature,
            double apparentTemperature, int humidity, double windSpeed, int weatherCode, ArrayList<DailyForecast> days) {
        this.city = city;
        this.country = country;
        this.detected = detected;
        this.weekly = weekly;
        this.tomorrow = tomorrow;
        this.temperature = temperature;
        this.apparentTemperature = apparentTemperature;
        this.humidity = humidity;
        this.windSpeed = windSpeed;
        this.weatherCode = weatherCode;
        this.days = days;
    }
}
