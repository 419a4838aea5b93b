/*
 * Supplies a MultipleSelectionModel that never holds a selection, for list-like controls whose
 * rows must not be selectable. Every selection and clearing method does nothing. The selected
 * index and item lists are always empty, isSelected is false for any index, and isEmpty is always
 * true.
 */
package com.welvavex.unity.forms.utils

import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.MultipleSelectionModel

/**
 * A dummy SelectionModel implementation which really represents an un-selectable SelectionModel.
 */
class NoSelectionModel<T> : MultipleSelectionModel<T>() {
    /**
     * A fresh empty list is returned on each call, so nothing ever observes a selection change.
     */
    override fun getSelectedIndices(): ObservableList<Int> {
        return FXCollections.emptyObservableList()
    }

    override fun getSelectedItems(): ObservableList<T> {
        return FXCollections.emptyObservableList()
    }

    override fun selectIndices(index: Int, vararg indices: Int) {}
    override fun selectAll() {}
    override fun selectFirst() {}
    override fun selectLast() {}
    override fun clearAndSelect(index: Int) {}
    override fun select(index: Int) {}
    override fun select(obj: T) {}
    override fun clearSelection(index: Int) {}
    override fun clearSelection() {}
    override fun isSelected(index: Int): Boolean {
        return false
    }

    override fun isEmpty(): Boolean {
        return true
    }

    override fun selectPrevious() {}
    override fun selectNext() {}
}
