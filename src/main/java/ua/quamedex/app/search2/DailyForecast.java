package ua.quamedex.app.search2;

/** One day of a forecast (WeatherService.fetchForecast): -1 or NaN where the service gave nothing. */
public final class DailyForecast {
    public final String date;
    public final int weatherCode;
    public final double minTemperature;
    public final double maxTemperature;
    public final int precipitationChance;

    public DailyForecast(String date, int weatherCode, double minTemperature, double maxTemperature, int precipitationChance) {
        this.date = date;
        this.weatherCode = weatherCode;
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
        this.precipitationChance = precipitationChance;
    }
}
