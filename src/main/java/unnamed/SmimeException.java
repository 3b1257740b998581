/*
 * A checked S/MIME error that keeps an optional wrapped Exception in its own field, not in the
 * standard cause.
 */
package unnamed;

public class SmimeException extends Exception
{
    Exception cause;

    public Exception getUnderlyingException()
    {
        return cause;
    }

    public SmimeException(String name)
    {
        super(name);
    }

    public SmimeException(
        String      name,
        Exception   e)
    {
        super(name);

        cause = e;
    }
}
