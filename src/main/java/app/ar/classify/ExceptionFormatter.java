package app.ar.classify;

/**
 * Formats a throwable for one-line, comma-separated records.
 */
public final class ExceptionFormatter {
    /**
     * The class's simple name and the message, with commas and line breaks taken out.
     */
    public static String format(Throwable e) {
        if (e == null) {
            return "";
        }
        String text = e.getClass().getSimpleName() + ":" + e.getMessage();
        return text.replace(',', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
