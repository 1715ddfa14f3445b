/**
 * Told when a Menu's item is chosen: event is the key that chose it, index the item.
 */
public interface Callback
{

    void onMenuEvent(Object menu, int event, int index);
}
