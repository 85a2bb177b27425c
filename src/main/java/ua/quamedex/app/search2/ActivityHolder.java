package ua.quamedex.app.search2;

/**
 * A parsed media name (TzDiagnosticsUtil.parseMediaName): first is the title, second the file
 * title, third the year, fourth the season, fifth the candidate titles.
 */
public final class ActivityHolder {
    public final String first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public ActivityHolder(String first, Object second, Object third, Object fourth, Object fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }
}
