/*
 * An entry whose equality and hash code depend only on id, so entries with the same id match as
 * one key whatever their values or flags.
 */
package unnamed;

/**
 * Represent a simple entry linked on a hash table.
 */
public final class KeyedItem {
	public Object[] values;
	public int id;
	public boolean toggleable;
	public boolean active;
	
	public KeyedItem(int id, boolean toggleable, boolean active, Object[] values) {
		this.id = id;
		this.toggleable = toggleable;
		this.active = active;
		this.values = values;
	}
	
	public final int hashCode() {
		return id;
	}
	
	public final boolean equals(Object anotherObject) {
		if (anotherObject instanceof KeyedItem) {
			return (((KeyedItem)anotherObject).id == id);
		} 
		return false;
	}
}
