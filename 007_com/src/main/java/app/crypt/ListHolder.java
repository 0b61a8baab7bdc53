/*
 * Declares a generic final holder class with only a no-argument constructor.
 */
package app.crypt;

import java.util.LinkedList;

public final class ListHolder<E> {

    public ListHolder() {
        new LinkedList<E>();
    }

}
