package core;

/**
 * Marks a class whose messages go to the client's log under its own name.
 */
public interface LogSource {
}
