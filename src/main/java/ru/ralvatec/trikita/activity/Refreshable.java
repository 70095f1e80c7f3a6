/*
 * Declares two refresh callbacks that take no arguments and return nothing.
 */
package ru.ralvatec.trikita.activity;

public interface Refreshable {
    void onRefreshData();
    void refreshData();
}
