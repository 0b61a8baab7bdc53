package app.function;

/**
 * Converts an object to a string.
 *
 */
public interface Converter
{

    /**
     * Method that converts an object to a string.
     *
     * @param o The object to convert to a string.
     * @return A converted string.
     */
    String convert(
        Object o);
}
