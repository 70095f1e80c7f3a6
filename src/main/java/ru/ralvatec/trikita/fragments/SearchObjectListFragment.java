package ru.ralvatec.trikita.fragments;

/**
 * The list of all objects with a search field: an ObjectListFragment without a section.
 */
public class SearchObjectListFragment extends ObjectListFragment {
}
