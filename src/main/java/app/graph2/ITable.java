/*
 * Combines Reader and EntryStore into one type without adding members.
 */
package app.graph2;

public interface ITable extends Reader, EntryStore {

}
