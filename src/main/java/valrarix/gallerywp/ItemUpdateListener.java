/*
 * Receives an item's bucket index, its position within that bucket and its global index.
 */
package valrarix.gallerywp;

public interface ItemUpdateListener {

	void onItemUpdated(int bucketIndex, int bucketItem, int globalItem);
	
}
