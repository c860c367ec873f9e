// Stand-in of the Kingdee Cosmic platform: hears the selection events of a mobile list.
package kd.bos.list.events;

public interface ListSelectedListener {

    default void itemSelect(ItemSelectEvent evt) {
    }

    default void select(SelectEvent evt) {
    }

    default void endSelect(EndSelectEvent evt) {
    }

    default void query(QueryListEvent evt) {
    }

    default void backPressed(BackPressedEvent evt) {
    }
}
