/*
 * Pairs a plan object description with a text describing its floor.
 */
package ru.ralvatec.trikita.model;

public class GroupedPlanObject {
    public PlanObjectDescription planObjectDescription;
    public String floorDescription;

}
