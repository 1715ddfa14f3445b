/**
 * A named value: a script variable.
 */
public final class GoodsEntry
{

    String name;
    int value;
}
