/*
 * Callback that listeners register to hear when shared data changes.
 */
package valrarix.gallerywp;

public interface DataChangeListener
{
    public void onDataChanged();
}
