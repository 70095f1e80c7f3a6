/*
 * Gives access to a floor's bounds, its plan objects and their images; getPlanObjectImages filters
 * the image list by owning object.
 */
package ru.ralvatec.trikita.model;

import android.graphics.RectF;

import java.util.ArrayList;

public class SvgRenderModel {

    private RectF mBounds;
    private ArrayList<PlanObject> planObjects;
    private ArrayList<PlanObjectImage> planObjectImages;

    public SvgRenderModel(int floorId) {
    }


    public RectF getBounds() {
        return mBounds;
    }

    public ArrayList<PlanObject> getPlanObjects() {
        return planObjects;
    }

    /**
     * Scans every image in turn and returns a new list, which is empty when no image has a
     * planObjectId equal to the object's id.
     */
    public ArrayList<PlanObjectImage> getPlanObjectImages(PlanObject planObject) {
        ArrayList<PlanObjectImage> result = new ArrayList<>();
        for (PlanObjectImage planObjectImage : planObjectImages) {
            if(planObjectImage.planObjectId == planObject.id)
                result.add(planObjectImage);
        }
        return  result;
    }

}
