package ua.quamedex.app.search2;

/** A place for the weather (WeatherService): detected is true when it came from the device or its IP. */
public final class Place {
    public final String city;
    public final String country;
    public final double latitude;
    public final double longitude;
    public final boolean detected;

    public Place(String city, String country, double latitude, double longitude, boolean detected) {
        this.city = city;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.detected = detected;
    }
}
