/*
 * Wraps a floor render with a rotation angle and works out the size of the image once rotated.
 * setSvg and setRotation both recompute the rotated width and height, which getWidth, getHeight
 * and getRotateMatrix read, so those values are only current after one of them has run.
 * getRotateMatrix turns the image about its own centre and shifts it so the result fits a box
 * starting at the origin.
 */
package ru.ralvatec.trikita.svgparser;

import android.graphics.Matrix;
import android.graphics.RectF;

import ru.ralvatec.trikita.view.MapSchemeFloorRender;

public class RotateSvg {

    private MapSchemeFloorRender mSvg;

    private float mRotation;

    // Параметры трансформации
    private float mOriginalWidth;
    private float mOriginalHeight;
    private float mRotatedWidth;
    private float mRotatedHeight;

    public RotateSvg(MapSchemeFloorRender svg, float rotation) {
        // Only the constructor reduces the angle here; Java keeps the sign, so -90 stays -90.
        mRotation = rotation % 360;
        setSvg(svg);
    }


    public void setRotation(float rotation) {
        mRotation = rotation;
        invalidate();
    }

    public float getRotation() {
        return mRotation % 360;
    }

    public MapSchemeFloorRender getSvg() {
        return mSvg;
    }

    /**
     * With a null render or null bounds the previous sizes are kept unchanged.
     */
    public void setSvg(MapSchemeFloorRender svg) {
        mSvg = svg;
        if (mSvg == null) {
            return;
        }
        if (mSvg.getBounds() == null) {
            return;
        }

        mOriginalWidth = mSvg.getBounds().width();
        mOriginalHeight = mSvg.getBounds().height();
        invalidate();
    }

    private void invalidate() {
        // Вычисляем ширину и высоту повернутого изображения
        Matrix m = new Matrix();
        float cx = mOriginalWidth * 0.5f;
        float cy = mOriginalHeight * 0.5f;
        m.preTranslate(-cx, -cy);
        m.postRotate(mRotation);
        m.postTranslate(cx, cx);
        RectF rotRect = new RectF(0, 0, mOriginalWidth, mOriginalHeight);
        m.mapRect(rotRect);

        // The mapped rect is the axis-aligned box around the rotated image, e.g. 100 by 50 turned
        // 90 degrees gives 50 by 100.
        mRotatedWidth = rotRect.width();
        mRotatedHeight = rotRect.height();
    }

    public Matrix getRotateMatrix() {
        Matrix mMatrix = new Matrix();
        if (mRotation != 0) {
            // Поворачиваем матрицу и переносим ее
            float cx = mOriginalWidth * 0.5f;
            float cy = mOriginalHeight * 0.5f;
            mMatrix.preTranslate(-cx, -cy);
            mMatrix.postRotate(mRotation);
            // Recentres on the rotated box, so a 100 by 50 image at 90 degrees lands within 0..50
            // by 0..100.
            mMatrix.postTranslate(mRotatedWidth * 0.5f, mRotatedHeight * 0.5f);
        }

        return mMatrix;
    }


    public float getHeight() {
        return mRotatedHeight;
    }

    public float getWidth() {
        return mRotatedWidth;
    }

    public float getIntrinsicHeight() {
        return mOriginalHeight;
    }

    public float getIntrinsicWidth() {
        return mOriginalWidth;
    }
}
