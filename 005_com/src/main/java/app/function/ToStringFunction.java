package app.function;

/**
 * Converter which uses an object's toString method.
 *
 */
final class ToStringFunction
    implements Converter
{

    /**
     * Converts an object to a string using its toString method
     *
     * @param o The object to convert to a string.
     * @return The object's toString value.
     */
    public final String convert(
        Object o)
    {
        // A null object throws NullPointerException, as no check is made.
        return o.toString();
    }
}
