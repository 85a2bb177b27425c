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
    /** As an internal-ADB failure report (NetworkTask 7; J10, issue 8): the activity. */
    public Object activity;

    public ActivityHolder(String first, Object second, Object third, Object fourth, Object fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }
}
