/*
 * Keeps two independent index sets for a JavaFX control: a single selected index, where each
 * select replaces the previous one, and a group-action set that can hold many indices and drives
 * operationMode. Adding to the group set switches the mode to GROUP_ACTION, and emptying it
 * switches the mode back to NORMAL. Only index-based calls change state; item-based selection,
 * navigation, clearAndSelect and selectAll do nothing, and getSelectedItems always returns an
 * empty list.
 */
package com.welvavex.unity.forms.utils

import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.MultipleSelectionModel

class DomainItemSelectionModel<T : Any> : MultipleSelectionModel<T>() {

    enum class Mode { NORMAL, GROUP_ACTION }

    var operationMode : Mode = Mode.NORMAL

    private val _groupActionIndices = mutableListOf<Int>()
    /**
     * Listeners see only changes made through this observable wrapper; editing _groupActionIndices
     * directly would not notify them.
     */
    val groupActionIndices = FXCollections.observableList(_groupActionIndices)

    /**
     * Duplicates are skipped, so calling this twice with 4 still leaves a single 4 in the set.
     */
    fun selectForGroupAction(index: Int) {
        if (!groupActionIndices.contains(index)) groupActionIndices.add(index)
        if (!groupActionIndices.isEmpty()) operationMode = Mode.GROUP_ACTION
    }

    /**
     * remove(index) removes the element equal to index, not the entry at that position, because
     * Kotlin maps remove(Int) on a list of Int to remove(element).
     */
    fun clearGroupActionSelection(index: Int) {
        groupActionIndices.remove(index)
        if (groupActionIndices.isEmpty()) operationMode = Mode.NORMAL
    }

    fun clearGroupActionSelection() {
        groupActionIndices.clear()
        operationMode = Mode.NORMAL
    }

    fun isSelectedForGroupAction(index: Int) = groupActionIndices.contains(index)

    private val _selectedIndices = mutableListOf<Int>()
    private val selectedIndexList: ObservableList<Int> = FXCollections.observableList(_selectedIndices)

    override fun getSelectedIndices(): ObservableList<Int> {
        return selectedIndexList
    }

    override fun getSelectedItems(): ObservableList<T> {
        return FXCollections.emptyObservableList()
    }

    // Only the first index is taken; the rest are ignored.
    override fun selectIndices(index: Int, vararg indices: Int) {
        select(index)
    }

    override fun selectLast() { }

    override fun selectPrevious() { }

    override fun selectFirst() { }

    override fun selectNext() { }

    override fun selectAll() { }

    override fun clearAndSelect(index: Int) { }

    /**
     * This keeps at most one index: select(3) followed by select(5) leaves the list as [5].
     */
    override fun select(index: Int) {
        selectedIndexList.clear()
        selectedIndexList.add(index)
    }

    override fun select(obj: T) { }

    override fun clearSelection(index: Int) {
        // This removes the value equal to index, not the entry at position index.
        selectedIndexList.remove(index)
    }

    override fun clearSelection() { selectedIndexList.clear() }

    override fun isSelected(index: Int) = selectedIndexList.contains(index)

    override fun isEmpty() = selectedIndexList.isEmpty()
}
